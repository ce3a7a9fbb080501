/*
 * Pairs a user string with one of three state constants, starting at STATE_UNKNOWN when no state
 * is given; updateState stores any int it is passed, including values outside 1 to 3.
 */
package com.jaldalor.shiftcal.data;

public class SharedCalendarItem {
	public final static int STATE_RESOLVED = 1, STATE_NOT_RESOLVED = 2, STATE_UNKNOWN = 3;
	private int state;
	private String user;
	
	public SharedCalendarItem(String user){
		state = STATE_UNKNOWN;
		this.user = user;
	}
	
	public SharedCalendarItem(String user, int state){
		this.user = user;
		this.state = state;
	}
	
	public String getUser(){
		return user;
	}
	
	public void updateState(int state){
		this.state = state;
	}
	
	public int getState(){
		return state;
	}
}
