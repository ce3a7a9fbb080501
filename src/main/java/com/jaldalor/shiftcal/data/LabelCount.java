/*
 * Tallies calls to add, keeping only the id passed to the latest call.
 */
package com.jaldalor.shiftcal.data;

public class LabelCount {
	int labelId = 0;
	int count = 0;
	
	public void add(int id){
		this.labelId = id;
		count++;
	}
	
	public int getId(){
		return labelId;
	}
	
	public int getCount(){
		return count;
	}
}
