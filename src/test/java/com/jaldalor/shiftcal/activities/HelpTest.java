/*
 * Opens the help screen from the main menu and clicks each entry, checking the intent it starts
 * through click(). The manual must be a PDF shared through the app's provider, with read
 * permission granted and the same bytes as the raw resource copied to the cache. The video, FAQ
 * and terms entries must open https pages, and contact must address the app's e-mail. The alarm
 * notice is built as its own activity to check its accept button.
 */
package com.jaldalor.shiftcal.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.jaldalor.shiftcal.AppDriver;
import com.jaldalor.shiftcal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** J24: the help screen and what each of its entries opens. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	@Test
	public void helpOpensTheManualVideosPagesMailAndNotices() throws Exception {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		main.onContextItemSelected(new RoboMenuItem(R.id.menuTutorial));
		HelpActivity help = AppDriver.open(main, HelpActivity.class);

		Intent manual = click(help, R.id.helpInstructions);
		assertEquals(Intent.ACTION_VIEW, manual.getAction());
		assertEquals("application/pdf", manual.getType());
		assertEquals("com.jaldalor.shiftcal.provider", manual.getData().getAuthority());
		assertTrue((manual.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		File shared = new File(help.getCacheDir(), manual.getData().getLastPathSegment()); // the provider's cache-path
		// Byte equality with the raw resource shows that the copy in the cache is whole.
		try (InputStream raw = help.getResources().openRawResource(R.raw.instructions_feb26)) {
			assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(shared.toPath()));
		}

		for (int id : new int[] {R.id.tutorialVid1, R.id.tutorialVid2, R.id.tutorialVid3, R.id.helpFaqs, R.id.helpTerms}) {
			assertEquals(View.VISIBLE, help.findViewById(id).getVisibility());
			Intent link = click(help, id);
			assertEquals(Intent.ACTION_VIEW, link.getAction());
			assertEquals("https", link.getData().getScheme());
		}
		// click() takes the next recorded intent, so each click must start exactly one activity
		// for these pairs to line up.
		assertTrue(click(help, R.id.helpFaqs).getData().toString().endsWith("#faqs"));
		assertTrue(click(help, R.id.helpTerms).getData().toString().endsWith("#termsandconditions"));

		Intent mail = click(help, R.id.helpContact);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertArrayEquals(new String[] {help.getString(R.string.emailAddress)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		Intent notice = click(help, R.id.helpAlarmInfo);
		// Robolectric only records started intents, so the notice's intent is used to build and
		// set up the warning screen directly.
		AlarmAndroid10WarningActivity warning = Robolectric.buildActivity(AlarmAndroid10WarningActivity.class, notice).setup().get();
		warning.findViewById(R.id.alarmAndroid10WarningAccept).performClick();
		assertTrue(warning.isFinishing());
		// Accepting the warning finishes it with RESULT_OK for its caller.
		assertEquals(Activity.RESULT_OK, shadowOf(warning).getResultCode());

		// The translation entry shows only where R.string.english is "false" (values-de; CloudUploadTest taps it there).
		assertEquals(View.GONE, help.findViewById(R.id.helpSuggestTranslation).getVisibility());

		// Done on the help screen closes it.
		help.findViewById(R.id.tutorialDone).performClick();
		assertTrue(help.isFinishing());
	}

	private static Intent click(Activity screen, int id) {
		// The intent returned is the one the click started.
		screen.findViewById(id).performClick();
		return shadowOf(screen).getNextStartedActivity();
	}
}
