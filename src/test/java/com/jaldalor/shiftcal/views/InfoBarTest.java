/*
 * Puts a one-hour event and a label on a day two days ahead, then reads the info text, that day's
 * cell in the month view and the EventDataBar fields. It then selects a range from today to that
 * day and checks the range heading, and that the total hours line appears only after pro is
 * bought.
 */
package com.jaldalor.shiftcal.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.jaldalor.shiftcal.AppDriver;
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.activities.MainActivity;
import com.jaldalor.shiftcal.data.CalendarData;
import com.jaldalor.shiftcal.data.Event;
import com.jaldalor.shiftcal.data.EventHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Locale;

/** J4: the month and the info bar under it (dataTextView and EventDataBar) for a day and a range. */
@RunWith(RobolectricTestRunner.class)
public class InfoBarTest {

	@Test
	public void aDayShowsDateLabelAndEventsAndARangeShowsItsHoursOnlyWithPro() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 2);
		int y = day.get(Calendar.YEAR), m = day.get(Calendar.MONTH), d = day.get(Calendar.DATE);
		// Calendar.Builder gives the day at 9:30:00 with zero milliseconds.
		Calendar start = new Calendar.Builder().setDate(y, m, d).setTimeOfDay(9, 30, 0).build();
		Event event = new Event();
		event.setTitle("Dentist");
		event.setStartTime(start.getTimeInMillis());
		event.setFinishTime(start.getTimeInMillis() + 3600_000);
		event.setSameDay(true);
		EventHolder.getHolder().add(event);
		for (int i = 0; i < 3; i++) main.labelEvent(6, 1, 1, 0, 0); // today, tomorrow, day
		main.newDate(y, m, d);

		String text = ((TextView) main.findViewById(R.id.textView)).getText().toString();
		String date = day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()) + " " + d + " "
				+ day.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + y;
		// A single day shows the date line, a newline and the label's default description, with no
		// trailing newline.
		assertEquals(date + "\n" + main.getString(R.string.label_defaultDesc1), text);
		CalendarData cell = cell(main.findViewById(R.id.calendarView), y, m, d);
		assertEquals(1, cell.getLabelId());
		assertEquals(1, cell.getList().size());
		EventDataBar bar = main.findViewById(R.id.eventDataBar);
		assertEquals("Dentist", bar.title);
		// The pattern accepts anything after each time, such as an AM/PM marker.
		assertTrue(bar.sb.toString(), bar.sb.toString().matches("9:30.* to 10:30.*"));

		Calendar today = Calendar.getInstance();
		main.startSelection(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE));
		main.endSelection(y, m, d);
		main.newDate(y, m, d);
		text = ((TextView) main.findViewById(R.id.textView)).getText().toString();
		// In range mode the text names the end date after the email_to word.
		assertTrue(text.contains(" " + main.getString(R.string.email_to) + " " + date + "\n"));
		assertFalse(text, text.contains(main.getString(R.string.main_totalHours)));

		AppDriver.buyPro(main);
		main.newDate(y, m, d);
		text = ((TextView) main.findViewById(R.id.textView)).getText().toString();
		// With pro, the text ends with the total for the three labelled days in the range, 36:00.
		assertTrue(text, text.endsWith("\n" + main.getString(R.string.main_totalHours) + " = 36:00"));
	}

	/** The month view's cell for a date, as it is drawn. */
	private static CalendarData cell(CalendarView month, int y, int m, int d) {
		// drawData is searched column by column and the first matching date is returned; a date
		// not drawn fails the test.
		for (CalendarData[] column : month.drawData) {
			for (CalendarData data : column) {
				if (data.getYear() == y && data.getMonth() == m && data.getDate() == d) return data;
			}
		}
		throw new AssertionError("not in the month shown");
	}
}
