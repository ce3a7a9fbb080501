/*
 * Each test starts the app with a new calendar through AppDriver and binds widget ids with place.
 * It then clicks views inside the hosted widget with tap and reads back their text, or pixels of
 * the month bitmap. The helpers index, box and cell work out where a date sits in a Monday-first
 * grid. The assertions therefore depend on the view ids named b<column><row> and on the bitmap
 * splitting evenly into seven columns and as many rows as the month needs. Both place and tap idle
 * the main looper, so the receiver's work is finished before anything is read.
 */
package com.jaldalor.shiftcal.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldalor.shiftcal.AppDriver;
import com.jaldalor.shiftcal.OverWatch;
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.ShiftCalWidgetProvider;
import com.jaldalor.shiftcal.activities.MainActivity;
import com.jaldalor.shiftcal.data.DateInfoHolder;
import com.jaldalor.shiftcal.data.Event;
import com.jaldalor.shiftcal.data.EventHolder;
import com.jaldalor.shiftcal.data.LabelHolder;
import com.jaldalor.shiftcal.services.ShiftCalWidgetService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/** J49: the home-screen widget, placed as a launcher places it; Robolectric's AppWidgetManager is the host. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShiftCalWidgetTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Its shadow holds the hosted view for each bound id; text, tap and bitmap all look their
	 * views up there.
	 */
	private final AppWidgetManager host = AppWidgetManager.getInstance(app);
	/**
	 * Read once per test instance; every expected month title and day line is built from this
	 * value.
	 */
	private final Calendar today = Calendar.getInstance();
	/** A day of this month that is not today. */
	private final Calendar day = Calendar.getInstance();

	{
		// Takes the 15th, or the 16th when today is the 15th. Every month has both days, so day is
		// always in the current month and never equals today.
		day.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH) == 15 ? 16 : 15);
	}

	@Test
	public void placedWidgetShowsTheMonthAndAnswersItsTaps() {
		AppDriver.startWithNewCalendar("Work");
		place(1);
		// The title is the short month name and the year, exactly as month() builds them.
		assertEquals(month(today), text(1, R.id.text));
		assertTrue(text(1, R.id.textView).startsWith(dayLine(today)));
		// Without pro, the info text ends with the activate prompt on its own line.
		assertTrue(text(1, R.id.textView).endsWith("\n" + app.getString(R.string.widget_activate)));

		tap(1, R.id.next);
		// The expected month is computed with Calendar.add, so a December start expects January of
		// the next year.
		Calendar next = (Calendar) today.clone();
		next.add(Calendar.MONTH, 1);
		assertEquals(month(next), text(1, R.id.text));
		tap(1, R.id.prev);
		assertEquals(month(today), text(1, R.id.text));
		// cell() turns the date into its b-id, so this clicks that day's square in the grid.
		tap(1, cell(day));
		assertTrue(text(1, R.id.textView).startsWith(dayLine(day)));

		// Drops activity starts recorded earlier, so getNextStartedActivity returns the one caused
		// by the launch tap.
		shadowOf(app).clearNextStartedActivities();
		tap(1, R.id.launch);
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm midnight = null;
		// Picks the alarm whose PendingIntent carries the midnight action; if several match, the
		// last one wins.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if ("com.jaldalor.shiftcal.ACTION.MIDNIGHT".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) midnight = alarm;
		}
		assertNotNull(midnight);
		Calendar tomorrow = (Calendar) today.clone();
		tomorrow.add(Calendar.DATE, 1);
		// The expected trigger is one second past the next midnight. set() leaves the milliseconds
		// copied from today, so both sides are divided by 1000 and compared in whole seconds.
		tomorrow.set(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DATE), 0, 0, 1);
		assertEquals(tomorrow.getTimeInMillis() / 1000, midnight.triggerAtTime / 1000);
		alarms.fireAlarm(midnight);
		ShadowLooper.idleMainLooper();
		// The widget had been moved to another day by the earlier tap; after the midnight alarm
		// runs, it shows today again.
		assertTrue(text(1, R.id.textView).startsWith(dayLine(today)));
	}

	@Test
	public void prevAndNextCrossTheYear() {
		AppDriver.startWithNewCalendar("Work");
		place(1);
		// Taps next once for each month from the current one through December. For example,
		// starting in October (MONTH 9) that is three taps, ending on January of next year.
		for (int m = today.get(Calendar.MONTH); m < 12; m++) tap(1, R.id.next);
		String[] months = new DateFormatSymbols(Locale.getDefault()).getShortMonths();
		int year = today.get(Calendar.YEAR);
		// The title carries the year, but the prev and next buttons show only the neighbouring
		// short month names.
		assertEquals(months[0] + " " + (year + 1), text(1, R.id.text));
		assertEquals(months[11], text(1, R.id.prev));
		assertEquals(months[1], text(1, R.id.next));
		tap(1, R.id.prev);
		assertEquals(months[11] + " " + year, text(1, R.id.text));
	}

	@Test
	public void eachWidgetKeepsItsOwnDayAndMonth() {
		AppDriver.startWithNewCalendar("Work");
		place(1, 2);
		tap(1, cell(day));
		tap(2, R.id.next);
		place(1, 2); // a later update: a new run of the receiver reads what the taps left
		// Widget 1 keeps its tapped day with the current month, and widget 2 keeps today with next
		// month, so neither tap changed the other id.
		assertTrue(text(1, R.id.textView).startsWith(dayLine(day)));
		assertEquals(month(today), text(1, R.id.text));
		assertTrue(text(2, R.id.textView).startsWith(dayLine(today)));
		Calendar next = (Calendar) today.clone();
		next.add(Calendar.MONTH, 1);
		assertEquals(month(next), text(2, R.id.text));
	}

	@Test
	public void labelsAndEventsAreDrawnOnlyWithPro() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		// The day is selected before labelEvent so the label lands on it; drawn() later looks for
		// label 1's colour in that day's cell.
		main.newDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		main.labelEvent(6, 0, 1, 0, 0);
		// addEvent puts both events on today, not on the labelled day.
		addEvent("Standup", 9);
		addEvent("Lunch", 12);
		int blue = LabelHolder.getHolder().findLabelById(1).getColour();
		place(1);
		// Without pro, the label colour must not appear in any pixel of the day's cell.
		assertFalse(drawn(1, day, blue));
		assertTrue(text(1, R.id.textView).endsWith("\n" + app.getString(R.string.widget_activate)));

		AppDriver.buyPro(main); // the app refreshes the widget
		assertTrue(drawn(1, day, blue));
		// Events are shown one at a time as "(n/total) title (". Tapping the text steps to the
		// next one, and after 2/2 it wraps back to 1/2.
		assertTrue(text(1, R.id.textView).contains("\n(1/2) Standup ("));
		tap(1, R.id.textView);
		assertTrue(text(1, R.id.textView).contains("\n(2/2) Lunch ("));
		tap(1, R.id.textView);
		assertTrue(text(1, R.id.textView).contains("\n(1/2) Standup ("));
		tap(1, cell(day));
		// The labelled day has no events, so its text is only the day line, the label's default
		// description and a newline.
		assertEquals(dayLine(day) + app.getString(R.string.label_defaultDesc1) + "\n", text(1, R.id.textView));
	}

	@Test
	public void withoutTheAppRunningTheWidgetReadsTheCalendarFile() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		main.newDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		main.labelEvent(6, 0, 1, 0, 0);
		AppDriver.buyPro(main);
		// Writes the calendar out through the save menu item, because the widget must find it on
		// file below.
		main.onContextItemSelected(new RoboMenuItem(R.id.menuSave));
		int blue = LabelHolder.getHolder().findLabelById(1).getColour();
		// The flag is static, so its old value is kept and restored in finally for later tests in
		// the same JVM.
		boolean running = OverWatch.running;
		try { // a new process: the app is not running and holds no calendar
			OverWatch.running = false;
			// With all three holders released, the label colour in the cell can only come from the
			// saved calendar file.
			LabelHolder.getHolder().releaseResources();
			DateInfoHolder.getHolder().releaseResources();
			EventHolder.getHolder().releaseResources();
			place(1);
			assertTrue(drawn(1, day, blue));
		} finally {
			OverWatch.running = running;
		}
	}

	@Test
	public void belowApi31TheProviderStartsTheServiceWhichDrawsTheMonthWithItsDaysUndimmed() throws Exception {
		AppDriver.onApiLevel(30, () -> {
			AppDriver.startWithNewCalendar("Work");
			place(1);
			Intent started;
			// Skips other started services until the widget service's intent appears. If it never
			// started, getNextStartedService returns null and the loop throws
			// NullPointerException.
			do {
				started = shadowOf(app).getNextStartedService();
			} while (!ShiftCalWidgetService.class.getName().equals(started.getComponent().getClassName()));
			// Starting the service with the provider's own intent makes it draw the widget.
			Robolectric.buildService(ShiftCalWidgetService.class, started).create().startCommand(0, 1);
			assertEquals(month(today), text(1, R.id.text));
			int[] box = box(1, day);
			// Samples the cell at its horizontal middle and three quarters of the way down. With
			// top 40 and bottom 80 that gives y = (40 + 240) / 4 = 70. The pixel there must be
			// pure white.
			assertEquals(Color.WHITE, bitmap(1).getPixel((box[0] + box[2]) / 2, (box[1] + 3 * box[3]) / 4));
		});
	}

	/** Binds the ids to the provider as a launcher does, then the update the system sends. */
	private void place(int... ids) {
		ComponentName provider = new ComponentName(app, ShiftCalWidgetProvider.class);
		// Unless binding is allowed on the shadow, bindAppWidgetIdIfAllowed binds nothing.
		shadowOf(host).setAllowedToBindAppWidgets(true);
		for (int id : ids) host.bindAppWidgetIdIfAllowed(id, provider);
		// One explicit broadcast to the provider carries every id, and the looper is idled so the
		// update is handled before returning.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
		ShadowLooper.idleMainLooper();
	}

	private void tap(int widget, int view) {
		// Clicks the view inside the hosted widget; idling lets whatever the click sends be
		// handled before the next read.
		shadowOf(host).getViewFor(widget).findViewById(view).performClick();
		ShadowLooper.idleMainLooper();
	}

	private String text(int widget, int view) {
		return ((TextView) shadowOf(host).getViewFor(widget).findViewById(view)).getText().toString();
	}

	private Bitmap bitmap(int widget) {
		ImageView image = shadowOf(host).getViewFor(widget).findViewById(R.id.imageViewImage);
		// The whole month grid is one bitmap in this ImageView; the cast fails if its drawable is
		// not a BitmapDrawable.
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	/** Whether the colour is drawn anywhere in the day's cell. */
	private boolean drawn(int widget, Calendar date, int colour) {
		// Looks for an exact colour match on every pixel of the cell, with the right and bottom
		// edges excluded.
		Bitmap bitmap = bitmap(widget);
		int[] box = box(widget, date);
		for (int x = box[0]; x < box[2]; x++) {
			for (int y = box[1]; y < box[3]; y++) {
				if (bitmap.getPixel(x, y) == colour) return true;
			}
		}
		return false;
	}

	/** The day's cell in the month bitmap: left, top, right, bottom. */
	private int[] box(int widget, Calendar date) {
		Bitmap bitmap = bitmap(widget);
		int i = index(date);
		// i - date + 1 is the weekday offset of the 1st, so this is the count of week rows rounded
		// up. A month starting on Wednesday (offset 2) with 31 days gives (2 + 31 + 6) / 7 = 5
		// rows.
		int rows = (i - date.get(Calendar.DATE) + 1 + date.getActualMaximum(Calendar.DATE) + 6) / 7;
		// Integer division; any leftover pixels at the right or bottom fall outside every cell.
		int w = bitmap.getWidth() / 7, h = bitmap.getHeight() / rows;
		return new int[] {i % 7 * w, i / 7 * h, (i % 7 + 1) * w, (i / 7 + 1) * h};
	}

	/** The day's place in the month grid, weeks starting on Monday (the app's default). */
	private static int index(Calendar date) {
		Calendar first = (Calendar) date.clone();
		first.set(Calendar.DATE, 1);
		// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, and (dow + 5) % 7 maps Monday to 0 and
		// Sunday to 6. If the 1st is a Wednesday (4), the offset is 2 and the 10th gets index 11:
		// row 1, column 4 (Friday).
		return (first.get(Calendar.DAY_OF_WEEK) + 5) % 7 + date.get(Calendar.DATE) - 1;
	}

	private int cell(Calendar date) {
		int i = index(date);
		// Builds "b" + column + row, both counted from 1, so index 11 becomes b52. getIdentifier
		// gives 0 when no such id exists.
		return app.getResources().getIdentifier("b" + (i % 7 + 1) + (i / 7 + 1), "id", app.getPackageName());
	}

	private static String month(Calendar c) {
		return c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + c.get(Calendar.YEAR);
	}

	private static String dayLine(Calendar c) {
		// Full weekday name, date and month() text, ending with a space before the newline.
		return c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()) + " " + c.get(Calendar.DATE)
				+ " " + month(c) + " \n";
	}

	/** An hour-long event today, added as the event editor adds one. */
	private void addEvent(String title, int hour) {
		// The clone keeps today's seconds and milliseconds; only the hour and minute are set.
		Calendar start = (Calendar) today.clone();
		start.set(Calendar.HOUR_OF_DAY, hour);
		start.set(Calendar.MINUTE, 0);
		Event event = new Event();
		event.setTitle(title);
		event.setStartTime(start.getTimeInMillis());
		// One hour in milliseconds.
		event.setFinishTime(start.getTimeInMillis() + 3600_000);
		EventHolder.getHolder().add(event);
		EventHolder.getHolder().sort();
	}
}
