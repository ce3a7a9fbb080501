/*
 * Keeps a list of shifts behind a lazily recreated shared instance, plus a static temporary holder
 * and a copied shift that other code sets and reads. copyTo and copyFrom rebuild one list from
 * another with new Shift objects carrying the name and shift value. saveData and loadData write
 * and read the list as a count followed by each shift's own record.
 */
package com.jaldalor.shiftcal.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ShiftHolder {
	
	public static ShiftHolder shiftHolder = new ShiftHolder();
	private static ShiftHolder tempHolder = null;
	private Shift copiedShift;
	
	private ArrayList<Shift> holder = new ArrayList<Shift>();
	
	public static ShiftHolder getHolder() {
		// releaseResources() nulls the shared instance, so the next call here builds an empty one;
		// references taken earlier still point to the old list.
		if (shiftHolder == null) {
			shiftHolder = new ShiftHolder();
		}
		return shiftHolder;
	}
	public static void resetTempHolder() {
		tempHolder = null;
	}
	public static void setTempHolder(ShiftHolder tempHolder) {
		ShiftHolder.tempHolder = tempHolder;
	}
	public static ShiftHolder getTempHolder() {
		return tempHolder;
	}
	public void setCopiedShift(Shift copiedShift) {
		this.copiedShift = copiedShift;
	}
	public Shift getCopiedShift() {
		return copiedShift;
	}

	public void copyTo(ShiftHolder holder) {
		holder.clear();
		for (int i=0;i<this.holder.size();i++) {
			Shift shift = new Shift();
			Shift orig = this.holder.get(i);
			shift.setName(orig.getName());
			shift.setShift(orig.getShift());
			holder.addShift(shift);
		}
	}
	
	public void copyFrom(ShiftHolder holder) {
		this.holder.clear();
		for (int i=0;i<holder.getCount();i++) {
			Shift shift = new Shift();
			Shift orig = holder.getShift(i);
			shift.setName(orig.getName());
			shift.setShift(orig.getShift());
			this.holder.add(shift);
		}
	}
	
	public void removeShift(int pos) {
		holder.remove(pos);
	}
	
	public void addShift(Shift shift) {
		holder.add(shift);
	}
	
	public Shift getShift(int pos) {
		// Indexes past the end give null, but a negative index still makes the list throw.
		if (pos >= holder.size()) return null;
		return holder.get(pos);
	}
	
	public int getCount() {
		return holder.size();
	}
	
	public void clear() {
		holder.clear();
	}
	
	
	
	
	public void saveData(DataOutputStream out, boolean compressed) throws IOException {
		out.writeInt(holder.size());
		for(int i = 0; i < holder.size(); i++) {
			Shift shift = holder.get(i);
			if (shift != null)
				shift.saveData(out, compressed);
		}
	}
	
	public void clearData() {
		holder.clear();
		
	}
	
	public void loadData(DataInputStream in, int version) throws IOException {
		
		// The list is cleared first, so a failed read leaves only the shifts loaded before the
		// failure.
		holder.clear();
		
		int count = in.readInt();
		for(int i = 0; i < count; i++) {

			Shift shift = new Shift();
			// A shift that reports a failed load stops the whole read with an IOException.
			if (shift.loadData(in, version)) {
				holder.add(shift);
			} else {
				throw new IOException();
			}
		}
	}
	
	public void releaseResources() {
		shiftHolder = null;
	}
	
}
