/*
 * Holds the copyable details of a repeating event: title, description, colour, image reference,
 * all-day and alarm flags, a numberBefore count and a periodOfTime, plus transferred and
 * isGoogleEvent flags. RepeatingEventHolder.addRepeatingEvent fills most of these from an Event.
 * It leaves transferred and isGoogleEvent at false, so those change only through their setters.
 */
package com.jaldalor.shiftcal.data;

public class RepeatingEvent {
	/**
	 * The four unit constants are package-private and run from 0 to 3.
	 */
	final static int MINUTES = 0, HOURS = 1, DAYS = 2, WEEKS = 3;
	private boolean alarmSet, transferred, allDay;
	/**
	 * numberBefore starts at 5 and periodOfTime at 0, the same value as MINUTES.
	 */
	private int colour, numberBefore = 5, periodOfTime = 0, imageRef = 0;
	private String title, description;
	private boolean isGoogleEvent = false;
	
	public RepeatingEvent(){
		super();
		transferred = false;
	}
	
	public boolean isTransferred() {
		return transferred;
	}
	public void setTransferred(boolean transferred) {
		this.transferred = transferred;
	}
	public int getNumberBefore() {
		return numberBefore;
	}
	public void setNumberBefore(int numberBefore) {
		this.numberBefore = numberBefore;
	}
	public int getPeriodOfTime() {
		return periodOfTime;
	}
	public void setPeriodOfTime(int periodOfTime) {
		this.periodOfTime = periodOfTime;
	}
	public int getImageRef() {
		return imageRef;
	}
	public void setImageRef(int imageRef) {
		this.imageRef = imageRef;
	}
	public int getColour() {
		return colour;
	}
	public void setColour(int colour) {
		this.colour = colour;
	}
	
	public boolean isAlarmSet() {
		return alarmSet;
	}
	public void setAlarmSet(boolean alarmSet) {
		this.alarmSet = alarmSet;
	}
	public boolean isAllDay() {
		return allDay;
	}
	public void setAllDay(boolean allDay) {
		this.allDay = allDay;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public boolean isGoogleEvent() {
		return isGoogleEvent;
	}
	public void setGoogleEvent(boolean isGoogleEvent) {
		this.isGoogleEvent = isGoogleEvent;
	}
}
