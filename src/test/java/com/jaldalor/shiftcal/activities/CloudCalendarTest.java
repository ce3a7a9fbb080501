/*
 * Drives the app's screens under Robolectric against the server replacement, checking what happens
 * to one account's three cloud slots. Each test starts through signedIn: a new device calendar
 * with one label, saved, then the chooser opened and the account signed in. Helpers then send a
 * picked file, tap a slot and choose a menu item, or hand slot 1 back to MainActivity as the
 * current calendar. The main looper is idled after each action that talks to the server, so its
 * replies are handled before the asserts read views, toasts, files or the server's store.
 * AppDriver.otherDevice makes server calls as the same account from outside the app, changing the
 * cloud behind the screen.
 */
package com.jaldalor.shiftcal.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;

import com.jaldalor.shiftcal.AppDriver;
import com.jaldalor.shiftcal.Constants;
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.data.DateInfoHolder;
import com.jaldalor.shiftcal.data.TokenHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** J40-J45: my three cloud slots, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class CloudCalendarTest {

	/**
	 * JUnit makes a new instance for each test method, so this account name is fetched again for
	 * every test.
	 */
	private final String ann = AppDriver.newAccount("ann");
	private MainActivity main;

	@Before
	public void noTokenHeldFromAnotherTest() {
		// TokenHolder is static state reached through getHolder, so without this a token set by an
		// earlier test in the same run could stay in place; clearing it leaves signIn as the only
		// source of the token.
		TokenHolder.getHolder().setToken(null);
	}

	/** The device calendar "Work" with a label on 3 June 2026, then the chooser, signed in to ann. */
	private ChooseCalendarActivity signedIn() {
		main = AppDriver.startWithNewCalendar("Work");
		main.newDate(2026, 5, 3);
		main.labelEvent(6, 1, 2, 0, 0);
		// Saving before the chooser opens puts the labelled calendar on disk, so what sendToCloud
		// uploads holds label 2 on 3 June (month 5 is June, as java.util.Calendar counts months
		// from 0).
		main.onContextItemSelected(new RoboMenuItem(R.id.menuSave));
		main.onContextItemSelected(new RoboMenuItem(R.id.menuChooseCalendar));
		ChooseCalendarActivity chooser = AppDriver.open(main, ChooseCalendarActivity.class);
		AppDriver.signIn(chooser, ann);
		return chooser;
	}

	private static void sendToCloud(ChooseCalendarActivity chooser, String file) {
		chooser.filePicked(file, true);
		chooser.onContextItemSelected(new RoboMenuItem(R.id.sendCloud));
		// Runs the tasks posted to the main looper, so the server's reply has reached the slot
		// texts, dialogs and toasts before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	/** A tap on my slot, then an item of the menu it opens. */
	private static void slotMenu(ChooseCalendarActivity chooser, int slotText, int item) {
		// The slot's text view is clicked, then the menu item is passed straight to
		// onContextItemSelected as if it had been chosen from the menu the click opens.
		chooser.findViewById(slotText).performClick();
		chooser.onContextItemSelected(new RoboMenuItem(item));
		ShadowLooper.idleMainLooper();
	}

	private static String slot(ChooseCalendarActivity chooser, int slotText) {
		return ((TextView) chooser.findViewById(slotText)).getText().toString();
	}

	/** Slot 1 as the current calendar, chosen in the chooser and handed back to MainActivity. */
	private void useSlot1(ChooseCalendarActivity chooser, int item) {
		slotMenu(chooser, R.id.slot1text, item);
		// Done is pressed before AppDriver.finish(chooser, main), so main receives the choice made
		// in the chooser; main is the field set by signedIn, which is why this helper is not
		// static.
		chooser.findViewById(R.id.chooserDone).performClick();
		AppDriver.finish(chooser, main);
	}

	@Test
	public void sendToCloudFillsTheFreeSlotsUntilTheCloudIsFullAndATakenSlotIsRefused() {
		ChooseCalendarActivity chooser = signedIn();
		// Slots fill in order: the first send lands in slot 1, the second in slot 2 and the third
		// in slot 3, each followed by the dialog asking to use the cloud calendar.
		for (int slotText : new int[] {R.id.slot1text, R.id.slot2text, R.id.slot3text}) {
			assertEquals("(Empty)", slot(chooser, slotText));
			sendToCloud(chooser, "Work");
			assertTrue(AppDriver.dialogShown(chooser.getString(R.string.chooseCalendarActivity_useCloudCalendar)));
			assertEquals("Work", slot(chooser, slotText));
		}
		// A fourth send, with no slot free, gets the cloud-full toast instead.
		sendToCloud(chooser, "Work");
		assertEquals(chooser.getString(R.string.error_cloudFull), ShadowToast.getTextOfLatestToast());
		// Another device sending to the taken slot 2 with check set to true gets response code
		// 402.
		assertEquals(402, AppDriver.otherDevice(ann, Constants.SEND_CALENDAR, "data", "AAAA", "slot", "2", "name", "Home", "check", "true").getResponseCode());
		// After a refresh slot 2 still reads Work, so the refused send did not overwrite it.
		chooser.findViewById(R.id.chooserRefresh).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Work", slot(chooser, R.id.slot2text));
	}

	@Test
	public void renameCopyToTheDeviceAndDeleteASlot() throws IOException {
		ChooseCalendarActivity chooser = signedIn();
		sendToCloud(chooser, "Work");
		// Rename opens NewCalendarActivity; the typed name comes back to the chooser through
		// AppDriver.finish and replaces the slot's text.
		slotMenu(chooser, R.id.slot1text, R.id.fileMenuRename);
		NewCalendarActivity rename = AppDriver.open(chooser, NewCalendarActivity.class);
		((EditText) rename.findViewById(R.id.newCalendarEditText)).setText("Rota");
		rename.findViewById(R.id.newCalendarOK).performClick();
		AppDriver.finish(rename, chooser);
		assertEquals("Rota", slot(chooser, R.id.slot1text));

		// Download writes the slot to the device as Rota.shft beside Work.shft in
		// ShiftWorkCalendars, byte for byte the same as the file that was sent.
		slotMenu(chooser, R.id.slot1text, R.id.download);
		File dir = new File(chooser.getFilesDir(), "ShiftWorkCalendars");
		assertArrayEquals(Files.readAllBytes(new File(dir, "Work.shft").toPath()), Files.readAllBytes(new File(dir, "Rota.shft").toPath()));
		// A second download of the same slot finds Rota.shft already present and is refused with
		// the file-exists toast, prefixed by "Failed: ".
		slotMenu(chooser, R.id.slot1text, R.id.download);
		assertEquals("Failed: " + chooser.getString(R.string.error_fileAlreadyExists), ShadowToast.getTextOfLatestToast());

		// Delete asks for confirmation; the positive button confirms, and the idle lets the
		// server's answer empty the slot.
		slotMenu(chooser, R.id.slot1text, R.id.fileMenuDelete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(chooser.getString(R.string.chooseCalendarActivity_deleted), ShadowToast.getTextOfLatestToast());
		assertEquals("(Empty)", slot(chooser, R.id.slot1text));
	}

	@Test
	public void aSlotUsedAsCurrentIsDownloadedAndCloudInfoRefreshesItThenARestartFindsItUpToDate() {
		ChooseCalendarActivity chooser = signedIn();
		sendToCloud(chooser, "Work");
		// Using slot 1 as current stores it as Cloud/cloud1.shft and loads its data, so the label
		// set before sending is read back on 3 June.
		useSlot1(chooser, R.id.fileMenuMain);
		assertEquals(1, main.currentSlot);
		assertTrue(new File(main.getFilesDir(), "Cloud/cloud1.shft").isFile());
		assertEquals(2, DateInfoHolder.getHolder().get(2026, 5, 3).getLabelId());

		// A rename made from another device, stamped with the current time as its modified value,
		// is picked up once cloudInfo's dialog is answered with its neutral button.
		AppDriver.otherDevice(ann, Constants.RENAME_CALENDAR, "slot", "1", "modified", "" + System.currentTimeMillis(), "name", "Rota");
		main.findViewById(R.id.cloudInfo).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Rota.shft", main.currentFile);

		// A fresh start asks about the same slot again and gets code 412, which here carries the
		// up-to-date message.
		main = AppDriver.startMain();
		assertEquals(412, main.currentCloudInfo.getCode());
		assertEquals(main.getString(R.string.common_calendaruptoDate), main.currentCloudInfo.getMessage());
	}

	@Test
	public void proUsesASlotAsCompare() {
		ChooseCalendarActivity chooser = signedIn();
		sendToCloud(chooser, "Work");
		// Cancel leaves the chooser without choosing; pro is then bought on main and the chooser
		// reopened, where slot 1 is tapped without a new sign-in.
		chooser.findViewById(R.id.chooserCancel).performClick();
		AppDriver.finish(chooser, main);
		AppDriver.buyPro(main);
		main.onContextItemSelected(new RoboMenuItem(R.id.menuChooseCalendar));
		chooser = AppDriver.open(main, ChooseCalendarActivity.class);
		// With pro, the slot menu offers compare; choosing it stores the slot as Cloud/comp1.shft
		// and sets compareSlot to 1.
		slotMenu(chooser, R.id.slot1text, R.id.fileMenuCompare);
		chooser.findViewById(R.id.chooserDone).performClick();
		AppDriver.finish(chooser, main);
		assertEquals(1, main.compareSlot);
		assertTrue(new File(main.getFilesDir(), "Cloud/comp1.shft").isFile());
		assertEquals(200, main.compareCloudInfo.getCode());
	}

	@Test
	public void savingMyCloudCalendarUploadsItAndAFailedUploadOffersTheRetry() throws IOException {
		ChooseCalendarActivity chooser = signedIn();
		sendToCloud(chooser, "Work");
		useSlot1(chooser, R.id.fileMenuMain);
		// A change on 4 June saved to the cloud calendar is uploaded too: the store holds the
		// saved cloud1.shft bytes as unwrapped Base64 under the key cal.<account>.1.data.
		main.newDate(2026, 5, 4);
		main.labelEvent(6, 1, 3, 0, 0);
		main.onContextItemSelected(new RoboMenuItem(R.id.menuSave));
		byte[] saved = Files.readAllBytes(new File(main.getFilesDir(), "Cloud/cloud1.shft").toPath());
		assertEquals(Base64.encodeToString(saved, Base64.NO_WRAP), AppDriver.cloudStore().getProperty("cal." + ann + ".1.data"));

		// Unregistering the account from another device makes the next save's upload fail; a
		// restarted MainActivity then shows the cloud-upload error dialog.
		assertEquals(200, AppDriver.otherDevice(ann, Constants.UNREGISTER_USER).getResponseCode());
		main.newDate(2026, 5, 5);
		main.labelEvent(6, 1, 3, 0, 0);
		main.onContextItemSelected(new RoboMenuItem(R.id.menuSave));
		ShadowLooper.idleMainLooper();
		main = AppDriver.startMain();
		assertTrue(AppDriver.dialogShown(main.getString(R.string.error_cloudUpload)));
	}
}
