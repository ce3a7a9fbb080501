/*
 * Tests two uploads that need no account: a calendar sent for analysis with a code, and a
 * translation suggested from Help. Both screens are opened with startActivity rather than for a
 * result, so started takes the next started intent from the launching activity's shadow, checks
 * its class and builds that screen from it. Results are checked in the server replacement's data
 * directory: the list of codes it accepts, the analysis files it stores and the translations file
 * it appends to.
 */
package com.jaldalor.shiftcal.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.jaldalor.shiftcal.AppDriver;
import com.jaldalor.shiftcal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/** J38 and J25: uploads to the server replacement that need no account. */
@RunWith(RobolectricTestRunner.class)
public class CloudUploadTest {

	/**
	 * The server replacement's data directory, from the system property shiftcal.cloudData, which
	 * must be set when these tests run.
	 */
	private static final Path DATA = Path.of(System.getProperty("shiftcal.cloudData"));

	/** The screen that {@code from} started (not for a result), of the given type. */
	private static <T extends Activity> T started(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup drives the new screen through create, start and resume with the captured intent,
		// so it sees what the launching screen put in it.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static AlertDialog uploadWorkForAnalysis(String code) {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		main.onContextItemSelected(new RoboMenuItem(R.id.menuChooseCalendar));
		ChooseCalendarActivity chooser = AppDriver.open(main, ChooseCalendarActivity.class);
		chooser.filePicked("Work", true);
		chooser.onContextItemSelected(new RoboMenuItem(R.id.fileMenuUploadAnalysis));
		// Upload for analysis starts its screen with startActivity, hence started here rather than
		// AppDriver.open.
		UploadAnalysisActivity upload = started(chooser, UploadAnalysisActivity.class);
		((EditText) upload.findViewById(R.id.uploadEditText)).setText(code);
		upload.findViewById(R.id.uploadAccept).performClick();
		// The upload's reply is handled on the main looper; after idling, the latest dialog is
		// either the thanks or the refusal.
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void uploadForAnalysisWithACodeTheServerGaveStoresTheCalendar() throws IOException {
		// nanoTime keeps the code apart from any appended by earlier runs, since the codes file is
		// appended to and never replaced here.
		String code = "A" + System.nanoTime();
		Files.writeString(DATA.resolve("analysis-codes.txt"), code + "\n", StandardOpenOption.APPEND);
		AlertDialog thanks = uploadWorkForAnalysis(code);
		assertEquals(thanks.getContext().getString(R.string.common_success), shadowOf(thanks).getTitle().toString());
		// The stored file is found by its name containing the code; exactly one must match, and
		// its bytes must equal the device's Work.shft.
		File[] stored = DATA.resolve("analysis").toFile().listFiles((dir, name) -> name.contains(code));
		assertEquals(1, stored.length);
		File work = new File(thanks.getContext().getFilesDir(), "ShiftWorkCalendars/Work.shft");
		assertArrayEquals(Files.readAllBytes(work.toPath()), Files.readAllBytes(stored[0].toPath()));
	}

	@Test
	public void anUnknownCodeIsRefusedWithoutARetry() {
		// A code never written to the codes file is refused.
		AlertDialog refused = uploadWorkForAnalysis("NOT-GIVEN");
		assertEquals(refused.getContext().getString(R.string.error_problem), shadowOf(refused).getTitle().toString());
		assertTrue(shadowOf(refused).getMessage().toString().startsWith("Invalid code"));
		assertEquals("no retry", View.GONE, refused.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
	}

	/** On a German device (values-de says english "false") Help shows the suggestion button. */
	@Test
	@Config(qualifiers = "de-rDE")
	public void suggestATranslationFromHelp() throws IOException {
		// A unique replacement lets the check find this run's line in the shared translations
		// file.
		String replacement = "Schicht " + System.nanoTime();
		SuggestTranslationActivity suggest = sendSuggestion(replacement);
		ShadowLooper.idleMainLooper();
		assertTrue(AppDriver.dialogShown(suggest.getString(R.string.common_success)));
		// Lines in translations.txt hold DEU, the original and the replacement in that order,
		// separated by tabs.
		assertTrue(Files.readString(DATA.resolve("translations.txt"), StandardCharsets.UTF_8).contains("DEU\tShift\t" + replacement + "\t"));
	}

	@Test
	@Config(qualifiers = "de-rDE")
	public void cancelWhileTheSuggestionUploadsClosesTheScreenWithoutItsDialog() {
		SuggestTranslationActivity suggest = sendSuggestion("Schicht");
		// Cancel is clicked before the looper is idled, so the upload's reply is handled only
		// after the screen is finishing and must not raise the success dialog.
		suggest.findViewById(R.id.suggestTranslationCancel).performClick(); // before the reply is handled
		ShadowLooper.idleMainLooper();
		assertTrue(suggest.isFinishing());
		assertFalse(AppDriver.dialogShown(suggest.getString(R.string.common_success)));
	}

	/** Help's suggestion button, "Shift" and the replacement typed, then accept. */
	private static SuggestTranslationActivity sendSuggestion(String replacement) {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		main.onContextItemSelected(new RoboMenuItem(R.id.menuTutorial));
		HelpActivity help = started(main, HelpActivity.class);
		// The suggestion button must be visible before it is clicked; under the de-rDE qualifier
		// of both calling tests it is.
		assertEquals(View.VISIBLE, help.findViewById(R.id.helpSuggestTranslation).getVisibility());
		help.findViewById(R.id.helpSuggestTranslation).performClick();
		SuggestTranslationActivity suggest = started(help, SuggestTranslationActivity.class);
		((EditText) suggest.findViewById(R.id.suggestTranslationOriginalEdit)).setText("Shift");
		((EditText) suggest.findViewById(R.id.suggestTranslationReplacementEdit)).setText(replacement);
		// Accept sends the suggestion but the looper is not idled here, leaving the reply pending
		// so each caller decides what happens before it is handled.
		suggest.findViewById(R.id.suggestTranslationAccept).performClick();
		return suggest;
	}
}
