/*
 * Keeps events in two lists, the main list and a compare list loaded from a second stream, and
 * answers date queries over them. loadData fills one list and registers each first occurrence of a
 * repeating event in a RepeatingEventHolder, so that later occurrences can copy its details. sort
 * then orders both lists by start time and rebuilds the year-to-index maps. The queries scan the
 * sorted lists, stop once starts pass the target day, and report hits as EventId values carrying a
 * list index and a compare flag, which get(EventId) resolves. The calendars, testEvent and
 * returnList are shared scratch state, so calls must not overlap.
 */
package com.jaldalor.shiftcal.data;

import android.content.Context;

import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.utils.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class EventHolder {
	
	/**
	 * releaseResources drops this, so the next getHolder builds an empty instance.
	 */
	private static EventHolder holder = new EventHolder();
	
	RepeatingEventHolder repeatHolder = RepeatingEventHolder.getHolder();
	
	RepeatingEventHolder compareRepeatHolder = RepeatingEventHolder.getHolder();
	
	GregorianCalendar startCal = new GregorianCalendar();
	GregorianCalendar endCal = new GregorianCalendar();
	GregorianCalendar compCal = new GregorianCalendar();
	GregorianCalendar textCal = new GregorianCalendar();
	
	/**
	 * Results of the last getNextEventAlarm call, read back through getEventAlarmId and
	 * getEventStartTime.
	 */
	long lowestAlarm;
	
	int eventAlarmId = 0;
	
	long eventStart;
	
	/**
	 * Each getEvents call clears and refills this, so a list returned earlier changes on the next
	 * call.
	 */
	ArrayList<Event> returnList = new ArrayList<Event>();
	
	/**
	 * Maps a year to the index of the first event starting in that year.
	 */
	HashMap<Integer, Integer> eventStartPos = new HashMap<Integer, Integer>();
	HashMap<Integer, Integer> compareEventStartPos = new HashMap<Integer, Integer>();
	
	Event testEvent = new Event();
	
	/**
	 * EventId indexes point into these lists, so a removal or a sort changes what a stored index
	 * refers to.
	 */
	ArrayList<Event> list = new ArrayList<Event>();
	ArrayList<Event> compareList = new ArrayList<Event>();
	
	public static EventHolder getHolder(){

		if (holder == null){
			holder = new EventHolder();
		}
		
		return holder;
		
	}
	
	public EventHolder(){
		super();
	}

	public void add(Event event){
		this.list.add(event);
	}
	
	public int getCount(){
		return this.list.size();
	}
	
	/**
	 * An index past the end gives null, but a negative index still throws from ArrayList.get.
	 */
	public Event get(int i){
		if (list.size() <= i){
			return null;
		}
		return this.list.get(i);
	}
	
	public Event get(EventId id){
		if (id.isCompare()){
			if (compareList.size() <= id.getId()){
				return null;
			}
			return this.compareList.get(id.getId());
		}
		
		if (list.size() <= id.getId()){
			return null;
		}
		return this.list.get(id.getId());
	}
	
	/**
	 * Returns the smallest positive repeatId not used in the main list. Each match bumps i and
	 * forces another full pass, and only a pass with no match ends the loop. So every value below
	 * the result is in use: ids 1, 2 and 4 give 3.
	 */
	public int getNextRepeatId (){
		int i = 1;
		
		boolean found = true;
		
		do{
			found = true;
			
			for (int j=0; j<list.size(); j++){
				testEvent = list.get(j);
				
				if (testEvent.getRepeatId() == i){
					i++;
					found = false;
				}
			}
		}
		while (!found);
		
		return i;
	}
	
	
	/**
	 * Returns the earliest alarm strictly after now among main-list events with an alarm set, or 0
	 * when none qualifies. In that case the builders are untouched and eventAlarmId stays 0. Among
	 * equal alarm times, the first in list order wins.
	 */
	public long getNextEventAlarm(Context context, StringBuilder titleText, StringBuilder content, boolean set24Hour){
		long currentTime = System.currentTimeMillis();
		
		this.lowestAlarm = Long.MAX_VALUE;
		this.eventAlarmId = 0;
		
		for (int i=0; i<list.size(); i++){
			testEvent = list.get(i);
			
			if (testEvent.isAlarmSet()){
				if (testEvent.getAlarmTime() < this.lowestAlarm){
					if (testEvent.getAlarmTime() > currentTime){
						this.eventAlarmId = i;
						this.lowestAlarm = testEvent.getAlarmTime();
						
						// Each better candidate clears the text written for the previous one.
						titleText.setLength(0);
						content.setLength(0);
						
						this.eventStart = testEvent.getStartTime();
						// With a description, the time range goes in brackets after the title and
						// the description becomes the content; otherwise the time range is the
						// content.
						if (testEvent.getDescription() != null && !testEvent.getDescription().equalsIgnoreCase("")){
							StringBuilder sb = new StringBuilder();
							sb.append(testEvent.getTitle())
								.append(" (")
								.append(getTextFromLong(context, eventStart, testEvent.getFinishTime(), testEvent.isAllDay(), set24Hour))
								.append(")");
							
							titleText.append(sb.toString());
							content.append(testEvent.getDescription()); 
						}
						else{
							titleText.append(testEvent.getTitle());
							content.append(getTextFromLong(context, eventStart, testEvent.getFinishTime(), testEvent.isAllDay(), set24Hour));
						}
					}
				}
				
			}
		}
		
		if (this.lowestAlarm == Long.MAX_VALUE){
			this.lowestAlarm = 0;
			this.eventStart = 0;
		}
		
		return this.lowestAlarm;
	}
	
	/**
	 * Uses hour and minute only. For example, 13:05 to 17:30 gives "13:05 - 17:30" in 24-hour mode
	 * and "1:05 - 5:30" with the pm resource string after each time otherwise.
	 */
	private String getTextFromLong(Context context, long startTime, long endTime, boolean allDay, boolean set24Hour){

		if (allDay){
			return "All Day";
		}
		
		textCal.setTimeInMillis(startTime);
		
		String result = sortHour(textCal.get(Calendar.HOUR_OF_DAY), set24Hour) + ":" + tidyNumber(textCal.get(Calendar.MINUTE)) + suffix(context, textCal.get(Calendar.HOUR_OF_DAY), set24Hour);
		
		textCal.setTimeInMillis(endTime);
		
		result += " - " + sortHour(textCal.get(Calendar.HOUR_OF_DAY), set24Hour) + ":" + tidyNumber(textCal.get(Calendar.MINUTE)) + suffix(context, textCal.get(Calendar.HOUR_OF_DAY), set24Hour);
		
		return result;
	}
	
	private String suffix(Context context, int hour, boolean set24Hour){
		
		if (set24Hour) return "";
		
		if (hour >= 12){
			return " " + context.getString(R.string.pm);
		}
		return " " + context.getString(R.string.am);
	}
	
	/**
	 * In 12-hour mode 0 becomes 12, 13 to 23 drop by 12, and 12 stays 12.
	 */
	private String sortHour(int hour, boolean set24Hour){
		
		String hourString = "";
		
		if (set24Hour){
			hourString = "" + hour;
		}
		else{
			if (hour > 12) hour = hour - 12;
			if (hour == 0) hour = 12;
			hourString = "" + hour;
		}
		
		return hourString;
		
	}
	
	private String tidyNumber(int i){
		if (i<10){
			return "0" + i;
		}
		else{
			return "" + i;
		}
	}

	public int getEventAlarmId() {
		return this.eventAlarmId;
	}

	public long getEventStartTime() {
		return this.eventStart;
	}

	public void createCompareMap() {
		this.compareEventStartPos.clear();
		
		for (int i=0; i<this.compareList.size(); i++){
			testEvent = this.compareList.get(i);
			
			startCal.setTimeInMillis(testEvent.getStartTime());
			this.addToCompareMap(startCal.get(Calendar.YEAR), i);
		}
	}
	
	/**
	 * The list must already be sorted by start, since addToMap keeps the first index met for each
	 * year. For example, starts in 2023 at indexes 0 to 4 and in 2024 from index 5 give {2023=0,
	 * 2024=5}.
	 */
	public void createMap(){
		this.eventStartPos.clear();
		
		for (int i=0; i<this.list.size(); i++){
			testEvent = this.list.get(i);
			
			startCal.setTimeInMillis(testEvent.getStartTime());
			this.addToMap(startCal.get(Calendar.YEAR), i);
		}
	}

	private void addToCompareMap(int key, int value) {
		if (this.compareEventStartPos.containsKey(key)){
			return;
		}
		
		this.compareEventStartPos.put(key, value);
	}
	
	private void addToMap(int key, int value){
		if (this.eventStartPos.containsKey(key)){
			return;
		}
		
		this.eventStartPos.put(key, value);
	}
	
	public ArrayList<Event> getEvents (int currentYear, int currentMonth, int currentDay, ArrayList<EventId> eventIds){
		return this.getEvents(currentYear, currentMonth, currentDay, eventIds, false);
	}

	/**
	 * Collects each event of either list that overlaps any of the 42 days, reporting each list
	 * index once, then sorts the ids. Both lists are walked in lockstep by index j.
	 */
	public void getCalendarEvents(int currentYear, int currentMonth, int currentDay, ArrayList<EventId> eventIds, boolean seeCompare) {
		eventIds.clear();
		
		ArrayList<Integer> foundPositions = new ArrayList<Integer>();
		ArrayList<Integer> foundComparePositions = new ArrayList<Integer>();
		
		compCal.set(currentYear, currentMonth, currentDay, 0, 0, 0);
		compCal.set(Calendar.MILLISECOND, 0);
		// The loop advances the date before testing, so the first pass tests the given date
		// itself.
		compCal.add(Calendar.DATE, -1);
		
		int pos = Math.min(getEventStartPos(currentYear), getCompareEventStartPos(currentYear));

		int eventsSize = list.size();
		int compareListSize = compareList.size();
		int maxListSize = Math.max(eventsSize, compareListSize);
		
		Event event = null;
		Event compareEvent = null;
		
		boolean closeWhenGoesBeyond;
		boolean shouldBeQuit;
		
		//Checks 42 consecutive days starting from the given date
		for (int day=0; day< 42; day++){
			closeWhenGoesBeyond = !seeCompare;
			shouldBeQuit = false;
			
			compCal.add(Calendar.DATE, 1);
			
			for (int j=pos; j<maxListSize; j++){
				
				if (j < eventsSize){
					event = list.get(j);
				}
				
				if (seeCompare && j < compareListSize){
					compareEvent = compareList.get(j); 
				}
				
				if (event != null){
				
					// A day matches when its midnight is after start minus one day and before the
					// finish. For example, 9 Mar 22:00 to 10 Mar 06:00 matches 9 and 10 Mar, and a
					// finish of exactly 11 Mar 00:00 does not match 11 Mar.
					startCal.setTimeInMillis(event.getStartTime());
					startCal.add(Calendar.DATE, -1);
					
					endCal.setTimeInMillis(event.getFinishTime());
					if (compCal.after(startCal)){
						if (compCal.before(endCal)){
							if (!foundPositions.contains(j)){	
								eventIds.add(new EventId(j, false, event.getStartTime(), event.getFinishTime()));
								foundPositions.add(j);
							}
						}
					}
					
					if (compCal.before(startCal)){
						//Events from here on start after this day
						shouldBeQuit = true;
					}
					
					// Reset so that an index past the end of the shorter list does not retest the
					// previous event.
					event = null;
				}
				
				if (compareEvent != null){
					startCal.setTimeInMillis(compareEvent.getStartTime());
					startCal.add(Calendar.DATE, -1);
					
					endCal.setTimeInMillis(compareEvent.getFinishTime());
					if (compCal.after(startCal)){
						if (compCal.before(endCal)){
							if (!foundComparePositions.contains(j)){								
								eventIds.add(new EventId(j, true, compareEvent.getStartTime(), compareEvent.getFinishTime()));
								foundComparePositions.add(j);
							}
						}
					}
					
					if (compCal.before(startCal)){
						//Compare events from here on start after this day
						closeWhenGoesBeyond = true;
					}
					
					compareEvent = null;
				}
				
				// A day's scan ends only when the main list has passed the day and, with
				// seeCompare on, the compare list has too; with seeCompare off the compare side
				// counts as passed from the start.
				if (closeWhenGoesBeyond){
					if (shouldBeQuit){
						break;
					}
				}
			
			}
			
		}	
		
		
		Collections.sort(eventIds, new EventIdSorter());
		
	}

	/**
	 * Uses the same overlap test for one day, taking the main list and then, optionally, the
	 * compare list. Without seeCompare the results stay in scan order.
	 */
	public ArrayList<Event> getEvents (int currentYear, int currentMonth, int currentDay, ArrayList<EventId> eventIds, boolean seeCompare){
		returnList.clear();
		eventIds.clear();
		
		int pos = getEventStartPos(currentYear);
		
		for (int i=pos; i<this.list.size(); i++){
			
			if (i == -1){
				return returnList;
			}
			
			testEvent = list.get(i);
			
			compCal.set(currentYear, currentMonth, currentDay, 0, 0, 0);
			compCal.set(Calendar.MILLISECOND, 0);
			
			startCal.setTimeInMillis(testEvent.getStartTime());
			startCal.add(Calendar.DATE, -1);
			
			endCal.setTimeInMillis(testEvent.getFinishTime());
			
			if (compCal.after(startCal)){
				if (compCal.before(endCal)){
					returnList.add(testEvent);
					eventIds.add(new EventId(i, false, testEvent.getStartTime(), testEvent.getFinishTime()));
				}
			}
			
			// Later events in a sorted list start even later, so none of them can overlap this
			// day.
			if (compCal.before(startCal)){
				break;
			}
		}
		
		if (!seeCompare){
			return returnList;
		}
		
		pos = getCompareEventStartPos(currentYear);
		
		for (int i=pos; i<this.compareList.size(); i++){
			
			if (i == -1){
				return returnList;
			}
			
			testEvent = compareList.get(i);
			
			compCal.set(currentYear, currentMonth, currentDay, 0, 0, 0);
			compCal.set(Calendar.MILLISECOND, 0);
			
			startCal.setTimeInMillis(testEvent.getStartTime());
			startCal.add(Calendar.DATE, -1);
			
			endCal.setTimeInMillis(testEvent.getFinishTime());
			
			if (compCal.after(startCal)){
				if (compCal.before(endCal)){
					returnList.add(testEvent);
					eventIds.add(new EventId(i, true, testEvent.getStartTime(), testEvent.getFinishTime()));
				}
			}
			
			if (compCal.before(startCal)){
				break;
			}
		}
		
		Collections.sort(eventIds, new EventIdSorter());
		Collections.sort(returnList, new EventSorter());
		
		return returnList;
	}
	
	private int getCompareEventStartPos(int year) {
		Integer pos = compareEventStartPos.get(year);
		
		if (pos == null){
			pos = -1;
		}
		
		return 0;
	}



	private int getEventStartPos(int currentYear) {
		int pos = 0;
		Integer x = 0;
				
		pos = x;
		return pos;
	}
	
	/**
	 * Lists events from both lists that finish after midnight of a start date, stopping once count
	 * have been added. A pos of -999 keeps the passed date. Any other pos, clamped to at least 0,
	 * takes the date from the main-list event at that position, with years before 2013 moved to 1
	 * January 2013. events is only appended to.
	 */
	public EventsReturn getAllFutureEvents(int count, int year, int month, int day, int pos, ArrayList<Event> events, ArrayList<EventId> eventIds){
	
		if (pos != -999){
			if (pos <0){
				pos = 0;
			}
			
			Event event = null;
		
			if (this.list.size() > pos){
				event = this.list.get(pos);
			}
		
			if (event != null){
				compCal.setTimeInMillis(event.getStartTime());
				year = compCal.get(Calendar.YEAR);
				month = compCal.get(Calendar.MONTH);
				day = compCal.get(Calendar.DAY_OF_MONTH);
		
				if (year < 2013){
					day = 1;
					month = 0;
					year = 2013;
				}
			}
		}
		
		eventIds.clear();
		
		boolean tooManyFound = true;
		int addedCount = 0;
	
		int eventsSize = list.size();
		int compareListSize = compareList.size();
		int maxListSize = Math.max(eventsSize, compareListSize);
		
		Event event = null;
		Event compareEvent = null;
		
		boolean foundEarlier = false;
		
		boolean eventFound = false;
		int firstPos = 0;
		
		for (int j=0; j<maxListSize; j++){
			
			if (j < eventsSize){
				event = list.get(j);
			}
			
			if (j < compareListSize){
				compareEvent = compareList.get(j); 
			}
		
			this.compCal.set(year, month, day, 0, 0, 0);
			
			// One j can add an event from each list, so addedCount can exceed count by one.
			if (event != null){
				
				this.endCal.setTimeInMillis(event.getFinishTime());
				if (this.compCal.before(endCal)){
					if (!eventFound){
						firstPos = j;
						if (j > 0) foundEarlier = true;
					}
					
					events.add(event);
					eventIds.add(new EventId(j, false, event.getStartTime(), event.getFinishTime()));
					addedCount++;
					eventFound = true;
				}
				
				event = null;
			}

			if (compareEvent != null){
				endCal.setTimeInMillis(compareEvent.getFinishTime());
				if (compCal.before(endCal)){
					if (!eventFound){
						firstPos = j;
						if (j > 0) foundEarlier = true;
					}
					
					events.add(compareEvent);
					eventIds.add(new EventId(j, true, compareEvent.getStartTime(), compareEvent.getFinishTime()));
					addedCount++;
					eventFound = true;
				}
				
				
				
				compareEvent = null;
			}

			if (addedCount >= count){
				tooManyFound = true;
				break;
			}
			
			if (j>=maxListSize -1){
				tooManyFound = false;
			}

		}
		
		Collections.sort(eventIds, new EventIdSorter());
		Collections.sort(events, new EventSorter());
		
		// tooManyFound means count stopped the scan. foundEarlier means the matches began after
		// index 0, or the scan ran out having found fewer events than the longer list holds.
		if (!tooManyFound){
			if (events.size() < maxListSize){
				foundEarlier = true;
			}
		}
		
		return new EventsReturn(foundEarlier, tooManyFound, firstPos);
	}

	public void remove(int pos) {
		
		if (this.list.size() <= pos) return;
		
		this.list.remove(pos);
	}


	/**
	 * Calling ensure for changed repeat ids beforehand puts each group's first occurrence ahead of
	 * its others in the stream.
	 */
	public void saveData(DataOutputStream out, boolean fullNotCompat) throws IOException {
		out.writeInt(this.list.size());
		
		for (int i=0; i<this.list.size(); i++){
			Event event = this.list.get(i);
			
			if (event!= null){
				event.saveData(out, fullNotCompat);
			}
		}
	}
	
	public void loadData(DataInputStream in, int version, boolean compare) throws IOException {
		this.loadData(in, version, false, compare);
	}
	
	//When selSize is set, one event fewer than the stored count is read
	public void loadData(DataInputStream in, int version, boolean selSize, boolean compare) throws IOException {
		int i = 0;
		
		// Both the target list and its repeat holder are cleared first, so a failed load leaves a
		// partly filled list.
		if (compare){
			this.compareList.clear();
			this.compareRepeatHolder.clear();
		}
		else{
			this.list.clear();
			this.repeatHolder.clear();
		}
		
		boolean loadedSuccessfully = true;
		
		int size = in.readInt();
		
		if (selSize){
			// A stored count of 0 or 1 is kept as is.
			if (size > 1){
				size--;
			}
		}
		
		Utils.log("Size: " + size);
		
		while (i<size){
			
			Event event = new Event();
			
			// A false result aborts the whole load with an IOException.
			loadedSuccessfully = event.loadData(in, version);
			
			if (loadedSuccessfully){
				// Compare events keep an alarmTime of 0.
				if (!compare){
					event.calculateAlarm();
				}
				
				// Later records with the same id copy their details from this registration in
				// Event.loadData.
				if (event.repeating){
					if (event.firstRepeater){
						if (compare){
							compareRepeatHolder.addRepeatingEvent(event.getRepeatId(), event);
						}
						else{
							repeatHolder.addRepeatingEvent(event.getRepeatId(), event);
						}
					}
				}
				
				if (compare){
					compareList.add(event);
				}
				else{
					this.list.add(event);
				}
				
				i++;
			}
			else{
				throw new IOException();
			}
		}
	}
	
	/**
	 * Repeat holders and year maps keep their entries.
	 */
	public void clear(){
		this.list.clear();
	}
	
	public void clearCompare(){
		this.compareList.clear();
	}

	public void releaseResources() {
		holder = null;
	}

	/**
	 * The date queries depend on this start order to stop scanning early.
	 */
	public void sort() {
		java.util.Collections.sort(list);
		this.createMap();
		
		java.util.Collections.sort(compareList);
		this.createCompareMap();
	}

	/**
	 * Removes the event at id and, if it repeats, every later occurrence with the same repeatId,
	 * leaving earlier ones in place. The index advances only past non-matching events, because
	 * each removal shifts the rest left.
	 */
	public void removeAllFuture(int id) {
		Event event = list.get(id);
		int repeatId = event.getRepeatId();
			
		if (repeatId == 0){
			list.remove(id);
		}
		else{
			while (id < list.size()){
				event = list.get(id);
				
				if (event.getRepeatId() == repeatId){
					list.remove(id);
				}
				else{
					id++;
				}
			}
		}
	}

	/**
	 * Marks the first remaining occurrence in list order as first repeater and clears the flag on
	 * the rest, so saveData writes the details once and ahead of the others. With no occurrences
	 * left, the holder entry is dropped.
	 */
	public void ensure(int repeatId) {
		if (repeatId == 0){
			return;
		}
		
		boolean usedAlready = false;
		
		for (int i=0; i< list.size(); i++){
			testEvent = list.get(i);
			
			if (testEvent != null){
				if (testEvent.getRepeatId() == repeatId){
					if (!usedAlready){
						usedAlready = true;
						testEvent.firstRepeater = true;
					}
					else{
						testEvent.firstRepeater = false;
					}
				}
			}
		}
		
		if (!usedAlready){
			repeatHolder.remove(repeatId);
		}
	}

	/**
	 * Each occurrence keeps its own dates but takes the source's details and clock times, and its
	 * alarm is recalculated.
	 */
	public void copyAll(int repeatId, Event event) {
		if (repeatId == 0){
			return;
		}
		
		for (int i=0; i< list.size(); i++){
			testEvent = list.get(i);
			
			if (testEvent != null){
				if (testEvent.getRepeatId() == repeatId){
					testEvent.copy(event);
				}
			}
		}
		
	}

	
}
