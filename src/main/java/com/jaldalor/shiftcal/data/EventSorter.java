/*
 * Compares two Event objects only by getStartTime, returning -1, 0 or 1; events that start
 * together compare equal and keep their relative order under a stable sort.
 */
package com.jaldalor.shiftcal.data;

import java.util.Comparator;

/*
 * Sorts events into chronological order
 */

public class EventSorter implements Comparator<Event> {

	public int compare(Event left, Event right){
		if (right.getStartTime() == left.getStartTime()){
			return 0;
		}else if (left.getStartTime() > right.getStartTime()){
			return 1;
		}else{
			return -1;
		}
	}
	
}
