/*
 * Holds an integer id, a compare flag and start and finish times as longs. EventIdSorter orders
 * these objects by start time alone. The three-argument constructor leaves the finish time at 0,
 * and only id and compare can be changed after construction.
 */
package com.jaldalor.shiftcal.data;

public class EventId {
	private int id;
	private boolean compare;	// True if this is for comparing only
	private long startTime, finishTime;
	
	public EventId(int id, boolean compare, long startTime){
		this.finishTime = 0;
		this.id = id;
		this.compare = compare;
		this.startTime = startTime;
	}
	
	public EventId(int id, boolean compare, long startTime, long finishTime){
		this.id = id;
		this.compare = compare;
		this.startTime = startTime;
		this.finishTime = finishTime;
	}
	
	public void setId(int id){
		this.id = id;
	}
	
	public int getId(){
		return id;
	}
	
	public void setCompare(boolean compare){
		this.compare = compare;
	}
	
	public boolean isCompare(){
		return this.compare;
	}
	
	public long getStartTime(){
		return startTime;
	}
	
	public long getFinishTime(){
		return finishTime;
	}
}
