/*
 * Exercises the pro purchase and the not-pro surface through test hooks in BillingClient and
 * FirebaseRemoteConfig. Before and after each test both hooks are cleared, so every test starts
 * unpaid with no remote switches and leaves none behind. console turns remote keys on, and
 * markAdCrash writes the preference a crashed ad start leaves, so the next start through
 * AppDriver.startMain shows banners instead of the ad. assertPro and assertNotPro tell the two
 * states apart by the menu items shown and by the ad area.
 */
package com.jaldalor.shiftcal.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.AdView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.jaldalor.shiftcal.AppDriver;
import com.jaldalor.shiftcal.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/** J48 buying pro, J17 the not-pro surface (ads, remote banners), J18 the remote switches read at start. */
@RunWith(RobolectricTestRunner.class)
public class ProTest {

	@Before
	public void storeAnswersUnpaid() {
		BillingClient.setTestPurchasedProduct(null);
		FirebaseRemoteConfig.setConsoleValues(null);
	}

	@After
	public void clearStandIns() {
		storeAnswersUnpaid();
	}

	@Test
	public void unpaidBuyAndCheckFindNothingAndTheAppStaysNotPro() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		main.onContextItemSelected(new RoboMenuItem(R.id.menuProFeatures));
		ProFeaturesActivity pro = AppDriver.open(main, ProFeaturesActivity.class);
		// The screen shows the price "$1.99" in its text view.
		assertEquals("$1.99", ((TextView) pro.findViewById(R.id.proFeaturesText)).getText().toString());
		pro.findViewById(R.id.proFeaturesPurchase).performClick();
		// Runs the posted main-looper work, so any work posted from the store's answer has run
		// before the toast is read.
		ShadowLooper.idleMainLooper();
		assertEquals(pro.getString(R.string.error_problem), ShadowToast.getTextOfLatestToast());
		pro.findViewById(R.id.proFeaturesCheck).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(pro.getString(R.string.proFeatures_purchaseNotFound), ShadowToast.getTextOfLatestToast());
		// A failed buy or check leaves the screen open; only Cancel closes it.
		assertFalse(pro.isFinishing());
		pro.findViewById(R.id.proFeaturesCancel).performClick();
		AppDriver.finish(pro, main);
		assertNotPro(main);
	}

	@Test
	public void buyingUnlocksProAndTheStoredStateOutlivesARestart() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		AppDriver.buyPro(main);
		assertPro(main);
		// A fresh start must read the stored pro state again.
		assertPro(AppDriver.startMain());
	}

	/** J24: a pro user's mail to the developer from Help says pro in its subject. */
	@Test
	public void aProUsersContactMailFromHelpSaysPro() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		AppDriver.buyPro(main);
		main.onContextItemSelected(new RoboMenuItem(R.id.menuTutorial));
		HelpActivity help = AppDriver.open(main, HelpActivity.class);
		help.findViewById(R.id.helpContact).performClick();
		// After a purchase, the subject of the contact mail has "Pro" after the app name.
		assertEquals(help.getString(R.string.app_name) + " Pro (1.0)",
				shadowOf(help).getNextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT));
	}

	/** The store takes the payment while the screen is open: Buy acknowledges it, Check restores it. */
	@Test
	public void paidBuyAcknowledgesAndPaidCheckRestores() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		for (int button : new int[]{R.id.proFeaturesPurchase, R.id.proFeaturesCheck}) {
			// Cleared before each open so the screen starts with nothing bought, which the
			// isFinishing check confirms.
			BillingClient.setTestPurchasedProduct(null);
			main.onContextItemSelected(new RoboMenuItem(R.id.menuProFeatures));
			ProFeaturesActivity pro = AppDriver.open(main, ProFeaturesActivity.class);
			assertFalse(pro.isFinishing());
			// The purchase appears only while the screen is open, so the answer to the button
			// alone must produce the result.
			BillingClient.setTestPurchasedProduct("remove_ads_1");
			pro.findViewById(button).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals(Activity.RESULT_OK, shadowOf(pro).getResultCode());
			// Both buttons end the same way: RESULT_OK with "proFeatures" set to true for
			// MainActivity.
			assertTrue(shadowOf(pro).getResultIntent().getBooleanExtra("proFeatures", false));
		}
	}

	@Test
	public void notProShowsTheAdAreaWhichGoesOncePro() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		ViewGroup adLayout = main.findViewById(R.id.adLayout);
		assertEquals(View.VISIBLE, adLayout.getVisibility());
		// The AdView is the last child of the ad area.
		assertTrue(adLayout.getChildAt(adLayout.getChildCount() - 1) instanceof AdView);
		AppDriver.buyPro(main);
		assertEquals(View.GONE, adLayout.getVisibility());
	}

	/** After a run that died while starting ads, the remote banners stand where the ad would be. */
	@Test
	public void remoteBannersLeadToTheAppleAndProScreens() {
		console("showCustomBannerV2", "showAppleBanner", "showProBanner");
		AppDriver.startWithNewCalendar("Work");
		Set<String> reached = new HashSet<>();
		// Which banner a start shows varies, so the app restarts until both screens have been
		// reached, up to 40 runs; the final set check fails if either never appeared.
		for (int run = 0; run < 40 && reached.size() < 2; run++) {
			// The crash mark is written before every start.
			markAdCrash();
			MainActivity main = AppDriver.startMain();
			View banner = main.findViewById(R.id.customBanner);
			assertEquals(View.VISIBLE, banner.getVisibility());
			banner.performClick();
			reached.add(shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		assertEquals(new HashSet<>(List.of(AppleActivity.class.getName(), ProFeaturesActivity.class.getName())), reached);
	}

	@Test
	public void appleScreenSharesOrShowsItsStoreLink() {
		console("showCustomBannerV2", "showAppleBanner");
		AppDriver.startWithNewCalendar("Work");
		MainActivity main = null;
		// Restarts until the custom banner is visible, up to 40 runs.
		for (int run = 0; run < 40 && (main == null || main.findViewById(R.id.customBanner).getVisibility() != View.VISIBLE); run++) {
			markAdCrash(); // without the pro flag a start shows the Apple banner or none
			main = AppDriver.startMain();
		}
		main.findViewById(R.id.customBanner).performClick();
		AppleActivity apple = AppDriver.open(main, AppleActivity.class);
		apple.findViewById(R.id.appleShare).performClick();
		Intent chooser = shadowOf(apple).getNextStartedActivity();
		// The share goes through a chooser, so the ACTION_SEND intent is the chooser's
		// EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text ends with the screen's link, and the view intent opens exactly that
		// link.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(apple.link));
		apple.findViewById(R.id.appleView).performClick();
		Intent view = shadowOf(apple).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(apple.link, view.getDataString());
	}

	@Test
	public void afterAnAdCrashTheCrashBannerLeadsToCrashActivityAndTheCacheIsCleared() throws IOException {
		console("showCrashWarning", "clearCacheAfterCrash", "showCustomBannerV2", "showProBanner");
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		File cached = new File(main.getCacheDir(), "left.over");
		// The file is created under the cache dir before the crashed restart; clearCacheAfterCrash
		// has to remove it.
		assertTrue(cached.createNewFile());
		markAdCrash();
		main = AppDriver.startMain();
		assertFalse(cached.exists());
		ViewGroup adLayout = main.findViewById(R.id.adLayout);
		// After the crash no AdView is added as the ad area's last child.
		assertFalse(adLayout.getChildAt(adLayout.getChildCount() - 1) instanceof AdView);
		main.findViewById(R.id.customBanner).performClick();
		CrashActivity crash = AppDriver.open(main, CrashActivity.class);
		// The WebView button opens the store page of the system WebView package.
		crash.findViewById(R.id.crashWebview).performClick();
		assertEquals("https://play.google.com/store/apps/details?id=com.google.android.webview",
				shadowOf(crash).getNextStartedActivity().getDataString());
	}

	@Test
	public void startReadsTheAnalyticsSettingAndTheRemoteSwitches() throws IOException {
		// Written before the start, so collection is turned off as the app starts.
		RuntimeEnvironment.getApplication().getSharedPreferences("shiftCalSettings", 0).edit()
				.putBoolean("analyticsEnabled", false).commit();
		console("forceSaveV2new");
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		assertFalse(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
		main.newDate(2026, 5, 3);
		main.labelEvent(6, 1, 2, 0, 0);
		main.onContextItemSelected(new RoboMenuItem(R.id.menuSave));
		// The saved calendar is gzip-compressed, so it is read back through GZIPInputStream; the
		// two bytes checked are the start of the uncompressed data.
		try (InputStream in = new GZIPInputStream(new FileInputStream(new File(main.getFilesDir(), "ShiftWorkCalendars/Work.shft")))) {
			assertEquals(0, in.read());
			assertEquals(2, in.read());
		}
	}

	private static void console(String... trueKeys) {
		Map<String, String> values = new HashMap<>();
		// Every key given gets the string value "true"; keys not given are not set at all.
		for (String key : trueKeys) values.put(key, "true");
		FirebaseRemoteConfig.setConsoleValues(values);
	}

	/** What a run that died while starting ads leaves behind. */
	private static void markAdCrash() {
		RuntimeEnvironment.getApplication().getSharedPreferences("shiftCalSettings", 0).edit()
				.putBoolean("adCrashPrevious", true).commit();
	}

	private static void assertNotPro(MainActivity main) {
		// Not pro: the pro screen is offered, the count and email items are hidden and the ad area
		// shows.
		List<Integer> menu = AppDriver.menuShown(main);
		assertTrue(menu.contains(R.id.menuProFeatures));
		assertFalse(menu.contains(R.id.menuCount) || menu.contains(R.id.menuEmail));
		assertEquals(View.VISIBLE, main.findViewById(R.id.adLayout).getVisibility());
	}

	private static void assertPro(MainActivity main) {
		// The exact opposite of assertNotPro, item by item.
		List<Integer> menu = AppDriver.menuShown(main);
		assertFalse(menu.contains(R.id.menuProFeatures));
		assertTrue(menu.contains(R.id.menuCount) && menu.contains(R.id.menuEmail));
		assertEquals(View.GONE, main.findViewById(R.id.adLayout).getVisibility());
	}
}
