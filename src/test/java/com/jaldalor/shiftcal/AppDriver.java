package com.jaldalor.shiftcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.android.billingclient.api.BillingClient;
import com.jaldalor.shiftcal.activities.ChooseCalendarActivity;
import com.jaldalor.shiftcal.activities.MainActivity;
import com.jaldalor.shiftcal.activities.NewCalendarActivity;
import com.jaldalor.shiftcal.activities.ProFeaturesActivity;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.util.concurrent.TimeUnit;

/**
 * Drives the app as a user does: starts MainActivity as the launcher does, opens the screens
 * that it starts and hands their results back the way Android does.
 */
public final class AppDriver {

	private AppDriver() {
	}

	/** Starts the app; its AsyncTasks then run at once on the thread that executes them. */
	public static MainActivity startMain() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The device's free space, as the host reports it (Robolectric's StatFs reports none).
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		ShadowLooper.idleMainLooper();
		return main;
	}

	/** Opens the screen that {@code from} started for a result, of the given type. */
	public static <T extends Activity> T open(Activity from, Class<T> type) {
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertNotNull("nothing was started", started);
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		T screen = Robolectric.buildActivity(type, started.intent).setup().get();
		ShadowLooper.idleMainLooper();
		return screen;
	}

	/** Hands the result that {@code screen} finished with back to {@code to}. */
	public static void finish(Activity screen, Activity to) {
		ShadowActivity shadow = shadowOf(screen);
		assertEquals("the screen did not finish", true, screen.isFinishing());
		shadowOf(to).receiveResult(screen.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/** A fresh install: the chooser opens, and a new calendar of that name is made through it. */
	public static MainActivity startWithNewCalendar(String name) {
		MainActivity main = startMain();
		ChooseCalendarActivity chooser = open(main, ChooseCalendarActivity.class);
		chooser.findViewById(R.id.newCalendar).performClick();
		NewCalendarActivity newCalendar = open(chooser, NewCalendarActivity.class);
		((EditText) newCalendar.findViewById(R.id.newCalendarEditText)).setText(name);
		newCalendar.findViewById(R.id.newCalendarOK).performClick();
		finish(newCalendar, chooser);
		finish(chooser, main);
		return main;
	}

	/** Whether a dialog with this title is showing. */
	public static boolean dialogShown(String title) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog instanceof AlertDialog
					&& title.contentEquals(shadowOf((AlertDialog) dialog).getTitle())) return true;
		}
		return false;
	}

	/**
	 * Buys pro as a user does (menuProFeatures, then Buy in ProFeaturesActivity), with the Play
	 * Billing stand-in set to paid by test code. Returns the closed pro screen.
	 */
	public static ProFeaturesActivity buyPro(MainActivity main) {
		BillingClient.setTestPurchasedProduct("remove_ads_1");
		main.onContextItemSelected(new RoboMenuItem(R.id.menuProFeatures));
		ProFeaturesActivity pro = open(main, ProFeaturesActivity.class);
		if (!pro.isFinishing()) { // opening it may already find the purchase
			pro.findViewById(R.id.proFeaturesPurchase).performClick();
			ShadowLooper.idleMainLooper();
		}
		finish(pro, main);
		return pro;
	}

	/** A finger put down at (x1, y1) on the view, moved to (x2, y2) and lifted there. */
	public static void drag(View view, float x1, float y1, float x2, float y2) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		if (x1 != x2 || y1 != y2) view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x2, y2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x2, y2, 0));
		ShadowLooper.idleMainLooper();
	}

	/** A tap at (x, y) on the view. */
	public static void tap(View view, float x, float y) {
		drag(view, x, y, x, y);
	}

	/** Presses a button (DialogInterface.BUTTON_*) of the dialog shown last. */
	public static void pressDialogButton(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Shows the view's frames for the given time, as the screen does, so views that animate as they
	 * draw (timed by the wall clock) move on.
	 */
	public static void frames(View view, long millis) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888));
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			view.draw(canvas);
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(16);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
