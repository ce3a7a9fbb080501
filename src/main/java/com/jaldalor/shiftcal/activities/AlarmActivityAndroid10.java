/*
 * Shows an alarm or event alert over the lock screen, plays a ringtone at a configured
 * alarm-stream volume, and lets the user stop or snooze it with the buttons, the volume keys, by
 * leaving the screen, or from actions on an ongoing notification. onCreate reads the launching
 * intent and saved settings, fills the time and message views, posts the notification and starts a
 * background Timer that redraws the clock each minute and ends the alarm after fifteen minutes.
 * Each stop, snooze and timeout path calls end(), which stops the ringtone shared through
 * OverWatch.ringtone, restores the volume captured at start, removes the notification and
 * finishes. Snoozing schedules an AlarmReceiver broadcast whose PendingIntent cancelSnooze()
 * rebuilds and cancels.
 */
package com.jaldalor.shiftcal.activities;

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
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.core.app.NotificationCompat;

import com.jaldalor.shiftcal.Constants;
import com.jaldalor.shiftcal.OverWatch;
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.receivers.AlarmReceiver;
import com.jaldalor.shiftcal.utils.Utils;

import java.util.Calendar;

public class AlarmActivityAndroid10 extends ComponentActivity implements View.OnClickListener {
    TextView textView;
    TextView alarmTimeText;
    TextView snoozeText;
    Button stop;
    Button snooze;
    Uri alert;
    AudioManager audioManager;
    /**
     * Alarm-stream volume read before setVolume changes it, so end() can put it back.
     */
    int initialVolume;
    boolean is24hour;
    Calendar timeCal;
    int currentMinute;
    /**
     * Same intent as getIntent(); snooze() copies its "text" extra onto the snooze broadcast.
     */
    Intent original;
    Ringtone ringTone;
    NotificationManager notificationManager;
    AsyncTask timerTask;
    Context context;
    String title;
    String description;
    boolean isEvent = false;
    /**
     * Passed to Utils.setAlarm when scheduling a snooze; read from the "shiftCalSettings"
     * preferences, defaulting to true.
     */
    boolean useSetAlarmClock = true;

    int snoozeInterval;
    int numberOfSnoozes;
    /**
     * Holds -1 after onCreate reads the intent when no "snoozes" extra was passed, and is then
     * replaced by the configured count.
     */
    int snoozesRemaining = 0;
    String message = "";
    Uri currentAlert;
    int volumePercent = 100;
    /**
     * Distinct request codes keep the snooze, dismiss and open PendingIntents from replacing one
     * another; snooze() and cancelSnooze() must pick the same one of ALARM or EVENT so they match.
     */
    int REQUEST_CODE_SNOOZE = 254;
    int REQUEST_CODE_DISMISS = 255;
    int REQUEST_CODE_OPEN = 256;
    int REQUEST_CODE_ALARM = 257;
    int REQUEST_CODE_EVENT = 258;

    /**
     * 15 * 60 * 1000 = 900000 ms, measured by Timer from when it starts running.
     */
    long MAX_ALARM_TIME = 15 * 60 * 1000;
    private MyReceiver myReceiver;
    /**
     * Volatile because the Timer loop reads it on a background thread while end() clears it.
     */
    volatile boolean running = false;
    /**
     * Set in onCreate and compared in onUserLeaveHint to ignore leave hints in the first 500 ms.
     */
    long alarmStarted = 0;

    /** Called when the activity is first created. */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        EdgeToEdge.enable(this);

        // When Utils.setOrientation returns false onCreate stops here, before the receiver is
        // registered, which is why onDestroy checks myReceiver for null.
        if (!Utils.setOrientation(this)) return;

        alarmStarted = System.currentTimeMillis();
        Intent intent = getIntent();

        // A launch with the "cancel" extra just closes the screen without sound, notification or
        // receiver.
        if (intent.getBooleanExtra("cancel", false)) {
            finish();
            return;
        }

        title = intent.getStringExtra("title");
        description = intent.getStringExtra("description");
        isEvent = intent.getBooleanExtra("isEvent", false);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears whichever earlier notification matches the kind of alert, before this screen
        // posts its own under NOTIFICATION_ID_ALARM.
        if (isEvent) {
            notificationManager.cancel(Constants.NOTIFICATION_ID_ANDROID10EVENT);
        } else {
            notificationManager.cancel(Constants.NOTIFICATION_ID_ANDROID10ALARM);
        }

        IntentFilter filter = new IntentFilter("com.jaldalor.shiftcal.DISMISS_ALARM");
        filter.addAction("com.jaldalor.shiftcal.SNOOZE_BUTTON");
        myReceiver = new MyReceiver();
        // Listens for the dismiss and snooze actions that the notification buttons broadcast; not
        // exported, so other apps cannot send to it.
        registerReceiver(myReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        // Lets the alarm appear over the lock screen, wake the display and keep it on while
        // ringing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.alarmlayout);

        //disable the use of the back button
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

            }
        });

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Must run before setVolume below, or the volume restored by end() would be the alarm
        // volume instead of the user's.
        initialVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);

        original = getIntent();
        snoozesRemaining = original.getIntExtra("snoozes", -1);

        textView = findViewById(R.id.alarmText);
        snoozeText = findViewById(R.id.snoozeLeftText);
        alarmTimeText = findViewById(R.id.alarmTime);

        //don't close the alarm when touching outside of it
        setFinishOnTouchOutside(false);

        //set up the stop button
        stop = findViewById(R.id.stop);
        stop.setOnClickListener(this);

        //set up the snooze button
        snooze = findViewById(R.id.snooze);
        snooze.setOnClickListener(this);

        // Falls back from the default alarm sound to the notification sound and then the ringtone,
        // so loadSettings has a default URI to use.
        alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (alert == null) {
            alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        if (alert == null) {
            alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }

        // Needs alert already resolved, since alert.toString() is the default for the saved
        // "alarmAlert" value.
        loadSettings();

        setVolume(volumePercent);

        //If no snooze count was passed in then use the configured number of snoozes
        if (snoozesRemaining == -1) {
            snoozesRemaining = numberOfSnoozes;
        }

        //If snoozes is zero then hide the button
        if (snoozesRemaining == 0) {
            snooze.setVisibility(View.GONE);
        }

        // In 12-hour mode 13:05 gives HOUR 1 and prints "1:05" plus the pm string; midnight gives
        // HOUR 0, printed as 12 with the am string.
        timeCal = Calendar.getInstance();
        is24hour = DateFormat.is24HourFormat(this);
        StringBuilder timeText = new StringBuilder();
        if (is24hour) {
            timeText.append(timeCal.get(Calendar.HOUR_OF_DAY));
        } else {
            timeText.append(timeCal.get(Calendar.HOUR) == 0 ? 12 : timeCal.get(Calendar.HOUR));
        }
        timeText.append(":");

        currentMinute = timeCal.get(Calendar.MINUTE);
        if (currentMinute < 10) {
            timeText.append("0");
        }
        timeText.append(currentMinute);
        if (!is24hour) {
            if (timeCal.get(Calendar.HOUR_OF_DAY) > 11) {
                timeText.append(" " + getString(R.string.pm));
            } else {
                timeText.append(" " + getString(R.string.am));
            }
        }

        alarmTimeText.setText(timeText.toString());

        if (isEvent) {
            // Events show title and description separated by a blank line; alarms show only the
            // description.
            textView.setText(title + "\n\n" + description);
        } else {
            textView.setText(description);
        }

        snoozeText.setText(getString(R.string.alarmActivity_snoozesRemaining, snoozesRemaining));

        // Tries the saved sound first, then the default alert resolved above.
        ringTone = RingtoneManager.getRingtone(this, currentAlert);

        if (ringTone == null) {
            ringTone = RingtoneManager.getRingtone(this, alert);
        }

        // With no playable sound the setup stops here: no notification is posted and no Timer is
        // started.
        if (ringTone == null) {
            Toast.makeText(this, R.string.error_problem, Toast.LENGTH_SHORT).show();
            return;
        }

        AudioAttributes.Builder attr = new AudioAttributes.Builder();
        // USAGE_ALARM plays the sound on the alarm stream whose volume setVolume adjusted.
        ringTone.setAudioAttributes(attr.setUsage(AudioAttributes.USAGE_ALARM).build());
        createNotification(isEvent, title, description, snoozesRemaining > 0);

        //only play the ringtone if we aren't already alerting
        if (OverWatch.ringtone == null) {
            ringTone.play();
            running = true;
            timerTask = new Timer().execute();

            OverWatch.ringtone = ringTone;
        } else {
            // Another alert is already sounding, so this screen adopts that ringtone; end() then
            // stops the one actually playing, and no second Timer is started.
            ringTone = OverWatch.ringtone;
        }
    }

    @Override
    protected void onDestroy() {
        // Null when onCreate returned before registering, and after the first unregister.
        if (myReceiver != null) {
            unregisterReceiver(myReceiver);
            myReceiver = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A volume key snoozes and ends the alarm only when snoozes remain; it is consumed either
        // way, so the keys never change the volume during an alarm.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (snoozesRemaining > 0) {
                    snooze();
                    end();
                }

                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Builds the ongoing notification whose actions broadcast to MyReceiver; the snooze action is
     * added only when isSnoozeVisible is true, matching the hidden snooze button.
     */
    private void createNotification(boolean isEvent, String title, String description, boolean isSnoozeVisible) {
        Intent intent = new Intent();
        intent.setAction("com.jaldalor.shiftcal.DISMISS_ALARM");
        PendingIntent pendingIntentDismiss = PendingIntent.getBroadcast(this, REQUEST_CODE_DISMISS, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        intent = new Intent();
        intent.setAction("com.jaldalor.shiftcal.SNOOZE_BUTTON");
        PendingIntent pendingIntentSnooze = PendingIntent.getBroadcast(this, REQUEST_CODE_SNOOZE, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent notificationIntent = new Intent(this, AlarmActivityAndroid10.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tapping the notification body opens this activity again through a new intent that
        // carries no extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, REQUEST_CODE_OPEN, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String channelId = getChannelId(notificationManager);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        if (isEvent) {
            builder.setSmallIcon(R.drawable.event_notification);
        } else {
            builder.setSmallIcon(R.drawable.alarm_notification);
        }
        builder.setContentIntent(contentIntent);
        if (isEvent) {
            builder.setContentText(description);
        } else {
            builder.setContentText(title);
        }

        // The notification is ongoing and does not clear on tap. Only the cancel in end() removes
        // it.
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

        if (isSnoozeVisible) {
            builder.addAction(R.drawable.alarm_notification, getString(R.string.alarmSettings_snooze), pendingIntentSnooze);
        }
        builder.addAction(R.drawable.cancel, getString(R.string.alarmActivity_dismiss), pendingIntentDismiss);
        if (isEvent) {
            builder.setContentTitle(title);
        } else {
            builder.setContentTitle(getString(R.string.calendarSettings_alarm));
        }
        Notification notification = builder.build();
        // Posted under NOTIFICATION_ID_ALARM, the id end() cancels.
        notificationManager.notify(Constants.NOTIFICATION_ID_ALARM, notification);
    }

    /**
     * Returns the channel id for the builder, creating the channel each call on Android 8+;
     * creating an existing channel again leaves its importance as it was.
     */
    private String getChannelId(NotificationManager notificationManager) {
        // create the channel only if we are on android 8+. Earlier versions just used the setDefaults above
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return "";
        }

        String channelId = "com.jaldalor.shiftcal.alarm";
        String channelName = getString(R.string.alarmChannelName);
        String channelDescription = getString(R.string.alarmChannelDescription);

        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setDescription(channelDescription);
        notificationManager.createNotificationChannel(notificationChannel);
        return channelId;
    }

    /**
     * Reads the sound, message, volume and snooze settings; turning snooze off forces both
     * numberOfSnoozes and snoozeInterval to 0, which later hides the snooze button.
     */
    private void loadSettings() {
        SharedPreferences prefs = getSharedPreferences("shiftCalSettings", Context.MODE_PRIVATE);
        useSetAlarmClock = prefs.getBoolean("useSetAlarmClock", true);

        prefs = getSharedPreferences("alarms", Context.MODE_PRIVATE);
        String alarmAlert = prefs.getString("alarmAlert", alert.toString());
        message = prefs.getString("message", getString(R.string.alarmActivity_defaultMessage));
        currentAlert = Uri.parse(alarmAlert != null ? alarmAlert : alert.toString());
        volumePercent = prefs.getInt("volume", 100);
        boolean snooze = prefs.getBoolean("snooze", true);

        if (!snooze) {
            numberOfSnoozes = 0;
            snoozeInterval = 0;
        } else {
            snoozeInterval = prefs.getInt("snoozeInterval", 5);
            numberOfSnoozes = prefs.getInt("snoozeNumber", 3);
        }

    }

    /*
    On Android 15+ calls to onUserLeaveHint within 500 ms of the alarm starting are ignored.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        // On Android 15+ a leave hint within 500 ms of onCreate is ignored, so the alarm is not
        // snoozed or dismissed the moment it opens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            long diff = System.currentTimeMillis() - alarmStarted;

            if (diff < 500) return;
        }

        // Leaving the screen snoozes while snoozes remain, otherwise it dismisses and cancels any
        // pending snooze; both then end the alarm.
        if (snoozesRemaining > 0) {
            snooze();
        } else {
            Toast.makeText(context, getString(R.string.alarmActivity_alarmDismissed), Toast.LENGTH_SHORT).show();
            cancelSnooze();
        }

        end();
    }

    @Override
    public void onClick(View v) {
        // Any click, from either button or another view with this listener, ends the alarm; only
        // the stop button also cancels a pending snooze.
        if (v == snooze) {
            snooze();
        }
        if (v == stop) {
            cancelSnooze();
            Toast.makeText(context, getString(R.string.alarmActivity_alarmDismissed), Toast.LENGTH_SHORT).show();
        }
        end();
    }

    /**
     * Rebuilds a PendingIntent matching the one from snooze() (same component, action and request
     * code; extras do not take part in matching) and cancels it, so a scheduled snooze broadcast
     * can no longer be sent.
     */
    private void cancelSnooze() {
        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.setAction("com.jaldalor.shiftcal.ALARM_SNOOZE");
        PendingIntent sender = PendingIntent.getBroadcast(this, isEvent ? REQUEST_CODE_EVENT : REQUEST_CODE_ALARM, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        sender.cancel();
    }

    /**
     * Schedules an AlarmReceiver broadcast snoozeInterval minutes from now, e.g. 5 minutes after
     * 7:00 is 7:05, carrying the title, description, kind and snoozesRemaining as it is.
     */
    private void snooze() {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, snoozeInterval);

        Toast.makeText(this, getResources().getQuantityString(R.plurals.snoozeTime, snoozeInterval, snoozeInterval), Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.setAction("com.jaldalor.shiftcal.ALARM_SNOOZE");
        intent.putExtra("text", original.getStringExtra("text"));
        intent.putExtra("title", title);
        intent.putExtra("description", description);
        int snoozeCount = snoozesRemaining;
        intent.putExtra("snoozes", snoozeCount);
        intent.putExtra("isEvent", isEvent);
        int requestCode = isEvent ? REQUEST_CODE_EVENT : REQUEST_CODE_ALARM;
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending snooze with the same
        // request code instead of making a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Utils.setAlarm(alarmManager, pendingIntent, time.getTimeInMillis(), useSetAlarmClock);
    }

    /**
     * Common exit for dismiss, snooze and timeout: stops the sound, clears the shared ringtone so
     * the next alert plays again, restores volume and removes the notification before finishing.
     */
    private void end() {
        // Covers a screen whose own ringtone was not created by falling back to the one shared
        // through OverWatch.
        if (ringTone == null) {
            ringTone = OverWatch.ringtone;
        }
        if (ringTone != null) {
            ringTone.stop();
        }
        OverWatch.ringtone = null;

        running = false;
        restoreOriginalVolume();
        notificationManager.cancel(Constants.NOTIFICATION_ID_ALARM);
        finish();
    }

    private void restoreOriginalVolume() {
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, initialVolume, 0);
    }

    /**
     * Maps a percentage onto the stream's steps and truncates, e.g. max 7 at 50 percent gives 3.5,
     * set as 3; 100 percent gives 7.
     */
    private void setVolume(int volume) {
        float max = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        float newVolume = max / 100f * volume;
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, (int) newVolume, 0);
    }

    /**
     * Background loop that wakes every second until running is cleared, publishing progress so the
     * UI thread can redraw the clock.
     */
    public class Timer extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            long start = System.currentTimeMillis();

            while (true) {
                try {
                    // An interrupted sleep is swallowed and the loop simply checks again.
                    Thread.sleep(1000);

                    if (!running) {
                        break;
                    }

                    long diff = System.currentTimeMillis() - start;

                    // Ends the alarm once more than 900000 ms have passed since the loop began.
                    if (diff > MAX_ALARM_TIME) { //turn off alarm after 15 minutes if the user doesn't stop it
                        end();
                        return false;
                    }

                } catch (InterruptedException e) {

                }
                // Sent once per second; onProgressUpdate only redraws when the minute has changed.
                publishProgress(200);
            }
            return false;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            timeCal = Calendar.getInstance();
            StringBuilder timeText = new StringBuilder();

            int minute = timeCal.get(Calendar.MINUTE);
            // Skips the rebuild while the minute matches the last one shown, so the text changes
            // once a minute.
            if (minute == currentMinute) {
                return;
            }

            currentMinute = minute;

            if (is24hour) {
                timeText.append(timeCal.get(Calendar.HOUR_OF_DAY));
            } else {
                timeText.append(timeCal.get(Calendar.HOUR) == 0 ? 12 : timeCal.get(Calendar.HOUR));
            }
            timeText.append(":");

            if (minute < 10) {
                timeText.append("0");
            }
            timeText.append(minute);

            if (!is24hour) {
                if (timeCal.get(Calendar.HOUR_OF_DAY) > 11) {
                    timeText.append(" " + getString(R.string.pm));
                } else {
                    timeText.append(" " + getString(R.string.am));
                }
            }

            alarmTimeText.setText(timeText.toString());
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Handles the notification actions: dismiss behaves like the stop button, snooze like the
     * snooze button, and both end the alarm.
     */
    class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equalsIgnoreCase("com.jaldalor.shiftcal.DISMISS_ALARM")) {
                Toast.makeText(context, getString(R.string.alarmActivity_alarmDismissed), Toast.LENGTH_SHORT).show();
                cancelSnooze();
                end();
            }

            // Snoozes without checking snoozesRemaining; the action is only on the notification
            // when snoozes remained at creation.
            if (intent.getAction().equalsIgnoreCase("com.jaldalor.shiftcal.SNOOZE_BUTTON")) {
                snooze();
                end();
            }
        }
    }
}
