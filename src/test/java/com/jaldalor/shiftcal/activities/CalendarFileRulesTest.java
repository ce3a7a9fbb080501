/*
 * Checks how the chooser handles calendar files that are old, cut short or expired: converting a
 * first-format file when it is opened, finding and importing a file on storage below API 30,
 * removing old rollback snapshots, and rebuilding a calendar from the legacy files. LegacyFiles
 * writes the old inputs, and CalendarFilesTest supplies the shared steps: file paths, opening the
 * chooser, picking an item from a file's menu, answering dialogs and pressing done. Every test
 * starts from a new calendar named Work, so the chooser always lists at least that one. The tests
 * that convert or import a file end with assertOldCalendarLoaded.
 */
package com.jaldalor.shiftcal.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.ListView;

import com.jaldalor.shiftcal.AppDriver;
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.data.DateInfoHolder;
import com.jaldalor.shiftcal.data.LabelHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

/** The rules the calendar-file jobs rest on: old formats, snapshot expiry and legacy recovery. */
@RunWith(RobolectricTestRunner.class)
public class CalendarFileRulesTest {

	/** J30: a first-format file is offered the update and converted beside itself to <name>_Updated. */
	@Test
	public void aFirstFormatCalendarIsConvertedToUpdated() throws IOException {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		LegacyFiles.writeFirstFormat(CalendarFilesTest.calendar("Old"));
		ChooseCalendarActivity chooser = CalendarFilesTest.openChooser(main);
		CalendarFilesTest.fileMenu(chooser, "Old", R.id.fileMenuMain);
		assertTrue(AppDriver.dialogShown(main.getString(R.string.chooseCalendarActivity_updateCalendar)));
		CalendarFilesTest.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(main.getString(R.string.chooseCalendarActivity_calendarUpdated), ShadowToast.getTextOfLatestToast());
		// After the update the original Old file is still there and its first byte is 'M'; the
		// converted copy is written separately.
		assertEquals('M', Files.readAllBytes(CalendarFilesTest.calendar("Old").toPath())[0]);
		CalendarFilesTest.done(chooser, main);
		// Choosing Old from its menu left the converted copy as the calendar MainActivity opened.
		assertEquals("Old_Updated.shft", main.currentFile);
		assertOldCalendarLoaded();
	}

	/** J30: a first-format file cut short inside its days is not converted. */
	@Test
	public void aShortFirstFormatCalendarIsNotConverted() throws IOException {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		File old = CalendarFilesTest.calendar("Old");
		LegacyFiles.writeFirstFormat(old);
		try (RandomAccessFile file = new RandomAccessFile(old, "rw")) {
			// Halves the file, for example 1000 bytes to 500, which the Javadoc places inside the
			// days.
			file.setLength(file.length() / 2);
		}
		ChooseCalendarActivity chooser = CalendarFilesTest.openChooser(main);
		CalendarFilesTest.fileMenu(chooser, "Old", R.id.fileMenuMain);
		CalendarFilesTest.answer(DialogInterface.BUTTON_POSITIVE);
		// A failed conversion leaves no Old_Updated file behind and reports the import failure
		// instead.
		assertFalse(CalendarFilesTest.calendar("Old_Updated").exists());
		assertEquals(main.getString(R.string.error_importFailed), ShadowToast.getTextOfLatestToast());
	}

	/** J35 below API 30: SearchDeviceActivity finds a .shft file on storage; a first-format one is converted as it is imported. */
	@Test
	public void belowApi30SearchFindsAFileOnStorageAndImportsIt() throws Exception {
		// The search runs under API level 29 for as long as AppDriver.onApiLevel runs
		// searchBelowApi30.
		AppDriver.onApiLevel(29, this::searchBelowApi30);
	}

	private void searchBelowApi30() throws Exception {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		File download = new File(Environment.getExternalStorageDirectory(), "Download");
		// The Download folder must exist before the old-format file can be written into it.
		download.mkdirs();
		LegacyFiles.writeFirstFormat(new File(download, "Old.shft"));
		ChooseCalendarActivity chooser = CalendarFilesTest.openChooser(main);
		chooser.findViewById(R.id.searchCalendar).performClick();
		ShadowActivity.PermissionsRequest asked = shadowOf(chooser).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
		// API 29 lets the search walk shared storage only for an app that asks for the legacy view.
		assertTrue(main.getApplicationInfo().hasRequestedLegacyExternalStorage());
		// Granting alone does not call the activity back, so the result is delivered by hand with
		// the same request code and permission names.
		shadowOf(main.getApplication()).grantPermissions(asked.requestedPermissions);
		chooser.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		SearchDeviceActivity search = AppDriver.open(chooser, SearchDeviceActivity.class);
		ListView found = search.findViewById(R.id.searchDeviceListView);
		// Only Old.shft is found; Work lives in the app's own files directory, not on external
		// storage.
		assertEquals(1, found.getAdapter().getCount());
		found.performItemClick(null, 0, 0);
		search.findViewById(R.id.searchDeviceAccept).performClick();
		AppDriver.finish(search, chooser);
		// The toast names the calendar without its .shft ending.
		assertEquals(main.getString(R.string.chooseCalendarActivity_calendarImported) + " Old", ShadowToast.getTextOfLatestToast());
		CalendarFilesTest.fileMenu(chooser, "Old", R.id.fileMenuMain);
		CalendarFilesTest.done(chooser, main);
		// Unlike the chooser's own update, an import keeps the plain name: the file converted on
		// the way in is Old.shft.
		assertEquals("Old.shft", main.currentFile);
		assertOldCalendarLoaded();
	}

	/** J36: opening the chooser deletes snapshots over seven days old, except the newest of them, as Utils says. */
	@Test
	public void expiredSnapshotsAreDeletedWhenTheChooserOpens() throws IOException {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		File dir = CalendarFilesTest.rollBackDir("Work");
		long now = System.currentTimeMillis();
		long day = 86_400_000L;
		// With a day of 86,400,000 ms, the snapshots are 10, 9, 8 and 6 days old; the 10- and
		// 9-day ones must go, the 8-day one stays as the newest past seven days, and the 6-day one
		// is not yet expired.
		long[] times = {now - 10 * day, now - 9 * day, now - 8 * day, now - 6 * day};
		for (long time : times) {
			File snapshot = new File(dir, Long.toString(time));
			Files.copy(CalendarFilesTest.calendar("Work").toPath(), snapshot.toPath());
			// Both the file name and the modification time carry the snapshot's age.
			snapshot.setLastModified(time);
		}
		CalendarFilesTest.openChooser(main);
		assertFalse(new File(dir, Long.toString(times[0])).exists());
		assertFalse(new File(dir, Long.toString(times[1])).exists());
		assertTrue(new File(dir, Long.toString(times[2])).exists());
		assertTrue(new File(dir, Long.toString(times[3])).exists());
	}

	/** J37: legacy files cut short give no recovered calendar; with no "shifts" file there is no recovery at all. */
	@Test
	public void recoveryNeedsWholeLegacyFiles() throws IOException {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		ChooseCalendarActivity chooser = CalendarFilesTest.openChooser(main);
		// With no legacy files present, the long press is not consumed, so no recovery screen
		// opens.
		assertFalse(chooser.findViewById(R.id.searchCalendar).performLongClick());
		chooser.findViewById(R.id.chooserCancel).performClick();
		// Writes the cut-short legacy files, including one named shifts, so the long press now
		// starts recovery.
		LegacyFiles.write(main.getFilesDir(), 100);
		chooser = CalendarFilesTest.openChooser(main);
		assertTrue(chooser.findViewById(R.id.searchCalendar).performLongClick());
		RecoverActivity recover = AppDriver.open(chooser, RecoverActivity.class);
		assertEquals("There was a problem", ShadowToast.getTextOfLatestToast());
		AppDriver.finish(recover, chooser);
		// Only Work is listed, so no rec_ calendar was added.
		assertEquals(1, chooser.fileList.size());
	}

	/**
	 * Months are counted from 0, so (2013, 0, 1) is 1 January 2013: that day must carry label id 1
	 * and a payday, and label 0 must read E, Early.
	 */
	private static void assertOldCalendarLoaded() {
		assertEquals("E", LabelHolder.getHolder().getLabel(0).getLabel());
		assertEquals("Early", LabelHolder.getHolder().getLabel(0).getDescription());
		assertEquals(1, DateInfoHolder.getHolder().get(2013, 0, 1).getLabelId());
		assertTrue(DateInfoHolder.getHolder().get(2013, 0, 1).isPayday());
	}
}
