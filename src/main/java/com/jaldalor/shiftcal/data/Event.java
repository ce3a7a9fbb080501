/*
 * Represents one calendar entry, with its start, finish and alarm instants in epoch milliseconds
 * and its title, description, colour, image and alarm settings, and converts it to and from a
 * binary stream. Occurrences of a repeating entry share a positive repeatId. Only the occurrence
 * flagged as first repeater stores the detail fields. Loading any other occurrence copies those
 * fields from the RepeatingEventHolder entry that EventHolder registers when it loads the first
 * one, so the first occurrence must come earlier in the stream. The three calendar fields are
 * scratch space reused by several methods, so their contents mean nothing between calls.
 */
package com.jaldalor.shiftcal.data;

import com.jaldalor.shiftcal.utils.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Event implements Comparable<Event>{
	
	private String title;
	
	/**
	 * Written and read as a single byte, so only values 0 to 255 survive a save and load.
	 */
	private int imageRef;
	
	private int colour;
	
	/**
	 * saveData keeps only year to minute, so seconds and milliseconds are lost on a round trip.
	 */
	private long startTime;
	private long finishTime;
	/**
	 * Derived by calculateAlarm and never saved; EventHolder recalculates it for main-list events
	 * after loading.
	 */
	private long alarmTime;
	
	/**
	 * A positive value groups the occurrences of one repeating event; zero or negative means a
	 * one-off, and -1 in a stream marks an empty slot.
	 */
	private int repeatId;
	boolean repeating;
	/**
	 * Marks the single occurrence whose saved record carries the shared details;
	 * EventHolder.ensure gives it to the first occurrence in list order.
	 */
	boolean firstRepeater = false;
	
	/**
	 * The alarm fires numberBefore units of periodOfTime (one of MINUTES to WEEKS) before the
	 * start; both are saved as one byte.
	 */
	private int numberBefore;
	private int periodOfTime;
	
	private String description;
	
	private boolean allDay;
	private boolean alarmSet;
	
	/**
	 * True when start and finish fall on the same calendar date in the default time zone; only
	 * loadData computes it, and the time setters leave it unchanged.
	 */
	private boolean sameDay;
	
	boolean isGoogleEvent = false;
	
	private GregorianCalendar start = new GregorianCalendar();
	private GregorianCalendar end = new GregorianCalendar();
	private GregorianCalendar compCal = new GregorianCalendar();

	static final int MINUTES = 0;
	static final int HOURS = 1;
	static final int DAYS = 2;
	static final int WEEKS = 3;
	
	private static RepeatingEvent repeatEvent;
	
	 private static RepeatingEventHolder repeatHolder = RepeatingEventHolder.getHolder();
	
	/**
	 * Defaults the alarm offset to five minutes before the start.
	 */
	public Event(){
		this.numberBefore = 5;
		this.periodOfTime = Event.MINUTES;
		this.imageRef = 0;
	}
	

	
	public boolean isSameDay(){
		return sameDay;
	}
	
	public int getRepeatId(){
		return repeatId;
	}
	
	public void setSameDay(boolean sameDay){
		this.sameDay = sameDay;
	}

	public boolean isAllDay() {
		return allDay;
	}

	public void setAllDay(boolean value) {
		this.allDay = value;
	}


	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getColour() {
		return colour;
	}

	public void setColour(int colour) {
		this.colour = colour;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isAlarmSet() {
		return alarmSet;
	}

	public void setAlarmSet(boolean alarmSet) {
		this.alarmSet = alarmSet;
	}
	
	public int getImageRef() {
		return imageRef;
	}

	public boolean isFirstRepeater() {
		return firstRepeater;
	}

	public void setFirstRepeater(boolean firstRepeater) {
		this.firstRepeater = firstRepeater;
	}



	public void setImageRef(int imageRef) {
		this.imageRef = imageRef;
	}


	public long getAlarmTime() {
		return this.alarmTime;
	}

	public void setAlarmTime(long alarmTime) {
		this.alarmTime = alarmTime;
	}
	
	public long getFinishTime() {
		return finishTime;
	}

	public void setFinishTime(long finishTime) {
		this.finishTime = finishTime;
	}

	/**
	 * Writes repeatId, then the first-repeater flag for repeating events, then start and finish as
	 * five ints each (year, zero-based month, day, hour, minute). This matches the version 1 and
	 * later branch of loadData. The detail fields follow unless this is a non-first occurrence.
	 */
	public void saveData(DataOutputStream out, boolean fullNotCompat) throws IOException{
		out.writeInt(repeatId);
		
		if (repeating){
			out.writeBoolean(firstRepeater);
		}

		start.setTimeInMillis(this.startTime);
		end.setTimeInMillis(this.finishTime);
		
		out.writeInt(start.get(Calendar.YEAR));	//starting year
		out.writeInt(start.get(Calendar.MONTH));	//starting month
		out.writeInt(start.get(Calendar.DAY_OF_MONTH)); //starting day
		out.writeInt(start.get(Calendar.HOUR_OF_DAY)); //starting hour
		out.writeInt(start.get(Calendar.MINUTE)); //starting minute
		
		out.writeInt(end.get(Calendar.YEAR));	//finishing year
		out.writeInt(end.get(Calendar.MONTH));	//Finishing month
		out.writeInt(end.get(Calendar.DAY_OF_MONTH)); //finishing day
		out.writeInt(end.get(Calendar.HOUR_OF_DAY)); //finishing hour
		out.writeInt(end.get(Calendar.MINUTE)); //finishing minute
		
		if (repeating){
			if (!this.firstRepeater){
				return; //will be added from repeat event later on
			}
		}
		
		// write emits only the low eight bits of its argument.
		out.write(this.imageRef);
		out.writeInt(this.colour);
		out.write(this.numberBefore);
		out.write(this.periodOfTime);

		out.writeBoolean(this.alarmSet);
		out.writeBoolean(this.allDay);
		
		// A null title or description is stored as an empty string.
		if (this.title != null){
			Utils.writeUtfCompat(out, this.title, fullNotCompat);
		}
		else{
			Utils.writeUtfCompat(out, "", fullNotCompat);
		}
		
		if (this.description != null){
			Utils.writeUtfCompat(out, this.description, fullNotCompat);
		}
		else{
			Utils.writeUtfCompat(out, "", fullNotCompat);
		}
	}
	
	/**
	 * Returns false for the empty-slot marker, or when a non-first occurrence finds no registered
	 * repeating entry; EventHolder turns false into an IOException.
	 */
	public boolean loadData(DataInputStream in, int version) throws IOException{
		this.repeatId = in.readInt();
		if (this.repeatId == -1){
			return false; //Null event
		}
		
		// The repeating flag is rebuilt from the id, so it needs no field of its own in the
		// stream.
		repeating = this.repeatId > 0;
		
		if (repeating){
			this.firstRepeater = in.readBoolean();
		}
		
	
		
		if (version == 0){
			this.startTime = in.readLong();
			this.finishTime = in.readLong();
		}
		if (version >= 1){
			int year = in.readInt();
			int month = in.readInt();
			int day = in.readInt();
			int hour = in.readInt();
			int minute = in.readInt();
			
			// Seconds are zeroed here and milliseconds on the next line, because set with six
			// fields keeps the calendar's previous millisecond value.
			start.set(year, month, day, hour, minute, 0);
			start.set(Calendar.MILLISECOND, 0);
			this.startTime = start.getTimeInMillis();
			
			year = in.readInt();
			month = in.readInt();
			day = in.readInt();
			hour = in.readInt();
			minute = in.readInt();
			
			end.set(year,month, day, hour, minute, 0);
			end.set(Calendar.MILLISECOND, 0);
			this.finishTime = end.getTimeInMillis();
		}
		
		findSameDays(this.startTime, this.finishTime);
		
		if (repeating){
			if (!this.firstRepeater){
				return getRestFromRepeater(this.repeatId);
			}
		}
		
		// read returns -1 at end of stream instead of throwing, so a truncated record can leave -1
		// in these byte fields.
		this.imageRef = in.read();
		this.colour = in.readInt();
		this.numberBefore = in.read();
		this.periodOfTime = in.read();
		this.alarmSet = in.readBoolean();
		this.allDay = in.readBoolean();
		this.title = Utils.readUtfCompat(in, version);
		this.description =  Utils.readUtfCompat(in, version);

		return true;
	}
	
	/**
	 * Returns false when no entry is registered under repeatId, which happens when this record
	 * precedes its first occurrence in the stream.
	 */
	private boolean getRestFromRepeater(int repeatId){
		repeatEvent = repeatHolder.getRepeatingEvent(repeatId);

		if (repeatEvent == null){
			return false;
		}
	
		this.imageRef = repeatEvent.getImageRef();
		this.colour = repeatEvent.getColour();
		this.numberBefore = repeatEvent.getNumberBefore();
		this.periodOfTime = repeatEvent.getPeriodOfTime();

		this.alarmSet = repeatEvent.isAlarmSet();
		this.allDay = repeatEvent.isAllDay();
		this.title = repeatEvent.getTitle();
		this.description = repeatEvent.getDescription();
		
		return true;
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

	/**
	 * Keeps repeating consistent with the id: only positive ids count as repeating.
	 */
	public void setRepeatId(int repeatId) {
		this.repeating = repeatId > 0;
		this.repeatId = repeatId;
	}

	private void findSameDays(long start, long finish){
		this.start.setTimeInMillis(start);
		this.end.setTimeInMillis(finish);
		
		if (same()){
			this.sameDay = true;
			return;
		}

		this.sameDay = false;
	}
	
	/**
	 * For example, 23:00 to 01:00 the next day gives false, and 09:00 to 17:00 on one date gives
	 * true.
	 */
	private boolean same(){
		if (start.get(Calendar.DAY_OF_MONTH) != end.get(Calendar.DAY_OF_MONTH)){
			return false;
		}
		if (start.get(Calendar.MONTH) != end.get(Calendar.MONTH)){
			return false;
		}
		if (start.get(Calendar.YEAR) != end.get(Calendar.YEAR)){
			return false;
		}
		return true;
	}
	
	/**
	 * Orders by startTime alone, ascending, and equal starts compare as 0; EventHolder.sort uses
	 * this to keep its lists in start order.
	 */
	@Override
	public int compareTo(Event another) {
		if (this.startTime < another.startTime){
			return -1;
		}
		if (this.startTime > another.startTime){
			return 1;
		}
		else{
			return 0;
		}
	}

	/**
	 * Moves a copy of the start back with calendar arithmetic in the end scratch calendar. For
	 * example, a 09:00 start with 5 MINUTES gives 08:55, and with 2 DAYS it gives 09:00 two days
	 * earlier.
	 */
	public void calculateAlarm() {
		int timeSubtract = this.numberBefore * -1;
		
		end.setTimeInMillis(this.startTime);
		
		// A periodOfTime outside the four constants matches no branch, so alarmTime equals
		// startTime.
		if (this.periodOfTime == Event.MINUTES){
			end.add(Calendar.MINUTE, timeSubtract);
		}
		
		if (this.periodOfTime == Event.HOURS){
			end.add(Calendar.HOUR_OF_DAY, timeSubtract);
		}
		
		if (this.periodOfTime == Event.DAYS){
			end.add(Calendar.DAY_OF_MONTH, timeSubtract);
		}
		
		if (this.periodOfTime == Event.WEEKS){
			end.add(Calendar.WEEK_OF_YEAR, timeSubtract);
		}
		
		this.alarmTime = end.getTimeInMillis();
	}

	/**
	 * Copies only what a list row shows; image, alarm and repeat fields stay as they were.
	 */
	public void copyForDisplay(Event event) {
		this.title = event.getTitle();
		this.description = event.getDescription();
		this.colour = event.getColour();
		this.allDay = event.isAllDay();
		
		this.startTime = event.startTime;
		this.finishTime = event.finishTime;
		this.sameDay = event.sameDay;
		
	}
	
	//Takes the details and the time of day from the given event, keeping this event's dates
	public void copy(Event event) {
		this.title = event.getTitle();
		this.description = event.getDescription();
		this.colour = event.getColour();
		this.imageRef = event.getImageRef();
		this.numberBefore = event.getNumberBefore();
		this.periodOfTime = event.getPeriodOfTime();
		this.allDay = event.isAllDay();
		this.alarmSet = event.isAlarmSet();
		
		// Only hour and minute come from the source. For example, this event on 10 Mar 08:00–16:00
		// copying one on 3 Mar 09:30–17:30 becomes 10 Mar 09:30–17:30.
		this.start.setTimeInMillis(this.startTime);
		this.compCal.setTimeInMillis(event.getStartTime());
		
		this.start.set(Calendar.HOUR_OF_DAY, this.compCal.get(Calendar.HOUR_OF_DAY));
		this.start.set(Calendar.MINUTE, this.compCal.get(Calendar.MINUTE));
		
		
		// The finish keeps its own date even when the source finishes on a later day than it
		// starts.
		this.end.setTimeInMillis(this.finishTime);
		this.compCal.setTimeInMillis(event.getFinishTime());
		
		this.end.set(Calendar.HOUR_OF_DAY, this.compCal.get(Calendar.HOUR_OF_DAY));
		this.end.set(Calendar.MINUTE, this.compCal.get(Calendar.MINUTE));
		
		this.startTime = this.start.getTimeInMillis();
		this.finishTime = this.end.getTimeInMillis();
		
		// The start may have moved, so the alarm is recalculated from the copied offset.
		this.calculateAlarm();
	}
	
}
