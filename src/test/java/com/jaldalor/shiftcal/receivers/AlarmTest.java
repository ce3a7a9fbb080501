/*
 * Robolectric tests that follow label and event alarms from the screens that set them, through
 * AlarmManager and the app's receivers, to notifications, the ringing screens and a reboot. The
 * shared fields hold the current MainActivity, the AlarmManager whose shadow lists scheduled
 * alarms, and the controller of the last alarm screen opened. An alarm is found by the action of
 * its saved intent and fired through the shadow, and the main looper is idled so the receiver's
 * work has run before anything is checked. newProcess and reboot clear the app's static holders to
 * stand for a killed process, and at() builds the exact local times the schedule is compared with.
 */
package com.jaldalor.shiftcal.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.jaldalor.shiftcal.AppDriver;
import com.jaldalor.shiftcal.OverWatch;
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.activities.AlarmActivity;
import com.jaldalor.shiftcal.activities.AlarmActivityAndroid10;
import com.jaldalor.shiftcal.activities.DateDetailActivity;
import com.jaldalor.shiftcal.activities.EditEventActivity;
import com.jaldalor.shiftcal.activities.LabelActivity;
import com.jaldalor.shiftcal.activities.MainActivity;
import com.jaldalor.shiftcal.activities.SettingsActivity;
import com.jaldalor.shiftcal.data.AlarmHolder;
import com.jaldalor.shiftcal.data.DateInfoHolder;
import com.jaldalor.shiftcal.data.EventHolder;
import com.jaldalor.shiftcal.data.LabelHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Calendar;

/** J26-J29: label and event alarms from scheduling through the receiver, the alarm screens and a reboot. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

	/**
	 * Prefix of the app's intent actions and notification channel ids; scheduled() matches APP +
	 * action exactly.
	 */
	private static final String APP = "com.jaldalor.shiftcal.";
	private static final long MINUTE = 60_000L;

	/**
	 * Replaced whenever a test starts the app again, so helpers act on the latest MainActivity.
	 */
	private MainActivity main;
	private AlarmManager alarms;
	/**
	 * Set by open() and used by tap() to destroy the screen once it finishes.
	 */
	private ActivityController<? extends Activity> screen;

	@Before
	public void device() {
		// A fresh install on API 35, which has its default alarm sound.
		AppDriver.grantExactAlarmsAsInstalled();
		// ShadowMediaPlayer needs media info for a data source before it will play it; the default
		// alarm sound is registered as 60 000 ms long with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(60_000, 0));
		alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// Static holders outlive a single test, so each test starts from the empty state
		// newProcess leaves.
		newProcess();
	}

	@Test
	public void labelAlarmIsScheduledForTheComingShiftAndCancelledByTheMasterSwitch() {
		// labelAlarmTomorrow returns the time it set, tomorrow at 06:15, which the trigger has to
		// match to the millisecond.
		long ringsAt = labelAlarmTomorrow();
		ScheduledAlarm alarm = scheduled("LABEL_ALARM");
		assertEquals(ringsAt, alarm.getTriggerAtMs());
		assertEquals(AlarmReceiver.class.getName(), intentOf(alarm.operation).getComponent().getClassName());
		// A long press on the main alarm button has to take the label alarm off the schedule.
		main.findViewById(R.id.mainAlarm).performLongClick();
		assertNull(scheduled("LABEL_ALARM"));
	}

	@Test
	public void eventReminderIsScheduledAtItsTimeAndNotifiesWithALinkToTheCalendar() {
		main = AppDriver.startWithNewCalendar("Work");
		addEvent(1, "Dentist", true);
		ScheduledAlarm alarm = scheduled("EVENT_ALARM");
		assertEquals(at(1, 7, 55), alarm.getTriggerAtMs()); // 08:00 with the default 5 minutes before
		fire(alarm);
		// The reminder is posted under id 7 on the event channel with no full-screen intent, so it
		// shows in the shade without a ringing screen, and tapping it opens MainActivity.
		Notification shown = notification(7);
		assertEquals(APP + "event", shown.getChannelId());
		assertEquals("Dentist", shown.extras.getString(Notification.EXTRA_TITLE));
		assertNull(shown.fullScreenIntent);
		assertEquals(MainActivity.class.getName(), intentOf(shown.contentIntent).getComponent().getClassName());
	}

	@Test
	public void theSecondEventsReminderStaysInTheShadeAfterTheNextSave() {
		main = AppDriver.startWithNewCalendar("Work");
		// Only the second event has a reminder, so there is exactly one EVENT_ALARM to fire.
		addEvent(1, "Breakfast", false);
		addEvent(2, "Dentist", true); // list index 1
		fire(scheduled("EVENT_ALARM"));
		main.onContextItemSelected(new RoboMenuItem(R.id.menuSave));
		ShadowLooper.idleMainLooper(); // the save finishes
		NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// After the save exactly one notification is present, and it is Dentist's.
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		assertEquals("Dentist", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void labelAlarmRingsOnItsFullScreenAndDismissStopsIt() {
		labelAlarmTomorrow();
		fire(scheduled("LABEL_ALARM"));
		// The label alarm posts id 3 on the alarm2 channel; its full-screen intent is the one
		// AlarmActivityAndroid10 is opened with.
		Notification shown = notification(3);
		assertEquals(APP + "alarm2", shown.getChannelId());
		AlarmActivityAndroid10 screen = open(AlarmActivityAndroid10.class, intentOf(shown.fullScreenIntent));
		assertEquals(main.getString(R.string.alarmActivity_defaultMessage), text(screen, R.id.alarmText));
		// The ringtone is read once the screen is open, and the same object is checked after Stop.
		Ringtone ringing = OverWatch.ringtone;
		assertTrue(ringing.isPlaying());
		tap(R.id.stop);
		assertFalse(ringing.isPlaying());
		assertNull(notification(2));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void snoozeReArmsAfterTheIntervalAndTheCountRunsDown() {
		labelAlarmTomorrow();
		fire(scheduled("LABEL_ALARM"));
		// First from the ringing screen, then from the notification's own Snooze button.
		AlarmActivityAndroid10 screen = open(AlarmActivityAndroid10.class, intentOf(notification(3).fullScreenIntent));
		assertEquals(snoozesLeft(3), text(screen, R.id.snoozeLeftText));
		// The snooze is set from the time of the tap, so it has to lie between 5 minutes after the
		// time read just before and 5 minutes after the time read just after.
		long before = System.currentTimeMillis();
		tap(R.id.snooze);
		ScheduledAlarm snoozed = scheduled("ALARM_SNOOZE");
		assertTrue(snoozed.getTriggerAtMs() >= before + 5 * MINUTE
				&& snoozed.getTriggerAtMs() <= System.currentTimeMillis() + 5 * MINUTE);
		fire(snoozed);
		// Each pass reads the count from the re-posted notification, sends its first action,
		// Snooze, checks the notification is gone and fires the new snooze: 3 on the screen, then
		// 2 and 1 in the shade.
		for (int left = 2; left > 0; left--) {
			Notification ringing = notification(3);
			assertEquals(snoozesLeft(left), String.valueOf(ringing.extras.getCharSequence(Notification.EXTRA_TEXT)));
			send(ringing.actions[0].actionIntent);
			assertNull("snoozing clears the alarm notification", notification(3));
			fire(scheduled("ALARM_SNOOZE"));
		}
		// With no snoozes left the notification keeps one action and the screen hides its Snooze
		// button.
		assertEquals(1, notification(3).actions.length); // Dismiss only
		screen = open(AlarmActivityAndroid10.class, intentOf(notification(3).fullScreenIntent));
		assertEquals(View.GONE, screen.findViewById(R.id.snooze).getVisibility());
	}

	@Test
	public void eventAlarmRingsWithTheEventWhenNotificationsAreTurnedOff() {
		main = AppDriver.startWithNewCalendar("Work");
		main.onContextItemSelected(new RoboMenuItem(R.id.menuCalendarSettings));
		SettingsActivity settings = AppDriver.open(main, SettingsActivity.class);
		((CompoundButton) settings.findViewById(R.id.settingsEventAlarm)).setChecked(true);
		settings.findViewById(R.id.settingsDone).performClick();
		AppDriver.finish(settings, main);
		addEvent(1, "Dentist", true);
		fire(scheduled("EVENT_ALARM"));
		AlarmActivityAndroid10 screen = open(AlarmActivityAndroid10.class, intentOf(notification(4).fullScreenIntent));
		assertTrue(text(screen, R.id.alarmText).startsWith("Dentist\n\n"));
		assertTrue(OverWatch.ringtone.isPlaying());
	}

	@Test
	public void belowAndroid10TheReceiverOpensAlarmActivityWhichSnoozesAndDismisses() throws Exception {
		// The same steps run at API level 28, where the receiver starts AlarmActivity itself, so
		// the screen is opened from the started intent, not from a notification.
		AppDriver.onApiLevel(28, this::alarmActivitySnoozesAndDismisses);
	}

	private void alarmActivitySnoozesAndDismisses() {
		labelAlarmTomorrow();
		fire(scheduled("LABEL_ALARM"));
		AlarmActivity screen = open(AlarmActivity.class, startedActivity(AlarmActivity.class));
		assertEquals(main.getString(R.string.alarmActivity_defaultMessage), text(screen, R.id.alarmText));
		assertEquals(snoozesLeft(3), text(screen, R.id.snoozeLeftText));
		Ringtone ringing = OverWatch.ringtone;
		assertTrue(ringing.isPlaying());
		// Snooze stops the sound; firing the snooze starts AlarmActivity again with one snooze
		// fewer, and Stop ends it.
		tap(R.id.snooze);
		assertFalse(ringing.isPlaying());
		fire(scheduled("ALARM_SNOOZE"));
		screen = open(AlarmActivity.class, startedActivity(AlarmActivity.class));
		assertEquals(snoozesLeft(2), text(screen, R.id.snoozeLeftText));
		ringing = OverWatch.ringtone;
		tap(R.id.stop);
		assertFalse(ringing.isPlaying());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void belowAndroid10ADismissedAlarmScreenIgnoresALaterAlarmsSnoozeButton() throws Exception {
		AppDriver.onApiLevel(28, () -> {
			labelAlarmTomorrow();
			fire(scheduled("LABEL_ALARM"));
			open(AlarmActivity.class, startedActivity(AlarmActivity.class));
			tap(R.id.stop);
			// A broadcast with only the snooze-button action, sent after the screen was dismissed
			// and destroyed, must not schedule a snooze.
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(APP + "SNOOZE_BUTTON"));
			ShadowLooper.idleMainLooper();
			assertNull(scheduled("ALARM_SNOOZE"));
		});
	}

	@Test
	public void withTheAppNotRunningTheFiredAlarmArmsTheNextOneFromTheCalendarFile() {
		long ringsAt = labelAlarmTomorrow();
		// The save writes the calendar to its file; newProcess then empties memory, so the
		// receiver has only the file to find the next alarm from, and the three labels are loaded
		// back.
		main.onContextItemSelected(new RoboMenuItem(R.id.menuSave));
		ScheduledAlarm alarm = scheduled("LABEL_ALARM");
		newProcess();
		fire(alarm);
		// Fired here before its time, the first alarm still ahead is this one again.
		assertEquals(ringsAt, scheduled("LABEL_ALARM").getTriggerAtMs());
		assertEquals(3, LabelHolder.getHolder().getCount());
	}

	@Test
	public void theNextLabelAlarmIsTheFirstStillAheadWithinAHundredDays() {
		main = AppDriver.startWithNewCalendar("Work");
		AppDriver.buyPro(main);
		paint(1, 0, 100); // today's 00:00 has passed; day 100 is beyond the search
		paint(2, 1);      // label 2 has no alarm
		setLabelAlarm(true, 0, 0);
		// Label 1's only days are today, whose 00:00 has passed, and day 100, so nothing is
		// scheduled.
		assertNull(scheduled("LABEL_ALARM"));
		// Day 99 is inside the search, and Done on the labels screen works the alarm out again,
		// which lands at day 99's 00:00.
		paint(1, 99);
		reopenLabels();
		assertEquals(at(99, 0, 0), scheduled("LABEL_ALARM").getTriggerAtMs());
	}

	@Test
	public void bootReArmsTheStoredLabelAndEventAlarms() {
		long ringsAt = labelAlarmTomorrow();
		addEvent(1, "Dentist", true);
		reboot();
		assertEquals(ringsAt, scheduled("LABEL_ALARM").getTriggerAtMs());
		// The label alarm's intent carries the label's name as text and the event alarm's carries
		// the event title, both read back after the reboot.
		assertEquals("Day shift", intentOf(scheduled("LABEL_ALARM").operation).getStringExtra("text"));
		assertEquals(at(1, 7, 55), scheduled("EVENT_ALARM").getTriggerAtMs());
		assertEquals("Dentist", intentOf(scheduled("EVENT_ALARM").operation).getStringExtra("title"));
		assertEquals("Shift Calendar is checking alarms", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void inClassicViewBootStillReArmsTheLabelAlarm() {
		long ringsAt = labelAlarmTomorrow();
		addEvent(1, "Dentist", true);
		main.onContextItemSelected(new RoboMenuItem(R.id.menuCalendarSettings));
		SettingsActivity settings = AppDriver.open(main, SettingsActivity.class);
		((CompoundButton) settings.findViewById(R.id.settingsClassicView)).setChecked(false); // unchecked is classic view
		settings.findViewById(R.id.settingsDone).performClick();
		AppDriver.finish(settings, main);
		reboot();
		assertEquals(ringsAt, scheduled("LABEL_ALARM").getTriggerAtMs());
		// In classic view the event reminder is not armed again at boot, but the label alarm is.
		assertNull(scheduled("EVENT_ALARM"));
	}

	@Test
	public void afterARebootTheAppMovesTheLabelAlarmAndDropsADeletedEventsReminder() {
		labelAlarmTomorrow();
		addEvent(1, "Dentist", true);
		main.onContextItemSelected(new RoboMenuItem(R.id.menuSave));
		reboot();
		main = AppDriver.startMain();
		// switchOn is false because the alarm is already on; only its time moves, to tomorrow at
		// 07:30.
		setLabelAlarm(false, 7, 30);
		assertEquals(at(1, 7, 30), scheduled("LABEL_ALARM").getTriggerAtMs());
		Calendar day = day(1);
		// A long press on tomorrow opens its detail; the tap at (10, 10) picks the first event in
		// the list, which is then discarded and confirmed.
		main.longPress(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		DateDetailActivity detail = AppDriver.open(main, DateDetailActivity.class);
		AppDriver.tap(detail.findViewById(R.id.eventList), 10, 10);
		EditEventActivity edit = AppDriver.open(detail, EditEventActivity.class);
		edit.findViewById(R.id.buttonDiscard).performClick();
		AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		AppDriver.finish(edit, detail);
		detail.findViewById(R.id.dateDetailDone).performClick();
		AppDriver.finish(detail, main);
		assertNull(scheduled("EVENT_ALARM"));
	}

	@Test
	public void aLabelTimeThatPassedWhileOffMakesTheReceiverFindTheNextOne() {
		long ringsAt = labelAlarmTomorrow();
		main.onContextItemSelected(new RoboMenuItem(R.id.menuSave));
		// The device was off when the stored alarm, two days back, was due.
		main.getSharedPreferences("alarms", 0).edit().putLong("labelAlarm", at(-2, 6, 15)).commit();
		reboot();
		// The receiver finds the stored time in the past and looks for the next one, tomorrow's
		// 06:15, which it both schedules and stores.
		assertEquals(ringsAt, scheduled("LABEL_ALARM").getTriggerAtMs());
		assertEquals(ringsAt, main.getSharedPreferences("alarms", 0).getLong("labelAlarm", 0));
	}

	/** Pro bought, label 1 painted onto tomorrow and its alarm set to 06:15 (returned). */
	private long labelAlarmTomorrow() {
		main = AppDriver.startWithNewCalendar("Work");
		AppDriver.buyPro(main);
		paint(1, 1);
		setLabelAlarm(true, 6, 15);
		return at(1, 6, 15);
	}

	/** Taps each day, {@code daysAhead} from today, and then label {@code labelId} in the label bar. */
	private void paint(int labelId, int... daysAhead) {
		for (int days : daysAhead) {
			Calendar day = day(days);
			main.newDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
			main.labelEvent(6, labelId - 1, labelId, 0, 0);
		}
	}

	/** menuLabels: picks label 1, switches its alarm on if asked, sets the alarm time and saves. */
	private void setLabelAlarm(boolean switchOn, int hour, int minute) {
		main.onContextItemSelected(new RoboMenuItem(R.id.menuLabels));
		LabelActivity labels = AppDriver.open(main, LabelActivity.class);
		labels.labelEvent(6, 0, 1);
		if (switchOn) labels.findViewById(R.id.button1).performClick();
		labels.findViewById(R.id.alarm).performClick();
		// Pressing the alarm button shows a TimePickerDialog as the latest dialog; clicking its
		// positive button delivers the time set by updateTime.
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		labels.findViewById(R.id.done).performClick();
		AppDriver.finish(labels, main);
	}

	/**
	 * Opens the labels screen and presses Done with no change; after paint, this makes the label
	 * alarm be worked out again, as the day 99 check relies on.
	 */
	private void reopenLabels() {
		main.onContextItemSelected(new RoboMenuItem(R.id.menuLabels));
		LabelActivity labels = AppDriver.open(main, LabelActivity.class);
		labels.findViewById(R.id.done).performClick();
		AppDriver.finish(labels, main);
	}

	/** That day's detail: a new event at 08:00-09:00, its reminder on (5 minutes before) or off. */
	private void addEvent(int daysAhead, String title, boolean reminder) {
		Calendar day = day(daysAhead);
		main.newDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		main.findViewById(R.id.editDate).performClick();
		DateDetailActivity detail = AppDriver.open(main, DateDetailActivity.class);
		detail.findViewById(R.id.createEvent).performClick();
		EditEventActivity edit = AppDriver.open(detail, EditEventActivity.class);
		((EditText) edit.findViewById(R.id.eventTitle)).setText(title);
		((CompoundButton) edit.findViewById(R.id.reminderSwitch)).setChecked(reminder);
		edit.findViewById(R.id.buttonDone).performClick();
		AppDriver.finish(edit, detail);
		detail.findViewById(R.id.dateDetailDone).performClick();
		AppDriver.finish(detail, main);
	}

	/** What a kill or a reboot leaves in the app's process: nothing loaded, no alarm remembered or ringing. */
	private static void newProcess() {
		// The holders are singletons that keep their data across activities, so clearing them
		// makes the app read everything again.
		OverWatch.running = false;
		OverWatch.ringtone = null;
		AlarmHolder.getHolder().setLabelAlarm(0);
		AlarmHolder.getHolder().setEventAlarm(0);
		LabelHolder.getHolder().clear();
		DateInfoHolder.getHolder().clear();
		EventHolder.getHolder().clear();
	}

	/** The device restarts: every alarm is gone, then BOOT_COMPLETED goes to the app's receivers. */
	private void reboot() {
		// The shadow AlarmManager still holds every alarm, so each is cancelled, as a real reboot
		// drops them.
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) alarms.cancel(alarm.operation);
		newProcess();
		// The broadcast reaches receivers registered for BOOT_COMPLETED; idling the looper lets
		// them finish before the schedule is read.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
	}

	/** The scheduled alarm whose intent has this action, or null. */
	private ScheduledAlarm scheduled(String action) {
		ScheduledAlarm found = null;
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			if ((APP + action).equals(intentOf(alarm.operation).getAction())) {
				// Two alarms with the same action fail the test instead of one being returned at
				// random; none gives null.
				assertNull("two " + action + " alarms", found);
				found = alarm;
			}
		}
		return found;
	}

	/** The system fires the alarm: it is dropped from the schedule and its PendingIntent is sent. */
	private void fire(ScheduledAlarm alarm) {
		assertNotNull("nothing scheduled", alarm);
		// fireAlarm removes the alarm from the shadow's schedule and sends its PendingIntent; the
		// looper is idled so the receiver has run.
		shadowOf(alarms).fireAlarm(alarm);
		ShadowLooper.idleMainLooper();
	}

	private static void send(PendingIntent intent) {
		try {
			// A cancelled PendingIntent throws CanceledException, turned into an AssertionError so
			// callers need no throws clause; the looper is then idled so the sent intent is
			// handled.
			intent.send();
		} catch (PendingIntent.CanceledException e) {
			throw new AssertionError(e);
		}
		ShadowLooper.idleMainLooper();
	}

	private static Notification notification(int id) {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Null when nothing is posted under that id, which the assertNull checks rely on.
		return shadowOf(manager).getNotification(id);
	}

	private static Intent intentOf(PendingIntent pending) {
		return shadowOf(pending).getSavedIntent();
	}

	private static Intent startedActivity(Class<? extends Activity> type) {
		// getNextStartedActivity takes the intent off the application's queue, so each call sees
		// the next activity started.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), started.getComponent().getClassName());
		return started;
	}

	/** Opens an alarm screen as Android does; its clock ticker (an AsyncTask) is left unrun. */
	private <T extends Activity> T open(Class<T> type, Intent intent) {
		// A no-op executor keeps the screen's AsyncTask from ever running.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		// setup takes the activity through create, start and resume.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		screen = controller;
		ShadowLooper.idleMainLooper();
		return controller.get();
	}

	/** Taps a button of the open alarm screen; a screen that finishes is destroyed, as Android does. */
	private void tap(int button) {
		screen.get().findViewById(button).performClick();
		// Only a finishing screen is destroyed, through the controller, so its pause, stop and
		// destroy callbacks run.
		if (screen.get().isFinishing()) screen.pause().stop().destroy();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String snoozesLeft(int count) {
		// The count is formatted into the same string resource the alarm screens show.
		return RuntimeEnvironment.getApplication().getString(R.string.alarmActivity_snoozesRemaining, count);
	}

	private static Calendar day(int daysAhead) {
		// Today plus the offset, keeping the current time of day; a negative offset goes back.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, daysAhead);
		return day;
	}

	private static long at(int daysAhead, int hour, int minute) {
		// at(1, 7, 55) is tomorrow at 07:55:00.000 local time; seconds and milliseconds are zeroed
		// so the result matches a trigger time exactly.
		Calendar time = day(daysAhead);
		time.set(Calendar.HOUR_OF_DAY, hour);
		time.set(Calendar.MINUTE, minute);
		time.set(Calendar.SECOND, 0);
		time.set(Calendar.MILLISECOND, 0);
		return time.getTimeInMillis();
	}
}
