/*
 * Orders EventId objects by ascending start time, returning -1, 0 or 1; equal start times compare
 * as 0, whatever their ids or finish times.
 */
package com.jaldalor.shiftcal.data;

import java.util.Comparator;

public class EventIdSorter implements Comparator<EventId> {
	public int compare(EventId left, EventId right){
		if (right.getStartTime() == left.getStartTime()){
			return 0;
		}else if (left.getStartTime() > right.getStartTime()){
			return 1;
		}else{
			return -1;
		}
	}
}
