/*
 * Drives LabelActivity from the label bar's add and from the menu, then checks LabelHolder. The
 * bar test taps the "+" slot by position and fills in name, description and colour, and with pro
 * also the start, finish and alarm times; it then checks the stored label and that it can be put
 * on a day. Other tests check that done straight after add leaves the three starting labels, that
 * fifty labels is the limit without pro, and that deleting a label clears it from days and shift
 * patterns.
 */
package com.jaldalor.shiftcal.activities;

import static com.jaldalor.shiftcal.activities.MainScreenTest.labelOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.jaldalor.shiftcal.AppDriver;
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.data.LabelData;
import com.jaldalor.shiftcal.data.LabelHolder;
import com.jaldalor.shiftcal.data.Shift;
import com.jaldalor.shiftcal.data.ShiftHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/** J19: defining labels in LabelActivity, from the menu or the label bar's add. */
@RunWith(RobolectricTestRunner.class)
public class LabelTest {

	@Test
	public void theLabelBarsAddMakesANamedColouredLabelWithTimesAndAnAlarmWithPro() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		AppDriver.buyPro(main);
		main.findViewById(R.id.action).performClick();
		View bar = main.findViewById(R.id.labelPickerHorizontal);
		// Each slot is as wide as the bar is tall plus a 4 dp gap, converted to pixels by density.
		float pitch = bar.getHeight() + 4 * bar.getResources().getDisplayMetrics().density;
		// Slot 4 starts at 4 * pitch, and half a height more reaches its centre.
		AppDriver.tap(bar, 4 * pitch + bar.getHeight() / 2f, bar.getHeight() / 2f); // "+" after blank and 3 labels
		LabelActivity labels = AppDriver.open(main, LabelActivity.class);
		AppDriver.frames(labels.findViewById(R.id.labelViewer), 1500); // the new label fades in
		((EditText) labels.findViewById(R.id.labelEdit)).setText("L");
		((EditText) labels.findViewById(R.id.descEdit)).setText("Late shift");
		AppDriver.tap(labels.findViewById(R.id.baseColour), 2, 2); // red
		((SeekBar) labels.findViewById(R.id.seekbar)).setProgress(255);
		// The checks below expect exactly Color.RED from the red base, the seekbar at 255 and the
		// tap at the picker's corner.
		AppDriver.tap(labels.findViewById(R.id.colourPicker), 0, 0);
		// The menu exists only with pro, as the fifty-label test shows it GONE, and it shows the
		// time fields.
		labels.findViewById(R.id.menu).performClick();
		assertEquals(View.VISIBLE, labels.findViewById(R.id.showFirst).getVisibility());
		setTime(labels, R.id.startTime, 14);
		setTime(labels, R.id.finishTime, 22);
		labels.findViewById(R.id.button1).performClick();
		labels.findViewById(R.id.done).performClick();
		AppDriver.finish(labels, main);

		// getLabel(3) is the fourth entry, after the three starting labels, and takes id 4. 14:00
		// to 22:00 gives 480 minutes, and the alarm is expected at 13, an hour before the start.
		LabelData late = LabelHolder.getHolder().getLabel(3);
		assertEquals(4, late.getId());
		assertEquals("L", late.getLabel());
		assertEquals("Late shift", late.getDescription());
		assertEquals(Color.RED, late.getColour());
		assertEquals(14, late.getStartHour());
		assertEquals(22, late.getFinishHour());
		assertEquals(480, late.getTotalMinutes());
		assertEquals(13, late.getAlarmHour());
		assertTrue(late.alarmSet());
		// Putting label 4 on today shows the new label can be used, and labelOn reads it back.
		main.labelEvent(6, 4, 4, 0, 0);
		assertEquals(4, labelOn(Calendar.getInstance(), 0));
	}

	@Test
	public void doneAtOnceAfterTheLabelBarsAddClosesTheScreenWithTheLabelsAsTheyWere() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		main.findViewById(R.id.action).performClick();
		View bar = main.findViewById(R.id.labelPickerHorizontal);
		float pitch = bar.getHeight() + 4 * bar.getResources().getDisplayMetrics().density;
		AppDriver.tap(bar, 4 * pitch + bar.getHeight() / 2f, bar.getHeight() / 2f); // "+" after blank and 3 labels
		LabelActivity labels = AppDriver.open(main, LabelActivity.class);
		labels.findViewById(R.id.done).performClick();
		AppDriver.finish(labels, main);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // past the half second the screen waits to add
		// Three means the deferred add never ran after the screen closed.
		assertEquals(3, LabelHolder.getHolder().getCount());
	}

	@Test
	public void withoutProFiftyLabelsIsTheLimitAndProRaisesIt() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		LabelHolder holder = LabelHolder.getHolder();
		// Fills the holder straight to fifty with blank labels, each taking the next free id,
		// without going through the screen.
		while (holder.getCount() < 50) {
			LabelData label = new LabelData();
			label.setId(holder.getNextAvailableId());
			holder.addLabel(label);
		}
		main.onContextItemSelected(new RoboMenuItem(R.id.menuLabels));
		LabelActivity labels = AppDriver.open(main, LabelActivity.class);
		assertEquals(View.GONE, labels.findViewById(R.id.menu).getVisibility()); // no times without pro
		labels.findViewById(R.id.add).performClick();
		assertEquals(main.getString(R.string.label_tooMany), ShadowToast.getTextOfLatestToast());
		labels.findViewById(R.id.done).performClick();
		AppDriver.finish(labels, main);
		// The add was refused with the toast, so the count stays at fifty.
		assertEquals(50, holder.getCount());

		// With pro the same add goes through, and the count rises to 51.
		AppDriver.buyPro(main);
		main.onContextItemSelected(new RoboMenuItem(R.id.menuLabels));
		labels = AppDriver.open(main, LabelActivity.class);
		labels.findViewById(R.id.add).performClick();
		AppDriver.frames(labels.findViewById(R.id.labelViewer), 1500);
		labels.findViewById(R.id.done).performClick();
		AppDriver.finish(labels, main);
		assertEquals(51, holder.getCount());
	}

	@Test
	public void aDeletedLabelLeavesTheDaysAndPatternsThatUsedIt() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		Calendar day = Calendar.getInstance();
		main.labelEvent(6, 1, 1, 0, 0);
		main.labelEvent(6, 2, 2, 0, 0);
		main.labelEvent(6, 2, 2, 0, 0);
		main.onContextItemSelected(new RoboMenuItem(R.id.menuShifts));
		ShiftActivity shifts = AppDriver.open(main, ShiftActivity.class);
		// The pattern is labels 2, 1, 2, 3; the later check expects each 2 to become 0.
		ShiftPatternTest.tapLabels(shifts, 2, 1, 2, 3);
		shifts.findViewById(R.id.shiftDone).performClick();
		AppDriver.finish(shifts, main);

		main.onContextItemSelected(new RoboMenuItem(R.id.menuLabels));
		LabelActivity labels = AppDriver.open(main, LabelActivity.class);
		View viewer = labels.findViewById(R.id.labelViewer);
		// Rows are as tall as the viewer is wide, so 1.5 widths down is the middle of the second
		// row.
		AppDriver.tap(viewer, viewer.getWidth() / 2f, viewer.getWidth() * 1.5f); // the second label
		assertEquals(main.getString(R.string.label_default2), ((EditText) labels.findViewById(R.id.labelEdit)).getText().toString());
		labels.findViewById(R.id.discard).performClick();
		// Confirms the delete, then runs frames so the removal finishes before done.
		AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		AppDriver.frames(viewer, 1500);
		labels.findViewById(R.id.done).performClick();
		AppDriver.finish(labels, main);

		LabelHolder holder = LabelHolder.getHolder();
		// Two labels remain and id 2 is gone; the days and pattern slots that held it now read 0.
		assertEquals(2, holder.getCount());
		assertNull(holder.findLabelById(2));
		assertEquals(1, labelOn(day, 0));
		assertEquals(0, labelOn(day, 1));
		assertEquals(0, labelOn(day, 2));
		Shift shift = ShiftHolder.getHolder().getShift(0);
		assertEquals(Arrays.asList(0, 1, 0, 3), shift.getShift());
	}

	/**
	 * Sets whole hours only, with minutes always 0, then confirms the picker.
	 */
	private static void setTime(LabelActivity labels, int field, int hour) {
		labels.findViewById(field).performClick();
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(hour, 0);
		AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
	}
}
