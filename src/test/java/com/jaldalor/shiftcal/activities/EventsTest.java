/*
 * Tests events as a user makes them through the real screens. addWeeklyEvent fills in
 * EditEventActivity from day detail, and openDay, firstEvent and close walk from main to day
 * detail to the editor and back, handing control on with AppDriver.open and finish. Results are
 * read from the EventHolder singleton, both as its flat list and per day through eventsOn. Because
 * that holder carries state from step to step, the order of edits within a test decides every
 * count asserted. One test saves and restarts the app to check that a series survives a reload.
 */
package com.jaldalor.shiftcal.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.jaldalor.shiftcal.AppDriver;
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.data.Event;
import com.jaldalor.shiftcal.data.EventHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/** Events: added, edited and deleted from day detail (J10), and the upcoming list (J11). */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

	@Test
	public void addAWeeklyEventWithAColourAndAReminderThenEditOneDeleteOneAndDeleteTheRest() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 1);
		addWeeklyEvent(main, day, "Yoga");
		EventHolder events = EventHolder.getHolder();
		// Weekly for a month gives five occurrences: the start day plus 7, 14, 21 and 28 days.
		assertEquals(5, events.getCount());
		Calendar start = (Calendar) day.clone();
		start.set(Calendar.HOUR_OF_DAY, 18);
		start.set(Calendar.MINUTE, 30);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		// Every occurrence keeps the title, colour and reminder, starts at 18:30 in its own week,
		// lasts 75 minutes (18:30 to 19:45), and alarms 30 minutes before its start.
		for (int i = 0; i < 5; i++) {
			Event event = events.get(i);
			assertEquals("Yoga", event.getTitle());
			assertEquals(Color.RED, event.getColour());
			assertTrue(event.isAlarmSet());
			assertEquals(start.getTimeInMillis(), event.getStartTime());
			assertEquals(75 * 60_000, event.getFinishTime() - event.getStartTime());
			assertEquals(start.getTimeInMillis() - 30 * 60_000, event.getAlarmTime());
			// Adding a calendar date rather than seven days of milliseconds keeps 18:30 local time
			// across a daylight-saving change.
			start.add(Calendar.DATE, 7);
		}
		assertEquals(1, eventsOn(day, 28));
		assertEquals(0, eventsOn(day, 29));

		// Renames only the second occurrence, at day plus 7, splitting it from the series.
		DateDetailActivity detail = openDay(main, day, 7);
		EditEventActivity edit = firstEvent(detail);
		((EditText) edit.findViewById(R.id.eventTitle)).setText("Gym");
		edit.findViewById(R.id.buttonDone).performClick();
		AppDriver.pressDialogButton(DialogInterface.BUTTON_NEUTRAL); // this event only
		close(edit, detail, main);
		// Deletes the third occurrence alone, then deletes the fourth together with all later
		// ones, leaving the first and the renamed second.
		detail = openDay(main, day, 14);
		edit = firstEvent(detail);
		edit.findViewById(R.id.buttonDiscard).performClick();
		AppDriver.pressDialogButton(DialogInterface.BUTTON_NEUTRAL); // this event only
		close(edit, detail, main);
		detail = openDay(main, day, 21);
		edit = firstEvent(detail);
		edit.findViewById(R.id.buttonDiscard).performClick();
		AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE); // this and all later ones
		close(edit, detail, main);

		// Two events remain: the untouched first, still "Yoga", and the split "Gym", whose repeat
		// id is expected to be 0 once it is out of the series.
		assertEquals(2, events.getCount());
		assertEquals("Yoga", events.get(0).getTitle());
		assertEquals("Gym", events.get(1).getTitle());
		assertEquals(0, events.get(1).getRepeatId());
		assertEquals(1, eventsOn(day, 7));
		assertEquals(0, eventsOn(day, 14));
	}

	@Test
	public void aSeriesKeepsItsDetailsAfterChangingAllAndDeletingItsFirstAcrossASaveAndReload() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 1);
		addWeeklyEvent(main, day, "Yoga");
		// Renaming from the first occurrence with POSITIVE applies "Swim" to all five, and
		// deleting that first one alone then leaves four.
		DateDetailActivity detail = openDay(main, day, 0);
		EditEventActivity edit = firstEvent(detail);
		((EditText) edit.findViewById(R.id.eventTitle)).setText("Swim");
		edit.findViewById(R.id.buttonDone).performClick();
		AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE); // all events of the series
		close(edit, detail, main);
		detail = openDay(main, day, 0);
		edit = firstEvent(detail);
		edit.findViewById(R.id.buttonDiscard).performClick();
		AppDriver.pressDialogButton(DialogInterface.BUTTON_NEUTRAL); // this event only
		close(edit, detail, main);
		// Saving through the menu lets the next start read the events back from storage.
		main.onContextItemSelected(new RoboMenuItem(R.id.menuSave));

		// Starting main again reloads the holder, so the checks below see what was stored, with
		// colour and alarm kept and nothing left on the deleted first day.
		AppDriver.startMain();
		EventHolder events = EventHolder.getHolder();
		assertEquals(4, events.getCount());
		for (int i = 0; i < 4; i++) {
			assertEquals("Swim", events.get(i).getTitle());
			assertEquals(Color.RED, events.get(i).getColour());
			assertTrue(events.get(i).isAlarmSet());
		}
		assertEquals(0, eventsOn(day, 0));
		assertEquals(1, eventsOn(day, 7));
	}


	@Test
	public void pickingAnUpcomingEventMovesTheMonthToItsDate() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		Calendar day = Calendar.getInstance();
		// The event is placed two months ahead while the month view is brought back to today, so a
		// move to the event's month can be seen.
		day.add(Calendar.MONTH, 2);
		addWeeklyEvent(main, day, "Exam");
		Calendar today = Calendar.getInstance();
		main.newDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE));
		main.onContextItemSelected(new RoboMenuItem(R.id.menuEvents));
		EventsActivity upcoming = AppDriver.open(main, EventsActivity.class);
		// A tap near the top left of the list picks its first row.
		AppDriver.tap(upcoming.findViewById(R.id.fragmentEventsList), 10, 10);
		AppDriver.finish(upcoming, main);

		// The title must show the event's month as short name and year, and the day text must
		// begin with that day's entry.
		assertEquals(day.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + day.get(Calendar.YEAR),
				((TextView) main.findViewById(R.id.textMain)).getText().toString());
		assertTrue(((TextView) main.findViewById(R.id.textView)).getText().toString().startsWith(MainScreenTest.dayText(day, 0) + "\n"));
		// Opening settings and pressing done redraws the month; the drawn title must still be the
		// event's month, not reset to today.
		main.onContextItemSelected(new RoboMenuItem(R.id.menuCalendarSettings));
		SettingsActivity settings = AppDriver.open(main, SettingsActivity.class);
		settings.findViewById(R.id.settingsDone).performClick();
		AppDriver.finish(settings, main);
		assertEquals(day.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + day.get(Calendar.YEAR), MainScreenTest.drawn(main));
	}

	@Test
	public void anEventFromMidnightIsNotListedOnTheDayBefore() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 2);
		main.newDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		main.findViewById(R.id.editDate).performClick();
		DateDetailActivity detail = AppDriver.open(main, DateDetailActivity.class);
		detail.findViewById(R.id.createEvent).performClick();
		EditEventActivity edit = AppDriver.open(detail, EditEventActivity.class);
		((EditText) edit.findViewById(R.id.eventTitle)).setText("Night");
		// 00:00 to 06:00 puts the start exactly on the boundary between the day before and this
		// day.
		setTime(edit, R.id.eventStartTimeEdit, 0, 0);
		setTime(edit, R.id.eventFinishTimeEdit, 6, 0);
		edit.findViewById(R.id.buttonDone).performClick();
		close(edit, detail, main);
		assertEquals(1, eventsOn(day, 0));
		assertEquals(0, eventsOn(day, -1));
	}

	/**
	 * Opens the time picker for the field, sets hour and minute on the latest dialog, and confirms
	 * with the positive button.
	 */
	private static void setTime(EditEventActivity edit, int field, int hour, int minute) {
		edit.findViewById(field).performClick();
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(hour, minute);
		AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
	}

	/** Adds an event from 18:30 to 19:45 on day, repeating weekly for a month, in red, with a reminder 30 minutes before. */
	static void addWeeklyEvent(MainActivity main, Calendar day, String title) {
		// Makes day the selected date so that editDate opens day detail for it.
		main.newDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		main.findViewById(R.id.editDate).performClick();
		DateDetailActivity detail = AppDriver.open(main, DateDetailActivity.class);
		detail.findViewById(R.id.createEvent).performClick();
		EditEventActivity edit = AppDriver.open(detail, EditEventActivity.class);
		((EditText) edit.findViewById(R.id.eventTitle)).setText(title);
		edit.findViewById(R.id.colourViewer).performClick();
		ColourPickerActivity colours = AppDriver.open(edit, ColourPickerActivity.class);
		AppDriver.tap(colours.findViewById(R.id.colourPickerStandardColours), 2, 2); // the first swatch, red
		colours.findViewById(R.id.done2).performClick();
		AppDriver.finish(colours, edit);
		setTime(edit, R.id.eventStartTimeEdit, 18, 30);
		setTime(edit, R.id.eventFinishTimeEdit, 19, 45);
		((Switch) edit.findViewById(R.id.reminderSwitch)).setChecked(true);
		((EditText) edit.findViewById(R.id.eventReminderNumber)).setText("30");
		((Switch) edit.findViewById(R.id.repeatSwitch)).setChecked(true);
		((EditText) edit.findViewById(R.id.eventRepeatNumber)).setText("1");
		((Spinner) edit.findViewById(R.id.eventRepeatSpinner)).setSelection(1); // weeks
		// Runs pending main-thread work, such as the repeat spinner's selection callback, before
		// done reads the form.
		ShadowLooper.idleMainLooper();
		edit.findViewById(R.id.buttonDone).performClick();
		// Hands the editor's result back to detail; done on detail then returns to main.
		AppDriver.finish(edit, detail);
		detail.findViewById(R.id.dateDetailDone).performClick();
		AppDriver.finish(detail, main);
	}

	/** Opens day + plus in day detail by a long press. */
	private static DateDetailActivity openDay(MainActivity main, Calendar day, int plus) {
		// Works on a clone so the caller's day stays unchanged across repeated calls.
		Calendar c = (Calendar) day.clone();
		c.add(Calendar.DATE, plus);
		main.longPress(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
		return AppDriver.open(main, DateDetailActivity.class);
	}

	/** Taps the first event of day detail's list. */
	private static EditEventActivity firstEvent(DateDetailActivity detail) {
		// A tap at 10, 10 lands on the list's first row.
		AppDriver.tap(detail.findViewById(R.id.eventList), 10, 10);
		return AppDriver.open(detail, EditEventActivity.class);
	}

	/** Hands the closed event editor back to day detail and closes that with done. */
	private static void close(EditEventActivity edit, DateDetailActivity detail, MainActivity main) {
		AppDriver.finish(edit, detail);
		detail.findViewById(R.id.dateDetailDone).performClick();
		AppDriver.finish(detail, main);
	}

	private static int eventsOn(Calendar day, int plus) {
		Calendar c = (Calendar) day.clone();
		c.add(Calendar.DATE, plus);
		// A fresh list is passed on each call, so no earlier result is counted.
		return EventHolder.getHolder().getEvents(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), new ArrayList<>()).size();
	}
}
