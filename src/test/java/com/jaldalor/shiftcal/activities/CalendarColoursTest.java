/*
 * Drives the calendar-colour screens end to end under native graphics, so the pixels the month
 * view draws can be read back. Each test walks from MainActivity to Settings, then
 * CalendarColoursActivity, then sometimes ColourPickerActivity, using openSettings, openColours
 * and openPicker in that order, since each needs the screen the one before returned. A picked
 * colour is checked in three places: the month's pixels, the shiftCalSettings preferences and
 * CalendarColour.getColourHolder(). Preferences are seeded with commit() before
 * AppDriver.startWithNewCalendar, and the tests' first assertions on those colours rely on that
 * order.
 */
package com.jaldalor.shiftcal.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.jaldalor.shiftcal.AppDriver;
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.data.CalendarColour;
import com.jaldalor.shiftcal.views.ColourViewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

/** J22: calendar colours, from Settings through the colour picker into the month. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarColoursTest {

	/**
	 * Color.rgb sets alpha to 255, so this equals the opaque pixel read back from the drawn bitmap
	 * and the int stored in preferences.
	 */
	private static final int GREEN = Color.rgb(0, 255, 0); // the standard colours' row 0, column 3

	@Test
	public void aPickedColourIsKeptAndDrawnByTheMonth() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		SettingsActivity settings = openSettings(main);
		CalendarColoursActivity colours = openColours(settings);
		((Spinner) colours.findViewById(R.id.colourSpinner)).setSelection(0); // background
		// Lets the spinner's selection reach its listener before the colour viewer is clicked, so
		// the picker edits the background entry.
		ShadowLooper.idleMainLooper();
		ColourPickerActivity picker = openPicker(colours);
		// 3.5/7 of the width and 0.5/3 of the height is the middle of column 3 of row 0 in a grid
		// of seven columns by three rows; on a 700 by 300 view that is the point (350, 50).
		tap(picker.findViewById(R.id.colourPickerStandardColours), 3.5f / 7, 0.5f / 3);
		picker.findViewById(R.id.done2).performClick();
		AppDriver.finish(picker, colours);
		colours.findViewById(R.id.colourAccept).performClick();
		// Accept closes the colours screen.
		assertTrue(colours.isFinishing());
		settings.findViewById(R.id.settingsDone).performClick();
		AppDriver.finish(settings, main);

		View month = main.findViewById(R.id.calendarView);
		Bitmap drawn = Bitmap.createBitmap(month.getWidth(), month.getHeight(), Bitmap.Config.ARGB_8888);
		month.draw(new Canvas(drawn));
		// Samples the horizontal middle, 2 pixels below the top edge, where the month's background
		// is expected; for a 480-wide view that is (240, 2).
		assertEquals(GREEN, drawn.getPixel(month.getWidth() / 2, 2));
		// The default 0 cannot equal GREEN, so a colour that was never saved fails here.
		assertEquals(GREEN, prefs().getInt("colourBackground", 0));
	}

	@Test
	public void longPressRestoresTheDefaultsAndCancelKeepsTheOldColours() {
		// Background and grid both start away from their defaults, so a reset of either one shows.
		prefs().edit().putInt("colourBackground", GREEN).putInt("colourGrid", Color.BLUE).commit();
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		SettingsActivity settings = openSettings(main);
		CalendarColoursActivity colours = openColours(settings);
		colours.findViewById(R.id.colourDefault).performLongClick();
		colours.findViewById(R.id.colourCancel).performClick();
		// The long press reset only the screen's working colours; cancel dropped them, so the held
		// background is still the seeded green.
		assertEquals(GREEN, CalendarColour.getColourHolder().getBackground());

		colours = openColours(settings);
		((Spinner) colours.findViewById(R.id.colourSpinner)).setSelection(4); // grid
		ShadowLooper.idleMainLooper();
		// Index 4 selects the grid, and the viewer shows its seeded blue.
		assertEquals(Color.BLUE, ((ColourViewer) colours.findViewById(R.id.colourColourViewer)).getColour());
		colours.findViewById(R.id.colourDefault).performLongClick();
		assertEquals(new CalendarColour().getGrid(), ((ColourViewer) colours.findViewById(R.id.colourColourViewer)).getColour());
		colours.findViewById(R.id.colourAccept).performClick();
		// The background was never shown on this second visit, yet accept returns it to its
		// default too, so the long press resets every entry, not just the selected one.
		assertEquals(new CalendarColour().getBackground(), CalendarColour.getColourHolder().getBackground());
		assertEquals(new CalendarColour().getGrid(), CalendarColour.getColourHolder().getGrid());
	}

	@Test
	public void thePickerStartsAtTheColourAndItsSwatchesGiveTheirColours() {
		prefs().edit().putInt("colourBackground", Color.YELLOW).commit();
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		ColourPickerActivity picker = openPicker(openColours(openSettings(main)));
		// Yellow's strength is its top channel, so the grid under the slider holds yellow itself.
		assertEquals(255, ((SeekBar) picker.findViewById(R.id.colourPickerSeekBar)).getProgress());
		ColourViewer chosen = picker.findViewById(R.id.colourViewer2);
		View standard = picker.findViewById(R.id.colourPickerStandardColours);
		tap(standard, 0.999f, 0.5f / 3); // the right edge of row 0 is still its last swatch
		assertEquals(Color.LTGRAY, chosen.getColour());
		// The "?" swatch gives a bright colour: any one of the three channels at full.
		boolean[] full = new boolean[3];
		// Each tap hits the middle of column 6 of row 2, the "?" swatch; 60 taps give each channel
		// many chances to come up at full.
		for (int i = 0; i < 60; i++) {
			tap(standard, 6.5f / 7, 2.5f / 3);
			int c = chosen.getColour();
			full[0] |= Color.red(c) == 255;
			full[1] |= Color.green(c) == 255;
			full[2] |= Color.blue(c) == 255;
		}
		assertTrue(full[0] && full[1] && full[2]);
		picker.findViewById(R.id.cancel2).performClick();
		assertTrue(picker.isFinishing());
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("shiftCalSettings", 0);
	}

	private static SettingsActivity openSettings(MainActivity main) {
		main.onContextItemSelected(new RoboMenuItem(R.id.menuCalendarSettings));
		return AppDriver.open(main, SettingsActivity.class);
	}

	private static CalendarColoursActivity openColours(SettingsActivity settings) {
		settings.findViewById(R.id.settingsColours).performClick();
		return AppDriver.open(settings, CalendarColoursActivity.class);
	}

	private static ColourPickerActivity openPicker(CalendarColoursActivity colours) {
		colours.findViewById(R.id.colourColourViewer).performClick();
		return AppDriver.open(colours, ColourPickerActivity.class);
	}

	/**
	 * Fractions of the view's size become pixels; the down and up events at the same point, 10 ms
	 * apart, form a tap rather than a drag, and idling the looper runs whatever the tap posted
	 * before the caller reads the result.
	 */
	private static void tap(View view, float fx, float fy) {
		float x = view.getWidth() * fx, y = view.getHeight() * fy;
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}
}
