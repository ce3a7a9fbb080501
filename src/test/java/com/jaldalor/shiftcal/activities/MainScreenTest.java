/*
 * Drives MainActivity through AppDriver and checks what the month view shows: the title after
 * buttons, swipes and the date picker, the labels stored per day in DateInfoHolder after painting
 * and undo, the lock slider in front of the label bar, and the alarm icon with the alarms it
 * schedules. Each test starts from a new calendar named "Work". Where a real tap would go through
 * CalendarView, the tests call MainActivity's newDate, startSelection, endSelection and labelEvent
 * directly. Days are given as offsets from a Calendar and turned into year, month and date by the
 * static helpers at the end, which stay package-visible so other tests can reuse them.
 */
package com.jaldalor.shiftcal.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.jaldalor.shiftcal.AppDriver;
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.data.DateInfo;
import com.jaldalor.shiftcal.data.DateInfoHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Locale;

/**
 * The month view and its bars: browsing (J3), painting labels (J5), the edit lock (J6), undo (J7),
 * the alarm icon (J16).
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void browseMonthsBySwipesAndTheDatePickerWithinTheLimits() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		// Holds the month the title is expected to show; each move of the screen is mirrored here
		// with Calendar.add so the two stay in step.
		Calendar month = Calendar.getInstance();
		View cal = main.findViewById(R.id.calendarView);
		main.findViewById(R.id.next).performClick();
		month.add(Calendar.MONTH, 1);
		assertEquals(title(month), title(main));
		AppDriver.drag(cal, cal.getWidth() - 5, 5, 5, 5); // finger moves left: the next month
		month.add(Calendar.MONTH, 1);
		assertEquals(title(month), title(main));
		AppDriver.drag(cal, 5, cal.getHeight() - 5, 5, 5); // finger moves up: the next month
		month.add(Calendar.MONTH, 1);
		assertEquals(title(month), title(main));
		// A drag to the right and then a drag downwards each go back a month; with the prev click
		// below that undoes the three forward moves, so the add of -3 lands on the starting month
		// again (start at M, reach M+3, return to M).
		AppDriver.drag(cal, 5, 5, cal.getWidth() - 5, 5);
		AppDriver.drag(cal, 5, 5, 5, cal.getHeight() - 5);
		main.findViewById(R.id.prev).performClick();
		month.add(Calendar.MONTH, -3);
		assertEquals(title(month), title(main));

		// The picked month is the latest one reachable: the next button, a left swipe and an
		// upward swipe that follow all leave the title unchanged.
		pickDate(main, 2035, Calendar.DECEMBER, 20, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Dec 2035", title(main));
		main.findViewById(R.id.next).performClick();
		AppDriver.drag(cal, cal.getWidth() - 5, 5, 5, 5);
		AppDriver.drag(cal, 5, cal.getHeight() - 5, 5, 5);
		assertEquals("Dec 2035", title(main));
		// The same check at the lower end: prev stays on the earliest month, while next still
		// moves one month forward.
		pickDate(main, 2013, Calendar.JANUARY, 2, DialogInterface.BUTTON_POSITIVE);
		main.findViewById(R.id.prev).performClick();
		assertEquals("Jan 2013", title(main));
		main.findViewById(R.id.next).performClick();
		assertEquals("Feb 2013", title(main));

		// With the neutral button the date set in the picker is ignored and the view returns to
		// the current month.
		pickDate(main, 2020, Calendar.MAY, 1, DialogInterface.BUTTON_NEUTRAL); // Today
		assertEquals(title(Calendar.getInstance()), title(main));
	}

	@Test
	public void aJumpedToMonthStaysDrawnWhenSettingsOrTheChooserCloses() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		pickDate(main, 2031, Calendar.MARCH, 3, DialogInterface.BUTTON_POSITIVE);
		// Opens the calendar settings and closes them with Done, so that the return from
		// SettingsActivity cannot reset the month that was jumped to.
		main.onContextItemSelected(new RoboMenuItem(R.id.menuCalendarSettings));
		SettingsActivity settings = AppDriver.open(main, SettingsActivity.class);
		settings.findViewById(R.id.settingsDone).performClick();
		AppDriver.finish(settings, main);
		assertEquals("Mar 2031", title(main));
		// drawn reads the month from the calendar view itself, so this checks the view as well as
		// the title text.
		assertEquals("Mar 2031", drawn(main));
		pickDate(main, 2020, Calendar.MAY, 1, DialogInterface.BUTTON_NEUTRAL); // Today
		// After Today, opening and closing the calendar chooser must keep the current month drawn.
		CalendarFilesTest.done(CalendarFilesTest.openChooser(main), main);
		assertEquals(title(Calendar.getInstance()), drawn(main));
	}

	@Test
	public void paintLabelsOntoADayThenTheNextThenARange() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		// With no lock setting stored, the action button shows the label bar straight away.
		main.findViewById(R.id.action).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.linearHorizontal).getVisibility());
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 3);
		main.newDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		// The third argument becomes the label id stored for the chosen day, as the labelOn checks
		// below show.
		main.labelEvent(6, 1, 1, 0, 0);
		// After a paint the chosen day moves on by one, so this second call lands on day + 1.
		main.labelEvent(6, 2, 2, 0, 0);
		assertEquals(1, labelOn(day, 0));
		assertEquals(2, labelOn(day, 1));
		// Two single-day paints have moved the choice to day + 2, and the info bar's first line
		// names that day.
		assertTrue(((TextView) main.findViewById(R.id.textView)).getText().toString()
				.startsWith(dayText(day, 2) + "\n"));

		// A range paint covers days 5 to 8 inclusive; day 4 keeps no label and day 9 gets no
		// DateInfo at all, so the range does not spill into the next day.
		select(main, day, 5, 8);
		main.labelEvent(6, 3, 3, 0, 0);
		assertEquals(0, labelOn(day, 4));
		for (int i = 5; i <= 8; i++) assertEquals(3, labelOn(day, i));
		// Checks for null rather than calling labelOn, because labelOn would also return 0 for an
		// entry whose label id is 0.
		assertNull(DateInfoHolder.getHolder().get(yearOf(day, 9), monthOf(day, 9), dateOf(day, 9)));
		assertEquals(View.VISIBLE, main.findViewById(R.id.undoButton).getVisibility());
	}

	@Test
	public void withTheLockOnTheSlideUnlocksTheLabelBarAndMenuLockLocksItAgain() {
		// The preference is committed before the activity starts, so the lock is already on when
		// the action button is pressed.
		RuntimeEnvironment.getApplication().getSharedPreferences("shiftCalSettings", 0).edit()
				.putBoolean("lockEnabled", true).commit();
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		View labelBar = main.findViewById(R.id.linearHorizontal), unlock = main.findViewById(R.id.unlock);
		main.findViewById(R.id.action).performClick();
		// Runs the posted main-looper work, so that the visibilities below are read after it has
		// run.
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, unlock.getVisibility());
		assertEquals(View.GONE, labelBar.getVisibility());
		// A slide over only a third of the slider's width leaves the label bar hidden.
		AppDriver.drag(unlock, 2, unlock.getHeight() / 2f, unlock.getWidth() / 3f, unlock.getHeight() / 2f);
		assertEquals(View.GONE, labelBar.getVisibility()); // a short slide is not enough
		// Advances the slider's animation by 1200 ms so the key is back at its start before the
		// full slide.
		AppDriver.frames(unlock, 1200); // the key slides back
		// A slide across the whole width unlocks: the slider goes and the label bar appears.
		AppDriver.drag(unlock, 2, unlock.getHeight() / 2f, unlock.getWidth(), unlock.getHeight() / 2f);
		assertEquals(View.GONE, unlock.getVisibility());
		assertEquals(View.VISIBLE, labelBar.getVisibility());

		// menuLock locks again without a restart; the next press of the action button brings back
		// the slider.
		main.onContextItemSelected(new RoboMenuItem(R.id.menuLock));
		assertEquals(View.GONE, labelBar.getVisibility());
		main.findViewById(R.id.action).performClick();
		assertEquals(View.VISIBLE, unlock.getVisibility());
		assertEquals(View.GONE, labelBar.getVisibility());
		// The opposite direction, from the right edge to the left, unlocks as well.
		AppDriver.drag(unlock, unlock.getWidth() - 2, unlock.getHeight() / 2f, 0, unlock.getHeight() / 2f); // the padlock onto the key
		assertEquals(View.VISIBLE, labelBar.getVisibility());
	}

	@Test
	public void undoRestoresTheLabelsOfTheLastChangeFirst() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 1);
		main.newDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		main.labelEvent(6, 1, 1, 0, 0);
		// Selects one day before to two days after the single paint, so the range of label 2
		// overwrites the label 1 on day + 0.
		select(main, day, -1, 2);
		main.labelEvent(6, 2, 2, 0, 0);
		for (int i = -1; i <= 2; i++) assertEquals(2, labelOn(day, i));

		// Undo first asks for confirmation; only the positive button restores anything.
		main.findViewById(R.id.undoButton).performClick();
		assertTrue(AppDriver.dialogShown(main.getString(R.string.common_sure)));
		AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		// The first undo reverts only the range paint: day + 0 gets its label 1 back and the other
		// three days return to no label.
		assertEquals(0, labelOn(day, -1));
		assertEquals(1, labelOn(day, 0));
		assertEquals(0, labelOn(day, 1));
		assertEquals(0, labelOn(day, 2));
		// The second undo removes the single paint; with nothing left to undo, the button is
		// hidden.
		main.findViewById(R.id.undoButton).performClick();
		AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, labelOn(day, 0));
		assertEquals(View.GONE, main.findViewById(R.id.undoButton).getVisibility());
	}


	@Test
	public void theAlarmIconTogglesOnLongClickAndExplainsTheNotificationSetupOnClick() {
		// Exact alarms are granted before the activity starts, so the alarm scheduled below can be
		// checked against an exact trigger time.
		AppDriver.grantExactAlarmsAsInstalled();
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		AppDriver.buyPro(main);
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 1);
		main.newDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		main.labelEvent(6, 1, 1, 0, 0);
		// Through LabelActivity's menu and first button, label 1 gets an alarm; after that screen
		// closes, MainActivity shows the alarm icon.
		main.onContextItemSelected(new RoboMenuItem(R.id.menuLabels)); // the day shift gets its 07:00 alarm
		LabelActivity labels = AppDriver.open(main, LabelActivity.class);
		labels.findViewById(R.id.menu).performClick();
		labels.findViewById(R.id.button1).performClick();
		labels.findViewById(R.id.done).performClick();
		AppDriver.finish(labels, main);
		View alarm = main.findViewById(R.id.mainAlarm);
		assertEquals(View.VISIBLE, alarm.getVisibility());
		ShadowAlarmManager alarms = shadowOf(main.getSystemService(AlarmManager.class));
		// The expected trigger is day + 1 at 07:00 with seconds and milliseconds zeroed, so
		// getTriggerAtMs must match to the millisecond.
		day.set(Calendar.HOUR_OF_DAY, 7);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		assertEquals(day.getTimeInMillis(), alarms.getNextScheduledAlarm().getTriggerAtMs());

		// A long click switches the alarms off and removes the scheduled alarm; a second long
		// click schedules the same trigger time again.
		alarm.performLongClick();
		assertNull(alarms.getNextScheduledAlarm());
		// While the alarms are off, a click on the icon starts no activity for a result.
		alarm.performClick();
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		alarm.performLongClick();
		assertEquals(day.getTimeInMillis(), alarms.getNextScheduledAlarm().getTriggerAtMs());

		// With the alarms on, a click opens AlarmAndroid10WarningActivity, and its accept button
		// closes it.
		alarm.performClick();
		AlarmAndroid10WarningActivity warning = AppDriver.open(main, AlarmAndroid10WarningActivity.class);
		warning.findViewById(R.id.alarmAndroid10WarningAccept).performClick();
		AppDriver.finish(warning, main);
		// With notifications turned off, a click on the icon asks to open the system notification
		// settings, pointed at this app's package.
		shadowOf(main.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
		alarm.performClick();
		assertTrue(AppDriver.dialogShown(main.getString(R.string.notificationDialogTitle)));
		AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
		assertEquals(main.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
	}


	@Test
	public void withNotificationsOffAnEventReminderMakesTheAlarmIconOfferTheSettings() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 2);
		// The only reminder source here is a weekly event two days ahead; no label alarm is set
		// up.
		EventsTest.addWeeklyEvent(main, day, "Dentist");
		main.onContextItemSelected(new RoboMenuItem(R.id.menuSave));
		shadowOf(main.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);

		// A fresh start loads the saved calendar; the event reminder alone makes the alarm icon
		// visible.
		main = AppDriver.startMain();
		View alarm = main.findViewById(R.id.mainAlarm);
		assertEquals(View.VISIBLE, alarm.getVisibility());
		alarm.performClick();
		// Here the dialog is the event variant, and its positive button also opens the app
		// notification settings.
		assertTrue(AppDriver.dialogShown(main.getString(R.string.eventNotificationDialogTitle)));
		AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}

	/** Selects from day + from to day + to as CalendarView reports it: the start tapped twice, then the end. */
	static void select(MainActivity main, Calendar day, int from, int to) {
		// Both calls to the start day and the final newDate on the end day leave the end day as
		// the chosen day.
		main.newDate(yearOf(day, from), monthOf(day, from), dateOf(day, from));
		main.startSelection(yearOf(day, from), monthOf(day, from), dateOf(day, from));
		main.endSelection(yearOf(day, to), monthOf(day, to), dateOf(day, to));
		main.newDate(yearOf(day, to), monthOf(day, to), dateOf(day, to));
	}

	static int labelOn(Calendar day, int plus) {
		// Returns 0 both for a day without a DateInfo and for a stored label id of 0.
		DateInfo info = DateInfoHolder.getHolder().get(yearOf(day, plus), monthOf(day, plus), dateOf(day, plus));
		return info == null ? 0 : info.getLabelId();
	}

	static Calendar plus(Calendar day, int days) {
		// Adds the offset to a clone, so the caller's Calendar never moves; yearOf, monthOf and
		// dateOf can take the same day many times without the offsets adding up.
		Calendar c = (Calendar) day.clone();
		c.add(Calendar.DATE, days);
		return c;
	}

	/**
	 * The year of day + plus; with monthOf and dateOf this gives the three values MainActivity's
	 * date methods take, month counted from 0 as Calendar does.
	 */
	static int yearOf(Calendar day, int plus) {
		return plus(day, plus).get(Calendar.YEAR);
	}

	static int monthOf(Calendar day, int plus) {
		return plus(day, plus).get(Calendar.MONTH);
	}

	static int dateOf(Calendar day, int plus) {
		return plus(day, plus).get(Calendar.DATE);
	}

	/** The info bar's first line for day + plus, e.g. "Friday 18 Dec 2026". */
	static String dayText(Calendar day, int plus) {
		Calendar c = plus(day, plus);
		// Full weekday name, day number, short month name and year, each separated by a space, in
		// the default locale.
		return c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()) + " " + c.get(Calendar.DATE) + " "
				+ c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + c.get(Calendar.YEAR);
	}

	private static void pickDate(MainActivity main, int year, int month, int date, int button) {
		// A click on the title opens the date picker, which is then fetched as the latest dialog.
		main.findViewById(R.id.textMain).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, date);
		AppDriver.pressDialogButton(button);
	}

	/** The month that the calendar draws: a tap in its middle picks a day of it. */
	static String drawn(MainActivity main) {
		View month = main.findViewById(R.id.calendarView);
		// Taps at the horizontal middle and at 2.5/6 of the height, so the tap lands inside the
		// month grid.
		AppDriver.tap(month, month.getWidth() / 2f, month.getHeight() * 2.5f / 6f);
		Calendar picked = Calendar.getInstance();
		// Builds day 1 of the month the tap chose, so title turns it into the same short form as
		// the title bar.
		picked.set(main.chosenYear, main.chosenMonth, 1);
		return title(picked);
	}

	private static String title(MainActivity main) {
		// The title bar text, such as "Mar 2031", read straight from the view.
		return ((TextView) main.findViewById(R.id.textMain)).getText().toString();
	}

	private static String title(Calendar month) {
		// Short month name and year in the default locale, the form the literal titles in the
		// tests take.
		return month.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + month.get(Calendar.YEAR);
	}
}
