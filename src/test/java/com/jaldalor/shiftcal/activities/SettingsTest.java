/*
 * Robolectric tests that open the settings screen from MainActivity's context menu, change its
 * spinner and switches, press Done and then check what MainActivity makes of the result. The
 * checks cover the month grid, the week-number column, the calendar view's circleEvents field, the
 * extras on the email and settings intents, and the screen orientation. Several tests close main
 * with onBackPressed and start it again through AppDriver.startMain, so a passing assertion there
 * means the choice was stored and read back, not just held in memory. Every test uses the
 * openSettings helper; check also idles the main looper so work a switch posts has run before the
 * next step.
 */
package com.jaldalor.shiftcal.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.content.pm.ActivityInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.jaldalor.shiftcal.AppDriver;
import com.jaldalor.shiftcal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

/** J21: Settings from the menu, its result read by MainActivity and kept for the next start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void sundayFirstAndWeekNumbersShowInTheMonth() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		SettingsActivity settings = openSettings(main);
		((Spinner) settings.findViewById(R.id.settingsSpinner)).setSelection(0); // Sunday
		check(settings, R.id.settingsShowWeekNumbers, true);
		settings.findViewById(R.id.settingsDone).performClick();
		// Done alone is not what the assertions below wait for; they are made only after
		// AppDriver.finish has passed control from settings back to main.
		AppDriver.finish(settings, main);
		assertEquals(View.VISIBLE, main.findViewById(R.id.weekNumber).getVisibility());
		// A tap on the first cell of the month's second row picks the first day of that week.
		View month = main.findViewById(R.id.calendarView);
		// x is half of one seventh of the width, the centre of column 0 of a seven-column grid,
		// and y is the middle of row 1 of six rows; for a 700 by 600 view that is (50, 150),
		// inside column 0's 0-100 and row 1's 100-200.
		float x = month.getWidth() / 14f, y = month.getHeight() * 1.5f / 6f;
		// A down at time 0 and an up 10 ms later at the same point, with no move between, reaches
		// the view as a tap on that spot.
		month.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		month.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		Calendar picked = Calendar.getInstance();
		// chosenMonth goes straight into Calendar.set, so it is taken as zero-based like
		// Calendar.MONTH; the weekday is then worked out by Calendar, not read from the view.
		picked.set(main.chosenYear, main.chosenMonth, main.chosenDate);
		// With Sunday as first day, column 0 of every row is a Sunday, whichever week the tap
		// landed in.
		assertEquals(Calendar.SUNDAY, picked.get(Calendar.DAY_OF_WEEK));
	}

	@Test
	public void settingsAreReadBackAtTheNextStartAndOtherSwitchesLeaveTheEventChoice() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		SettingsActivity settings = openSettings(main);
		((Spinner) settings.findViewById(R.id.settingsSpinner)).setSelection(3); // Wednesday
		check(settings, R.id.settingsEventAlarm, true);
		// setChecked notifies a listener only when the state changes, so each switch is turned off
		// and then on again; whatever its starting state, its listener runs and it ends checked.
		check(settings, R.id.settings24Hour, false);
		check(settings, R.id.settings24Hour, true);
		check(settings, R.id.settingsClassicView, false);
		check(settings, R.id.settingsClassicView, true);
		check(settings, R.id.settingsShowWeekNumbers, true);
		check(settings, R.id.settingsEnableLock, true);
		settings.findViewById(R.id.settingsDone).performClick();
		AppDriver.finish(settings, main);
		// Closing main here makes the next startMain a new activity that has to load the settings
		// rather than keep the ones just returned.
		main.onBackPressed();

		main = AppDriver.startMain();
		assertEquals(View.VISIBLE, main.findViewById(R.id.weekNumber).getVisibility());
		// Opening settings again shows what main loaded, through the extras it puts on the
		// settings intent.
		main.onContextItemSelected(new RoboMenuItem(R.id.menuCalendarSettings));
		Intent shown = shadowOf(main).getNextStartedActivityForResult().intent;
		// Spinner index 3 was chosen and Calendar.WEDNESDAY is 4, so the stored first day is the
		// Calendar constant, not the spinner position; the default 0 matches no weekday.
		assertEquals(Calendar.WEDNESDAY, shown.getIntExtra("firstDay", 0));
		// Checking the event-alarm switch stores notifyEvent as false, and the 24-hour and
		// classic-view toggles that followed must not have changed it.
		assertFalse(shown.getBooleanExtra("notifyEvent", true));
		// Each default here is the opposite of the expected value, so an extra that was never put
		// makes the test fail.
		assertTrue(shown.getBooleanExtra("showWeekNumbers", false));
		assertTrue(shown.getBooleanExtra("lockEnabled", false));
	}

	@Test
	public void circleEventsReachTheMonthTheEmailAndTheNextStart() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		SettingsActivity settings = openSettings(main);
		check(settings, R.id.settingsCircleEvents, true);
		settings.findViewById(R.id.settingsDone).performClick();
		AppDriver.finish(settings, main);
		// ReflectionHelpers reads the calendar view's circleEvents field by name, whatever its
		// access.
		assertTrue(ReflectionHelpers.getField(main.findViewById(R.id.calendarView), "circleEvents"));
		// The email menu entry starts an activity whose intent has to carry the same circleEvents
		// flag.
		main.onContextItemSelected(new RoboMenuItem(R.id.menuEmail));
		assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("circleEvents", false));
		main.onBackPressed();
		// After a fresh start the flag has to be back both in the view and in the switch the
		// settings screen shows.
		main = AppDriver.startMain();
		assertTrue(ReflectionHelpers.getField(main.findViewById(R.id.calendarView), "circleEvents"));
		assertTrue(((CompoundButton) openSettings(main).findViewById(R.id.settingsCircleEvents)).isChecked());
	}

	/**
	 * The qualifiers give a landscape screen with a smallest width of 800dp, a tablet size, on
	 * which the portrait option is shown; the next test, without them, finds it GONE.
	 */
	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
	public void portraitOnATabletTakesEffectAtTheNextStart() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		SettingsActivity settings = openSettings(main);
		assertEquals(View.VISIBLE, settings.findViewById(R.id.settingsPortraitMode).getVisibility());
		check(settings, R.id.settingsPortraitMode, true);
		// The toast asks for a restart, and the test does restart: main is closed and started
		// again before the orientation is checked.
		assertEquals(settings.getString(R.string.restart), ShadowToast.getTextOfLatestToast());
		settings.findViewById(R.id.settingsDone).performClick();
		AppDriver.finish(settings, main);
		main.onBackPressed();
		// setQualifiers changes the configuration for activities built after it, so only the next
		// start sees the upright tablet.
		RuntimeEnvironment.setQualifiers("w800dp-h1280dp-port"); // the tablet turned upright
		main = AppDriver.startMain();
		// At that start the requested orientation is locked to portrait, and the month is still
		// shown.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
		assertEquals(View.VISIBLE, main.findViewById(R.id.calendarView).getVisibility());
	}

	@Test
	public void contactMailsTheDeveloperTermsOpenAndConsentGoesThroughTheConsentForm() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		SettingsActivity settings = openSettings(main);
		// Without the tablet qualifiers of the test above, the portrait option is hidden.
		assertEquals(View.GONE, settings.findViewById(R.id.settingsPortraitMode).getVisibility());
		settings.findViewById(R.id.settingsContact).performClick();
		// getNextStartedActivity takes the intent off the queue, so the terms intent read later is
		// the one started after the mail.
		Intent mail = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// A SENDTO with a mailto URI; the subject then has to begin with the app's name.
		assertEquals("mailto", mail.getData().getScheme());
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(settings.getString(R.string.app_name)));
		settings.findViewById(R.id.settingsTerms).performClick();
		Intent terms = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, terms.getAction());
		assertTrue(terms.getData().toString().endsWith("#termsandconditions"));
		settings.findViewById(R.id.settingsManageConsent).performClick();
		// Idling the main looper runs whatever the consent button posted before the toast is read.
		ShadowLooper.idleMainLooper();
		assertEquals(settings.getString(R.string.restart), ShadowToast.getTextOfLatestToast());
		// Consent ends in a restart toast but leaves the settings screen open.
		assertFalse(settings.isFinishing());
	}

	/**
	 * NATIVE graphics makes draw() render real pixels into the Bitmap, which Robolectric's legacy
	 * mode does not, so the pixel count at the end depends on it.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void withLabelsHiddenTheDayAfterALightTextLabelShowsItsDateInDarkText() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		// A label is made first and given a dark red, a colour drawn with light text, so that
		// there is a light-text label to hide.
		main.onContextItemSelected(new RoboMenuItem(R.id.menuLabels));
		LabelActivity labels = AppDriver.open(main, LabelActivity.class);
		labels.labelEvent(6, 0, 1);
		AppDriver.tap(labels.findViewById(R.id.baseColour), 2, 2); // red
		((SeekBar) labels.findViewById(R.id.seekbar)).setProgress(60);
		AppDriver.tap(labels.findViewById(R.id.colourPicker), 0, 0); // a dark red, which takes light text
		labels.findViewById(R.id.done).performClick();
		AppDriver.finish(labels, main);
		SettingsActivity settings = openSettings(main);
		// With labels switched off, the day checked is the one after the labelled day, whose date
		// must then be dark on white.
		check(settings, R.id.settingsShowLabels, false);
		settings.findViewById(R.id.settingsDone).performClick();
		AppDriver.finish(settings, main);
		View month = main.findViewById(R.id.calendarView);
		// Tapping column 0 of row 1 sets chosenDate to that cell's date; row 0 column 0 is seven
		// days earlier.
		AppDriver.tap(month, month.getWidth() / 14f, month.getHeight() * 1.5f / 6f); // the first cell of row 1
		// first is zero or negative when row 0 starts in the previous month, and the arithmetic
		// below still holds: first = -4 and labelled = 5 give cell 10.
		int first = main.chosenDate - 7; // the date of row 0, column 0
		Calendar today = Calendar.getInstance();
		// Days 20 and 21 come after any date up to the 14th, and days 5 and 6 before any date from
		// the 15th, so neither the labelled day nor the next one is today.
		int labelled = today.get(Calendar.DATE) <= 14 ? 20 : 5; // neither it nor the next day is today
		main.newDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), labelled);
		main.labelEvent(6, 1, 1, 0, 0);
		// The whole month view is drawn into an ARGB bitmap of its own size so single pixels can
		// be read.
		Bitmap drawn = Bitmap.createBitmap(month.getWidth(), month.getHeight(), Bitmap.Config.ARGB_8888);
		month.draw(new Canvas(drawn));
		// cell is the grid index of the day after the labelled one, counted from row 0 column 0;
		// with a 700 by 600 view and cell 10, w = 100 and h = 100, and the cell is row 1, column
		// 3.
		int cell = labelled + 1 - first, w = month.getWidth() / 7, h = month.getHeight() / 6, dark = 0;
		// Only the middle half of the cell is scanned each way, x from 325 to 374 and y from 125
		// to 174 in that example, away from the cell's edges.
		for (int x = cell % 7 * w + w / 4; x < cell % 7 * w + 3 * w / 4; x++) {
			for (int y = cell / 7 * h + h / 4; y < cell / 7 * h + 3 * h / 4; y++) {
				// The white background has blue 0xFF, so a pixel with blue below 0x80 counts as
				// dark ink; at least one has to be found.
				if (Color.blue(drawn.getPixel(x, y)) < 0x80) dark++;
			}
		}
		assertTrue("the unlabelled day's date is drawn dark on the white month", dark > 0);
	}

	/**
	 * Chooses the settings item from main's context menu, then AppDriver.open returns the
	 * SettingsActivity that main started.
	 */
	private static SettingsActivity openSettings(MainActivity main) {
		main.onContextItemSelected(new RoboMenuItem(R.id.menuCalendarSettings));
		return AppDriver.open(main, SettingsActivity.class);
	}

	/**
	 * setChecked runs the switch's listener at once; idling the main looper also runs anything it
	 * posted, such as a toast, before the caller checks.
	 */
	private static void check(SettingsActivity settings, int id, boolean on) {
		((CompoundButton) settings.findViewById(id)).setChecked(on);
		ShadowLooper.idleMainLooper();
	}
}
