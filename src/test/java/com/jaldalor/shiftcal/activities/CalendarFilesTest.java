package com.jaldalor.shiftcal.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.jaldalor.shiftcal.AppDriver;
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.data.DateInfoHolder;
import com.jaldalor.shiftcal.data.LabelHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** J30-J37: the calendar files, each job from the chooser as MainActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class CalendarFilesTest {

	/** The purchase made by buyPro is held by the billing stand-in: no later test inherits it. */
	@After
	public void nothingBought() {
		BillingClient.setTestPurchasedProduct(null);
	}

	/** J30: Work is chosen from the file menu, and MainActivity loads it in place of Home. */
	@Test
	public void chooseACalendarAndMainShowsIt() {
		MainActivity main = workWithALabel();
		newCalendar(main, "Home");
		assertNull(DateInfoHolder.getHolder().get(2026, 5, 3));
		ChooseCalendarActivity chooser = openChooser(main);
		fileMenu(chooser, "Work", R.id.fileMenuMain);
		done(chooser, main);
		assertEquals("Work.shft", main.currentFile);
		assertEquals(2, DateInfoHolder.getHolder().get(2026, 5, 3).getLabelId());
	}

	/** J31 (pro): Home becomes the compare calendar, then is cleared again. */
	@Test
	public void chooseAndClearACompareCalendar() {
		MainActivity main = AppDriver.startWithNewCalendar("Home");
		newCalendar(main, "Work");
		AppDriver.buyPro(main);
		ChooseCalendarActivity chooser = openChooser(main);
		assertEquals(View.VISIBLE, chooser.findViewById(R.id.compareText).getVisibility());
		fileMenu(chooser, "Home", R.id.fileMenuCompare);
		done(chooser, main);
		assertEquals("Home.shft", main.compareFile);
		assertEquals(3, LabelHolder.getHolder2().getCount());
		chooser = openChooser(main);
		assertEquals("Home", ((TextView) chooser.findViewById(R.id.compareText)).getText().toString());
		chooser.findViewById(R.id.clearCompare).performClick();
		done(chooser, main);
		assertNull(main.compareFile);
		assertEquals("Work.shft", main.currentFile);
	}

	/** J32: an empty name is refused; a named calendar gets the default labels and is saved. */
	@Test
	public void newCalendarRefusesAnEmptyNameAndSavesANamedOne() {
		MainActivity main = workWithALabel();
		ChooseCalendarActivity chooser = openChooser(main);
		chooser.findViewById(R.id.newCalendar).performClick();
		NewCalendarActivity named = AppDriver.open(chooser, NewCalendarActivity.class);
		named.findViewById(R.id.newCalendarOK).performClick();
		assertFalse(named.isFinishing());
		assertEquals(main.getString(R.string.error_nameNotAllowed), ShadowToast.getTextOfLatestToast());
		((EditText) named.findViewById(R.id.newCalendarEditText)).setText(" Home ");
		named.findViewById(R.id.newCalendarOK).performClick();
		AppDriver.finish(named, chooser);
		AppDriver.finish(chooser, main);
		assertEquals("Home.shft", main.currentFile);
		assertTrue(calendar("Home").isFile());
		assertEquals(3, LabelHolder.getHolder().getCount());
		assertNull(DateInfoHolder.getHolder().get(2026, 5, 3));
	}

	/** J33: copy, rename (its _rb folder follows) and delete (its _rb folder goes too). */
	@Test
	public void copyRenameAndDeleteACalendar() throws IOException {
		MainActivity main = workWithALabel();
		byte[] work = Files.readAllBytes(calendar("Work").toPath());
		ChooseCalendarActivity chooser = openChooser(main);
		fileMenu(chooser, "Work", R.id.fileMenuCopy);
		name(chooser, "Spare");
		assertArrayEquals(work, Files.readAllBytes(calendar("Spare").toPath()));
		fileMenu(chooser, "Work", R.id.fileMenuRename);
		name(chooser, "Job");
		assertFalse(calendar("Work").exists());
		assertFalse(rollBackDir("Work").exists());
		assertEquals(2, rollBackDir("Job").list().length);
		assertEquals("Job", ((TextView) chooser.findViewById(R.id.chooserText)).getText().toString());
		fileMenu(chooser, "Spare", R.id.fileMenuMain);
		fileMenu(chooser, "Job", R.id.fileMenuDelete);
		assertTrue(AppDriver.dialogShown(main.getString(R.string.common_sure)));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(calendar("Job").exists());
		assertFalse(rollBackDir("Job").exists());
		assertFalse(chooser.fileList.contains("Job"));
		done(chooser, main);
		assertEquals("Spare.shft", main.currentFile);
		assertEquals(2, DateInfoHolder.getHolder().get(2026, 5, 3).getLabelId());
	}

	/** J34: the document picked for the export holds the calendar's bytes. */
	@Test
	public void exportWritesTheCalendarToThePickedDocument() throws IOException {
		MainActivity main = workWithALabel();
		ChooseCalendarActivity chooser = openChooser(main);
		fileMenu(chooser, "Work", R.id.fileMenuExport);
		File picked = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Work.shft");
		Intent asked = pickDocument(chooser, Intent.ACTION_CREATE_DOCUMENT, picked);
		assertEquals("Work.shft", asked.getStringExtra(Intent.EXTRA_TITLE));
		assertArrayEquals(Files.readAllBytes(calendar("Work").toPath()), Files.readAllBytes(picked.toPath()));
	}

	/**
	 * J35: a picked document joins the list; one of an existing name is overwritten only after
	 * asking, and when that is the open calendar MainActivity shows the import and saves over it.
	 */
	@Test
	public void importAPickedDocument() throws IOException {
		MainActivity main = workWithALabel();
		File outside = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Away.shft");
		Files.copy(calendar("Work").toPath(), outside.toPath());
		newCalendar(main, "Home");
		ChooseCalendarActivity chooser = openChooser(main);
		chooser.findViewById(R.id.searchCalendar).performClick();
		pickDocument(chooser, Intent.ACTION_OPEN_DOCUMENT, outside);
		assertTrue(chooser.fileList.contains("Away"));

		File home = new File(outside.getParentFile(), "Home.shft");
		Files.copy(outside.toPath(), home.toPath());
		byte[] before = Files.readAllBytes(calendar("Home").toPath());
		chooser.findViewById(R.id.searchCalendar).performClick();
		pickDocument(chooser, Intent.ACTION_OPEN_DOCUMENT, home);
		assertTrue(AppDriver.dialogShown(main.getString(R.string.chooseCalendarActivity_calendarExists)));
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertArrayEquals(before, Files.readAllBytes(calendar("Home").toPath()));
		chooser.findViewById(R.id.searchCalendar).performClick();
		pickDocument(chooser, Intent.ACTION_OPEN_DOCUMENT, home);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertArrayEquals(Files.readAllBytes(home.toPath()), Files.readAllBytes(calendar("Home").toPath()));
		done(chooser, main);
		assertEquals("Home.shft", main.currentFile);
		assertEquals(2, DateInfoHolder.getHolder().get(2026, 5, 3).getLabelId());

		main.newDate(2026, 5, 4);
		main.labelEvent(6, 1, 1, 0, 0);
		main.onContextItemSelected(new RoboMenuItem(R.id.menuSave));
		AppDriver.startMain();
		assertEquals(2, DateInfoHolder.getHolder().get(2026, 5, 3).getLabelId());
		assertEquals(1, DateInfoHolder.getHolder().get(2026, 5, 4).getLabelId());
	}

	/** J36: each save leaves a snapshot; rolling back to the first one brings back the empty calendar. */
	@Test
	public void rollBackToAnEarlierSave() {
		MainActivity main = workWithALabel();
		assertEquals(2, rollBackDir("Work").list().length);
		ChooseCalendarActivity chooser = openChooser(main);
		fileMenu(chooser, "Work", R.id.fileMenuRollBack);
		RollBackActivity rollBack = AppDriver.open(chooser, RollBackActivity.class);
		View list = rollBack.findViewById(R.id.roll_back_file_list);
		tapRow(list, 1, 2);
		assertTrue(AppDriver.dialogShown("Roll Back Calendar Data?"));
		answer(DialogInterface.BUTTON_POSITIVE);
		AppDriver.finish(rollBack, chooser);
		AppDriver.finish(chooser, main);
		assertEquals("Work.shft", main.currentFile);
		assertNull(DateInfoHolder.getHolder().get(2026, 5, 3));
	}

	/** J37: a long press on search rebuilds the legacy files as rec_<time>.shft, which MainActivity opens. */
	@Test
	public void recoverTheLegacyFiles() throws IOException {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		LegacyFiles.write(main.getFilesDir(), 7440);
		ChooseCalendarActivity chooser = openChooser(main);
		assertTrue(chooser.findViewById(R.id.searchCalendar).performLongClick());
		RecoverActivity recover = AppDriver.open(chooser, RecoverActivity.class);
		AppDriver.finish(recover, chooser);
		String recovered = null;
		for (String name : chooser.fileList) if (name.startsWith("rec_")) recovered = name;
		assertNotNull(recovered);
		fileMenu(chooser, recovered, R.id.fileMenuMain);
		done(chooser, main);
		assertEquals(recovered + ".shft", main.currentFile);
		assertEquals("Early", LabelHolder.getHolder().getLabel(0).getDescription());
		assertEquals(1, DateInfoHolder.getHolder().get(2013, 0, 1).getLabelId());
		assertTrue(DateInfoHolder.getHolder().get(2013, 0, 1).isPayday());
	}

	// ---- the steps a user takes, shared by the tests of this area ----

	/** Work, made through the app, with label 2 painted on 3 June 2026 and saved with menuSave. */
	static MainActivity workWithALabel() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		main.newDate(2026, 5, 3);
		main.labelEvent(6, 1, 2, 0, 0);
		main.onContextItemSelected(new RoboMenuItem(R.id.menuSave));
		return main;
	}

	static File calendar(String name) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "ShiftWorkCalendars/" + name + ".shft");
	}

	static File rollBackDir(String name) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "ShiftWorkCalendars/" + name + "_rb");
	}

	static ChooseCalendarActivity openChooser(MainActivity main) {
		main.onContextItemSelected(new RoboMenuItem(R.id.menuChooseCalendar));
		return AppDriver.open(main, ChooseCalendarActivity.class);
	}

	/** Taps the calendar's row in views/FileList, which opens its file menu, and picks an item there. */
	static void fileMenu(ChooseCalendarActivity chooser, String name, int item) {
		int row = chooser.fileList.indexOf(name);
		assertTrue(name + " is not listed", row >= 0);
		tapRow(chooser.findViewById(R.id.fileList), row, chooser.fileList.size());
		chooser.onContextItemSelected(new RoboMenuItem(item));
		ShadowLooper.idleMainLooper();
	}

	static void tapRow(View list, int row, int rows) {
		float y = (row + 0.5f) * list.getMeasuredHeight() / rows;
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, y, 0));
		ShadowLooper.idleMainLooper();
	}

	/** Types a name into the NewCalendarActivity that the chooser opened and confirms it. */
	static void name(ChooseCalendarActivity chooser, String name) {
		NewCalendarActivity screen = AppDriver.open(chooser, NewCalendarActivity.class);
		EditText edit = screen.findViewById(R.id.newCalendarEditText);
		edit.setText(name);
		screen.findViewById(R.id.newCalendarOK).performClick();
		AppDriver.finish(screen, chooser);
	}

	static void done(ChooseCalendarActivity chooser, MainActivity main) {
		chooser.findViewById(R.id.chooserDone).performClick();
		AppDriver.finish(chooser, main);
	}

	static void newCalendar(MainActivity main, String name) {
		ChooseCalendarActivity chooser = openChooser(main);
		chooser.findViewById(R.id.newCalendar).performClick();
		name(chooser, name);
		AppDriver.finish(chooser, main);
	}

	/** Presses a button of the dialog on top. */
	static void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Answers the document picker that {@code from} started with the file the user picks there. */
	static Intent pickDocument(Activity from, String action, File picked) {
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(action, started.intent.getAction());
		shadowOf(from).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		ShadowLooper.idleMainLooper();
		return started.intent;
	}
}
