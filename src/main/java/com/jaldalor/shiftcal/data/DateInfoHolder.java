/*
 * Keeps the list of DateInfo day records in one shared instance and saves, loads and compares it.
 * A record can carry the user's own data, a compare label taken from a second stream, or both.
 * compareData copies each incoming record's labelId into compareLabelId and adds records for days
 * not yet held. loadData and clearCurrent replace the user's data but keep compare labels by
 * setting compare records aside in tempHolder and adding the labels back afterwards. tidy and
 * clearCompare drop records that no longer carry anything.
 */
package com.jaldalor.shiftcal.data;

import com.jaldalor.shiftcal.utils.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DateInfoHolder {
	static DateInfoHolder instance = new DateInfoHolder();
	private ArrayList<DateInfo> holder = new ArrayList<DateInfo>();
	private ArrayList<DateInfo> tempHolder = new ArrayList<DateInfo>();
	String TAG = "DateInfoHolder";
	/**
	 * Reused as the search key by get(year, month, date), so every lookup overwrites its date.
	 */
	DateInfo dateInfo = new DateInfo();

	public DateInfoHolder() {
	}

	public static DateInfoHolder getHolder() {
		if (instance == null) {
			instance = new DateInfoHolder();
		}
		return instance;
	}

	public DateInfo get(int index) {
		return holder.get(index);
	}

	public int size() {
		return holder.size();
	}

	public DateInfo get(int year, int month, int date) {
		dateInfo.setDateInfo(year, month, date);
		// indexOf calls DateInfo.equals, which compares only the packed date, so this returns the
		// first record for that day after a linear scan.
		int idx = holder.indexOf(dateInfo);
		if (idx == -1) {
			return null;
		}
		return holder.get(idx);
	}

	public void add(DateInfo dateInfo) {
		holder.add(dateInfo);
	}

	/**
	 * Writes the count and then each record holding data of its own (not those that carry only a
	 * compare label). The order must mirror loadData.
	 */
	public void saveData(DataOutputStream os, boolean compat) throws IOException {
		// Counted first because the count is written ahead of the records and must equal how many
		// records follow.
		int count = 0;
		for (DateInfo info : holder) {
			if (info != null && info.isValid()) count++;
		}
		os.writeInt(count);
		for (int i = 0; i < holder.size(); i++) {
			DateInfo info = holder.get(i);
			if (info != null && info.isValid()) {
				info.saveData(os, compat);
			}
		}
	}

	public void clearData() {
		holder.clear();
	}

	public void clearCurrent() {
		// Sets the compare records aside, empties the list, and then puts each day's compare label
		// on a fresh record. The user's own data is dropped, but the compare labels survive.
		extractCompareData();
		holder.clear();
		restoreCompareData();
	}

	public void clearCompare() {
		int cnt = 0;
		// The index advances only when nothing was removed, because a removal shifts the next
		// record into the current slot.
		while (cnt < holder.size()) {
			boolean skip = false;
			DateInfo info = holder.get(cnt);
			if (info != null) {
				if (info.getCompareLabelId() > 0) {
					// Records holding only a compare label are removed, while those with data of
					// their own just lose the label.
					if (!info.isValid()) {
						holder.remove(cnt);
						skip = true;
					} else {
						info.setCompareLabelId(0);
					}
				}
			}
			if (skip == false) {
				cnt++;
			}

		}
	}

	public void loadData(DataInputStream ds, int version) throws IOException {
		// Uses the same set-aside and restore as clearCurrent, so loading the user's data keeps
		// any compare labels.
		extractCompareData();
		holder.clear();
		int s = ds.readInt();
		Utils.log("Dateinfo size: " + s);
		for (int i = 0; i < s; i++) {
			DateInfo info = new DateInfo();
			// A record that hits the end of the stream aborts the load. Records already read stay
			// in the list, and compare labels are not restored in that case.
			if (info.loadData(ds, version) == false) {
				throw new IOException();
			}
			holder.add(info);
		}
		restoreCompareData();

	}

	private void extractCompareData() {
		// tempHolder keeps references to the same objects, not copies. After holder is cleared,
		// these are the only references to them.
		tempHolder.clear();
		for (int i = 0; i < holder.size(); i++) {
			DateInfo info = holder.get(i);
			if (info != null) {
				if (info.getCompareLabelId() > 0) {
					tempHolder.add(info);
				}
			}
		}
	}

	private void restoreCompareData() {
		if (tempHolder.size() != 0) {
			for (int i = 0; i < tempHolder.size(); i++) {
				DateInfo info = tempHolder.get(i);
				if (info != null) {
					if (info.getCompareLabelId() > 0) {
						// An existing record for that day gets the compare label. Otherwise a new
						// record carrying only that label is added.
						DateInfo tempInfo = get(info.getYear(), info.getMonth(), info.getDate());
						if (tempInfo != null) {
							tempInfo.setCompareLabelId(info.getCompareLabelId());
						} else {
							DateInfo newInfo = new DateInfo();
							newInfo.setDateInfo(info.getYear(), info.getMonth(), info.getDate());
							newInfo.setCompareLabelId(info.getCompareLabelId());
							holder.add(newInfo);
						}
					}
				}
			}
		}

	}

	public void compareData(DataInputStream ds, int version) throws IOException {
		int s = ds.readInt();
		for (int i = 0; i < s; i++) {
			DateInfo temp = new DateInfo();
			if (temp.loadData(ds, version) == false) {
				throw new IOException();
			}
			int year = temp.getYear();
			int month = temp.getMonth();
			int day = temp.getDate();
			DateInfo info = get(year, month, day);
			if (info == null) {
				info = new DateInfo();
				info.setDateInfo(year, month, day);
				holder.add(info);
			}
			// Only the incoming labelId is kept, and it overwrites any earlier compare label for
			// that day. All other incoming values are discarded.
			info.setCompareLabelId(temp.getLabelId());
		}
	}

	/**
	 * Removes records holding no data at all; those that carry only a compare label stay. It uses
	 * the same index rule as clearCompare.
	 */
	public void tidy() {
		int cnt = 0;
		while (cnt < holder.size()) {
			boolean skip = false;
			DateInfo info = holder.get(cnt);
			if (info.isValid() == false && info.getCompareLabelId() == 0) {
				holder.remove(cnt);
				skip = true;
			}
			if (skip == false) {
				cnt++;
			}

		}
	}

	public void clear() {
		holder.clear();
	}

	public void releaseResources() {
		// Drops the shared reference, so getHolder builds a new, empty holder on its next call.
		// Code still holding the old instance keeps using it.
		instance = null;
	}

}
