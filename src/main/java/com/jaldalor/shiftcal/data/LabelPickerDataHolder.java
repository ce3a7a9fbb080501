package com.jaldalor.shiftcal.data;

import java.util.ArrayList;
import java.util.List;

/*
 * Object that holds list of LabelPickerData
 */

public class LabelPickerDataHolder {
	List<LabelPickerData> list;
	
	public LabelPickerDataHolder(){
		list = new ArrayList<LabelPickerData>();
	}
	
	public void addLabel(LabelPickerData label){
		list.add(label);
	}
	
	/**
	 * label must be the item at currentPos. newPos counts positions after the removal.
	 */
	public void moveLabel(LabelPickerData label, int currentPos, int newPos){
		if (newPos >= list.size()){
			return;
		}
		list.remove(currentPos);	// Remove current
		list.add(newPos, label);	// Add at new position
	}
	
	/*
	 * returns the LabelPickerData object with the specified id or null if no object is found
	 */
	public LabelPickerData getLabelById(int id){
		for (int i = 0; i < list.size(); i++){
			LabelPickerData label = list.get(i);
			if (label.getId() == id){
				return label;
			}
		}
		
		// Select object not found
		return null;	
	}
	
	public LabelPickerData getLabel(int position){
		// Only the upper bound is checked, so position must be non-negative.
		if (position >= list.size()){
			return null;
		}
		return list.get(position);
	}
	
	public int getCount(){
		return list.size();
	}
	
	/*
	 * removes all items 
	 */
	public void clear(){
		list.clear();
	}
	
	public void remove(int position){
		if(list.size() <= position){
			return;
		}
		list.remove(position);
	}
}
