/*
 * Drives the e-mail screen end to end under Robolectric. Each test starts a new calendar and
 * unlocks pro. Then send() opens EmailCalendarActivity from the main menu, picks a form and a
 * month count on its two spinners, and reads the intent started on accept. Image sends are checked
 * by their content URI, whose file name month() spells as short month name and year, and by
 * decoding the JPEG that read() finds under the cache folder. Text sends are checked for a line
 * naming a day and its label.
 */
package com.jaldalor.shiftcal.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Spinner;

import androidx.core.content.FileProvider;

import com.jaldalor.shiftcal.AppDriver;
import com.jaldalor.shiftcal.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

/** J15: e-mail the calendar as month images (shared through the app's FileProvider) or as text. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmailCalendarTest {

	/**
	 * FileProvider keeps each authority's roots in a static map, but every Robolectric test has its
	 * own cache folder (a device keeps one): forget the roots an earlier test in this JVM found.
	 */
	@Before
	public void forgetFileProviderRoots() throws ReflectiveOperationException {
		// The field is private and static, so it is read by reflection with get(null), as there is
		// no instance to read it from.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	@Test
	public void oneMonthIsSentAsAnImageOfThatMonth() throws IOException {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		AppDriver.buyPro(main);
		// Form 0 is images, and 0 months less one means a single month, which the screen sends as
		// ACTION_SEND with one stream.
		Intent sent = send(main, 0, 0);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		Uri image = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		// month(0) has a space between the month name and the year, which Uri.encode turns into
		// %20, so the expected URI must be encoded the same way.
		assertEquals("content://com.jaldalor.shiftcal.provider/cache/email/" + Uri.encode(month(0) + ".jpg"), image.toString());
		// Decoding the bytes shows that the shared file is a readable image, not just that a URI
		// was produced.
		assertTrue(read(main, image).getWidth() > 0);
	}

	@Test
	public void severalMonthsAreSentAsOneImageEach() throws IOException {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		AppDriver.buyPro(main);
		// A monthsLessOne of 2 asks for three months: this one and the next two, each its own
		// stream under ACTION_SEND_MULTIPLE.
		Intent sent = send(main, 0, 2);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
		ArrayList<Uri> images = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(3, images.size());
		// getPath() returns the decoded path, so here the plain month name with its space is
		// matched, unlike the encoded string above.
		for (int i = 0; i < 3; i++) assertTrue(images.get(i).getPath().endsWith("/" + month(i) + ".jpg"));
		// Two different months should draw differently; equal bitmaps would mean one month was
		// drawn twice.
		assertFalse(read(main, images.get(0)).sameAs(read(main, images.get(1))));
	}

	@Test
	public void plainTextAndHtmlListTheDaysWithTheirLabels() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		Calendar day = Calendar.getInstance();
		// The expected line below names today's weekday and date with the second default label, so
		// the day that is labelled must be today.
		main.newDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		main.labelEvent(6, 0, 2, 0, 0);
		AppDriver.buyPro(main);
		// Short weekday, a space, the day of the month, a colon and the label text, ending in a
		// newline; for example, a Monday the 5th gives "Mon 5: " and then the label.
		String line = day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()) + " "
				+ day.get(Calendar.DATE) + ": " + main.getString(R.string.label_default2) + "\n";
		// Forms 1 and 2 are plain text and HTML, and both must carry the same line in EXTRA_TEXT.
		for (int form : new int[]{1, 2}) {
			Intent sent = send(main, form, 0);
			assertEquals(Intent.ACTION_SEND, sent.getAction());
			String text = sent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
			assertTrue(text, text.contains(line));
		}
	}

	/** menuEmail, then the form (image, plain, HTML) and the number of months less one, then done. */
	private static Intent send(MainActivity main, int form, int monthsLessOne) {
		main.onContextItemSelected(new RoboMenuItem(R.id.menuEmail));
		EmailCalendarActivity email = AppDriver.open(main, EmailCalendarActivity.class);
		((Spinner) email.findViewById(R.id.emailSpinner)).setSelection(form);
		((Spinner) email.findViewById(R.id.emailMonthSpinner)).setSelection(monthsLessOne);
		// Runs posted main-thread work, such as the spinners' selection callbacks, before accept
		// reads the choices.
		ShadowLooper.idleMainLooper();
		email.findViewById(R.id.emailCalendarAccept).performClick();
		// The intent the screen started on accept; Robolectric records it rather than launching
		// anything.
		return shadowOf(email).getNextStartedActivity();
	}

	private static String month(int fromNow) {
		Calendar month = Calendar.getInstance();
		// Pins the day to 1 so that the month arithmetic starts from a day that every month has.
		month.set(Calendar.DATE, 1);
		month.add(Calendar.MONTH, fromNow);
		return month.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + month.get(Calendar.YEAR);
	}

	/** The shared file behind a URI of the provider's cache root. */
	private static Bitmap read(MainActivity main, Uri image) throws IOException {
		// Strips the "/cache/" root from the URI path, so /cache/email/X.jpg becomes email/X.jpg
		// under getCacheDir(); this holds only for URIs under the provider's cache root.
		byte[] jpeg = Files.readAllBytes(new File(main.getCacheDir(), image.getPath().substring("/cache/".length())).toPath());
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
	}
}
