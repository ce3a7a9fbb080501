/*
 * Round-trips a calendar through its file. fill puts a label on a day, an event and a shift
 * pattern into the shared holders; the calendar is then saved either with the save menu item or by
 * leaving MainActivity with back, and AppDriver.startMain starts the app again so that
 * assertFilled can check what was read back. The saveAsV2 preference is set only for the
 * back-press test, and a third test overwrites Work.shft with plain text to reach the load-failure
 * dialog.
 */
package com.jaldalor.shiftcal.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaldalor.shiftcal.AppDriver;
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.data.DateInfoHolder;
import com.jaldalor.shiftcal.data.Event;
import com.jaldalor.shiftcal.data.EventHolder;
import com.jaldalor.shiftcal.data.LabelHolder;
import com.jaldalor.shiftcal.data.Shift;
import com.jaldalor.shiftcal.data.ShiftHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.GregorianCalendar;

/** J2: the calendar file that every job rests on, written by Saver and read back by Loader. */
@RunWith(RobolectricTestRunner.class)
public class CalendarFileTest {

	/**
	 * GregorianCalendar months start at 0, so month 5 is June: 3 June 2026 at 09:30 local time.
	 */
	private static final long EVENT_START = new GregorianCalendar(2026, 5, 3, 9, 30).getTimeInMillis();

	@Test
	public void menuSaveThenLoadKeepsEverythingInVersion1() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		fill(main);
		main.onContextItemSelected(new RoboMenuItem(R.id.menuSave));
		AppDriver.startMain();
		assertFilled();
	}

	@Test
	public void backThenLoadKeepsEverythingInVersion2() {
		// commit() writes the preference before the app starts and reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("shiftCalSettings", 0).edit()
				.putBoolean("saveAsV2", true).commit();
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		fill(main);
		// Back both saves and finishes MainActivity; the restart below sees only what reached the
		// file.
		main.onBackPressed();
		assertTrue(main.isFinishing());
		AppDriver.startMain();
		assertFilled();
	}

	@Test
	public void aBrokenFileTakesTheLoadFailedBranch() throws IOException {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		// Replaces the saved calendar with 14 bytes of text that the loader must reject.
		try (FileOutputStream out = new FileOutputStream(new File(main.getFilesDir(), "ShiftWorkCalendars/Work.shft"))) {
			out.write("not a calendar".getBytes());
		}
		main = AppDriver.startMain();
		assertTrue(AppDriver.dialogShown(main.getString(R.string.error_loadFail)));
	}

	/** Paints label 2 onto 3 June 2026 as a tap on the day and then on the label bar does. */
	private static void fill(MainActivity main) {
		main.newDate(2026, 5, 3);
		main.labelEvent(6, 1, 2, 0, 0);
		Event event = new Event();
		event.setTitle("Dentist");
		event.setStartTime(EVENT_START);
		// The event lasts one hour, 3,600,000 ms after its start.
		event.setFinishTime(EVENT_START + 3600_000);
		EventHolder.getHolder().add(event);
		Shift shift = new Shift();
		shift.setName("Rota");
		shift.addShiftItem(1);
		shift.addShiftItem(2);
		// Items 1, 2, 0 give the shift a size of 3 with item 2 at index 1, so a change in order
		// shows.
		shift.addShiftItem(0);
		ShiftHolder.getHolder().addShift(shift);
	}

	private static void assertFilled() {
		// Three labels are the default set a new calendar gets.
		assertEquals(3, LabelHolder.getHolder().getCount());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.label_default2), LabelHolder.getHolder().getLabel(1).getLabel());
		assertEquals(2, DateInfoHolder.getHolder().get(2026, 5, 3).getLabelId());
		Event event = EventHolder.getHolder().get(0);
		assertEquals("Dentist", event.getTitle());
		// Compares whole minutes, so seconds or milliseconds the file does not keep cannot fail
		// the check.
		assertEquals(EVENT_START / 60000, event.getStartTime() / 60000);
		assertEquals(1, ShiftHolder.getHolder().getCount());
		Shift shift = ShiftHolder.getHolder().getShift(0);
		assertEquals("Rota", shift.getName());
		assertEquals(3, shift.getSize());
		assertEquals(2, shift.getShiftItem(1));
	}
}
