/*
 * Tests the day detail screen, reached from main by editDate on the chosen day or by a long press,
 * and what main's info bar and data hold after Done. Dates are taken from today's Calendar, so the
 * tests run on any day. Each test opens DateDetailActivity with AppDriver.open, changes its views,
 * presses Done and returns with AppDriver.finish before reading DateInfoHolder, EventHolder or the
 * text of R.id.textView. dayText, shared from MainScreenTest, gives the text the info bar starts
 * with for a day.
 */
package com.jaldalor.shiftcal.activities;

import static com.jaldalor.shiftcal.activities.MainScreenTest.dayText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jaldalor.shiftcal.AppDriver;
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.data.DateInfo;
import com.jaldalor.shiftcal.data.DateInfoHolder;
import com.jaldalor.shiftcal.data.Event;
import com.jaldalor.shiftcal.data.EventHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

/** J9: the day detail screen, opened by editDate or a long press, and what the month shows after it. */
@RunWith(RobolectricTestRunner.class)
public class DayDetailTest {

	@Test
	public void setLabelPaydayAndANamedHolidayAndTheInfoBarShowsThem() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		Calendar day = Calendar.getInstance();
		// Four days ahead of today; Calendar.add rolls the month and year over as needed.
		day.add(Calendar.DATE, 4);
		main.newDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		main.findViewById(R.id.editDate).performClick();
		DateDetailActivity detail = AppDriver.open(main, DateDetailActivity.class);
		((Spinner) detail.findViewById(R.id.dateDetailSpinner)).setSelection(2);
		ShadowLooper.idleMainLooper();
		detail.findViewById(R.id.payDay).performClick();
		detail.findViewById(R.id.publicHoliday).performClick();
		((EditText) detail.findViewById(R.id.editText)).setText("Founders Day");
		detail.findViewById(R.id.dateDetailDone).performClick();
		AppDriver.finish(detail, main);

		DateInfo info = DateInfoHolder.getHolder().get(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		assertEquals(2, info.getLabelId());
		assertTrue(info.isPayday());
		assertTrue(info.isHoliday());
		// With a named holiday the day's name follows the date in brackets, and label 2's default
		// description fills the second line.
		assertEquals(dayText(day, 0) + " (Founders Day)\n" + main.getString(R.string.label_defaultDesc2),
				((TextView) main.findViewById(R.id.textView)).getText().toString());
	}

	@Test
	public void aLongPressAdjustsTheHoursWithPro() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		AppDriver.buyPro(main);
		Calendar day = Calendar.getInstance();
		int y = day.get(Calendar.YEAR), m = day.get(Calendar.MONTH), d = day.get(Calendar.DATE);
		// Label 1 on today gives a base of 12:00 in the hours text.
		main.labelEvent(6, 1, 1, 0, 0);
		main.newDate(y, m, d);
		main.longPress(y, m, d);
		DateDetailActivity detail = AppDriver.open(main, DateDetailActivity.class);
		assertEquals("12:00", ((TextView) detail.findViewById(R.id.dateDetailHoursText)).getText().toString());
		((EditText) detail.findViewById(R.id.dateDetailHoursAdjust)).setText("1");
		EditText minutes = detail.findViewById(R.id.dateDetailMinutesAdjust);
		minutes.setText("15");
		// The Done action on the minutes field applies +1:15, giving 12:00 + 1:15 = 13:15.
		minutes.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("13:15", ((TextView) detail.findViewById(R.id.dateDetailHoursText)).getText().toString());
		Button sign = detail.findViewById(R.id.dateDetailSignButton);
		assertEquals("+", sign.getText().toString());
		// Flipping the sign to minus gives 12:00 - 1:15 = 10:45.
		sign.performClick();
		assertEquals("-", sign.getText().toString());
		assertEquals("10:45", ((TextView) detail.findViewById(R.id.dateDetailHoursText)).getText().toString());
		detail.findViewById(R.id.dateDetailDone).performClick();
		AppDriver.finish(detail, main);

		// The adjustment is stored in minutes with its sign, -(1 × 60 + 15) = -75, and the info
		// bar shows it after the label's description as (-1:15).
		assertEquals(-75, DateInfoHolder.getHolder().get(y, m, d).getMinutesAdjust());
		assertTrue(((TextView) main.findViewById(R.id.textView)).getText().toString()
				.endsWith("\n" + main.getString(R.string.label_defaultDesc1) + " (-1:15) "));
		// Reopening the day shows the stored adjustment again: a minus sign and 10:45.
		main.longPress(y, m, d);
		detail = AppDriver.open(main, DateDetailActivity.class);
		assertEquals("-", ((Button) detail.findViewById(R.id.dateDetailSignButton)).getText().toString());
		assertEquals("10:45", ((TextView) detail.findViewById(R.id.dateDetailHoursText)).getText().toString());
	}

	@Test
	public void theSignButtonKeepsHoursTypedWithoutTheKeyboardsDone() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		AppDriver.buyPro(main);
		Calendar day = Calendar.getInstance();
		int y = day.get(Calendar.YEAR), m = day.get(Calendar.MONTH), d = day.get(Calendar.DATE);
		main.labelEvent(6, 1, 1, 0, 0);
		main.longPress(y, m, d);
		DateDetailActivity detail = AppDriver.open(main, DateDetailActivity.class);
		((EditText) detail.findViewById(R.id.dateDetailHoursAdjust)).setText("1");
		((EditText) detail.findViewById(R.id.dateDetailMinutesAdjust)).setText("15");
		// Hours and minutes are typed without the keyboard's Done; the sign click alone still
		// picks them up, reaching the same 10:45 and -75.
		detail.findViewById(R.id.dateDetailSignButton).performClick();
		assertEquals("10:45", ((TextView) detail.findViewById(R.id.dateDetailHoursText)).getText().toString());
		detail.findViewById(R.id.dateDetailDone).performClick();
		AppDriver.finish(detail, main);

		assertEquals(-75, DateInfoHolder.getHolder().get(y, m, d).getMinutesAdjust());
	}

	@Test
	public void inClassicViewANoteIsKeptAsTheDaysFirstEvent() {
		// classicView is written to the shiftCalSettings preferences before main starts, so the
		// run sees classic view from its first screen.
		RuntimeEnvironment.getApplication().getSharedPreferences("shiftCalSettings", 0).edit()
				.putBoolean("classicView", true).commit();
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 1);
		main.newDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		main.findViewById(R.id.editDate).performClick();
		DateDetailActivity detail = AppDriver.open(main, DateDetailActivity.class);
		((EditText) detail.findViewById(R.id.dateDetailComments)).setText("Bring keys");
		detail.findViewById(R.id.dateDetailDone).performClick();
		AppDriver.finish(detail, main);

		// The note becomes the first event: an all-day event titled with the note's text.
		Event note = EventHolder.getHolder().get(0);
		assertEquals("Bring keys", note.getTitle());
		assertTrue(note.isAllDay());
		// The info bar shows the date, a line holding one space, then the note.
		assertEquals(dayText(day, 0) + "\n \nBring keys", ((TextView) main.findViewById(R.id.textView)).getText().toString());
	}

	@Test
	public void withTwoLabelsOnInSettingsADayTakesABottomLabel() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		main.onContextItemSelected(new RoboMenuItem(R.id.menuCalendarSettings));
		SettingsActivity settings = AppDriver.open(main, SettingsActivity.class);
		((CompoundButton) settings.findViewById(R.id.settings2Labels)).setChecked(true);
		settings.findViewById(R.id.settingsDone).performClick();
		AppDriver.finish(settings, main);
		Calendar day = Calendar.getInstance();
		int y = day.get(Calendar.YEAR), m = day.get(Calendar.MONTH), d = day.get(Calendar.DATE);
		main.longPress(y, m, d);
		DateDetailActivity detail = AppDriver.open(main, DateDetailActivity.class);
		Spinner bottom = detail.findViewById(R.id.dateDetailSpinnerBottom);
		assertEquals(View.VISIBLE, bottom.getVisibility());
		// Bottom spinner position 3 is stored as bottom label id 3, apart from the top label.
		bottom.setSelection(3);
		ShadowLooper.idleMainLooper();
		detail.findViewById(R.id.dateDetailDone).performClick();
		AppDriver.finish(detail, main);

		assertEquals(3, DateInfoHolder.getHolder().get(y, m, d).getBottomLabelId());
	}
}
