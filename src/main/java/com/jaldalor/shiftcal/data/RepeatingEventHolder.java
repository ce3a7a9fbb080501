/*
 * Keeps one RepeatingEvent per event id in a HashMap, reached through the static instance that
 * getHolder returns. addRepeatingEvent copies the repeatable fields from an Event into a new
 * RepeatingEvent. It refuses to overwrite an existing entry, returning false instead. remove and
 * clear drop entries, and getRepeatingEvent returns null for ids not present.
 */
package com.jaldalor.shiftcal.data;

import java.util.HashMap;

public class RepeatingEventHolder {
	static RepeatingEventHolder holder = new RepeatingEventHolder();	 // hold a reference for the object
	RepeatingEvent repeatingEvent;
	
	// List is indexed by event id as hash map
	HashMap<Integer, RepeatingEvent> map = new HashMap<Integer, RepeatingEvent>();	
	
	public RepeatingEventHolder(){
		super();
	}
	
	public static RepeatingEventHolder getHolder(){
		return holder;
	}
	
	public void clear(){
		map.clear();
	}
	
	public void remove(int id){
		map.remove(id);
	}
	
	public boolean hasRepeatingevent(int eventId){
		return map.containsKey(eventId);
	}
	
	public RepeatingEvent getRepeatingEvent(int id){
		// Stored values are never null, because the only put stores a new object, so a null result
		// always means the id is absent.
		if(map.containsKey(id)){
			return map.get(id);
		}
		return null;
	}
	
	/**
	 * The key comes from the eventId parameter, not from the Event, so the caller chooses which id
	 * the copy is filed under.
	 */
	public boolean addRepeatingEvent (int eventId, Event event){
		if (map.containsKey(eventId)){
			return false;	// repeating event already exists
		}else{
			RepeatingEvent repeatingEvent = new RepeatingEvent();
			repeatingEvent.setTitle(event.getTitle());
			repeatingEvent.setDescription(event.getDescription());
			repeatingEvent.setColour(event.getColour());
			repeatingEvent.setImageRef(event.getImageRef());
			repeatingEvent.setNumberBefore(event.getNumberBefore());
			repeatingEvent.setPeriodOfTime(event.getPeriodOfTime());
			repeatingEvent.setAllDay(event.isAllDay());
			repeatingEvent.setAlarmSet(event.isAlarmSet());
			map.put(eventId, repeatingEvent);
			return true;	// New repeatingEvent added
		}
	}
}
