/*
 * Checks matching between two calendars: withCompare saves a calendar "Other", creates and paints
 * "Work" through the chooser, buys pro and makes Other the compare calendar. match then opens
 * MatchActivity from the menu, taps one label in each strip and accepts; back in MainActivity the
 * next, previous and accept buttons step through the matching days, and the info bar and toasts
 * show the result. Days are offsets from today, so the expected matches follow from the pairs
 * painted in withCompare.
 */
package com.jaldalor.shiftcal.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jaldalor.shiftcal.AppDriver;
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.data.LabelHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Locale;

/** J12: compare two calendars and step through the days where both hold the chosen labels. */
@RunWith(RobolectricTestRunner.class)
public class MatchTest {

	@Test
	public void matchesOfTheCompareCalendarAreSteppedThrough() {
		// Matches with label 2 in Work and label 1 in Other fall on +2 and +6, so positions 1 and
		// 0 select those labels.
		MainActivity main = withCompare();
		assertTrue(AppDriver.menuShown(main).contains(R.id.menuMatch));
		// Entering match mode jumps to the first match and shows the stepping buttons.
		match(main, 1, 0);
		assertEquals(View.VISIBLE, main.findViewById(R.id.mainMatchNext).getVisibility());
		assertShows(main, 2);
		main.findViewById(R.id.mainMatchNext).performClick();
		assertShows(main, 6);
	}

	@Test
	public void steppingStopsAtBothEndsAndAcceptLeavesMatchMode() {
		MainActivity main = withCompare();
		match(main, 1, 0);
		// Prev at the first match only shows a toast; the chosen day stays at +2.
		main.findViewById(R.id.mainMatchPrev).performClick();
		assertEquals(main.getString(R.string.match_noPrevFound), ShadowToast.getTextOfLatestToast());
		assertShows(main, 2);
		main.findViewById(R.id.mainMatchNext).performClick();
		// The first next moves to +6; the second finds no later match, shows a toast and stays, so
		// the following prev returns to +2.
		main.findViewById(R.id.mainMatchNext).performClick();
		assertEquals(main.getString(R.string.match_noMoreFound), ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.mainMatchPrev).performClick();
		assertShows(main, 2);
		// Accept leaves match mode: the stepping buttons go and the menu button comes back.
		main.findViewById(R.id.mainMatchAccept).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.mainMatchNext).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.menuButton).getVisibility());
	}

	/** J1 with a compare calendar: a save keeps the compare label of a day that has none of its own. */
	@Test
	public void aCompareLabelOnADayWithoutItsOwnLabelStaysShownAfterASave() {
		MainActivity main = withCompare();
		main.onContextItemSelected(new RoboMenuItem(R.id.menuSave));
		// On day +10 Work has no label, while Other holds label 1.
		Calendar day = day(10);
		main.newDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		String info = ((TextView) main.findViewById(R.id.textView)).getText().toString();
		// The info text shows the compare label after " / ", so the save must not have dropped it.
		assertTrue(info, info.contains(" / " + LabelHolder.getHolder2().findLabelById(1).getDescription()));
	}

	@Test
	public void labelsThatNeverMeetFindNoMatch() {
		MainActivity main = withCompare();
		// None of the painted days has these two positions' labels on both sides, so a toast
		// reports no match and match mode does not start.
		match(main, 2, 1);
		assertEquals(main.getString(R.string.match_noneFound), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, main.findViewById(R.id.mainMatchNext).getVisibility());
	}

	@Test
	public void acceptWithoutACompareLabelKeepsTheScreenOpen() {
		MainActivity main = withCompare();
		main.onContextItemSelected(new RoboMenuItem(R.id.menuMatch));
		MatchActivity screen = AppDriver.open(main, MatchActivity.class);
		View current = screen.findViewById(R.id.matchLabelMatcherCurrent);
		// Only the current strip gets a tap, at its first cell; the compare strip stays without a
		// choice.
		AppDriver.tap(current, current.getHeight() / 2f, current.getHeight() / 2f);
		screen.findViewById(R.id.matchAccept).performClick();
		// The screen stays open and the toast asks for a compare label.
		assertFalse(screen.isFinishing());
		assertEquals(screen.getString(R.string.match_select) + " " + screen.getString(R.string.menu_compare),
				ShadowToast.getTextOfLatestToast());
	}

	/**
	 * "Other" holds label 1 on days +2, +6, +8, +10 from today and label 2 on +4; "Work" holds label 2
	 * on +2, +4, +6 and label 3 on +8. Work is current, pro is bought and Other is chosen as the
	 * compare calendar in the chooser.
	 */
	private static MainActivity withCompare() {
		MainActivity main = AppDriver.startWithNewCalendar("Other");
		// Each pair is (days from today, label id); the save writes Other before the chooser
		// switches to a new calendar.
		paint(main, 2, 1, 4, 2, 6, 1, 8, 1, 10, 1);
		main.onContextItemSelected(new RoboMenuItem(R.id.menuSave));
		main.onContextItemSelected(new RoboMenuItem(R.id.menuChooseCalendar));
		ChooseCalendarActivity chooser = AppDriver.open(main, ChooseCalendarActivity.class);
		chooser.findViewById(R.id.newCalendar).performClick();
		NewCalendarActivity newCalendar = AppDriver.open(chooser, NewCalendarActivity.class);
		((EditText) newCalendar.findViewById(R.id.newCalendarEditText)).setText("Work");
		newCalendar.findViewById(R.id.newCalendarOK).performClick();
		AppDriver.finish(newCalendar, chooser);
		AppDriver.finish(chooser, main);
		paint(main, 2, 2, 4, 2, 6, 2, 8, 3);
		// Pro is bought before the compare choice, so the chooser's compare action is available.
		AppDriver.buyPro(main);
		main.onContextItemSelected(new RoboMenuItem(R.id.menuChooseCalendar));
		chooser = AppDriver.open(main, ChooseCalendarActivity.class);
		View files = chooser.findViewById(R.id.fileList);
		// The list is split into equal rows, one per file; the tap goes to the middle of Other's
		// row. With 2 files in 200 px, rows are 100 px, and index 0 gives y = 50.
		float row = files.getHeight() / (float) chooser.fileList.size();
		AppDriver.tap(files, 1, row * (chooser.fileList.indexOf("Other") + 0.5f));
		chooser.onContextItemSelected(new RoboMenuItem(R.id.fileMenuCompare));
		chooser.findViewById(R.id.chooserDone).performClick();
		AppDriver.finish(chooser, main);
		return main;
	}

	/** Pairs of (days from today, label id), painted as a tap on the day and on the label bar. */
	private static void paint(MainActivity main, int... dayAndLabel) {
		for (int i = 0; i < dayAndLabel.length; i += 2) {
			Calendar day = day(dayAndLabel[i]);
			main.newDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
			// The second argument stays 0 here; the third is the label id stored for the day.
			main.labelEvent(6, 0, dayAndLabel[i + 1], 0, 0);
		}
	}

	/** Chooses one label on each side by its position in the label strips and accepts. */
	private static void match(MainActivity main, int currentPosition, int comparePosition) {
		main.onContextItemSelected(new RoboMenuItem(R.id.menuMatch));
		MatchActivity screen = AppDriver.open(main, MatchActivity.class);
		View current = screen.findViewById(R.id.matchLabelMatcherCurrent);
		View compare = screen.findViewById(R.id.matchLabelMatcherCompare);
		// Each cell is taken to be as wide as the strip is tall, so position p is tapped at x =
		// size · (p + 0.5); with size 48, position 1 gives x = 72.
		float size = current.getHeight();
		AppDriver.tap(current, size * (currentPosition + 0.5f), size / 2);
		AppDriver.tap(compare, size * (comparePosition + 0.5f), size / 2);
		screen.findViewById(R.id.matchAccept).performClick();
		AppDriver.finish(screen, main);
	}

	private static Calendar day(int daysFromToday) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, daysFromToday);
		return day;
	}

	/** The info bar names the chosen day first. */
	private static void assertShows(MainActivity main, int daysFromToday) {
		Calendar day = day(daysFromToday);
		// The same text form as MainScreenTest.dayText.
		String date = day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()) + " "
				+ day.get(Calendar.DATE) + " " + day.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())
				+ " " + day.get(Calendar.YEAR);
		String info = ((TextView) main.findViewById(R.id.textView)).getText().toString();
		// Requiring the newline after the date makes the date the whole first line, not just a
		// prefix of it.
		assertTrue(info, info.startsWith(date + "\n"));
	}
}
