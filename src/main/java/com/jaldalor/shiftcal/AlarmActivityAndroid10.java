/*
 * Shows a full-screen alarm or event screen that plays a ringtone, posts an ongoing notification
 * with Dismiss and optional Snooze actions, and shows a clock that updates each minute. onCreate
 * reads the launching intent and the saved settings, raises the alarm-stream volume, then either
 * starts the ringtone and the Timer task or reuses the ringtone already held in
 * OverWatch.ringtone. The on-screen buttons, notification broadcasts caught by MyReceiver, leaving
 * the screen and the Timer's timeout all end in end(). end() stops the sound, restores the volume,
 * removes the notification and finishes. A snooze schedules a broadcast to AlarmReceiver through
 * AlarmManager, and cancelSnooze cancels that same broadcast by rebuilding an identical
 * PendingIntent.
 */
package com.jaldalor.shiftcal;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.jaldalor.shiftcal.utils.Utils;

import java.util.Calendar;

public class AlarmActivityAndroid10 extends Activity implements View.OnClickListener {

	Button stop, snooze;
	Ringtone ringTone;
	String title, description;
	boolean isEvent = false; // if false it is an 'alarm' instead of an 'event',
								// meaning don't show title

	TextView textView, snoozeText, alarmTimeText;
	Calendar timeCal;
	AudioManager audioManager;
	int initialVolume;
	boolean useSetAlarmClock = true;
	Intent original;
	int currentMinute;
	boolean is24hour;
	/**
	 * -1 marks a first ring with no "snoozes" extra; onCreate then replaces it with
	 * numberOfSnoozes from settings.
	 */
	int snoozesRemaining = 0; // will make equal to number of snoozes
	String message = "";

	Context context;
	NotificationManager notificationManager;
	int volumePercent = 100;

	// constants
	int REQUEST_CODE_SNOOZE = 254;
	int REQUEST_CODE_DISMISS = 255;
	int REQUEST_CODE_OPEN = 256;
	int REQUEST_CODE_ALARM = 257;
	int REQUEST_CODE_EVENT = 258;
	
	/**
	 * 15 * 1000 * 60 = 900,000 ms, measured by Timer from the moment it starts.
	 */
	long MAX_ALARM_TIME = 15 * 1000 * 60; //time above which to disable alarm ring if nobody has dismissed it

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// When the orientation helper returns false, nothing below runs, so no receiver, ringtone
		// or notification is set up.
		if (!Utils.setOrientation(this))
			return;
		Intent intent = getIntent();

		// A "cancel" extra closes the screen at once, before any sound or notification starts.
		if (intent.getBooleanExtra("cancel", false) == true) {
			this.finish();
			return;
		}
		title = intent.getStringExtra("title");
		description = intent.getStringExtra("description");
		isEvent = intent.getBooleanExtra("isEvent", false);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Before posting its own notification with id 2, removes the notification id for this kind
		// of ring (4 for events, 3 for alarms).
		if (isEvent)
			notificationManager.cancel(4);
		else
			notificationManager.cancel(3);

		IntentFilter filter = new IntentFilter("com.jaldalor.shiftcal.DISMISS_ALARM");
		filter.addAction("com.jaldalor.shiftcal.SNOOZE_BUTTON");
		myReceiver = new MyReceiver();
		// Catches the broadcasts sent by the notification's Dismiss and Snooze actions built in
		// createNotification.
		registerReceiver(myReceiver, filter);

		// These flags let the screen appear over the lock screen, wake the display and keep it on
		// while ringing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		setContentView(R.layout.alarmlayout);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Captured before setVolume changes the stream, so end() can put the user's volume back.
		initialVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM); // will
																					// restore
																					// to
																					// this
		original = getIntent();
		snoozesRemaining = original.getIntExtra("snoozes", -1);

		textView = (TextView) findViewById(R.id.alarmText);
		snoozeText = (TextView) findViewById(R.id.snoozeLeftText);
		alarmTimeText = (TextView) findViewById(R.id.alarmTime);

		setFinishOnTouchOutside(false); // prevent accidental dismissal

		stop = (Button) findViewById(R.id.stop);
		stop.setOnClickListener(this);

		snooze = (Button) findViewById(R.id.snooze);
		snooze.setOnClickListener(this);

		alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		// Falls back from the alarm sound to the notification sound, then to the ringtone.
		// loadSettings needs alert set, because it uses it as the default URI.
		if (alert == null) {
			alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}
		if (alert == null) {
			// alert is null, using backup
			alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		}

		loadSettings();

		setVolume(volumePercent);
		if (snoozesRemaining == -1) snoozesRemaining = numberOfSnoozes;

		if (snoozesRemaining == 0) snooze.setVisibility(View.GONE);

		// pull time information for time visualization
		timeCal = Calendar.getInstance();
		is24hour = DateFormat.is24HourFormat(this);
		StringBuilder timeString = new StringBuilder();

		// Example: at 14:07 the 24-hour form shows "14:07" and the 12-hour form shows "2:07" plus
		// the pm string. Timer.onProgressUpdate repeats this formatting.
		if (is24hour)
			timeString.append(timeCal.get(Calendar.HOUR_OF_DAY));
		else
			timeString.append(timeCal.get(Calendar.HOUR));

		timeString.append(":");
		currentMinute = timeCal.get(Calendar.MINUTE);
		if (currentMinute < 10) timeString.append("0");
		timeString.append(currentMinute);
		if (!is24hour)
		{
			if (timeCal.get(Calendar.HOUR_OF_DAY) > 11)
				timeString.append(" " + getString(R.string.pm));
			else
				timeString.append(" " + getString(R.string.am));
		}
		alarmTimeText.setText(timeString.toString());

		if (isEvent)
			textView.setText(title + "\n\n" + description);
		else
			textView.setText(description);

		snoozeText.setText(getString(R.string.alarmActivity_snoozesRemaining, snoozesRemaining));

		// Tries the user's chosen sound first, then the default. If neither loads, a toast is
		// shown and onCreate returns with no sound, no notification and no Timer.
		ringTone = RingtoneManager.getRingtone(this, currentAlert);

		if (ringTone == null) ringTone = RingtoneManager.getRingtone(this, alert);
		if (ringTone == null) {
			Toast.makeText(this, R.string.error_problem, Toast.LENGTH_SHORT).show();
			return;
		}
		// Alarm usage routes playback through the alarm stream whose volume setVolume adjusted.
		AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build();
		ringTone.setAudioAttributes(attributes);

		// The Snooze action is offered only while snoozes remain.
		createNotification(isEvent, title, description, snoozesRemaining > 0);

		// If a ringtone from an earlier instance is still held in the shared field, it is adopted
		// rather than starting a second one, so end() stops the sound that is actually playing.
		// The Timer then is not started.
		if (OverWatch.ringtone != null) {
			ringTone = OverWatch.ringtone;
		} else {
			ringTone.play();
			timerTask = new Timer().execute(); // make it visual
			OverWatch.ringtone = ringTone;
		}

	}

	@Override
	protected void onDestroy() {
		// The null check covers both an onCreate that returned before registering and a second
		// call.
		if (myReceiver != null) {
			unregisterReceiver(myReceiver);
			myReceiver = null;
		}
		super.onDestroy();
	}

	/**
	 * The two broadcast PendingIntents carry only an action and are caught by MyReceiver. Their
	 * distinct request codes keep one from replacing another under FLAG_UPDATE_CURRENT.
	 */
	private void createNotification(boolean isEvent, String title, String description, boolean doSnooze) {
		Intent dismissIntent = new Intent();
		dismissIntent.setAction("com.jaldalor.shiftcal.DISMISS_ALARM");
		PendingIntent dismissBroadcast = PendingIntent.getBroadcast(this, REQUEST_CODE_DISMISS, dismissIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Intent onClickIntent = new Intent();
		onClickIntent.setAction("com.jaldalor.shiftcal.SNOOZE_BUTTON");
		PendingIntent snoozeClickPendingIntent = PendingIntent.getBroadcast(this, REQUEST_CODE_SNOOZE, onClickIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Intent openIntent = new Intent(this, AlarmActivityAndroid10.class);
		openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent onOpenPendingIntent = PendingIntent.getActivity(this, REQUEST_CODE_OPEN, openIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		String channelId = getChannelId(notificationManager);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
		// setup icon on notification bar
		if (isEvent)
			builder.setSmallIcon(R.drawable.event_notification);
		else
			builder.setSmallIcon(R.drawable.alarm_notification);
		builder.setContentIntent(onOpenPendingIntent);
		if (isEvent)
			builder.setContentText(description);
		else
			builder.setContentText(title);
		// Ongoing and not auto-cancelled, so the notification stays until end() cancels id 2.
		builder.setAutoCancel(false);
		builder.setOngoing(true);
		builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS); // use
																							// defaults
		// handle notification button presses
		if (doSnooze) builder.addAction(R.drawable.alarm_notification, getString(R.string.alarmSettings_snooze), snoozeClickPendingIntent);
		builder.addAction(R.drawable.cancel, getString(R.string.alarmActivity_dismiss), dismissBroadcast);

		if (isEvent)
			builder.setContentTitle(title);
		else
			builder.setContentTitle(getString(R.string.calendarSettings_alarm));

		Notification notification = builder.build();
		notificationManager.notify(2, notification);
	}

	/**
	 * Below API 26 returns an empty id. Otherwise it registers the channel on every call;
	 * re-creating an existing channel id does not change the importance the user already has.
	 */
	private String getChannelId(NotificationManager notificationManager) {
		String channelId;
		// Create the NotificationChannel, but only on API 26+
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return "";
		} else {
			CharSequence name = getString(R.string.alarmChannelName);
			String description = getString(R.string.alarmChannelDescription);
			// Low importance keeps the notification silent, because the sound comes from the
			// ringtone this activity plays.
			int importance = NotificationManager.IMPORTANCE_LOW;
			channelId = "com.jaldalor.shiftcal.alarm";
			NotificationChannel channel = new NotificationChannel(channelId, name, importance);
			channel.setDescription(description);
			// Register the channel with the system. You can't change the
			// importance or
			// other notification behaviors after this.
			notificationManager.createNotificationChannel(channel);
		}
		return channelId;
	}

	// loads alarm settings
	private void loadSettings() {
		SharedPreferences mSharedPreferences = getSharedPreferences("shiftCalSettings", Context.MODE_PRIVATE);
		useSetAlarmClock = mSharedPreferences.getBoolean("useSetAlarmClock", true);

		SharedPreferences settings = getSharedPreferences("alarms", Context.MODE_PRIVATE);
		String alertString = settings.getString("alarmAlert", alert.toString());
		message = settings.getString("message", getString(R.string.alarmActivity_defaultMessage));

		if (alertString == null) alertString = alert.toString(); // backup
		currentAlert = Uri.parse(alertString);

		volumePercent = settings.getInt("volume", 100);
		boolean snooze = settings.getBoolean("snooze", true);
		// With snoozing turned off, both counts are zero, so onCreate hides the Snooze button and
		// createNotification omits the Snooze action.
		if (!snooze) {
			numberOfSnoozes = 0;
			snoozeInterval = 0;
			return;
		}
		snoozeInterval = settings.getInt("snoozeInterval", 5);
		numberOfSnoozes = settings.getInt("snoozeNumber", 3);

	}

	Uri alert;

	int snoozeInterval, numberOfSnoozes;
	Uri currentAlert;

	@Override
	public void onBackPressed() {
		// we shall do nothing
	}

	AsyncTask timerTask;
	/**
	 * Written by the background loop and by end() on the UI thread, hence volatile.
	 */
	volatile boolean running = false;

	/**
	 * Polls once per second in the background. It stops when running is cleared, or it calls end()
	 * once the alarm has rung longer than MAX_ALARM_TIME.
	 */
	public class Timer extends AsyncTask<Void, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			running = true;
			long finishTime = System.currentTimeMillis();
			while (true) {
				try {
					Thread.sleep(1000);
					if (!running) return false;
					long currentTime = System.currentTimeMillis();
					if (currentTime - finishTime > MAX_ALARM_TIME)
					{
						end();
						return false;
					}
				} catch (InterruptedException e) {}
				
				// The 200 is ignored; each publish just triggers onProgressUpdate on the UI
				// thread.
				publishProgress(200);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... v) {
			super.onProgressUpdate(v);

			timeCal = Calendar.getInstance();
			StringBuilder timeString = new StringBuilder();

			int minute = timeCal.get(Calendar.MINUTE);
			// Ticks come every second, but the label is rebuilt only when the minute changes.
			if (minute == currentMinute) return; // no updates needed

			currentMinute = minute;
			// update time strings

			if (is24hour)
				timeString.append(timeCal.get(Calendar.HOUR_OF_DAY));
			else
				timeString.append(timeCal.get(Calendar.HOUR));

			timeString.append(":");
			if (currentMinute < 10) timeString.append("0");
			timeString.append(currentMinute);
			if (!is24hour)
			{
				if (timeCal.get(Calendar.HOUR_OF_DAY) > 11)
					timeString.append(" " + getString(R.string.pm));
				else
					timeString.append(" " + getString(R.string.am));
			}
			alarmTimeText.setText(timeString.toString());
		}

		@Override
		protected void onPostExecute(Boolean cont) {
			super.onPostExecute(cont);

		}
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Leaving the screen, for example with Home, counts as a snooze while snoozes remain.
		// Otherwise it counts as a dismissal that also cancels any pending snooze.
		if (snoozesRemaining > 0)
			snooze();
		else {
			Toast.makeText(context, getString(R.string.alarmActivity_alarmDismissed), Toast.LENGTH_SHORT).show();

			cancelSnooze();
		}
		end();
	}

	private MyReceiver myReceiver;

	// handles the dismiss and snooze actions from the notification
	class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// The two checks are independent, and each ends the activity after acting.
			if (intent.getAction().equalsIgnoreCase("com.jaldalor.shiftcal.DISMISS_ALARM")) {
				Toast.makeText(context, getString(R.string.alarmActivity_alarmDismissed), Toast.LENGTH_SHORT).show();
				cancelSnooze();
				end();
			}
			if (intent.getAction().equalsIgnoreCase("com.jaldalor.shiftcal.SNOOZE_BUTTON")) {
				snooze();
				end();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == snooze) {
			snooze();
		}
		if (v == stop) {
			cancelSnooze();
			Toast.makeText(context, getString(R.string.alarmActivity_alarmDismissed), Toast.LENGTH_SHORT).show();
		}
		// Both buttons end the activity; any other view does too.
		end();
	}

	/**
	 * Rebuilds a PendingIntent with the same target, action and request code used by snooze().
	 * Extras do not take part in PendingIntent matching, so this one refers to the scheduled
	 * snooze, and cancel() voids it.
	 */
	private void cancelSnooze() {
		Intent intent = new Intent(this, AlarmReceiver.class);
		intent.setAction("com.jaldalor.shiftcal.ALARM_SNOOZE");
		PendingIntent sender = PendingIntent.getBroadcast(this, isEvent ? REQUEST_CODE_EVENT : REQUEST_CODE_ALARM, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		sender.cancel();
	}

	// take action to snooze
	private void snooze() {
		// set new alarm for the new time

		Calendar timeToTrigger = Calendar.getInstance();
		// Example: with the default interval of 5 at 14:07, the snooze is scheduled for 14:12.
		timeToTrigger.add(Calendar.MINUTE, snoozeInterval);
		Resources res = context.getResources();
		Toast.makeText(this, res.getQuantityString(R.plurals.snoozeTime, snoozeInterval, snoozeInterval), Toast.LENGTH_SHORT).show();
		Intent intent = new Intent(this, AlarmReceiver.class);
		intent.setAction("com.jaldalor.shiftcal.ALARM_SNOOZE");
		intent.putExtra("text", original.getStringExtra("text"));
		intent.putExtra("title", title);
		intent.putExtra("description", description);
		// Passes on the current snoozesRemaining so the next ring can reuse the count instead of
		// reloading it from settings.
		intent.putExtra("snoozes", snoozesRemaining);
		intent.putExtra("isEvent", isEvent);
		PendingIntent sender = PendingIntent.getBroadcast(this, isEvent ? REQUEST_CODE_EVENT : REQUEST_CODE_ALARM, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// Get the AlarmManager service
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		Utils.setAlarm(am, sender, timeToTrigger.getTimeInMillis(), useSetAlarmClock);
	}

	private void end() {
		// If this instance has no ringtone, the shared one is used so that sound is still stopped.
		// The shared field is then cleared so the next ring plays afresh.
		if (ringTone == null) ringTone = OverWatch.ringtone;
		if (ringTone != null) ringTone.stop();
		OverWatch.ringtone = null;
		// Clearing running makes the Timer loop return within about one second.
		running = false;
		restoreOriginalVolume();
		notificationManager.cancel(2);
		finish();
	}

	private void restoreOriginalVolume() {
		audioManager.setStreamVolume(AudioManager.STREAM_ALARM, initialVolume, 0);
	}

	private void setVolume(int percentage) {
		float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		// Example: maximum 7 at 60% gives 4.2, which the cast truncates to 4.
		float realVolume = maxVolume / 100 * percentage;

		audioManager.setStreamVolume(AudioManager.STREAM_ALARM, (int) realVolume, 0);
	}

}
