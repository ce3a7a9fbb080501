/*
 * Handles alarm broadcasts for shift labels and calendar events: onReceive dispatches on the
 * intent action, either working out and scheduling the next label or event alarm or presenting the
 * one that just fired. Scheduling paths call loadData, which reads settings and reloads the label,
 * date, event and shift holders from the gzip calendar file. They then scan for the next alarm
 * time, hand a PendingIntent back to this receiver through Utils.setAlarm and persist the result
 * with saveAlarms. Presenting paths call loadSettings for the sound and snooze rules; on API 29
 * and up they post a full-screen notification whose snooze and dismiss buttons broadcast back
 * here, while older versions start AlarmActivity directly. A snooze re-arms an ALARM_SNOOZE
 * broadcast that returns through this same receiver.
 */
package com.jaldalor.shiftcal.receivers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateFormat;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.jaldalor.shiftcal.Constants;
import com.jaldalor.shiftcal.OverWatch;
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.activities.AlarmActivity;
import com.jaldalor.shiftcal.activities.AlarmActivityAndroid10;
import com.jaldalor.shiftcal.activities.MainActivity;
import com.jaldalor.shiftcal.data.AlarmHolder;
import com.jaldalor.shiftcal.data.DateInfo;
import com.jaldalor.shiftcal.data.DateInfoHolder;
import com.jaldalor.shiftcal.data.EventHolder;
import com.jaldalor.shiftcal.data.LabelData;
import com.jaldalor.shiftcal.data.LabelHolder;
import com.jaldalor.shiftcal.data.ShiftHolder;
import com.jaldalor.shiftcal.utils.Utils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.zip.GZIPInputStream;

public class AlarmReceiver extends BroadcastReceiver {
	boolean isAboveAndroid10 = false;
	Uri alert;
	boolean useSetAlarmClock = true;
	boolean notifyEvent = true;
	boolean is24hour = true;
	boolean masterAlarmActive = true;
	boolean classicView = false;
	String message = "";
	int numberOfSnoozes = 0;
	int snoozeInterval = 0;
	Uri currentAlert;
	int currentSlot = 0;

	final String TAG = "MainActivity";
	final int versionRequired = 0;
	/**
	 * Snooze count carried between firings in the "snoozes" extra; each presenting method
	 * overwrites it from the incoming intent before using it.
	 */
	int snoozesRemaining = 0;
	/**
	 * Names the section doInBackground was reading when it stopped; it is set before each holder
	 * load.
	 */
	String problem = "";
	/**
	 * Result of the last file load; it stays at its current value when loadData skips the load, so
	 * scheduling goes ahead with the holders as they are.
	 */
	boolean dataValid = true;

	/**
	 * Holder instances obtained from getHolder; doInBackground clears and refills the first four,
	 * and alarmHolder keeps the last scheduled times and texts that saveAlarms writes out.
	 */
	LabelHolder labelHolder = LabelHolder.getHolder();
	EventHolder eventHolder = EventHolder.getHolder();
	ShiftHolder shiftHolder = ShiftHolder.getHolder();
	DateInfoHolder dateHolder = DateInfoHolder.getHolder();
	AlarmHolder alarmHolder = AlarmHolder.getHolder();
	NotificationManager notificationManager;

	/**
	 * Android matches PendingIntents on action, component and request code but not on extras, so
	 * these distinct codes stop FLAG_UPDATE_CURRENT on one intent from rewriting the extras of
	 * another with the same target and action.
	 */
	int REQUEST_CODE_EVENT_DISMISS = 100;
	int REQUEST_CODE_EVENT_SNOOZE = 101;
	int REQUEST_CODE_ALARM_DISMISS = 102;
	int REQUEST_CODE_ALARM_SNOOZE = 103;
	int REQUEST_CODE_ALARM_SNOOZE2 = 104;
	int REQUEST_CODE_EVENT_SNOOZE2 = 105;
	int REQUEST_CODE_ALARM_FULL_SCREEN = 106;
	int REQUEST_CODE_EVENT_FULL_SCREEN = 107;

	@Override
	public void onReceive(Context context, Intent intent) {
		isAboveAndroid10 = Build.VERSION.SDK_INT >= 29;
		// The manager is stored in the field before dispatch because the Android 10 methods and
		// the dismiss branch read it from there.
		notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The following event alarm is scheduled first, because getNextEventAlarm runs loadData,
		// which sets classicView and notifyEvent; eventAlarm reads both when it presents the alarm
		// that just fired.
		if (intent.getAction().equals("com.jaldalor.shiftcal.EVENT_ALARM")) {
			getNextEventAlarm(context);
			eventAlarm(context, intent);
		}
		// Same order for labels: getNextLabelAlarm loads the settings, including
		// masterAlarmActive, before labelAlarm checks it.
		if (intent.getAction().equals("com.jaldalor.shiftcal.LABEL_ALARM")) {
			getNextLabelAlarm(context);
			labelAlarm(context, intent);
		}
		if (intent.getAction().equals("com.jaldalor.shiftcal.ALARM_SNOOZE")) {
			// Alarm has been triggered by snooze function
			if (Build.VERSION.SDK_INT >= 29) {
				// On API 29 and up the snooze intent carries title, description and isEvent from
				// snoozeAndroid10Alarm, so the matching notification can be rebuilt.
				String title = intent.getStringExtra("title");
				String description = intent.getStringExtra("description");
				boolean isEvent = intent.getBooleanExtra("isEvent", false);
				if (isEvent)
					launchAndroid10EventAlarm(context, intent, title, description, 10);
				else
					launchAndroid10LabelAlarm(context, intent, title, description);
			} else {
				// Below API 29 every snooze goes through labelAlarm, which forwards the isEvent
				// extra to AlarmActivity, so snoozed events are handled there as well.
				labelAlarm(context, intent);
			}
		}
		// Lets a sender ask for a label alarm reschedule without presenting anything.
		if (intent.getAction().equals("com.jaldalor.shiftcal.GET_NEXT_LABEL_ALARM")) {
			getNextLabelAlarm(context);
		}

		// buttons for the Android 10 notification
		if (intent.getAction().equals("com.jaldalor.shiftcal.DISMISS_BUTTON")) {
			boolean isEvent = intent.getBooleanExtra("isEvent", false);
			// These ids match the ids used by the event and label alarm notifications.
			if (isEvent)
				notificationManager.cancel(Constants.NOTIFICATION_ID_ANDROID10EVENT);
			else
				notificationManager.cancel(Constants.NOTIFICATION_ID_ANDROID10ALARM);
		}
		// The snooze button arrives here with the remaining count and the texts of the
		// notification it belonged to.
		if (intent.getAction().equals("com.jaldalor.shiftcal.SNOOZE_BUTTON")) {
			snoozeAndroid10Alarm(context, intent);
		}
	}

	/**
	 * Looks ahead from today for the first labelled day whose alarm time lies after now, and
	 * schedules it if it differs from the time already stored in alarmHolder. It returns at once
	 * if the calendar file could not be read.
	 */
	private void getNextLabelAlarm(Context context) {
		loadData(context);
		if (!dataValid)
			return;
		long fromTime = System.currentTimeMillis();
		boolean found = false;

		// Seconds and milliseconds are zeroed so the computed time is the label's exact hour and
		// minute and compares stably with the stored alarm.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		String text = "";
		// The search is capped at 100 days, starting with today. A 07:00 alarm on today's label,
		// checked at 09:00, is already past, so the loop moves on to tomorrow and tries that day's
		// label.
		for (int i = 0; i < 100; i++) {
			// The month is the zero-based Calendar value, passed to dateHolder as it is.
			DateInfo d = dateHolder.get(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
			LabelData labelData = null;
			if (d != null)
				labelData = labelHolder.findLabelById(d.getLabelId());

			// Hour and minute are set only on days that have an alarm. On other days c keeps an
			// earlier time of day, which is harmless because the lookup uses only the date.
			if (labelData != null && labelData.alarmSet()) {
				c.set(Calendar.HOUR_OF_DAY, labelData.getAlarmHour());
				c.set(Calendar.MINUTE, labelData.getAlarmMinute());

				long labelTime = c.getTimeInMillis();
				if (labelTime > fromTime) {
					text = labelData.getDescription();
					found = true;
					break;
				}
			}
			// Adding to DAY_OF_MONTH rolls over month and year ends, so the scan crosses them
			// normally.
			c.add(Calendar.DAY_OF_MONTH, 1);
		}

		if (found) {
			// Rescheduling and saving only when the time changed avoids re-arming and rewriting
			// the preferences on every broadcast for the same alarm.
			if (c.getTimeInMillis() != alarmHolder.getLabelAlarm()) {
				alarmHolder.setLabelAlarm(c.getTimeInMillis());
				alarmHolder.setLabelText(text);

				Intent intentAlarm = new Intent(context, AlarmReceiver.class);
				intentAlarm.setAction("com.jaldalor.shiftcal.LABEL_ALARM");
				intentAlarm.putExtra("text", text);
				// Request code 0 with the LABEL_ALARM action identifies the label alarm's
				// PendingIntent; FLAG_UPDATE_CURRENT replaces the text extra of any earlier one.
				PendingIntent pending = PendingIntent.getBroadcast(context, 0, intentAlarm, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

				AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				Utils.setAlarm(alarmManager, pending, c.getTimeInMillis(), useSetAlarmClock);
				saveAlarms(context);
			}
		} else if (alarmHolder.getLabelAlarm() != 1) {
			// When no alarm turns up within 100 days, the stored time becomes 1, the marker for
			// none, and it is written only once.
			alarmHolder.setLabelAlarm(1);
			saveAlarms(context);
		}
	}

	/**
	 * Asks eventHolder for the next event alarm, which fills the title and description builders
	 * and returns 0 when there is none, then schedules it the same way as the label alarm. Nothing
	 * happens in classic view.
	 */
	private void getNextEventAlarm(Context context) {
		loadData(context);
		if (!dataValid)
			return;
		long nextAlarm = 0;

		if (!classicView) {
			StringBuilder title = new StringBuilder();
			StringBuilder description = new StringBuilder();
			nextAlarm = eventHolder.getNextEventAlarm(context, title, description, is24hour);

			if (nextAlarm == 0) {
				if (alarmHolder.getEventAlarm() != 1) {
					alarmHolder.setEventAlarm(1);
					saveAlarms(context);
				}
			} else if (nextAlarm != alarmHolder.getEventAlarm()) {
				alarmHolder.setEventAlarm(nextAlarm);
				alarmHolder.setEventText(title.toString());
				alarmHolder.setEventDescription(description.toString());
				Calendar nextAlarmDate = Calendar.getInstance();
				nextAlarmDate.setTimeInMillis(nextAlarm);
				long eventTime = eventHolder.getEventStartTime();

				Intent intent = new Intent(context, AlarmReceiver.class);
				intent.setAction("com.jaldalor.shiftcal.EVENT_ALARM");
				intent.putExtra("title", title.toString());
				intent.putExtra("description", description.toString());
				intent.putExtra("time", eventTime);
				// The EVENT_ALARM action keeps this PendingIntent apart from the label alarm's,
				// although both use request code 0.
				PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

				AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				Utils.setAlarm(alarmManager, pending, nextAlarmDate.getTimeInMillis(), useSetAlarmClock);
				saveAlarms(context);
			}
		}
	}
	/**
	 * Presents a fired label alarm unless the master switch is off. On API 29 and up it passes
	 * null texts, so launchAndroid10LabelAlarm falls back to the stored message.
	 */
	private void labelAlarm(Context context, Intent intent) {
		if (!masterAlarmActive)
			return;
		if (Build.VERSION.SDK_INT >= 29) {
			launchAndroid10LabelAlarm(context, intent, null, null);
		} else {
			String text = intent.getStringExtra("text");
			// With no "snoozes" extra, as on a first firing, this gives -1, and that value is
			// passed on to AlarmActivity.
			snoozesRemaining = intent.getIntExtra("snoozes", 0);
			snoozesRemaining--;

			Intent intentActivity = new Intent(context, AlarmActivity.class);
			intentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intentActivity.putExtra("isEvent", intent.getBooleanExtra("isEvent", false));
			intentActivity.putExtra("title", intent.getStringExtra("title"));
			intentActivity.putExtra("description", intent.getStringExtra("description"));
			intentActivity.putExtra("snoozes", snoozesRemaining);
			context.startActivity(intentActivity);
		}
	}

	/**
	 * Posts the full-screen event alarm notification for API 29 and up. loadSettings must run
	 * first because the snooze allowance, and the alert sound used to choose the channel, come
	 * from it.
	 */
	private void launchAndroid10EventAlarm(Context context, Intent intentSource, String title, String description, int id) {
		loadSettings(context);

		snoozesRemaining = intentSource.getIntExtra("snoozes", 0);
		snoozesRemaining--;
		// A first firing has no "snoozes" extra, so the decrement yields -1 and the full allowance
		// is used. With the default of 3, the first firing allows 3, and each snooze carries the
		// count back unchanged. The following firings decrement it to 2, 1 and then 0, when the
		// snooze button is left off, giving three snoozes in all. With snooze disabled the
		// allowance is 0 and no button appears.
		if (snoozesRemaining == -1)	// first time around?
			snoozesRemaining = numberOfSnoozes;

		Intent intent = new Intent(context, AlarmActivityAndroid10.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("snoozes", snoozesRemaining);
		intent.putExtra("title", title);
		intent.putExtra("description", description);
		intent.putExtra("isEvent", true);
		// The full-screen intent opens AlarmActivityAndroid10 when the system shows the alarm over
		// the current screen, carrying the same count and texts as the notification.
		PendingIntent fullScreenIntent = PendingIntent.getActivity(context, REQUEST_CODE_EVENT_FULL_SCREEN, intent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

		Intent intentDismiss = new Intent(context, AlarmReceiver.class);
		intentDismiss.setAction("com.jaldalor.shiftcal.DISMISS_BUTTON");
		intentDismiss.putExtra("isEvent", true);
		// The dismiss broadcast carries only isEvent, which onReceive uses to pick the
		// notification id to cancel.
		PendingIntent dismissIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_EVENT_DISMISS, intentDismiss, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

		Intent intentSnooze = new Intent(context, AlarmReceiver.class);
		intentSnooze.setAction("com.jaldalor.shiftcal.SNOOZE_BUTTON");
		intentSnooze.putExtra("snoozes", snoozesRemaining);
		intentSnooze.putExtra("isEvent", true);
		intentSnooze.putExtra("title", title);
		intentSnooze.putExtra("description", description);
		PendingIntent snoozeIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_EVENT_SNOOZE, intentSnooze, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

		boolean snooze = snoozesRemaining > 0;

		// currentAlert, set by loadSettings, is passed so Utils.getAlarmChannelId can pick a
		// channel for that sound.
		String channelId = Utils.getAlarmChannelId(context, notificationManager, currentAlert);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);

		mBuilder.setSmallIcon(R.drawable.event_notification);
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(description);
		mBuilder.setCategory(Notification.CATEGORY_ALARM);
		mBuilder.setFullScreenIntent(fullScreenIntent, true);
		mBuilder.setLocalOnly(true);
		mBuilder.setContentIntent(null);
		mBuilder.setAutoCancel(true);
		// Being ongoing, the notification cannot be swiped away, so it ends through the snooze or
		// dismiss button, and both cancel it by its fixed id.
		mBuilder.setOngoing(true);

		String snA = context.getString(R.string.alarmSettings_snooze);
		String disA = context.getString(R.string.alarmActivity_dismiss);
		NotificationCompat.Action snoozeAction = new NotificationCompat.Action.Builder(
				R.drawable.alarm_notification,
				snA,
				snoozeIntent).build();
		NotificationCompat.Action dismissAction = new NotificationCompat.Action.Builder(
				R.drawable.cancel,
				disA,
				dismissIntent).build();

		if (snooze)
			mBuilder.addAction(snoozeAction);
		mBuilder.addAction(dismissAction);
		Notification buildNotification = mBuilder.build();

		// The id is fixed, so a new event alarm replaces any one still showing.
		notificationManager.notify(Constants.NOTIFICATION_ID_ANDROID10EVENT, buildNotification);
	}
	/**
	 * Label version of the Android 10 alarm notification. Title and description are null when it
	 * is called from labelAlarm, and both then take the stored message.
	 */
	private void launchAndroid10LabelAlarm(Context context, Intent intentSource, String title, String description) {
		loadSettings(context);
		if (title == null)
			title = message;
		if (description == null)
			description = message;
		snoozesRemaining = intentSource.getIntExtra("snoozes", 0);
		snoozesRemaining--;
		if (snoozesRemaining == -1)	// first time around?
			snoozesRemaining = numberOfSnoozes;

		Intent intent = new Intent(context, AlarmActivityAndroid10.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("snoozes", snoozesRemaining);
		intent.putExtra("title", title);
		intent.putExtra("description", description);
		intent.putExtra("isEvent", false);
		PendingIntent fullScreenIntent = PendingIntent.getActivity(context, REQUEST_CODE_ALARM_FULL_SCREEN, intent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

		Intent intentDismiss = new Intent(context, AlarmReceiver.class);
		intentDismiss.setAction("com.jaldalor.shiftcal.DISMISS_BUTTON");
		intentDismiss.putExtra("isEvent", false);
		PendingIntent dismissIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_ALARM_DISMISS, intentDismiss, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

		Intent intentSnooze = new Intent(context, AlarmReceiver.class);
		intentSnooze.setAction("com.jaldalor.shiftcal.SNOOZE_BUTTON");
		// This snooze intent has no isEvent extra, so snoozeAndroid10Alarm reads false and treats
		// it as a label alarm.
		intentSnooze.putExtra("snoozes", snoozesRemaining);
		intentSnooze.putExtra("title", title);
		intentSnooze.putExtra("description", description);
		PendingIntent snoozeIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_ALARM_SNOOZE, intentSnooze, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

		boolean snooze = snoozesRemaining > 0;


		String channelId = Utils.getAlarmChannelId(context, notificationManager, currentAlert);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);

		mBuilder.setSmallIcon(R.drawable.alarm_notification);
		mBuilder.setContentTitle(title);
		// The remaining count is shown, formatted into the snoozesRemaining string, only while
		// another snooze is still possible.
		if (snooze) {
			String text = context.getString(R.string.alarmActivity_snoozesRemaining, snoozesRemaining);
			mBuilder.setContentText(text);
		}
		mBuilder.setCategory(Notification.CATEGORY_ALARM);
		mBuilder.setFullScreenIntent(fullScreenIntent, true);
		mBuilder.setLocalOnly(true);				// own alarm, no need to send to other devices
		
		mBuilder.setContentIntent(null);
		mBuilder.setAutoCancel(true);				// auto dismiss
		mBuilder.setOngoing(true);					// can't be dismissed from the UI

		String snA = context.getString(R.string.alarmSettings_snooze);
		String disA = context.getString(R.string.alarmActivity_dismiss);
		NotificationCompat.Action snoozeAction = new NotificationCompat.Action.Builder(
				R.drawable.alarm_notification,
				snA,
				snoozeIntent).build();
		NotificationCompat.Action dismissAction = new NotificationCompat.Action.Builder(
				R.drawable.cancel,
				disA,
				dismissIntent).build();

		if (snooze)
			mBuilder.addAction(snoozeAction);
		mBuilder.addAction(dismissAction);
		Notification buildNotification = mBuilder.build();

		// The id is fixed, so a new label alarm replaces any one still showing.
		notificationManager.notify(Constants.NOTIFICATION_ID_ANDROID10ALARM, buildNotification);
	}
	/**
	 * Handles the snooze button: it schedules an ALARM_SNOOZE broadcast snoozeInterval minutes
	 * from now and removes the notification. The count is passed on unchanged, because the
	 * decrement happens when the snoozed alarm fires.
	 */
	private void snoozeAndroid10Alarm(Context context, Intent intentSource) {
		loadSettings(context);

		boolean isEvent = intentSource.getBooleanExtra("isEvent", false);
		// ALARM_SNOOZE intents differ only in request code, so separate codes let an event snooze
		// and a label snooze be pending together without one replacing the other.
		int requestCode = REQUEST_CODE_ALARM_SNOOZE2;
		if (isEvent)
			requestCode = REQUEST_CODE_EVENT_SNOOZE2;

		snoozesRemaining = intentSource.getIntExtra("snoozes", 0);

		Calendar nextAlarm = Calendar.getInstance();
		// With the default interval of 5, a press at 08:00 fires again at 08:05, with the seconds
		// carried over from the press.
		nextAlarm.add(Calendar.MINUTE, snoozeInterval);

		// getQuantityString picks the plural form from snoozeInterval and also formats the number
		// into the text.
		Toast.makeText(context, context.getResources().getQuantityString(R.plurals.snoozeTime, snoozeInterval, snoozeInterval), Toast.LENGTH_SHORT).show();
		Intent alarmIntent = new Intent(context, AlarmReceiver.class);
		alarmIntent.setAction("com.jaldalor.shiftcal.ALARM_SNOOZE");
		alarmIntent.putExtra("text", intentSource.getStringExtra("text"));
		alarmIntent.putExtra("title", intentSource.getStringExtra("title"));
		alarmIntent.putExtra("description", intentSource.getStringExtra("description"));
		alarmIntent.putExtra("isEvent", intentSource.getBooleanExtra("isEvent", false));
		alarmIntent.putExtra("snoozes", snoozesRemaining);
		PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, alarmIntent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Utils.setAlarm(alarmManager, pending, nextAlarm.getTimeInMillis(), useSetAlarmClock);
		if (isEvent)
			notificationManager.cancel(Constants.NOTIFICATION_ID_ANDROID10EVENT);
		else
			notificationManager.cancel(Constants.NOTIFICATION_ID_ANDROID10ALARM);
	}

	/**
	 * Presents a fired event: a plain notification that opens MainActivity when notifyEvent is
	 * set, otherwise a full alarm as for labels. classicView and notifyEvent come from the
	 * loadData run by getNextEventAlarm just before.
	 */
	private void eventAlarm(Context context, Intent intentSource) {
		if (classicView)
			return;

		// MainActivity's event intent carries the event's list index as "id"; the receiver's own
		// has none, so this is 0 and the notification id becomes 7.
		int id = intentSource.getIntExtra("id", 0);
		String title = intentSource.getStringExtra("title");
		String description = intentSource.getStringExtra("description");
		long time = intentSource.getLongExtra("time", System.currentTimeMillis());

		snoozesRemaining = intentSource.getIntExtra("snoozes", 0);
		// The same decrement gives -1 on a first firing; only the pre-29 activity path uses this
		// value, because launchAndroid10EventAlarm reads the extra again itself.
		snoozesRemaining--;

		if (notifyEvent) {		// show notification
			Intent intent = new Intent(context, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
			// A missing title is given a fixed text so the notification still has a heading.
			if (title == null)
				title = "No data";
			showNotification(context, pendingIntent, description, title, id);
		} else {
			if (Build.VERSION.SDK_INT >= 29) {
				launchAndroid10EventAlarm(context, intentSource, title, description, id);
			} else {
				Intent intentActivity = new Intent(context, AlarmActivity.class);
				intentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intentActivity.putExtra("title", title);
				intentActivity.putExtra("description", description);
				intentActivity.putExtra("snoozes", snoozesRemaining);
				context.startActivity(intentActivity);
			}
		}
	}


	/**
	 * Posts the event reminder on the high-importance event channel. The sound, vibration and
	 * lights defaults apply below API 26; from 26 on, the channel's settings govern.
	 */
	private void showNotification(Context context, PendingIntent intent, String text, String title, int id) {
		NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		String channelId = getChannelId(context, notifyManager);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
		builder.setSmallIcon(R.drawable.event_notification);
		builder.setContentIntent(intent);
		builder.setCategory(Notification.CATEGORY_EVENT);
		builder.setContentText(text);
		builder.setAutoCancel(true);		// dismissed when tapped
		builder.setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE|Notification.DEFAULT_LIGHTS);
		builder.setContentTitle(title);

		// The offset of 7 keeps event notifications clear of the fixed ids 1 to 4 and the save
		// notification's 6.
		int eventNotificationId = id+7;
		android.app.Notification buildNotification = builder.build();
		notifyManager.notify(eventNotificationId, buildNotification);
	}

	/**
	 * On API 26 and up it creates, or re-registers, the event channel and returns its id; below 26
	 * channels do not exist and the empty id is ignored. Registering a channel that already exists
	 * does not reset its importance, so the user's own channel settings remain.
	 */
	private String getChannelId(Context context, NotificationManager notifyManager) {
		String myId = "";

		if (android.os.Build.VERSION.SDK_INT >= 26) {
			String channelId = "com.jaldalor.shiftcal.event";
			String myName = context.getString(R.string.eventChannelName);
			String myDescr = context.getString(R.string.eventChannelDescription);
			int importance = android.app.NotificationManager.IMPORTANCE_HIGH;

			NotificationChannel mChannel = new NotificationChannel(channelId, myName, importance);
			mChannel.setDescription(myDescr);
			mChannel.enableVibration(true);
			mChannel.enableLights(true);
			notifyManager.createNotificationChannel(mChannel);
			myId = channelId;
		}

		return myId;
	}

	/**
	 * Refreshes the settings from "shiftCalSettings" on every call, then reloads the calendar file
	 * unless OverWatch.running is set; in that case the holders and dataValid are left as they
	 * are.
	 */
	private void loadData(Context context) {
		is24hour = DateFormat.is24HourFormat(context);
		SharedPreferences sp = context.getSharedPreferences("shiftCalSettings", 0);
		useSetAlarmClock = sp.getBoolean("useSetAlarmClock", true);
		notifyEvent = sp.getBoolean("notifyEvent", true);
		masterAlarmActive = sp.getBoolean("masterAlarmActive", true);
		classicView = sp.getBoolean("classicView", false);
		currentSlot = sp.getInt("currentSlot", 0);
		if (OverWatch.running) {
			return;
		}

		String currentFile = sp.getString("currentFile", "default.shft");
		dataValid = doInBackground(context, currentFile);
	}
	/**
	 * Runs synchronously on the calling thread. The four holders are cleared first, so after any
	 * failure they stay empty and false is returned.
	 */
	private boolean doInBackground(Context context, String currentFile) {
		problem = "";
		boolean status = false;
		FileInputStream fis = null;
		try {
			labelHolder.clear();
			eventHolder.clear();
			shiftHolder.clear();
			dateHolder.clear();

			if (currentSlot > 0) {
				// For example, slot 2 reads "cloud2.shft" from the non-local directory, while slot
				// 0 or below reads the named file from the local one.
				currentFile = "cloud" + currentSlot + ".shft";		// an active cloud slot is read from its local copy
			}
			File dir = getDir(context, currentSlot <= 0);
			File file = new File(dir, currentFile);

			fis = new FileInputStream(file);
			GZIPInputStream gzis = new GZIPInputStream(fis, 65536);
			problem = "Labels";
			DataInputStream stream = new DataInputStream(gzis);
			// The header is a zero marker byte followed by a version from 0 to 2. read() returns
			// -1 at the end of the stream, so an empty or truncated file fails this check and
			// loads nothing.
			int marker = stream.read();
			int version = stream.read();
			if ((marker == 0) && (version >= 0 && version <= 2)) {
				// The sections must be read in this order, labels, dates, events, shifts, because
				// they follow one another in the stream; problem is updated before each one so it
				// names the section that failed.
				labelHolder.loadData(stream, version);

				problem = "dateInfo";
				dateHolder.loadData(stream, version);

				problem = "events";
				eventHolder.loadData(stream, version, false);

				problem = "shifts";
				shiftHolder.loadData(stream, version);

				status = true;
				stream.close();
			}
		} catch (IOException e) {
		} finally {
			// An IOException, such as a missing file, leaves status false; the underlying file
			// stream is closed either way.
			Utils.closeQuietly(fis);
		}
		return status;
	}

	/**
	 * commit writes synchronously, so the values are stored before onReceive returns. A value of 1
	 * in either alarm time means none was found.
	 */
	private void saveAlarms(Context context) {
		SharedPreferences sp = context.getSharedPreferences("alarms", 0);
		SharedPreferences.Editor editor = sp.edit();

		editor.putLong("eventAlarm", alarmHolder.getEventAlarm());
		editor.putString("eventText", alarmHolder.getEventText());
		editor.putString("eventDescription", alarmHolder.getEventDescription());
		editor.putLong("labelAlarm", alarmHolder.getLabelAlarm());
		editor.putString("labelText", alarmHolder.getLabelText());

		editor.commit();
	}

	private File getDir(Context context, boolean local) {
		return Utils.getDir(context, local);
	}

	/**
	 * Picks the default alarm sound, falling back to the notification default and then the
	 * ringtone default, unless a sound is stored under "alarmAlert". With snooze off, both count
	 * and interval are 0, so no snooze button is offered; otherwise they default to 5 minutes and
	 * 3 snoozes.
	 */
	private void loadSettings(Context context) {
		alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		if (alert == null)
			alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		if (alert == null)
			alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		SharedPreferences sp = context.getSharedPreferences("alarms", 0);
		String temp = sp.getString("alarmAlert", alert.toString());
		if (temp == null)
			temp = alert.toString();

		currentAlert = Uri.parse(temp);
		message = sp.getString("message", context.getString(R.string.alarmActivity_defaultMessage));
		boolean snooze = sp.getBoolean("snooze", true);
		if (!snooze) {
			numberOfSnoozes = 0;
			snoozeInterval = 0;
		} else {
			snoozeInterval = sp.getInt("snoozeInterval", 5);
			numberOfSnoozes = sp.getInt("snoozeNumber", 3);
		}
	}
}
