/*
 * Keeps the colours used to draw the calendar in one shared instance, reached through
 * getColourHolder, with defaults given as field initialisers. Each colour is an Android packed
 * ARGB int. setMain copies every colour from another object into the shared instance, and copyMain
 * copies the shared colours out into another object. A separate copy can therefore be changed
 * freely and is only applied when setMain runs.
 */
package com.jaldalor.shiftcal.data;

import android.graphics.Color;

public class CalendarColour {

	/**
	 * Created when the class loads. Nothing in this class sets it to null, so the null branch in
	 * getColourHolder does not run from code here.
	 */
	private static CalendarColour calendarColour = new CalendarColour();
	int background = Color.WHITE;
	int dateText = Color.BLACK;
	int labelText = Color.BLACK;
	int lightLabelText = Color.WHITE;
	int grid = Color.BLACK;
	int dayText = Color.BLACK;
	int dayBackground = Color.LTGRAY;
	int today = Color.GRAY;
	/**
	 * Fully opaque (alpha 0xFF), with red 0xFF, green 0xB4 and no blue.
	 */
	int chosen = Color.argb(0xFF, 0xFF, 0xB4, 0x00);
	/**
	 * Fully opaque pure red: alpha and red are 0xFF, green and blue are 0.
	 */
	int selected = Color.argb(0xFF, 0xFF, 0x00, 0x00);
	int publicHolidayHightlight = Color.BLACK;
	int publicHolidayText = Color.WHITE;

	public int getPublicHolidayHightlight() {
		return publicHolidayHightlight;
	}

	public void setPublicHolidayHightlight(int publicHolidayHightlight) {
		this.publicHolidayHightlight = publicHolidayHightlight;
	}

	public int getPublicHolidayText() {
		return publicHolidayText;
	}

	public void setPublicHolidayText(int publicHolidayText) {
		this.publicHolidayText = publicHolidayText;
	}

	public CalendarColour() {
	}

	public static CalendarColour getColourHolder() {
		// Rebuilds the shared instance with default colours if the field was cleared, so callers
		// never get null.
		if (calendarColour == null) {
			calendarColour = new CalendarColour();
		}
		return calendarColour;
	}

	/**
	 * Copies the twelve colours field by field instead of replacing the reference. Code that
	 * already holds the shared instance therefore sees the new colours. cc must not be null.
	 */
	public static void setMain(CalendarColour cc) {
		calendarColour.background = cc.background;
		calendarColour.dateText = cc.dateText;
		calendarColour.labelText = cc.labelText;
		calendarColour.grid = cc.grid;
		calendarColour.dayText = cc.dayText;
		calendarColour.dayBackground = cc.dayBackground;
		calendarColour.today = cc.today;
		calendarColour.chosen = cc.chosen;
		calendarColour.selected = cc.selected;
		calendarColour.publicHolidayHightlight = cc.publicHolidayHightlight;
		calendarColour.publicHolidayText = cc.publicHolidayText;
		calendarColour.lightLabelText = cc.lightLabelText;
	}

	/**
	 * The reverse of setMain: it overwrites all twelve colours in cc with the shared values. cc
	 * keeps no link to the shared instance afterwards.
	 */
	public static void copyMain(CalendarColour cc) {
		cc.background = calendarColour.background;
		cc.dateText = calendarColour.dateText;
		cc.labelText = calendarColour.labelText;
		cc.grid = calendarColour.grid;
		cc.dayText = calendarColour.dayText;
		cc.dayBackground = calendarColour.dayBackground;
		cc.today = calendarColour.today;
		cc.chosen = calendarColour.chosen;
		cc.selected = calendarColour.selected;
		cc.publicHolidayHightlight = calendarColour.publicHolidayHightlight;
		cc.publicHolidayText = calendarColour.publicHolidayText;
		cc.lightLabelText = calendarColour.lightLabelText;
	}

	public int getChosen() {
		return chosen;
	}

	public void setChosen(int chosen) {
		this.chosen = chosen;
	}

	public int getSelected() {
		return selected;
	}

	public void setSelected(int selected) {
		this.selected = selected;
	}

	public int getToday() {
		return today;
	}

	public void setToday(int today) {
		this.today = today;
	}

	public int getBackground() {
		return background;
	}

	public void setBackground(int background) {
		this.background = background;
	}

	public int getDateText() {
		return dateText;
	}

	public void setDateText(int dateText) {
		this.dateText = dateText;
	}

	public int getLabelText() {
		return labelText;
	}

	public void setLabelText(int labelText) {
		this.labelText = labelText;
	}

	public int getLightLabelText() {
		return lightLabelText;
	}

	public void setLightLabelText(int lightLabelText) {
		this.lightLabelText = lightLabelText;
	}

	public int getGrid() {
		return grid;
	}

	public void setGrid(int grid) {
		this.grid = grid;
	}

	public int getDayText() {
		return dayText;
	}

	public void setDayText(int dayText) {
		this.dayText = dayText;
	}

	public int getDayBackground() {
		return dayBackground;
	}

	public void setDayBackground(int dayBackground) {
		this.dayBackground = dayBackground;
	}

}
