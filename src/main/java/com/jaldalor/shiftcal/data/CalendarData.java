/*
 * Describes one day cell of the calendar view: its date, two label ids, holiday and payday flags,
 * an image, text scales, a colour and a list of event ids. reset clears the per-day flags, image
 * and events so a cell can be reused, while the date, labels, colour and scales stay.
 * setMinutesAdjust turns a signed minute count into display text.
 */
package com.jaldalor.shiftcal.data;

import java.util.ArrayList;

public class CalendarData {
	private int labelId;
	private int label2Id;
	private int year;
	private int yearMonth;
	private int month;
	private int date;
	private int yearMonthDate;
	private boolean holiday;
	private boolean payday;
	private int image;
	private float textScaleX2 = 1;
	private float textScaleX = 1;
	/**
	 * Holds formatted text such as "+1:05", or null when there is no adjustment.
	 */
	private String minutesAdjust = null;
	private boolean hasEvent = false;
	private int colour;

	public void setColour(int colour) {
		this.colour = colour;
	}

	public int getColour() {
		return colour;
	}

	ArrayList<EventId> idList = new ArrayList<EventId>();

	public CalendarData() {
		image = 0;
	}

	public void reset() {
		image = -1;
		holiday = false;
		payday = false;
		idList.clear();
		hasEvent = false;
		minutesAdjust = null;
	}

	/**
	 * Formats a minute offset as sign, hours and two-digit minutes. For example, -125 becomes "-"
	 * with ma 125, and the loop leaves hour 2 and ma 5, giving "-2:05". An input of 60 gives
	 * "+1:00", and 0 sets null.
	 */
	public void setMinutesAdjust(int ma) {
		if (ma == 0) {
			minutesAdjust = null;
			return;
		}
		StringBuilder sb = new StringBuilder();
		int min = 0;
		int hour = 0;

		if (ma < 0) {
			sb.append("-");
			ma = ma * -1;
		} else {
			sb.append("+");
		}
		// Repeated subtraction splits whole hours from the minutes that are left over.
		while (ma >= 60) {
			hour++;
			ma = ma - 60;
		}
		if (hour < 0) {
			hour = 0;
		}
		if (ma >= 0) {
			min = ma;
		}
		sb.append(hour);
		sb.append(":");
		// Pads single-digit minutes, so 5 prints as "05".
		if (min < 10) {
			sb.append("0");
		}
		sb.append(min);
		minutesAdjust = sb.toString();
	}

	public String getMinutesAdjust() {
		return minutesAdjust;
	}

	public int getLabelId() {
		return labelId;
	}

	public void setLabelId(int labelId) {
		this.labelId = labelId;
	}

	public int getLabel2Id() {
		return label2Id;
	}

	public void setLabel2Id(int label2Id) {
		this.label2Id = label2Id;
	}

	public int getYear() {
		return year;
	}

	public void setYearMonthDate(int year, int month, int date) {
		this.year = year;
		this.month = month;
		this.date = date;
		// Packs the date into sortable integers. For example, year 12, month 3, date 7 gives
		// yearMonth 1203 and yearMonthDate 120307.
		yearMonth = (year * 100) + month;
		yearMonthDate = (year * 10000) + (month * 100) + date;
	}

	public int getYearMonthDate() {
		return yearMonthDate;
	}

	public int getYearMonth() {
		return yearMonth;
	}

	/**
	 * Changes only year. yearMonth and yearMonthDate keep their old values until setYearMonthDate
	 * is called, and the same holds for setMonth and setDate.
	 */
	public void setYear(int year) {
		this.year = year;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getDate() {
		return date;
	}

	public void setDate(int date) {
		this.date = date;
	}

	public boolean isHoliday() {
		return holiday;
	}

	public void setHoliday(boolean holiday) {
		this.holiday = holiday;
	}

	public boolean isPayday() {
		return payday;
	}

	public void setPayday(boolean payday) {
		this.payday = payday;
	}

	public int getImage() {
		return image;
	}

	public void setImage(int image) {
		this.image = image;
	}

	public void setTextScaleX(float scale) {
		this.textScaleX = scale;
	}

	public float getTextScaleX() {
		return textScaleX;
	}

	public void setTextScaleX2(float scale) {
		this.textScaleX2 = scale;
	}

	public float getTextScaleX2() {
		return textScaleX2;
	}

	public boolean hasEvent() {
		return hasEvent;
	}

	/**
	 * Stores a shallow clone, so later changes to the caller's list do not alter this cell. The
	 * cell is marked as having events even when the list is empty.
	 */
	public void setList(ArrayList<EventId> al) {
		idList = (ArrayList<EventId>) al.clone();
		hasEvent = true;
	}

	/**
	 * Returns the cell's own list, not a copy, and reset clears that list in place.
	 */
	public ArrayList<EventId> getList() {
		return idList;
	}

}
