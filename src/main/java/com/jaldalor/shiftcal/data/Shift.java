package com.jaldalor.shiftcal.data;

import com.jaldalor.shiftcal.utils.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Shift {
	private ArrayList<Integer> shift;
	private String name;
	
	public Shift(){
		shift = new ArrayList<Integer>();
		name = "";
	}
	
	public String getName(){
		return name;
	}
	
	public int getShiftItem(int position){
		return shift.get(position);
	}

	public void setName(String name){
		this.name = name;
	}
	
	/**
	 * Appends to the current items rather than replacing them.
	 */
	public void setShift(ArrayList<Integer> shiftSet){
		shift.addAll(shiftSet);
	}
	
	public void addShiftItem(int item){
		shift.add(item);
	}
	
	public void addShiftItem(int position, int item){
		shift.add(position, item);
	}
	
	/**
	 * Returns the live list, so changes made by the caller alter this shift.
	 */
	public ArrayList<Integer> getShift(){
		return shift;
	}
	
	public int getSize(){
		return shift.size();
	}
	
	/**
	 * Saves Shift to OutputStream
	 * @param stream - OutputStream to save to
	 * @param unicode - True if stream support Unicode
	 * @throws IOException
	 */
	public void saveData(DataOutputStream stream, boolean unicode) throws IOException{
		Utils.writeIntListToFile(stream, shift);
		if(name == null){
			Utils.writeUtfCompat(stream, "", unicode);
		}else{
			Utils.writeUtfCompat(stream, name, unicode);			
		}
	}
	
	/**
	 * Loads data from InputStream
	 * @param stream - InputStream to read from
	 * @throws IOException
	 */
	public boolean loadData(DataInputStream stream, int fileVersion) throws IOException{
		shift = Utils.getIntListFromFile(stream);
		if(shift == null){
			return false;
		}
		// Read only after the list succeeds, matching the write order in saveData.
		name = Utils.readUtfCompat(stream, fileVersion);
		return true;
	}

	/**
	 * Removes a label from the shift. Replaces it with a 'free'
	 * @param labelPos - id of the label to remove
	 */
	public void removeLabel(int labelPos){
		for(int i = 0; i < shift.size(); i++){
			// get() returns an Integer that is unboxed against the int, so values are compared,
			// not references. Every match becomes 0.
			if(shift.get(i) == labelPos){
				shift.set(i, 0);
			}
		}
	}
}
