/*
 * The tests open the alarm settings screen from MainActivity's menu, change its fields, then check
 * what it keeps in the alarms and shiftCalSettings preferences and what its test buttons post.
 * Each test first stores notifyEvent as false; the first one also buys pro, which shows the
 * label-alarm message and its test button. That test grants exact alarms before the app starts,
 * then reads back the alarm MainActivity arms once the screen hands its result back.
 */
package com.jaldalor.shiftcal.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;

import com.jaldalor.shiftcal.AppDriver;
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.data.LabelData;
import com.jaldalor.shiftcal.data.LabelHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

/** J23: alarm settings from the menu, the test alarms, and the alarms MainActivity re-arms. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSettingsTest {

	@Test
	public void theTestAlarmsUseTheSettingsAndMainReArmsWithTheChosenMode() {
		// Granted before MainActivity starts, as the install would grant it.
		AppDriver.grantExactAlarmsAsInstalled();
		eventsRingAsAlarms();
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		AppDriver.buyPro(main);
		// Tomorrow at 06:00 lies in the future whenever the test runs, so the armed alarm is
		// always still pending.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		LabelData label = LabelHolder.getHolder().getLabel(0);
		// Label 0 gets an alarm at 6:00 and is then put on tomorrow, giving MainActivity a label
		// alarm to arm.
		label.setAlarmTime(6, 0);
		label.setAlarm(true);
		main.newDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DATE));
		main.labelEvent(6, 0, label.getId(), 0, 0);

		AlarmSettingsActivity alarms = openAlarmSettings(main);
		assertEquals(View.VISIBLE, alarms.findViewById(R.id.alarmTrigger).getVisibility());
		assertEquals(View.VISIBLE, alarms.findViewById(R.id.eventTrigger).getVisibility());
		((EditText) alarms.findViewById(R.id.alarmMessage)).setText("Up you get");
		((EditText) alarms.findViewById(R.id.alarmSnoozeInterval)).setText("10");
		((EditText) alarms.findViewById(R.id.alarmSnoozeTimes)).setText("2");
		alarms.findViewById(R.id.alarmTrigger).performClick();
		alarms.findViewById(R.id.eventTrigger).performClick();
		// Both test buttons post notifications; idling the looper lets them appear before they are
		// read.
		ShadowLooper.idleMainLooper();
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// The label test alarm posts under id 3 and the event test alarm under id 4.
		Notification labelAlarm = shadowOf(notifications).getNotification(3);
		assertEquals("Up you get", labelAlarm.extras.getString(Notification.EXTRA_TITLE));
		// The snooze count typed as 2 shows as 2 snoozes remaining.
		assertEquals(main.getString(R.string.alarmActivity_snoozesRemaining, 2), labelAlarm.extras.getString(Notification.EXTRA_TEXT));
		Notification eventAlarm = shadowOf(notifications).getNotification(4);
		assertEquals(main.getString(R.string.alarmSettings_triggeredEvent), eventAlarm.extras.getString(Notification.EXTRA_TEXT));

		((Switch) alarms.findViewById(R.id.alarmSwitch)).setChecked(false);
		// With alarmSwitch off, accepting stores useSetAlarmClock as false, so the re-armed alarm
		// carries no alarm clock info and is allowed while idle.
		alarms.findViewById(R.id.alarmAccept).performClick();
		AppDriver.finish(alarms, main);
		ShadowAlarmManager.ScheduledAlarm armed = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		// The expected trigger is tomorrow's date with the time set to 06:00:00.000, the label's
		// alarm time.
		tomorrow.set(Calendar.HOUR_OF_DAY, 6);
		tomorrow.set(Calendar.MINUTE, 0);
		tomorrow.set(Calendar.SECOND, 0);
		tomorrow.set(Calendar.MILLISECOND, 0);
		assertEquals(tomorrow.getTimeInMillis(), armed.triggerAtTime);
		assertNull(armed.getAlarmClockInfo());
		assertTrue(armed.allowWhileIdle);
		assertEquals(false, main.getSharedPreferences("shiftCalSettings", 0).getBoolean("useSetAlarmClock", true));
	}

	@Test
	public void snoozeRingtoneAndVolumeAreKeptAndCancelKeepsNothing() {
		eventsRingAsAlarms(); // without pro, Alarms is on the menu only then
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		AlarmSettingsActivity alarms = openAlarmSettings(main);
		// Without pro the label-alarm message and its test button are hidden.
		assertEquals(View.VISIBLE, alarms.findViewById(R.id.eventTrigger).getVisibility());
		assertEquals(View.GONE, alarms.findViewById(R.id.alarmMessage).getVisibility());
		assertEquals(View.GONE, alarms.findViewById(R.id.alarmTrigger).getVisibility());
		// Defaults on a first open: 5 for the interval and 3 for the count.
		assertEquals("5", text(alarms, R.id.alarmSnoozeInterval));
		assertEquals("3", text(alarms, R.id.alarmSnoozeTimes));
		((EditText) alarms.findViewById(R.id.alarmSnoozeInterval)).setText("");
		((EditText) alarms.findViewById(R.id.alarmSnoozeTimes)).setText("4");
		alarms.findViewById(R.id.alarmCurrent).performClick();
		Intent pick = shadowOf(alarms).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.getAction());
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		shadowOf(alarms).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		SeekBar volume = alarms.findViewById(R.id.alarmVolume);
		volume.setProgress(35);
		// fromUser true makes the screen take the new level as a user's drag would.
		alarms.onProgressChanged(volume, 35, true); // as a drag reports it
		alarms.findViewById(R.id.alarmAccept).performClick();
		AppDriver.finish(alarms, main);
		SharedPreferences kept = main.getSharedPreferences("alarms", 0);
		// The empty interval is saved as the default 5, while the typed count of 4 is kept.
		assertEquals(5, kept.getInt("snoozeInterval", 0));
		assertEquals(4, kept.getInt("snoozeNumber", 0));
		assertEquals(tone.toString(), kept.getString("alarmAlert", null));
		// Progress 35 is stored as 50, yet reopening shows 35 again, so the bar and the stored
		// volume use different scales.
		assertEquals(50, kept.getInt("volume", 0));

		alarms = openAlarmSettings(main);
		assertEquals("4", text(alarms, R.id.alarmSnoozeTimes));
		assertEquals(35, ((SeekBar) alarms.findViewById(R.id.alarmVolume)).getProgress());
		((Switch) alarms.findViewById(R.id.alarmSnooze)).setChecked(false);
		assertEquals(View.GONE, alarms.findViewById(R.id.snoozeLayout).getVisibility());
		// Cancel closes without saving: snooze stays true although its switch was turned off.
		alarms.findViewById(R.id.alarmCancel).performClick();
		assertTrue(alarms.isFinishing());
		assertTrue(kept.getBoolean("snooze", false));
	}

	@Test
	public void aSnoozeCountTooLongForANumberIsSavedAsTheDefault() {
		eventsRingAsAlarms();
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		AlarmSettingsActivity alarms = openAlarmSettings(main);
		((EditText) alarms.findViewById(R.id.alarmSnoozeTimes)).setText("99999999999");
		alarms.findViewById(R.id.alarmAccept).performClick();
		AppDriver.finish(alarms, main);
		assertEquals(3, main.getSharedPreferences("alarms", 0).getInt("snoozeNumber", 0));
	}

	/** Events ring as alarms rather than notify, as chosen in Settings (J21). */
	private static void eventsRingAsAlarms() {
		// commit writes at once, so the value is in place before MainActivity builds its menu.
		RuntimeEnvironment.getApplication().getSharedPreferences("shiftCalSettings", 0).edit().putBoolean("notifyEvent", false).commit();
	}

	private static AlarmSettingsActivity openAlarmSettings(MainActivity main) {
		// Selecting menuAlarms starts the screen for a result; open checks its class and builds it
		// from that intent.
		main.onContextItemSelected(new RoboMenuItem(R.id.menuAlarms));
		AlarmSettingsActivity alarms = AppDriver.open(main, AlarmSettingsActivity.class);
		assertNotNull(alarms);
		return alarms;
	}

	private static String text(Activity screen, int id) {
		return ((EditText) screen.findViewById(id)).getText().toString();
	}
}
