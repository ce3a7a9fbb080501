package com.jaldalor.shiftcal.data;

import java.util.ArrayList;

/**
 * One undo step: the label ids that the days from the start date on had before a change, one per
 * day in order, and the kind of change.
 */
public class UndoItem {
	private final int startYear, startMonth, startDate, type;
	private final ArrayList<Integer> list = new ArrayList<>();

	public UndoItem(int year, int month, int date, int type) {
		startYear = year;
		startMonth = month;
		startDate = date;
		this.type = type;
	}

	public int getStartYear() {
		return startYear;
	}

	public int getStartMonth() {
		return startMonth;
	}

	public int getStartDate() {
		return startDate;
	}

	public int getType() {
		return type;
	}

	public ArrayList<Integer> getList() {
		return list;
	}

	public void addId(int id) {
		list.add(id);
	}
}
