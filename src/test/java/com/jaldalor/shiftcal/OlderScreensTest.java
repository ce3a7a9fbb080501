/*
 * Each test starts one of these screens straight from an intent and checks what it shows, writes
 * to disk or hands back. The cloud tests first make a device calendar "Work", save it and sign the
 * chooser in to an account of this test instance's own. The otherDevice helper then uploads under
 * that account to the loopback cloud server, so that the screens under test have data to download.
 * Downloaded files are read back from the app's files folder or external storage and compared byte
 * for byte with the saved calendar.
 */
package com.jaldalor.shiftcal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.jaldalor.shiftcal.activities.ChooseCalendarActivity;
import com.jaldalor.shiftcal.activities.CloudAccountActivity;
import com.jaldalor.shiftcal.activities.LegacyFiles;
import com.jaldalor.shiftcal.activities.MainActivity;
import com.jaldalor.shiftcal.data.DateInfoHolder;
import com.jaldalor.shiftcal.data.LabelHolder;
import com.jaldalor.shiftcal.data.TokenHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * J50-J53: the root-package screens that nothing in the current version starts, started by the
 * host with the intent and extras that their onCreate reads.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {

	/**
	 * A fresh address for each test instance (JUnit makes one per test method), so uploads made by
	 * one test are never seen by another on the shared server.
	 */
	private final String ann = AppDriver.newAccount("ann");
	/**
	 * Set only by signedIn; work() and the analyse test read it, so they must run after signedIn
	 * or it stays null.
	 */
	private MainActivity main;

	@Before
	public void noTokenHeldFromAnotherTest() {
		// The holder is reached through a static getHolder, so a token set by an earlier test can
		// still be there; each test starts with none.
		TokenHolder.getHolder().setToken(null);
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		// Sets the component to the given class in the app's package, builds the activity through
		// setup, then runs the main looper's pending work, so anything onCreate posted has run
		// before the test reads views.
		T screen = Robolectric.buildActivity(type, intent.setClassName("com.jaldalor.shiftcal", type.getName())).setup().get();
		ShadowLooper.idleMainLooper();
		return screen;
	}

	/** The device calendar "Work", then the chooser signed in to ann. */
	private ChooseCalendarActivity signedIn() {
		main = AppDriver.startWithNewCalendar("Work");
		// Saving first puts the calendar on disk as ShiftWorkCalendars/Work.shft, the file work()
		// reads.
		main.onContextItemSelected(new RoboMenuItem(R.id.menuSave));
		main.onContextItemSelected(new RoboMenuItem(R.id.menuChooseCalendar));
		ChooseCalendarActivity chooser = AppDriver.open(main, ChooseCalendarActivity.class);
		AppDriver.signIn(chooser, ann);
		return chooser;
	}

	private byte[] work() throws IOException {
		// The saved Work calendar's bytes, used both as the upload data and as the expected
		// content of each downloaded file.
		return Files.readAllBytes(new File(main.getFilesDir(), "ShiftWorkCalendars/Work.shft").toPath());
	}

	@Test
	public void devOptionsShowTheGivenSwitchesAndAcceptHandsAllSixBack() {
		DevOptions dev = start(DevOptions.class, new Intent().putExtra("devCloudUploadFail", true).putExtra("devLiveAds", true));
		int[] switches = {R.id.devCloudUploadFail, R.id.devCloudDownloadFail, R.id.devLocalLoadFail, R.id.devLocalSaveFail, R.id.devLiveAds, R.id.devProFeatures};
		String[] keys = {"devCloudUploadFail", "devCloudDownloadFail", "devLocalLoadFail", "devLocalSaveFail", "devLiveAds", "devProFeatures"};
		// Expected switch states in the same order as switches and keys: on exactly where the
		// intent passed an extra as true.
		boolean[] shown = {true, false, false, false, true, false};
		for (int i = 0; i < 6; i++) assertEquals(keys[i], shown[i], ((Switch) dev.findViewById(switches[i])).isChecked());
		// Tapping flips the pro switch from off to on, which is why shown[5] becomes true before
		// the result is checked.
		dev.findViewById(R.id.devProFeatures).performClick();
		dev.findViewById(R.id.devAccept).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(dev).getResultCode());
		Intent result = shadowOf(dev).getResultIntent();
		// One extra per switch and no more, whether it was given at start or not.
		assertEquals(6, result.getExtras().size());
		shown[5] = true;
		// The default is the opposite of the expected value, so a missing extra fails the check
		// instead of passing by default.
		for (int i = 0; i < 6; i++) assertEquals(keys[i], shown[i], result.getBooleanExtra(keys[i], !shown[i]));
	}

	@Test
	public void termsShowTheButtonAloneAndATapCloses() {
		TermsActivity terms = start(TermsActivity.class, new Intent());
		// Started with no extras, the screen hides the terms text and shows only its button.
		assertEquals(View.GONE, terms.findViewById(R.id.termsLayout).getVisibility());
		assertEquals(View.VISIBLE, terms.findViewById(R.id.termsButton).getVisibility());
		terms.findViewById(R.id.termsButton).performClick();
		assertTrue(terms.isFinishing());
	}

	@Test
	public void cloudUpgradeSavesEachSlotOnExternalStorageButNoEmptySlotNorAnExistingFile() throws IOException {
		signedIn();
		// NO_WRAP keeps the Base64 text on one line, as one form field value.
		String data = Base64.encodeToString(work(), Base64.NO_WRAP);
		AppDriver.otherDevice(ann, Constants.SEND_CALENDAR, "data", data, "slot", "1", "name", "Work");
		// Slots 1 and 3 get uploads under two names and slot 2 stays empty, so the expected text
		// shows a 404 for slot 2.
		AppDriver.otherDevice(ann, Constants.SEND_CALENDAR, "data", data, "slot", "3", "name", "Home");
		File folder = new File(Environment.getExternalStorageDirectory(), "ShiftWorkCalendars");
		folder.mkdirs();
		// A file already sits at the name slot 3 would be saved as; its single byte must survive,
		// which shows that the upgrade does not overwrite it.
		Files.write(new File(folder, "Home_dl3.shft").toPath(), new byte[] {1});

		CloudUpgradeActivity upgrade = start(CloudUpgradeActivity.class, new Intent().putExtra("currentUser", ann));
		// One block per slot from 1 to 3: a saved slot names its file as the name plus _dl and the
		// slot number, an empty slot shows the status code, and an existing file adds Already
		// exists.
		assertEquals("Calendar 1: Success\n(Work_dl1)\n\nCloud Calendar 2: There was a problem (404)\n\n"
				+ "Cloud Calendar 3: Success\n(Home_dl3)\nAlready exists - Not Saved\n",
				((TextView) upgrade.findViewById(R.id.cloudUpgradeText)).getText().toString());
		assertArrayEquals(work(), Files.readAllBytes(new File(folder, "Work_dl1.shft").toPath()));
		assertArrayEquals(new byte[] {1}, Files.readAllBytes(new File(folder, "Home_dl3.shft").toPath()));
		upgrade.findViewById(R.id.cloudUpgradeAccept).performClick();
		assertTrue(upgrade.isFinishing());
	}

	@Test
	public void analyseMakesTheOwnersUploadedPreviousDataACalendarAndASlotButtonFetchesTheSlot() throws IOException {
		ChooseCalendarActivity chooser = signedIn();
		LegacyFiles.write(main.getFilesDir(), 7440);
		Files.write(new File(main.getFilesDir(), "publichols").toPath(), new byte[7440]); // no public holiday names
		chooser.findViewById(R.id.chooserChangeAccount).performClick();
		AppDriver.open(chooser, CloudAccountActivity.class)
				.findViewById(R.id.cloudAccountUploadPrevious).performClick();
		ShadowLooper.idleMainLooper();
		// The owner's Work calendar also goes into slot 1, the slot that analyseButton1 fetches
		// later.
		AppDriver.otherDevice(ann, Constants.SEND_CALENDAR, "data", Base64.encodeToString(work(), Base64.NO_WRAP), "slot", "1", "name", "Work");

		AnalyseActivity analyse = start(AnalyseActivity.class, new Intent().putExtra("currentUser", ann));
		((EditText) analyse.findViewById(R.id.analyseEditText)).setText(ann);
		List<Runnable> background = new ArrayList<>();
		// While the executor collects the task instead of running it, the click returns first; the
		// executor is then set back to running at once, the held task is run by hand, and idling
		// the looper delivers its results on the main thread.
		ShadowPausedAsyncTask.overrideExecutor(background::add); // the tap returns before the task's thread runs, as on a device
		analyse.findViewById(R.id.analyseButton).performClick();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		background.get(0).run();
		ShadowLooper.idleMainLooper();
		analyse.findViewById(R.id.analyseButton1).performClick();
		ShadowLooper.idleMainLooper();
		// A slot fetched this way is saved as dl, the slot number and the account, e.g. dl1
		// followed by ann's address and .shft.
		assertArrayEquals(work(), Files.readAllBytes(new File(main.getFilesDir(), "ShiftWorkCalendars/dl1" + ann + ".shft").toPath()));

		main.onContextItemSelected(new RoboMenuItem(R.id.menuChooseCalendar));
		chooser = AppDriver.open(main, ChooseCalendarActivity.class);
		// Picks the calendar that the analyse step made, named Analysed_ plus the account, and
		// makes it the main calendar through fileMenuMain.
		chooser.filePicked("Analysed_" + ann, true);
		chooser.onContextItemSelected(new RoboMenuItem(R.id.fileMenuMain));
		chooser.findViewById(R.id.chooserDone).performClick();
		AppDriver.finish(chooser, main);
		assertEquals("Early", LabelHolder.getHolder().getLabel(0).getDescription());
		assertEquals("E", LabelHolder.getHolder().getLabel(0).getLabel());
		// Month 0 is January, as in java.util.Calendar, so this is 1 January 2013 in the loaded
		// calendar.
		assertEquals(1, DateInfoHolder.getHolder().get(2013, 0, 1).getLabelId());
		assertTrue(DateInfoHolder.getHolder().get(2013, 0, 1).isPayday());
	}
}
