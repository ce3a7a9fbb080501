/*
 * Drives PaydayActivity from MainActivity's menu and from calendar settings, then reads back which
 * DateInfo entries in DateInfoHolder are marked as paydays. The start day comes from
 * MainActivity's chosen day or selection; payday picks a rule and a spinner position and accepts,
 * and the result returns to MainActivity, which marks the days. paydays turns the marks into a
 * sorted string, so each test compares one expected list.
 */
package com.jaldalor.shiftcal.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import android.widget.RadioButton;
import android.widget.Spinner;

import com.jaldalor.shiftcal.AppDriver;
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.data.DateInfo;
import com.jaldalor.shiftcal.data.DateInfoHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.TreeSet;

/** J14: mark paydays; one that falls on a weekend or a holiday moves back to the working day before. */
@RunWith(RobolectricTestRunner.class)
public class PaydayTest {

	@Test
	public void monthlyPaydaysFromTheChosenDayAreMarkedAndSaved() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		// Month 5 is the sixth month, as Calendar counts months from 0 here.
		main.newDate(2026, 5, 1);
		// Spinner position 14 is the 15th of the month; three entries fall a day or two earlier,
		// in months whose 15th is a Saturday or Sunday, moved back to the Friday before. The list
		// covers twelve months from the start day.
		payday(main, R.id.paydayRadioMonth, R.id.paydaySpinnerDate, 14);
		String expected = "2026-06-15 2026-07-15 2026-08-14 2026-09-15 2026-10-15 2026-11-13 2026-12-15 "
				+ "2027-01-15 2027-02-15 2027-03-15 2027-04-15 2027-05-14";
		assertEquals(expected, paydays());
		main.onContextItemSelected(new RoboMenuItem(R.id.menuSave));
		// A restart reloads the saved file, so the marks must survive the save.
		AppDriver.startMain();
		assertEquals(expected, paydays());
	}

	@Test
	public void twoWeeklyOnFridaysMovesOffAHoliday() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		DateInfo holiday = new DateInfo();
		holiday.setDateInfo(2026, 5, 19);
		holiday.setHoliday(true);
		DateInfoHolder.getHolder().add(holiday);
		// The holiday is added straight to DateInfoHolder before the selection.
		main.startSelection(2026, 5, 1);
		main.endSelection(2026, 6, 10);
		// Spinner position 4 is Friday. The range holds three Fridays two weeks apart; the middle
		// one is the holiday, so it moves back to the Thursday before.
		payday(main, R.id.paydayRadio2Week, R.id.paydaySpinnerDay, 4);
		assertEquals("2026-06-05 2026-06-18 2026-07-03", paydays());
	}

	@Test
	public void lastDayOfMonthStopsAtTheWeekAndClearRemovesOnlyTheRange() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		main.newDate(2026, 0, 1);
		// Last day of the month needs no spinner: month ends on a Saturday or Sunday move back to
		// the Friday before.
		payday(main, R.id.paydayRadioLastMonth, 0, 0);
		assertEquals("2026-01-30 2026-02-27 2026-03-31 2026-04-30 2026-05-29 2026-06-30 2026-07-31 2026-08-31 "
				+ "2026-09-30 2026-10-30 2026-11-30 2026-12-31", paydays());
		main.startSelection(2026, 1, 1);
		// Clear only removes marks inside the selection, and its end day counts: the payday on the
		// selection's last day is gone, while the first and last month ends stay.
		main.endSelection(2026, 10, 30);
		payday(main, R.id.paydayClear, 0, 0);
		assertEquals("2026-01-30 2026-12-31", paydays());
	}

	@Test
	public void theSettingsPaydayButtonStartsAtTheChosenDayItsPaydaysAreSavedAndTheSettingsStay() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		main.newDate(2026, 5, 1);
		main.onContextItemSelected(new RoboMenuItem(R.id.menuCalendarSettings));
		SettingsActivity settings = AppDriver.open(main, SettingsActivity.class);
		((RadioButton) settings.findViewById(R.id.settingsEventAlarm)).setChecked(true);
		settings.findViewById(R.id.settingsDone).performClick();
		AppDriver.finish(settings, main);
		main.onContextItemSelected(new RoboMenuItem(R.id.menuCalendarSettings));
		settings = AppDriver.open(main, SettingsActivity.class);
		settings.findViewById(R.id.settingsPayday).performClick();
		PaydayActivity screen = AppDriver.open(settings, PaydayActivity.class);
		// Settings finishes as it opens the payday screen, which shows MainActivity's chosen day
		// as its start date.
		assertTrue(settings.isFinishing());
		assertEquals("Monday 1 Jun 2026", ((TextView) screen.findViewById(R.id.paydayStartDate)).getText().toString());
		((RadioButton) screen.findViewById(R.id.paydayRadioMonth)).setChecked(true);
		((Spinner) screen.findViewById(R.id.paydaySpinnerDate)).setSelection(14);
		ShadowLooper.idleMainLooper();
		screen.findViewById(R.id.paydayAccept).performClick();
		// Settings started the payday screen in its place, so Android hands its result to MainActivity.
		assertTrue((screen.getIntent().getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		// The result is handed to main under settings' intent, the request main made, so main
		// handles it as if it came from settings.
		shadowOf(main).receiveResult(settings.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		ShadowLooper.idleMainLooper();
		main.onBackPressed();

		main = AppDriver.startMain();
		assertEquals("2026-06-15 2026-07-15 2026-08-14 2026-09-15 2026-10-15 2026-11-13 2026-12-15 "
				+ "2027-01-15 2027-02-15 2027-03-15 2027-04-15 2027-05-14", paydays());
		main.onContextItemSelected(new RoboMenuItem(R.id.menuCalendarSettings));
		// The extra must be present and false: getBooleanExtra would return the true default if it
		// were missing.
		assertFalse(shadowOf(main).getNextStartedActivityForResult().intent.getBooleanExtra("notifyEvent", true));
	}

	/** menuPayday, a choice with its spinner position, then accept; the result goes back to MainActivity. */
	private static void payday(MainActivity main, int radio, int spinner, int position) {
		main.onContextItemSelected(new RoboMenuItem(R.id.menuPayday));
		PaydayActivity screen = AppDriver.open(main, PaydayActivity.class);
		((RadioButton) screen.findViewById(radio)).setChecked(true);
		// Passing 0 for the spinner skips the spinner choice.
		if (spinner != 0) ((Spinner) screen.findViewById(spinner)).setSelection(position);
		// Runs the posted work before accept reads the choices.
		ShadowLooper.idleMainLooper();
		screen.findViewById(R.id.paydayAccept).performClick();
		AppDriver.finish(screen, main);
	}

	/** The marked paydays in date order, as yyyy-mm-dd with months from 1. */
	private static String paydays() {
		TreeSet<String> days = new TreeSet<>();
		DateInfoHolder holder = DateInfoHolder.getHolder();
		for (int i = 0; i < holder.size(); i++) {
			DateInfo info = holder.get(i);
			// Zero-padded month + 1 and day keep the TreeSet's string order the same as date
			// order.
			if (info.isPayday()) days.add(String.format("%d-%02d-%02d", info.getYear(), info.getMonth() + 1, info.getDate()));
		}
		return String.join(" ", days);
	}
}
