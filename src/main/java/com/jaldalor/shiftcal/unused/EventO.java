/*
 * Represents a calendar event that writes itself to a binary data stream, reads itself back, and
 * works out whether it starts and ends on the same date and when its alarm fires. Events in a
 * repeating series share a positive id. Only a single event or the first occurrence of a series
 * stores the display and alarm details. Later occurrences store just their times and take the rest
 * from a holder shared by all instances. The start and end calendars are scratch objects
 * overwritten by saving, loading, the same-day check, alarm calculation and copying, so their
 * values only mean something within one call. Events sort by start time.
 */
package com.jaldalor.shiftcal.unused;

import com.jaldalor.shiftcal.data.RepeatingEvent;
import com.jaldalor.shiftcal.data.RepeatingEventHolder;
import com.jaldalor.shiftcal.utils.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class EventO implements Comparable<EventO>
{
	private String title, description;
	/**
	 * With numberBefore 5 and periodOfTime 0 (MINUTES), a new event's alarm falls five minutes
	 * before its start.
	 */
	private int colour, imageRef = 0, numberBefore = 5, periodOfTime = 0; 
	private boolean sameDay, allDay, alarmSet;
	boolean repeating, firstRepeater = false;
	boolean isGoogleEvent = false;
	private long startTime, finishTime, alarmTime;
	/**
	 * compCal reads the other event's times in copy without disturbing start and end.
	 */
	private GregorianCalendar start = new GregorianCalendar(), end = new GregorianCalendar(), compCal = new GregorianCalendar();

	// repeating info
	private int repeatId = 0;
	
	public boolean isSameDay()
	{
		return sameDay;
	}

	public int getRepeatId()
	{
		return repeatId;
	}

	public void setSameDay(boolean sameDay) {
		this.sameDay = sameDay;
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

	public int getColour() {
		return colour;
	}

	public void setColour(int col) {
		this.colour = col;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long time) {
		this.startTime = time;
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
		return alarmTime;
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
	 * The output always uses the layout that loadData reads when ver is 1 or more: the id, an
	 * optional first-repeater flag, ten ints of date and time, then the details block unless this
	 * is a later occurrence of a series.
	 */
	public void saveData(DataOutputStream eventsOut, boolean slashN) throws IOException 
	{
		// save data
		eventsOut.writeInt(repeatId);
		// This flag is written only for repeating events, matching the conditional read in
		// loadData.
		if (repeating)
			eventsOut.writeBoolean(firstRepeater);
		// Times are stored as default-time-zone calendar fields with a zero-based month, so
		// seconds and milliseconds are lost: 09:30:45 reloads as 09:30:00.
		start.setTimeInMillis(this.startTime);
		end.setTimeInMillis(this.finishTime);
		
		eventsOut.writeInt(start.get(Calendar.YEAR));
		eventsOut.writeInt(start.get(Calendar.MONTH));
		eventsOut.writeInt(start.get(Calendar.DAY_OF_MONTH));
		eventsOut.writeInt(start.get(Calendar.HOUR_OF_DAY));
		eventsOut.writeInt(start.get(Calendar.MINUTE));
		
		eventsOut.writeInt(end.get(Calendar.YEAR));
		eventsOut.writeInt(end.get(Calendar.MONTH));
		eventsOut.writeInt(end.get(Calendar.DAY_OF_MONTH));
		eventsOut.writeInt(end.get(Calendar.HOUR_OF_DAY));
		eventsOut.writeInt(end.get(Calendar.MINUTE));
		
		// Later occurrences end their record here, because loadData fills their details from the
		// holder.
		if (repeating && !firstRepeater)
			return;
		// write stores only the low byte, so imageRef, numberBefore and periodOfTime survive only
		// in the range 0 to 255; 300 would read back as 44.
		eventsOut.write(imageRef);
		eventsOut.writeInt(colour);
		eventsOut.write(numberBefore);
		eventsOut.write(periodOfTime);
		eventsOut.writeBoolean(alarmSet);
		eventsOut.writeBoolean(allDay);
		// A null title or description is written as an empty string, so it reloads as empty rather
		// than null.
		if (title != null)
			Utils.writeUtfCompat(eventsOut, title, slashN);
		else
			Utils.writeUtfCompat(eventsOut, "", slashN);
		if (description != null)
			Utils.writeUtfCompat(eventsOut, description, slashN);
		else
			Utils.writeUtfCompat(eventsOut, "", slashN);
	}

	// get data based on repeatId and if first repeater
	// populate start and end with start and end times
	//	set start and finishTime
	//  get sameDay
	// get image, colour, nBefore, pTime, alarmSet, allDay, title, description
	// from the repeat event, or from the stream if first repeater or not repeating
	public boolean loadData( DataInputStream eventsIn, int ver) throws IOException
	{
		// get repeat event id
		repeatId = eventsIn.readInt();

		// -1 marks the end of the stored events
		if (repeatId==-1)
			return false;
		else if(repeatId>0)
			repeating = true;
		else
			repeating = false;

		if (repeating)
			firstRepeater = eventsIn.readBoolean();

		// get start and end times
		if (ver==0)
		{
			// Version 0 records hold raw millisecond values instead of calendar fields.
			startTime = eventsIn.readLong();
			finishTime = eventsIn.readLong();
		}
		if (ver>=1)
		{
			int year = eventsIn.readInt();
			int month = eventsIn.readInt();
			int day = eventsIn.readInt();
			int sh = eventsIn.readInt();
			int sm = eventsIn.readInt();
			start.set(year, month, day, sh, sm, 0);
			// set() does not touch the millisecond field, which still holds whatever an earlier
			// use left there, so it is cleared to keep reloaded times exact.
			start.set(Calendar.MILLISECOND, 0);
			startTime = start.getTimeInMillis();
			
			year = eventsIn.readInt();
			month = eventsIn.readInt();
			day = eventsIn.readInt();
			int fh = eventsIn.readInt();
			int fm = eventsIn.readInt();
			end.set(year, month, day, fh, fm, 0);
			end.set(Calendar.MILLISECOND, 0);
			finishTime = end.getTimeInMillis();
		}
		
		// sameDay is not stored in the record; it is recomputed from the loaded times.
		findSameDays(this.startTime, finishTime);
		
		// get the rest from its repeat event or from file if first repeater
		if (repeating && !firstRepeater)
		{
			// The stream holds nothing more for this record, so reading can go on even when this
			// lookup fails and returns false.
			return getRestFromRepeater(repeatId);
		}
		else
		{
			imageRef = eventsIn.read();
			colour = eventsIn.readInt();
			numberBefore = eventsIn.read();
			periodOfTime = eventsIn.read();
			alarmSet = eventsIn.readBoolean();
			allDay = eventsIn.readBoolean();
			title = Utils.readUtfCompat(eventsIn, ver);
			description = Utils.readUtfCompat(eventsIn, ver);
		}
		return true;
	}

	/**
	 * Fills the details from the series in the shared holder. When no series has this id, it
	 * returns false and leaves the details as they were.
	 */
	private boolean getRestFromRepeater(int repId) 
	{
		// this event is a repeating event after the first
		// get the repeating event from the holder
		repeatEvent =  repeatHolder.getRepeatingEvent(repId);

		// if no repeat event with this id return
		if (repeatEvent == null)
			return false;

		imageRef = repeatEvent.getImageRef();
		colour = repeatEvent.getColour();
		numberBefore = repeatEvent.getNumberBefore();
		periodOfTime = repeatEvent.getPeriodOfTime();
		alarmSet = repeatEvent.isAlarmSet();
		allDay = repeatEvent.isAllDay();
		title = repeatEvent.getTitle();
		description = repeatEvent.getDescription();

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

	public void setRepeatId(int id)
	{
		// An id above zero marks a repeating series. Zero or a negative id means a single event,
		// and loadData reads -1 as the end of the stored events.
		if (id>0)
			repeating = true;
		else
			repeating = false;
		repeatId =id;
	}

	//****************
	// private
	private void findSameDays(long startTime, long finishTime)
	{
		start.setTimeInMillis(startTime);
		end.setTimeInMillis(finishTime);

		// does the event start and finish on the same date
		if (same())
			sameDay = true;
		else
			sameDay = false;
	}

	private boolean same()
	{
		// Day, month and year must all match, so 23:00 on 5 January to 01:00 on 6 January is not
		// the same day.
		if (start.get(Calendar.DAY_OF_MONTH)!=end.get(Calendar.DAY_OF_MONTH))
			return false;
		if (start.get(Calendar.MONTH)!=end.get(Calendar.MONTH))
			return false;
		if (start.get(Calendar.YEAR)!=end.get(Calendar.YEAR))
			return false;
		return true;
	}
	@Override
	public int compareTo(EventO another) 
	{
		// Only start times are compared, so two events starting at the same millisecond compare as
		// equal whatever else differs.
		if (this.startTime < another.startTime)
			return -1;
		else if (this.startTime > another.startTime)
			return 1;
		else
			return 0;
	}

	/**
	 * The alarm time is the start moved back by numberBefore units of periodOfTime. For example, a
	 * start of 10:00 with 5 HOURS gives 05:00. Any periodOfTime outside 0 to 3 leaves the alarm
	 * equal to the start. This overwrites the end calendar.
	 */
	public void calculateAlarm()
	{
		// minus times nBefore as calculated with start time as pos
		int ibefore = numberBefore * -1;
		end.setTimeInMillis(startTime);

		if (periodOfTime==MINUTES)
			end.add(Calendar.MINUTE, ibefore);
		if (periodOfTime==HOURS)
			end.add(Calendar.HOUR_OF_DAY, ibefore);
		if (periodOfTime==DAYS)
			end.add(Calendar.DAY_OF_MONTH, ibefore);
		if (periodOfTime==WEEKS)
			end.add(Calendar.WEEK_OF_YEAR, ibefore);
		alarmTime = end.getTimeInMillis();
	}

	//************************
	private static RepeatingEvent repeatEvent;
	private static RepeatingEventHolder repeatHolder = RepeatingEventHolder.getHolder();
	/**
	 * The values that periodOfTime takes, used by calculateAlarm.
	 */
	static final int MINUTES=0, HOURS=1, DAYS=2, WEEKS=3;
	
	//************************
	public void copyForDisplay(EventO e)
	{
		// copy the display data from the other event
		title = e.getTitle();
		// Only the displayed fields are copied. sameDay is taken as it is rather than recomputed,
		// and the alarm settings and image are left untouched.
		description = e.getDescription();
		colour = e.getColour();
		allDay = e.isAllDay();
		startTime = e.startTime;
		finishTime = e.finishTime;
		sameDay = e.sameDay;
	}
	public void copy(EventO e) 
	{
		// copy the data from the other event, keeping this event's dates
		title = e.getTitle();
		description = e.getDescription();
		colour = e.getColour();
		imageRef = e.getImageRef();
		numberBefore = e.getNumberBefore();
		periodOfTime = e.getPeriodOfTime();
		allDay = e.isAllDay();
		alarmSet = e.isAlarmSet();
		// this events times
		this.start.setTimeInMillis(startTime);
		// take hour and minute of the other event's times from compCal
		compCal.setTimeInMillis(e.getStartTime());
		// Each time keeps this event's own date, seconds and milliseconds but takes the other
		// event's hour and minute. For example, this event on 3 March copying an event at 14:15 to
		// 15:00 becomes 3 March 14:15, with its own end date at 15:00.
		int hour = compCal.get(Calendar.HOUR_OF_DAY);
		int min = compCal.get(Calendar.MINUTE);
		this.start.set(Calendar.HOUR_OF_DAY, hour);
		this.start.set(Calendar.MINUTE, min);
		this.end.setTimeInMillis(finishTime);
		compCal.setTimeInMillis(e.getFinishTime());
		this.end.set(Calendar.HOUR_OF_DAY, compCal.get(Calendar.HOUR_OF_DAY));
		this.end.set(Calendar.MINUTE, compCal.get(Calendar.MINUTE));
		startTime = start.getTimeInMillis();
		finishTime = end.getTimeInMillis();
		// The alarm is recomputed from the new start using the copied numberBefore and
		// periodOfTime.
		calculateAlarm();
	}
}
