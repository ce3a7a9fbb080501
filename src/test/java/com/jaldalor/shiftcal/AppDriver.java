package com.jaldalor.shiftcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.jaldalor.shiftcal.activities.ChooseCalendarActivity;
import com.jaldalor.shiftcal.activities.CloudAccountActivity;
import com.jaldalor.shiftcal.activities.CloudTermsActivity;
import com.jaldalor.shiftcal.activities.MainActivity;
import com.jaldalor.shiftcal.activities.NewCalendarActivity;
import com.jaldalor.shiftcal.activities.ProFeaturesActivity;
import com.jaldalor.shiftcal.data.CloudResponse;
import com.jaldalor.shiftcal.data.QueryData;
import com.jaldalor.shiftcal.utils.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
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

	/**
	 * Exact alarms as Android 13 and later grant them at install: only to an app whose manifest
	 * declares USE_EXACT_ALARM (Robolectric reads the declaration but grants nothing from it).
	 */
	public static void grantExactAlarmsAsInstalled() {
		try {
			String[] declared = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
					RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
			ShadowAlarmManager.setCanScheduleExactAlarms(Arrays.asList(declared).contains(Manifest.permission.USE_EXACT_ALARM));
		} catch (PackageManager.NameNotFoundException e) {
			throw new AssertionError(e);
		}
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

	/** Opens MainActivity's menu as its menu button does; returns the ids of the items it shows. */
	public static List<Integer> menuShown(MainActivity main) {
		main.findViewById(R.id.menuButton).performClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < items.getCount(); i++) ids.add(((MenuItem) items.getItem(i)).getItemId());
		menu.dismiss();
		return ids;
	}

	/** Steps of a test that may throw. */
	public interface Steps {
		void run() throws Exception;
	}

	/**
	 * Runs the steps on a device that reports this API level: Robolectric runs whole on every
	 * machine here only on SDK 35, so the host reports the older level to the app.
	 */
	public static void onApiLevel(int level, Steps steps) throws Exception {
		int sdk = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
		try {
			steps.run();
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	/** An account of its own for each call, so that no two tests share one on the cloud server. */
	public static String newAccount(String name) {
		return name + "." + System.nanoTime() + "@mail.example";
	}

	/**
	 * Taps the account button of CloudAccountActivity and picks {@code email} in Google's account
	 * chooser, which the device has (registered here) and which answers the sign-in stand-in's intent.
	 */
	public static void pickAccount(CloudAccountActivity account, String email) {
		ShadowPackageManager packages = shadowOf(account.getPackageManager());
		ComponentName picker = new ComponentName("com.google.android.gms", "com.google.android.gms.common.account.AccountPickerActivity");
		IntentFilter filter = new IntentFilter("com.google.android.gms.common.account.CHOOSE_ACCOUNT");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		packages.addActivityIfNotPresent(picker);
		packages.addIntentFilterForActivity(picker, filter);
		account.findViewById(R.id.cloudAccountButton).performClick();
		ShadowActivity.IntentForResult chooser = shadowOf(account).getNextStartedActivityForResult();
		assertEquals(filter.getAction(0), chooser.intent.getAction());
		shadowOf(account).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
		ShadowLooper.idleMainLooper();
	}

	/** From the chooser: chooserChangeAccount, pick the account, accept the terms if shown; back to the chooser. */
	public static void signIn(ChooseCalendarActivity chooser, String email) {
		chooser.findViewById(R.id.chooserChangeAccount).performClick();
		CloudAccountActivity account = open(chooser, CloudAccountActivity.class);
		pickAccount(account, email);
		if (!account.isFinishing()) {
			CloudTermsActivity terms = open(account, CloudTermsActivity.class);
			terms.findViewById(R.id.cloudTermsAccept).performClick();
			finish(terms, account);
		}
		finish(account, chooser);
	}

	/** What the cloud server replacement has stored (its store.properties), as the tests' host started it. */
	public static Properties cloudStore() {
		Properties store = new Properties();
		try (InputStream in = new FileInputStream(new File(System.getProperty("shiftcal.cloudData"), "store.properties"))) {
			store.load(in);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return store;
	}

	/** A request to the cloud server from another device signed in to {@code email}: key, value, ... after the token. */
	public static CloudResponse otherDevice(String email, String url, String... keysAndValues) {
		ArrayList<QueryData> query = new ArrayList<>();
		try {
			query.add(new QueryData("token", GoogleAuthUtil.getToken(RuntimeEnvironment.getApplication(), new Account(email, "com.google"), Constants.scope)));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		for (int i = 0; i < keysAndValues.length; i += 2) query.add(new QueryData(keysAndValues[i], keysAndValues[i + 1]));
		return Utils.cloudRequest(RuntimeEnvironment.getApplication(), url, query);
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
