/*
 * Tests the count screen on a calendar with four labelled days and pro bought. paintedAndPro sets
 * up the days, pickDate changes a start or end date through its date dialog, and counts turns the
 * screen's label display into id=count pairs in display order, so each assert checks both the
 * numbers and which labels appear.
 */
package com.jaldalor.shiftcal.activities;

import static org.junit.Assert.assertEquals;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;

import com.jaldalor.shiftcal.AppDriver;
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.data.LabelPickerDataHolder;
import com.jaldalor.shiftcal.views.LabelMatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J13: count the labels over a range, with or without weekends. */
@RunWith(RobolectricTestRunner.class)
public class CountTest {

	@Test
	public void countsFromTheChosenDayWithAndWithoutWeekendsAndToAPickedEnd() {
		MainActivity main = paintedAndPro();
		main.newDate(2026, 5, 5);
		main.onContextItemSelected(new RoboMenuItem(R.id.menuCount));
		CountActivity count = AppDriver.open(main, CountActivity.class);
		// From Fri 5 June the labels 1, 1, 2, 1 give three of label 1 and one of label 2.
		assertEquals("1=3 2=1 ", counts(count));
		((CheckBox) count.findViewById(R.id.countCheckbox)).setChecked(true);
		// Without weekends, Sat 6 (label 1) and Sun 7 (label 2) drop out, leaving Fri 5 and Mon 8,
		// both label 1.
		assertEquals("1=2 ", counts(count));
		pickDate(count, R.id.countEndDate, 2026, 5, 6);
		// Ending on Sat 6 with weekends still left out, only Fri 5 remains.
		assertEquals("1=1 ", counts(count));
	}

	@Test
	public void aSelectedRangeCountsBothEndsAndAnEndBeforeTheStartIsRefused() {
		MainActivity main = paintedAndPro();
		main.startSelection(2026, 5, 6);
		main.endSelection(2026, 5, 7);
		main.onContextItemSelected(new RoboMenuItem(R.id.menuCount));
		CountActivity count = AppDriver.open(main, CountActivity.class);
		// The selection Sat 6 to Sun 7 counts both ends, one of each label, with weekends included
		// by default.
		assertEquals("1=1 2=1 ", counts(count));
		pickDate(count, R.id.countStartDate, 2026, 5, 8);
		// Moving the start to Mon 8, after the end on Sun 7, is refused with a toast.
		assertEquals(count.getString(R.string.error_startAfterEnd), ShadowToast.getTextOfLatestToast());
	}

	/** Fri 5 to Mon 8 June 2026 hold labels 1, 1, 2, 1; then pro is bought. */
	private static MainActivity paintedAndPro() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		main.newDate(2026, 5, 5);
		// The four calls fill Fri 5 to Mon 8 in order, which the counts in both tests rely on.
		for (int label : new int[]{1, 1, 2, 1}) main.labelEvent(6, 0, label, 0, 0);
		AppDriver.buyPro(main);
		return main;
	}

	private static void pickDate(CountActivity count, int dateView, int year, int month, int day) {
		count.findViewById(dateView).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// updateDate sets the picker and the positive button applies it; the idle runs whatever
		// the screen posts after the change.
		dialog.updateDate(year, month, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The counted labels as the screen lists them: "id=count " each. */
	private static String counts(CountActivity count) {
		LabelPickerDataHolder shown = ((LabelMatcher) count.findViewById(R.id.countLabelDisplay)).getHolder();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < shown.getCount(); i++) {
			text.append(shown.getLabel(i).getId()).append('=').append(shown.getLabel(i).getCount()).append(' ');
		}
		return text.toString();
	}
}
