package com.jaldalor.shiftcal.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/*
 * Contains application data. ArrayList of labels
 */

public class LabelHolder {
	String TAG = "LabelHolder";
	private ArrayList<LabelData> list;
	/**
	 * Two shared instances. getHolder and getHolder2 recreate either one as empty after
	 * releaseResources sets it to null.
	 */
	private static LabelHolder holder = new LabelHolder(), holder2 = new LabelHolder();	// One to hold original and another for working with
	
	public LabelHolder(){
		list = new ArrayList<LabelData>(); 
	}

	public static LabelHolder getHolder(){
		if (holder == null){
			holder = new LabelHolder();
		}
		return holder;
	}
	
	public static LabelHolder getHolder2(){
		if (holder2 == null){
			holder2 = new LabelHolder();
		}
		return holder2;
	}

	public void clearHolder2(){
		// Replaces the shared instance. Callers still holding the old holder2 keep the old list.
		holder2 = new LabelHolder();
	}
	
	public void addLabel(LabelData label){
		list.add(label);
	}
	
	/*
	 * Moves the specified item to the new position
	 */
	public void moveLabel(LabelData label, int oldPos, int newPos){
		// Removes by index and inserts the given object, so label must be the item at oldPos.
		// newPos counts positions after the removal.
		list.remove(oldPos);
		list.add(newPos, label);
	}
	
	/*
	 * Moves the specified item to the new position
	 */
	public void moveLabel(int oldPos, int newPos){
		// Rejects newPos at or past the current size. After removal, newPos can still address the
		// last slot.
		if(newPos >= list.size()){
			return;
		}
		LabelData label = list.remove(oldPos);
		list.add(newPos, label);
	}
	
	public LabelData getLabel(int pos){
		// Out-of-range positions give null instead of an exception.
		if (pos < 0 || pos >= list.size()){
			return null;
		}
		return list.get(pos);
	}
	
	public int getCount(){
		return list.size();
	}
	
	public void clear(){
		list.clear();
	}
	
	/*
	 * Finds the LabelData object with specified ID
	 */
	public LabelData findLabelById(int id){
		for (int i = 0; i < list.size(); i++){
				LabelData label = list.get(i);
				if (label != null){
					if (label.getId() == id){
						return label;
						}
				}
			}
		
		// Return null if label not found
		return null;
	}
	
	/*
	 * Finds the position of the LabelData object with specified ID
	 * Returns -1 if label is not found.
	 */
	public int findPositionById(int id){
		for (int i = 0; i < list.size(); i++){
				LabelData label = list.get(i);
				if (label != null){
					if (label.getId() == id){
						return i;
						}
				}
			}
		
		// -1 is considered null for an integer
		return -1;
	}
	
	public void remove(LabelData label){
		list.remove(label);
	}
	
	/**
	 * Returns the lowest positive id not in use. Ids {1, 2, 4} give 3; an empty list gives 1.
	 */
	public int getNextAvailableId(){
		int id = 0;
		boolean matched;
		
		do{
			matched = false;
			id++;
			for(int i = 0; i < list.size(); i++){
				if(list.get(i).getId() == id){
					matched = true;
				}
			}
		}while (matched);
		
		return id;
	}
	
	public int getSize(){
	    return list.size();	
	}
	
	/**
	 * Creates an independent copy of the LabelData object
	 * @param pos - position of the LabelData object in the list
	 * @return LabelData - an independent copy of the object
	 */
	public LabelData copyLabel(int pos){
		return this.list.get(pos).copy();
	}
	
	/**
	 * Saves Labels to OutputStream
	 * @param stream - OutputStream to save to
	 * @param supportsUTF - True if stream supports Unicode
	 * @throws IOException
	 */
	public void saveData(DataOutputStream stream, boolean supportsUTF) throws IOException{
		// Write number of labels to file
		stream.writeInt(list.size());
		for(int i = 0; i < list.size(); i++){
			LabelData data = list.get(i);
			if(data != null){
				data.saveData(stream, supportsUTF);
			}
		}
	}
	
	/**
	 * Removes all data from LabelHolder. Used before Loading data
	 */
	public void clearData(){
		list.clear();
	}
	
	/**
	 * Loads data from InputStream
	 * @param stream - InputStream to read from
	 * @throws IOException
	 */
	public void loadData(DataInputStream stream, int fileVersion) throws IOException{
		// Existing labels are dropped first. An IOException partway through leaves only the labels
		// read so far.
		list.clear();	// Remove existing labels
		
		// Get the number of labels
		int labelCount = stream.readInt();
		// The count is read from the stream, so the count written by saveData must equal the
		// number of labels that follow.
		for(int i = 0; i < labelCount; i++){
			LabelData label = new LabelData();
			if(label.loadData(stream, fileVersion)){
				list.add(label);
			}else {	// Corrupted file
				throw new IOException();
			}
		}
	}
	
	public void releaseResources(){
		holder = null;
		holder2 = null;
	}
}
