/*
 * Stores what was set for one calendar day and reads and writes it as a binary record. The stored
 * values are label ids, holiday and payday flags, a minute adjustment, overtime, a bonus and
 * holiday text. equals compares only the packed yearMonthDate, so a list search finds a day by its
 * date whatever its other values are. saveData and loadData must keep the same field order.
 * compareLabelId is never written, so it exists only in memory.
 */
package com.jaldalor.shiftcal.data;

import com.jaldalor.shiftcal.utils.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DateInfo {
	private int date;
	private int month;
	private int year;
	private int labelId = 0;
	private int compareLabelId = 0;
	private int yearMonthDate;
	private boolean holiday;
	private boolean payday;
	private int minutesAdjust = 0;
	private int overTime1 = 0;
	private int bottomLabelId = 0;
	private int bonus = 0;
	private String publicHolidayString = "";

	public DateInfo() {
	}

	public void setDateInfo(int year, int month, int date, int labelId) {
		this.year = year;
		this.month = month;
		this.date = date;
		this.labelId = labelId;
		// Packs the date as year*10000 + month*100 + date; equals compares records by this key.
		yearMonthDate = (year * 10000) + (month * 100) + date;
	}
	public void setDateInfo(int year, int month, int date) {
		this.year = year;
		this.month = month;
		this.date = date;
		yearMonthDate = (year * 10000) + (month * 100) + date;
	}

	public String getPublicHolidayString() {
		// Blank or whitespace-only text is reported as null, so callers test for null rather than
		// for an empty string.
		if (publicHolidayString.trim().equals("")) {
			return null;
		}
		return publicHolidayString;
	}

	public void setPublicHolidayString(String publicHolidayString) {
		this.publicHolidayString = publicHolidayString;
	}

	public int getDate() {
		return date;
	}

	public void setDate(int date) {
		this.date = date;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getYearMonthDate() {
		return yearMonthDate;
	}

	public void setYearMonthDate(int yearMonthDate) {
		// Sets only the packed key; year, month and date are not updated to match it.
		this.yearMonthDate = yearMonthDate;
	}

	public int getLabelId() {
		return labelId;
	}

	public void setLabelId(int labelId) {
		this.labelId = labelId;
	}

	public int getCompareLabelId() {
		return compareLabelId;
	}

	public void setCompareLabelId(int compareLabelId) {
		this.compareLabelId = compareLabelId;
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

	public int getBottomLabelId() {
		return bottomLabelId;
	}

	public void setBottomLabelId(int bottomLabelId) {
		this.bottomLabelId = bottomLabelId;
	}

	@Override
	public boolean equals(Object o) {
		// Only yearMonthDate is compared, so two records for the same day are equal even when
		// their labels and flags differ.
		DateInfo di = (DateInfo) o;
		if (di == null) {
			return false;
		}
		return (this.yearMonthDate == (di.yearMonthDate));
	}

	public void setMinutesAdjust(int ma) {
		minutesAdjust = ma;
	}

	public int getMinutesAdjust() {
		return minutesAdjust;
	}

	/**
	 * True when any stored value differs from its default. compareLabelId and the holiday text are
	 * not checked, so a record holding only a compare label counts as invalid and is not saved.
	 */
	public boolean isValid() {
		boolean retVal = false;
		if (minutesAdjust != 0) {
			retVal = true;
		}
		if (payday)
			retVal = true;
		if (holiday)
			retVal = true;
		if (labelId > 0)
			retVal = true;
		if (bonus != 0)
			retVal = true;
		if (overTime1 != 0)
			retVal = true;
		if (bottomLabelId != 0)
			retVal = true;

		return retVal;
	}

	public void saveData(DataOutputStream os, boolean compat) throws IOException {
		// write keeps only the low 8 bits, so date, month and labelId survive a save and load only
		// for values 0 to 255. year and the later int fields take four bytes each.
		os.write(date);
		os.write(month);
		os.writeInt(year);
		os.write(labelId);
		os.writeBoolean(holiday);
		os.writeBoolean(payday);
		os.writeInt(minutesAdjust);
		os.writeInt(overTime1);
		os.writeInt(bottomLabelId);
		os.writeInt(bonus);
		// A null holiday text is written as an empty string.
		if (publicHolidayString == null) {
			Utils.writeUtfCompat(os, "", compat);
		} else {
			Utils.writeUtfCompat(os, publicHolidayString, compat);
		}

	}

	public boolean loadData(DataInputStream ds, int version) throws IOException {
		// read returns -1 only at the end of the stream, and that is reported as no record. The
		// later readInt calls throw EOFException if the data runs out partway through.
		date = ds.read();
		if (date == -1) {
			return false;
		}
		month = ds.read();
		year = ds.readInt();
		if (year == 0) {
			Utils.log("Year 0!");
		}
		// Recomputes yearMonthDate from the three values just read, so equals works on loaded
		// records.
		setDateInfo(year, month, date);
		// Read as one unsigned byte, matching the single-byte write in saveData.
		labelId = ds.read();
		holiday = ds.readBoolean();
		payday = ds.readBoolean();
		minutesAdjust = ds.readInt();
		overTime1 = ds.readInt();

		bottomLabelId = ds.readInt();
		bonus = ds.readInt();
		// The version number is passed on to the string reader, while the matching writer takes
		// the compat flag.
		publicHolidayString = Utils.readUtfCompat(ds, version);
		return true;
	}
}
