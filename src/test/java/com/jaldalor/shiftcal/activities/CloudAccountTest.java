/*
 * Exercises the cloud account screens reached from the chooser's account button: picking an
 * account and accepting the terms, signing out, erasing the account, uploading the old data files,
 * and the life of a sign-in token. AppDriver creates accounts, signs in, picks accounts in the
 * picker, sends requests as another device and exposes the cloud side's store through cloudStore.
 * The signed-in address is read back from the currentUser key in shiftCalSettings. The token is
 * reached through the static TokenHolder.getHolder, so it is emptied before each test, and the
 * test that edits the terms file restores it in a finally block.
 */
package com.jaldalor.shiftcal.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

import com.jaldalor.shiftcal.AppDriver;
import com.jaldalor.shiftcal.Constants;
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.data.QueryData;
import com.jaldalor.shiftcal.data.TokenHolder;
import com.jaldalor.shiftcal.utils.Utils;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;

/** J39: the cloud account, from the chooser's chooserChangeAccount, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest {

	/**
	 * Without this, a token set by one test would still be held when the next one begins.
	 */
	@Before
	public void noTokenHeldFromAnotherTest() {
		TokenHolder.getHolder().setToken(null);
	}

	/**
	 * Every test starts on a fresh Work calendar with the chooser open.
	 */
	private static ChooseCalendarActivity chooser() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		main.onContextItemSelected(new RoboMenuItem(R.id.menuChooseCalendar));
		return AppDriver.open(main, ChooseCalendarActivity.class);
	}

	@Test
	public void pickAnAccountReadAndAcceptTheTermsAndTheChooserShowsItsSlots() {
		ChooseCalendarActivity chooser = chooser();
		String ann = AppDriver.newAccount("ann");
		CloudAccountActivity account = openAccount(chooser);
		// A newly created account is not yet registered, so picking it leads to the terms screen.
		AppDriver.pickAccount(account, ann);
		CloudTermsActivity terms = AppDriver.open(account, CloudTermsActivity.class);
		assertTrue(((TextView) terms.findViewById(R.id.cloudTermsText)).getText().toString().startsWith("Cloud Terms"));
		terms.findViewById(R.id.cloudTermsAccept).performClick();
		AppDriver.finish(terms, account);
		assertEquals(chooser.getString(R.string.cloudAccount_successReg), ShadowToast.getTextOfLatestToast());
		AppDriver.finish(account, chooser);
		assertEquals(ann, chooser.getSharedPreferences("shiftCalSettings", 0).getString("currentUser", null));
		// Slot 1 reads "(Empty)" because nothing has been uploaded for the new account.
		assertEquals("(Empty)", ((TextView) chooser.findViewById(R.id.slot1text)).getText().toString());
	}

	@Test
	public void signOutIsLocalSoSigningInAgainFindsTheAccountRegistered() {
		ChooseCalendarActivity chooser = chooser();
		String ann = AppDriver.newAccount("ann");
		AppDriver.signIn(chooser, ann);
		CloudAccountActivity account = openAccount(chooser);
		// Sign out followed by done returns to the chooser without contacting the cloud about the
		// account.
		account.findViewById(R.id.cloudAccountSignOutButton).performClick();
		account.findViewById(R.id.cloudAccountDone).performClick();
		AppDriver.finish(account, chooser);
		assertNull(chooser.getSharedPreferences("shiftCalSettings", 0).getString("currentUser", null));
		// With no current user, the account button goes back to its sign-in text.
		assertEquals(chooser.getString(R.string.myCalendars_choose), ((Button) chooser.findViewById(R.id.chooserChangeAccount)).getText().toString());
		account = openAccount(chooser);
		AppDriver.pickAccount(account, ann);
		// Signing out left the account registered, so picking it again skips the terms.
		assertTrue("registered: no terms, the account is taken at once", account.isFinishing());
	}

	@Test
	public void eraseUnregistersSoTheNextSignInShowsTheTermsAgain() {
		ChooseCalendarActivity chooser = chooser();
		String ann = AppDriver.newAccount("ann");
		AppDriver.signIn(chooser, ann);
		CloudAccountActivity account = openAccount(chooser);
		// Erase asks for confirmation first; the positive button carries it out.
		account.findViewById(R.id.cloudAccountErase).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(account.getString(R.string.cloudAccount_successUnreg), ShadowToast.getTextOfLatestToast());
		account.findViewById(R.id.cloudAccountDone).performClick();
		AppDriver.finish(account, chooser);
		// Erasing also signs the device out.
		assertNull(chooser.getSharedPreferences("shiftCalSettings", 0).getString("currentUser", null));
		account = openAccount(chooser);
		AppDriver.pickAccount(account, ann);
		// The terms screen is expected again, as the account is no longer registered.
		AppDriver.open(account, CloudTermsActivity.class);
	}

	@Test
	public void eraseLeavesTheAccountWhoseAddressExtendsTheErasedOne() {
		ChooseCalendarActivity chooser = chooser();
		// ann is a prefix of annAu, which is the case the erase must not widen to.
		String ann = AppDriver.newAccount("ann"), annAu = ann + ".au";
		AppDriver.signIn(chooser, annAu);
		// As another device, annAu stores the calendar Rota in slot 1.
		AppDriver.otherDevice(annAu, Constants.SEND_CALENDAR, "data", "AAAA", "slot", "1", "name", "Rota");
		AppDriver.signIn(chooser, ann);
		openAccount(chooser).findViewById(R.id.cloudAccountErase).performClick();
		AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(chooser.getString(R.string.cloudAccount_successUnreg), ShadowToast.getTextOfLatestToast());
		// Slot 1 still holds Rota and slots 2 and 3 are empty, so erasing ann matched only its
		// exact address.
		assertEquals("1:Rota2:null3:null", AppDriver.otherDevice(annAu, Constants.GET_LIST).getResponseMessage());
	}

	@Test
	public void uploadPreviousSendsTheOldDataFiles() throws IOException {
		ChooseCalendarActivity chooser = chooser();
		// Only a shifts file exists among the old data files; there is no tags file.
		Files.write(new File(chooser.getFilesDir(), "shifts").toPath(), new byte[] {1, 2, 3});
		String ann = AppDriver.newAccount("ann");
		AppDriver.signIn(chooser, ann);
		openAccount(chooser).findViewById(R.id.cloudAccountUploadPrevious).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(chooser.getString(R.string.common_success), ShadowToast.getTextOfLatestToast());
		assertEquals("AQID", AppDriver.cloudStore().getProperty("legacy." + ann + ".shifts"));
		// A missing old file leaves no property behind rather than an empty one.
		assertNull(AppDriver.cloudStore().getProperty("legacy." + ann + ".tags"));
	}

	@Test
	public void termsChangedWhileTheyWereReadAreNotTakenAsAccepted() throws IOException {
		ChooseCalendarActivity chooser = chooser();
		CloudAccountActivity account = openAccount(chooser);
		AppDriver.pickAccount(account, AppDriver.newAccount("ann"));
		CloudTermsActivity terms = AppDriver.open(account, CloudTermsActivity.class);
		// The terms shown come from terms.txt under the directory named by the shiftcal.cloudData
		// system property.
		Path termsFile = Path.of(System.getProperty("shiftcal.cloudData"), "terms.txt");
		String shown = new String(Files.readAllBytes(termsFile), StandardCharsets.UTF_8);
		// Appends a line after the terms were shown, so what the user read no longer matches the
		// current terms.
		Files.write(termsFile, (shown + "New: calendars unused for a year are deleted.\n").getBytes(StandardCharsets.UTF_8));
		try {
			terms.findViewById(R.id.cloudTermsAccept).performClick();
			AppDriver.finish(terms, account);
		} finally {
			// Restored even when a step fails, since later tests read the same file.
			Files.write(termsFile, shown.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(account.getString(R.string.error_problem), ShadowToast.getTextOfLatestToast());
		// The account screen stays open, as the acceptance was refused.
		assertFalse(account.isFinishing());
	}

	@Test
	public void aTokenCloseToItsExpiryIsRenewedAndAnExpiredOneIsRefused() {
		ChooseCalendarActivity chooser = chooser();
		String ann = AppDriver.newAccount("ann");
		// Token expiry times are in seconds, so milliseconds are divided by 1000.
		long now = System.currentTimeMillis() / 1000;
		TokenHolder holder = TokenHolder.getHolder();
		String lasting = token(ann, now + 3600);
		holder.setToken(lasting);
		// An hour of life left: obtainToken keeps the same token string.
		Utils.obtainToken(chooser, ann);
		assertEquals(lasting, holder.getToken());
		String closeToExpiry = token(ann, now + 50);
		holder.setToken(closeToExpiry);
		// Only 50 seconds left: obtainToken replaces the token with a new, valid one.
		Utils.obtainToken(chooser, ann);
		assertNotEquals(closeToExpiry, holder.getToken());
		assertTrue(holder.isValid());
		assertEquals(200, list(chooser, holder.getToken()));
		// A token that expired 10 seconds ago gets 403 from the list request, where the renewed
		// one got 200.
		assertEquals(403, list(chooser, token(ann, now - 10)));
	}

	/**
	 * Asks for the slot list with the given token and returns only the HTTP status code.
	 */
	private static int list(ChooseCalendarActivity chooser, String token) {
		ArrayList<QueryData> query = new ArrayList<>();
		query.add(new QueryData("token", token));
		return Utils.cloudRequest(chooser, Constants.GET_LIST, query).getResponseCode();
	}

	/**
	 * Builds three dot-separated parts: the standard Base64 (with padding) of "{}", the Base64 of
	 * a payload holding the address and exp in seconds, and the literal "sig"; for example exp =
	 * now + 3600 gives a token valid for an hour.
	 */
	private static String token(String email, long exp) {
		Base64.Encoder base64 = Base64.getEncoder();
		return base64.encodeToString("{}".getBytes()) + "."
				+ base64.encodeToString(("{\"email\":\"" + email + "\",\"exp\":" + exp + "}").getBytes()) + ".sig";
	}

	/**
	 * The chooser's account button opens CloudAccountActivity.
	 */
	private static CloudAccountActivity openAccount(ChooseCalendarActivity chooser) {
		chooser.findViewById(R.id.chooserChangeAccount).performClick();
		return AppDriver.open(chooser, CloudAccountActivity.class);
	}
}
