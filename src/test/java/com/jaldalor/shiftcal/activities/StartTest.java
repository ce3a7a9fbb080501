/*
 * Two start-up tests: a first start through AppDriver.startWithNewCalendar has to leave a calendar
 * file, three default labels and the current month's header, and a second start has to open on the
 * month with no dialog left showing while the menu still offers the calendar chooser.
 */
package com.jaldalor.shiftcal.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.jaldalor.shiftcal.AppDriver;
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.data.LabelHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void freshInstallOpensTheChooserAndANewCalendarShowsItsMonth() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		// The calendar is saved under the app's files directory as ShiftWorkCalendars/ followed by
		// its name and .shft.
		assertTrue(new File(main.getFilesDir(), "ShiftWorkCalendars/Work.shft").isFile());
		assertEquals(3, LabelHolder.getHolder().getCount());
		assertEquals(main.getString(R.string.label_default1), LabelHolder.getHolder().getLabel(0).getLabel());
		Calendar now = Calendar.getInstance();
		assertEquals(now.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + now.get(Calendar.YEAR),
				((TextView) main.findViewById(R.id.textMain)).getText().toString());
	}

	@Test
	public void aStartWithACalendarShowsTheMonthWithNoMenuOverItAndTheMenuButtonOpensTheMenu() {
		AppDriver.startWithNewCalendar("Work").onBackPressed();
		// reset forgets the dialogs of the first start, so the loop below checks only those of the
		// second.
		ShadowDialog.reset();
		MainActivity main = AppDriver.startMain();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());
		assertTrue(AppDriver.menuShown(main).contains(R.id.menuChooseCalendar));
	}
}
