/*
 * Keeps alarm times and the texts shown with them in one shared object, reached through getHolder.
 * The getters and setters only read and write fields. The running flag is only read in this class,
 * and nothing here sets it.
 */
package com.jaldalor.shiftcal.data;

public class AlarmHolder {
	/**
	 * Created when the class loads, so getHolder never returns null. The public constructor can
	 * still make separate instances, and those do not share this state.
	 */
	private static AlarmHolder instance = new AlarmHolder();
	boolean running = false;
	long eventAlarm = 0;
	long labelAlarm = 0;
	String eventText = "";
	String eventDescription = "";
	String labelText = "";

	public AlarmHolder() {
	}

	public String getEventText() {
		return eventText;
	}

	public void setEventText(String eventText) {
		this.eventText = eventText;
	}

	public String getEventDescription() {
		return eventDescription;
	}

	public void setEventDescription(String eventDescription) {
		this.eventDescription = eventDescription;
	}

	public String getLabelText() {
		return labelText;
	}

	public void setLabelText(String labelText) {
		this.labelText = labelText;
	}

	public static AlarmHolder getHolder() {
		return instance;
	}

	public boolean isRunning() {
		return running;
	}

	public void setEventAlarm(long eventAlarm) {
		this.eventAlarm = eventAlarm;
	}

	public long getEventAlarm() {
		return eventAlarm;
	}

	public void setLabelAlarm(long labelAlarm) {
		this.labelAlarm = labelAlarm;
	}

	public long getLabelAlarm() {
		return labelAlarm;
	}
}
