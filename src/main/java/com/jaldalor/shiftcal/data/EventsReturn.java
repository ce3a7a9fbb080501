/*
 * Carries two flags, hasEarlier and hasLater, and an integer first position back to a caller as
 * one value; only hasLater can be changed after construction, through setLater.
 */
package com.jaldalor.shiftcal.data;

public class EventsReturn {
	boolean hasEarlier, hasLater;
	int firstPos;
	
	public EventsReturn(boolean hasEarlier, boolean hasLater, int firstPos){
		this.hasEarlier = hasEarlier;
		this.hasLater = hasLater;
		this.firstPos = firstPos;
	}
	
	public boolean hasEarlier(){
		return hasEarlier;
	}
	
	public void setLater(boolean hasLater){
		this.hasLater = hasLater;
	}
	
	public boolean hasLater(){
		return hasLater;
	}
	
	public int getFirstPos(){
		return firstPos;
	}
}
