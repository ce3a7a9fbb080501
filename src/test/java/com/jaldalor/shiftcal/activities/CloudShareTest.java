/*
 * Tests how an owner shares a cloud slot and how a second account then opens it, under Robolectric
 * against the server replacement. annSendsWorkToSlot1 builds the common start and leaves the
 * chooser in a field, signed in as the owner with her calendar in slot 1.
 * bobOpensTheFirstSharedCalendar signs that same chooser in as the second account and hands the
 * shared calendar to main. Shares are read back from AppDriver.cloudStore under
 * share.<owner>.<slot>, as a string with a semicolon before each account, and are changed from
 * outside the app with AppDriver.otherDevice.
 */
package com.jaldalor.shiftcal.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jaldalor.shiftcal.AppDriver;
import com.jaldalor.shiftcal.Constants;
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.data.DateInfoHolder;
import com.jaldalor.shiftcal.data.TokenHolder;
import com.jaldalor.shiftcal.views.CloudList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** J46, J47 and the shared side of J40/J41: sharing a slot with other accounts. */
@RunWith(RobolectricTestRunner.class)
public class CloudShareTest {

	/**
	 * Two accounts are fetched for each test instance: one owns the slot and one receives the
	 * share.
	 */
	private final String ann = AppDriver.newAccount("ann");
	private final String bob = AppDriver.newAccount("bob");
	private MainActivity main;
	private ChooseCalendarActivity chooser;

	@Before
	public void noTokenHeldFromAnotherTest() {
		// The holder is static, so without this a token left by another test could stay in place
		// and sign this one in.
		TokenHolder.getHolder().setToken(null);
	}

	/** Ann's device calendar "Work", with a label on 3 June 2026, sent to her slot 1. */
	private void annSendsWorkToSlot1() {
		main = AppDriver.startWithNewCalendar("Work");
		main.newDate(2026, 5, 3);
		main.labelEvent(6, 1, 2, 0, 0);
		main.onContextItemSelected(new RoboMenuItem(R.id.menuSave));
		main.onContextItemSelected(new RoboMenuItem(R.id.menuChooseCalendar));
		chooser = AppDriver.open(main, ChooseCalendarActivity.class);
		AppDriver.signIn(chooser, ann);
		// The saved Work calendar lands in slot 1, the slot the tests then share by number.
		chooser.filePicked("Work", true);
		chooser.onContextItemSelected(new RoboMenuItem(R.id.sendCloud));
		ShadowLooper.idleMainLooper();
	}

	/** Bob signs in on the same chooser, taps the first calendar shared with him and uses it as current. */
	private void bobOpensTheFirstSharedCalendar() {
		AppDriver.signIn(chooser, bob);
		CloudList shared = chooser.findViewById(R.id.sharedFileList);
		// CloudList is drawn once onto a 400 by 400 bitmap before it is touched; the down and up
		// events at (10, 10) then fall on its first row, the calendar the context menu acts on.
		shared.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
		shared.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		shared.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		// The menu item is passed straight in, making the tapped shared calendar the current one
		// once Done returns to main.
		chooser.onContextItemSelected(new RoboMenuItem(R.id.fileMenuMain));
		chooser.findViewById(R.id.chooserDone).performClick();
		AppDriver.finish(chooser, main);
	}

	/** A row of the share list, laid out as shown: index 0 up, the "Add Account" row last. */
	private static View row(SharedCalendarActivity share, int index) {
		// Idled first so list changes posted by the last action are laid out; rows are read by
		// position, so an index points at a different account after an add or a delete.
		ShadowLooper.idleMainLooper();
		return share.listView.getChildAt(index);
	}

	private static void nameAccount(SharedCalendarActivity share, String email) {
		// The account is typed into the account field of NewCalendarActivity, and finish hands it
		// back to the share screen.
		NewCalendarActivity name = AppDriver.open(share, NewCalendarActivity.class);
		((EditText) name.findViewById(R.id.newCalendarEditTextAccount)).setText(email);
		name.findViewById(R.id.newCalendarOK).performClick();
		AppDriver.finish(name, share);
	}

	@Test
	public void shareASlotThenTheOtherAccountSeesItAndOpensItReadOnly() {
		annSendsWorkToSlot1();
		chooser.findViewById(R.id.slot1text).performClick();
		chooser.onContextItemSelected(new RoboMenuItem(R.id.cloudMenuShare));
		SharedCalendarActivity share = AppDriver.open(chooser, SharedCalendarActivity.class);
		// With nothing shared yet, row 0 is the Add Account row, so its button starts adding the
		// first account.
		row(share, 0).findViewById(R.id.listViewButton).performClick();
		nameAccount(share, "carol@mail.example");
		// Row 0 now holds that account; its edit button replaces it with the second account, and
		// row 1, now the Add Account row, adds a third.
		row(share, 0).findViewById(R.id.listViewButtonEdit).performClick();
		nameAccount(share, bob);
		row(share, 1).findViewById(R.id.listViewButton).performClick();
		nameAccount(share, "dave@mail.example");
		// Row 1 holds the account just added, so its button now removes that account instead of
		// adding one.
		assertEquals("dave@mail.example", ((TextView) row(share, 1).findViewById(R.id.listViewText)).getText().toString());
		row(share, 1).findViewById(R.id.listViewButton).performClick();
		// The clock is moved on two seconds before the store is read; the add-only test below
		// reads it without this step.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(";" + bob, AppDriver.cloudStore().getProperty("share." + ann + ".1"));
		// The list holds the one shared account plus the Add Account row, so one account gives a
		// size of 2.
		assertEquals(2, share.list.size());
		share.findViewById(R.id.sharedListDone).performClick();
		AppDriver.finish(share, chooser);

		bobOpensTheFirstSharedCalendar();
		// The second account's current calendar names the owner and keeps her file name, with her
		// label 2 on 3 June.
		assertEquals(ann, main.currentOwner);
		assertEquals("Work.shft", main.currentFile);
		assertEquals(2, DateInfoHolder.getHolder().get(2026, 5, 3).getLabelId());
		// Trying to edit a day in a calendar owned by another account gives a toast naming the
		// owner, which is how the read-only state is checked.
		main.findViewById(R.id.editDate).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().contains(ann));
	}

	@Test
	public void aCalendarNoLongerSharedIsNotAuthorised() {
		annSendsWorkToSlot1();
		// The share is set from outside the app, so the second account's open succeeds with code
		// 200.
		AppDriver.otherDevice(ann, Constants.SET_SHARED_LIST, "slot", "1", "sharedlist", ";" + bob);
		bobOpensTheFirstSharedCalendar();
		assertEquals(200, main.currentCloudInfo.getCode());
		// Emptying the list from outside and then refreshing through cloudInfo's neutral button
		// makes the next answer 413 with the not-authorised message.
		AppDriver.otherDevice(ann, Constants.SET_SHARED_LIST, "slot", "1", "sharedlist", "");
		main.findViewById(R.id.cloudInfo).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(413, main.currentCloudInfo.getCode());
		assertEquals(main.getString(R.string.error_notAuthorised), main.currentCloudInfo.getMessage());
	}

	@Test
	public void tappingTheAddAccountRowAddsTheAccount() {
		annSendsWorkToSlot1();
		chooser.findViewById(R.id.slot1text).performClick();
		chooser.onContextItemSelected(new RoboMenuItem(R.id.cloudMenuShare));
		SharedCalendarActivity share = AppDriver.open(chooser, SharedCalendarActivity.class);
		// Tapping the text of the Add Account row adds an account just as its button does.
		row(share, 0).findViewById(R.id.listViewText).performClick();
		nameAccount(share, bob);
		assertEquals(";" + bob, AppDriver.cloudStore().getProperty("share." + ann + ".1"));
		assertEquals(2, share.list.size());
	}

	@Test
	public void twoAccountsDeletedOneAfterTheOtherAreBothRemoved() {
		annSendsWorkToSlot1();
		// Three accounts are shared up front, so rows 0 and 1 are the two to drop and the second
		// account's row is the third.
		AppDriver.otherDevice(ann, Constants.SET_SHARED_LIST, "slot", "1", "sharedlist", ";carol@mail.example;dave@mail.example;" + bob);
		chooser.findViewById(R.id.slot1text).performClick();
		chooser.onContextItemSelected(new RoboMenuItem(R.id.cloudMenuShare));
		SharedCalendarActivity share = AppDriver.open(chooser, SharedCalendarActivity.class);
		// Both buttons are looked up before either is clicked, so the second click lands on the
		// view first shown for the second row, not on whatever row 0 holds after the first
		// removal.
		View carol = row(share, 0).findViewById(R.id.listViewButton);
		View dave = row(share, 1).findViewById(R.id.listViewButton);
		carol.performClick();
		dave.performClick();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(";" + bob, AppDriver.cloudStore().getProperty("share." + ann + ".1"));
	}

	@Test
	public void aShareLinkOpensTheLinkScreenWhichSaysTheLinkIsDisabledAndCloses() {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://share-link.example/share/Ab3kZ9"));
		// The view link must resolve through the manifest to ActivateSharedLinkActivity, checked
		// with the package manager of a started MainActivity.
		assertEquals(ActivateSharedLinkActivity.class.getName(), main().getPackageManager().resolveActivity(link, 0).activityInfo.name);
		ActivateSharedLinkActivity screen = Robolectric.buildActivity(ActivateSharedLinkActivity.class, link).setup().get();
		// The screen reports with a toast that links are disabled and is already finishing once
		// setup returns.
		assertEquals("Link currently disabled", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}

	private static MainActivity main() {
		return AppDriver.startMain();
	}
}
