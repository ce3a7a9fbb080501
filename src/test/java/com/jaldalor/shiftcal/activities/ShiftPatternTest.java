/*
 * Robolectric tests for shift patterns: ShiftActivity builds them from taps on its label bar, with
 * backspace, add, discard and Done, and SelectShiftActivity applies one from main over a range of
 * days. Results are read from the ShiftHolder singleton and, for applied patterns, from the label
 * MainScreenTest.labelOn finds on each day. The helpers tapLabels and tapCell turn an index into
 * touch coordinates from the view's size, so they hit the right item only while the layout keeps
 * the geometry they compute.
 */
package com.jaldalor.shiftcal.activities;

import static com.jaldalor.shiftcal.activities.MainScreenTest.labelOn;
import static com.jaldalor.shiftcal.activities.MainScreenTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jaldalor.shiftcal.AppDriver;
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.data.ShiftHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/** Shift patterns: defining them in ShiftActivity (J20) and applying one over days (J8). */
@RunWith(RobolectricTestRunner.class)
public class ShiftPatternTest {

	@Test
	public void defineRenameAndDeletePatterns() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		main.onContextItemSelected(new RoboMenuItem(R.id.menuShifts));
		ShiftActivity shifts = AppDriver.open(main, ShiftActivity.class);
		// The taps give 1, 1, 2, 3, 3; the backspace removes the last 3, leaving 1, 1, 2, 3.
		tapLabels(shifts, 1, 1, 2, 3, 3);
		shifts.findViewById(R.id.backspace).performClick();
		// The display is run on for 600 before the name is set, so the backspace's fade-out has
		// finished.
		AppDriver.frames(shifts.findViewById(R.id.shiftDisplay), 600);
		((EditText) shifts.findViewById(R.id.shiftEdit)).setText("Earlies");
		// Adding keeps Earlies and opens a second, empty pattern with the default name "Shift 2".
		shifts.findViewById(R.id.shiftsAdd).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Shift 2", ((EditText) shifts.findViewById(R.id.shiftEdit)).getText().toString());
		tapLabels(shifts, 2);
		// Discarding the second pattern, once confirmed, shows Earlies again, and only Earlies is
		// left when Done is pressed.
		shifts.findViewById(R.id.discard).performClick();
		AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Earlies", ((EditText) shifts.findViewById(R.id.shiftEdit)).getText().toString());
		shifts.findViewById(R.id.shiftDone).performClick();
		AppDriver.finish(shifts, main);

		ShiftHolder holder = ShiftHolder.getHolder();
		assertEquals(1, holder.getCount());
		assertEquals("Earlies", holder.getShift(0).getName());
		assertEquals(Arrays.asList(1, 1, 2, 3), holder.getShift(0).getShift());
	}

	@Test
	public void aLabelTappedWhileTheLastOneFadesOutIsKept() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		main.onContextItemSelected(new RoboMenuItem(R.id.menuShifts));
		ShiftActivity shifts = AppDriver.open(main, ShiftActivity.class);
		// Label 1 is tapped right after the backspace, while the removed 3 is still fading, and
		// has to be kept: 1, 2, 3 becomes 1, 2 and then 1, 2, 1.
		tapLabels(shifts, 1, 2, 3);
		shifts.findViewById(R.id.backspace).performClick();
		tapLabels(shifts, 1);
		AppDriver.frames(shifts.findViewById(R.id.shiftDisplay), 600);
		shifts.findViewById(R.id.shiftDone).performClick();
		AppDriver.finish(shifts, main);
		assertEquals(Arrays.asList(1, 2, 1), ShiftHolder.getHolder().getShift(0).getShift());
	}

	@Test
	public void afterDeletingAPatternBackspaceRemovesOnlyTheLastLabelOfTheOneShown() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		main.onContextItemSelected(new RoboMenuItem(R.id.menuShifts));
		ShiftActivity shifts = AppDriver.open(main, ShiftActivity.class);
		// The first pattern is 1, 2 and the added one gets 3; after that one is discarded, the
		// backspace has to act on the first, leaving just 1.
		tapLabels(shifts, 1, 2);
		shifts.findViewById(R.id.shiftsAdd).performClick();
		ShadowLooper.idleMainLooper();
		tapLabels(shifts, 3);
		shifts.findViewById(R.id.discard).performClick();
		AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		shifts.findViewById(R.id.backspace).performClick();
		AppDriver.frames(shifts.findViewById(R.id.shiftDisplay), 600);
		shifts.findViewById(R.id.shiftDone).performClick();
		AppDriver.finish(shifts, main);
		assertEquals(Arrays.asList(1), ShiftHolder.getHolder().getShift(0).getShift());
	}

	@Test
	public void applyAPatternOverARangeFromTheChosenOffsetWrappingRoundAndUndoIt() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		// With no pattern defined, applying one shows a dialog whose neutral button leads to
		// ShiftActivity.
		main.findViewById(R.id.applyshift).performClick();
		assertTrue(AppDriver.dialogShown(main.getString(R.string.main_noShiftPattern)));
		AppDriver.pressDialogButton(DialogInterface.BUTTON_NEUTRAL);
		ShiftActivity shifts = AppDriver.open(main, ShiftActivity.class);
		// Position 0 is the blank, so the pattern is 1, 1, 2, 2, 0, five days long.
		tapLabels(shifts, 1, 1, 2, 2, 0);
		shifts.findViewById(R.id.shiftDone).performClick();
		AppDriver.finish(shifts, main);

		Calendar day = Calendar.getInstance();
		// The expected values below have select covering days 1 to 7 from today, with days 0 and 8
		// left out.
		select(main, day, 1, 7);
		main.findViewById(R.id.applyshift).performClick();
		SelectShiftActivity selectShift = AppDriver.open(main, SelectShiftActivity.class);
		// Cell 3 makes days 1 to 7 take entries 3, 4, 0, 1, 2, 3, 4, that is 2, 0, 1, 1, 2, 2, 0,
		// wrapping round after the fifth entry.
		tapCell(selectShift.findViewById(R.id.shiftDisplaySelect), 3);
		selectShift.findViewById(R.id.doneShiftSelect).performClick();
		AppDriver.finish(selectShift, main);
		int[] expected = {0, 2, 0, 1, 1, 2, 2, 0, 0};
		for (int i = 0; i < expected.length; i++) assertEquals("day " + i, expected[i], labelOn(day, i));

		// Undo, once confirmed, clears all nine days back to 0.
		main.findViewById(R.id.undoButton).performClick();
		AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		for (int i = 0; i < expected.length; i++) assertEquals(0, labelOn(day, i));
	}

	@Test
	public void withoutARangeThePatternRunsBetweenTheDatesPicked() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		main.onContextItemSelected(new RoboMenuItem(R.id.menuShifts));
		ShiftActivity shifts = AppDriver.open(main, ShiftActivity.class);
		tapLabels(shifts, 1, 2, 3);
		shifts.findViewById(R.id.shiftDone).performClick();
		AppDriver.finish(shifts, main);
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 2);
		// The chosen day is two days ahead and no range is selected, so SelectShiftActivity offers
		// start and end dates instead.
		main.newDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		main.findViewById(R.id.applyshift).performClick();
		SelectShiftActivity selectShift = AppDriver.open(main, SelectShiftActivity.class);
		Calendar end = (Calendar) day.clone();
		end.add(Calendar.MONTH, 1);
		// The proposed end is one month after the chosen day.
		assertEquals(dateText(end), ((TextView) selectShift.findViewById(R.id.shiftEndDate)).getText().toString());
		day.add(Calendar.DATE, 1);
		// The start moves one day later and the end three days later; the pattern then has to run
		// from the new start to the new end, both included.
		pickDate(selectShift, R.id.shiftStartDate, day);
		end.add(Calendar.DATE, 3);
		pickDate(selectShift, R.id.shiftEndDate, end);
		selectShift.findViewById(R.id.doneShiftSelect).performClick();
		AppDriver.finish(selectShift, main);

		int i = 0;
		// Day i of the range takes entry i mod 3, giving 1, 2, 3, 1 and so on; the days just
		// outside on either side stay 0.
		for (Calendar c = (Calendar) day.clone(); !c.after(end); c.add(Calendar.DATE, 1), i++) {
			assertEquals(i % 3 + 1, labelOn(c, 0));
		}
		assertEquals(0, labelOn(day, -1));
		assertEquals(0, labelOn(end, 1));
	}

	private static void pickDate(SelectShiftActivity selectShift, int field, Calendar date) {
		// Clicking the field opens a DatePickerDialog; its month is zero-based like
		// Calendar.MONTH, so the fields pass straight through, and the field then has to show the
		// date in dateText's form.
		selectShift.findViewById(field).performClick();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE));
		AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(dateText(date), ((TextView) selectShift.findViewById(field)).getText().toString());
	}

	private static String dateText(Calendar c) {
		// Full weekday name, day of month, short month name and year, joined by single spaces in
		// the default locale.
		Locale l = Locale.getDefault();
		return c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, l) + " " + c.get(Calendar.DATE) + " "
				+ c.getDisplayName(Calendar.MONTH, Calendar.SHORT, l) + " " + c.get(Calendar.YEAR);
	}

	/** Taps labels on ShiftActivity's label bar, where position 0 is the blank and i the i-th label. */
	static void tapLabels(ShiftActivity shifts, int... positions) {
		View picker = shifts.findViewById(R.id.labelHorizontal);
		// Items are squares as tall as the bar with 4dp between them, so item p is centred at p *
		// pitch + height / 2; a 48px bar at density 1 gives pitch 52 and item 2 at x = 128.
		float pitch = picker.getHeight() + 4 * picker.getResources().getDisplayMetrics().density;
		for (int p : positions) AppDriver.tap(picker, p * pitch + picker.getHeight() / 2f, picker.getHeight() / 2f);
	}

	/** Taps the cell at index on a ShiftDisplay (rows of seven squares). */
	static void tapCell(View display, int index) {
		// spacing is a 150th of the width and size fills seven columns between the gaps; for width
		// 750, spacing is 5 and size about 101.43, so cell 3 is centred at x = 375 and y about
		// 55.7, and cell 9 falls in row 1, column 2.
		float spacing = display.getWidth() / 150f, size = (display.getWidth() - spacing) / 7 - spacing;
		AppDriver.tap(display, spacing + (index % 7) * (size + spacing) + size / 2, spacing + (index / 7) * (size + spacing) + size / 2);
	}
}
