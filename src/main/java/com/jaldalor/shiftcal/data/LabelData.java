/*
 * Stores one label's settings: start and finish times, a derived duration, an alarm time and flag,
 * an RGB colour, the overTime1, overTime2 and bonus integers, and two strings. calculateHours
 * fills the duration from the start and finish times, and every colour change, copy or load keeps
 * isLightText in step with the colour. saveData and loadData must list the fields in the same
 * order.
 */
package com.jaldalor.shiftcal.data;

import android.graphics.Color;
import android.util.Log;

import com.jaldalor.shiftcal.utils.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class LabelData {
	String TAG = "LabelData";
	private String label = "", description = "";
	private int hours, minutes, alarmHour, alarmMinute, id,
		startHour, startMinute, finishHour, finishMinute, red, green, blue, overTime1, overTime2, bonus;
	private boolean alarmSet, isLightText = false;
	
	public LabelData(){
		
	}
	
	public void setId (int id){
		this.id = id;
	}
	public int getId() { return id; }
	public void setLabel(String label) {
		this.label = label.toString();	
	}
	public String getLabel(){
		if(label != null){
			return label.toString();
		}
		else return null;
	}
	public boolean isLightText() { return isLightText; }
	public void setDescription(String description) {
		this.description = description.toString();	
	}
	public String getDescription(){
		if(description != null){
			return description.toString();
		}
		else return null;
	}
	public void setStartTime(int hour, int minute) {
		startHour = hour;
		startMinute = minute;
	}
	public void setFinishTime(int hour, int minute){
		finishHour = hour;
		finishMinute = minute;
	}
	public int getStartHour(){
		return startHour;
	}
	public int getStartMinute(){
		return startMinute;
	}
	public int getFinishHour(){
		return finishHour;
	}
	public int getFinishMinute(){
		return finishMinute;
	}
	public int getHour() {
		return hours;
	}
	public int getMinute() {
		return minutes;
	}
	public int getAlarmHour() {
		return alarmHour;
	}
	public int getAlarmMinute() {
		return alarmMinute;
	}
	void setHours(int hours) {
		this.hours = hours;
	}
	void setMinutes(int minutes) {
		this.minutes = minutes;
	}
	public void setHours(int hours, int minutes) {
		this.hours = hours;
		this.minutes = minutes;
	}
	/**
	 * Works in minutes since midnight and adds a day when the start is later than the finish.
	 * Example: start 22:30 (1350) and finish 06:15 (375, raised to 1815) leave 465 minutes, split
	 * into 7 hours 45 minutes; equal times give 0:00.
	 */
	public void calculateHours(){
		int hours = 0;
		int finishTime = (finishHour * 60) + finishMinute;
		int startTime = (startHour * 60) + startMinute;
		
		if(startTime > finishTime){
			finishTime+=1440;
		}
		int total = finishTime - startTime;
		
		while(total >= 60){
			total-=60;
			hours++;
		}
		
		this.hours = hours;
		this.minutes = total;
	}
	
	/**
	 * Reads the stored duration, so it reflects the last calculateHours or setHours call rather
	 * than the current start and finish times.
	 */
	public int getTotalMinutes(){
		return (hours * 60) + minutes;
	}
	
	public void setAlarmTime(int hour, int minute) {
		alarmHour = hour;
		alarmMinute = minute;
	}
	public void setAlarm(boolean isSet) {
		alarmSet = isSet;
	}
	public boolean alarmSet() {
		return alarmSet;
	}
	public void setColour (int red, int green, int blue){
		this.red = red;
		this.green = green;
		this.blue = blue;
		
		this.isLightText = Utils.needsLightText(red, green, blue);
	}
	
	/**
	 * The alpha byte of the packed colour is dropped; getColour always rebuilds it as 255.
	 */
	public void setColour (int colour){
		this.red = Color.red(colour);
		this.green = Color.green(colour);
		this.blue = Color.blue(colour);
		
		isLightText = Utils.needsLightText(red, green, blue);
	}
	
	/**
	 * A weighted sum above 75 means dark text; pure blue (0, 0, 255) scores about 29.1, so it gets
	 * light text.
	 */
	private boolean needsLightText(){
		// Use luminence to check against a threshold
		double luminence = (0.299 * red + 0.587 * green + 0.114 * blue);
		Log.i("Light Text", "Luminence: " + luminence);
		if(luminence > 75){
			return false;
		}else{
			Log.i("Light Text", "Returning True");
			return true;
		}
	}
	
	public int getColour(){
		return Color.argb(255, red, green, blue);
	}
	
	/**
	 * Create an independent copy of this LabelData object
	 * @return a LabelData object
	 */
	public LabelData copy(){
		// Strings are shared rather than duplicated, which String immutability allows, and the
		// derived isLightText is copied instead of recomputed.
		LabelData d = new LabelData();
		d.alarmHour = this.alarmHour;
		d.alarmMinute = this.alarmMinute;
		d.alarmSet = this.alarmSet;
		d.red = this.red;
		d.green = this.green;
		d.blue = this.blue;
		d.description = this.description;
		d.finishHour = this.finishHour;
		d.finishMinute = this.finishMinute;
		d.hours = this.hours;
		d.id = this.id;
		d.label = this.label;
		d.minutes = this.minutes;
		d.startHour = this.startHour;
		d.startMinute = this.startMinute;
		d.isLightText = this.isLightText;
		d.overTime1 = this.overTime1;
		d.overTime2 = this.overTime2;
		d.bonus = this.bonus;
		
		return d;
	}
	
	/**
	 * DataOutputStream.write keeps only the low 8 bits, so the one-byte fields round-trip only for
	 * values 0 to 255, while the three int fields take four bytes each.
	 */
	public void saveData(DataOutputStream stream, boolean unicode) throws IOException{
		stream.write(id);
		stream.write(startHour);
		stream.write(startMinute);
		stream.write(finishHour);
		stream.write(finishMinute);
		stream.write(hours);
		stream.write(minutes);
		stream.write(alarmHour);
		stream.write(alarmMinute);
		stream.write(red);
		stream.write(green);
		stream.write(blue);
		stream.writeBoolean(alarmSet);
		stream.writeInt(overTime1);
		stream.writeInt(overTime2);
		stream.writeInt(bonus);
		// A null string is written as empty so loadData always finds text in this slot.
		if(label == null)
			Utils.writeUtfCompat(stream, "", unicode);
		else
			Utils.writeUtfCompat(stream, label, unicode);
		if(description == null)
			Utils.writeUtfCompat(stream, "", unicode);
		else
			Utils.writeUtfCompat(stream, description, unicode);
	}
	
	public boolean loadData(DataInputStream stream, int fileVersion) throws IOException{
		// Only a missing first byte is reported as false; later read() calls can store -1
		// unchecked, and readBoolean or readInt throw EOFException at the end of the stream.
		int temp = stream.read();
		if (temp == -1){
			return false;	// Corrupted file
		}
		id = temp;
		startHour = stream.read();
		startMinute = stream.read();
		finishHour = stream.read();
		finishMinute = stream.read();
		hours = stream.read();
		minutes = stream.read();
		alarmHour = stream.read();
		alarmMinute = stream.read();
		red = stream.read();
		green = stream.read();
		blue = stream.read();
		
		// isLightText is not stored, so it is derived again from the loaded colour.
		this.isLightText = Utils.needsLightText(red, green, blue);
		
		alarmSet = stream.readBoolean();
		overTime1 = stream.readInt();
		overTime2 = stream.readInt();
		bonus = stream.readInt();
		label = Utils.readUtfCompat(stream, fileVersion);
		description = Utils.readUtfCompat(stream, fileVersion);
		return true;
	}
	
}
