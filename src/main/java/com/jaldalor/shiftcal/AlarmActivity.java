/*
 * Shows a full-screen alarm or event screen over the lock screen, plays the chosen alarm sound at
 * a configured volume and posts an ongoing notification with snooze and dismiss actions. onCreate
 * reads the launch intent and the "alarms" preferences, fills the views, then starts the sound and
 * a Timer task only when OverWatch holds no ringtone yet. Every exit path (buttons, notification
 * broadcasts, leaving the screen, the 15-minute limit) reaches end(), which stops the sound,
 * restores the alarm volume, removes the notification and finishes. snooze() reschedules
 * AlarmReceiver through AlarmManager, and cancelSnooze() cancels that same PendingIntent.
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

public class AlarmActivity extends Activity implements View.OnClickListener {
    /**
     * Launch intent, kept so snooze() can copy its "text" extra into the rescheduled alarm.
     */
    Intent original;
    Context context;
    Uri alert;
    /**
     * Sound actually played: the saved "alarmAlert" preference, or alert when no preference is
     * stored.
     */
    Uri currentAlert;
    TextView textView;
    TextView snoozeText;
    TextView alarmTimeText;
    Button snooze;
    Button stop;
    /**
     * Alarm stream volume read before setVolume changes it, so restoreOriginalVolume can put it
     * back.
     */
    int initialVolume;
    int volumePercent = 100;
    int snoozesRemaining = 0;
    /**
     * Minute last shown in alarmTimeText; the Timer redraws the clock only when the minute differs
     * from it.
     */
    int currentMinute;
    NotificationManager notificationManager;
    Ringtone ringTone;
    AudioManager audioManager;
    int numberOfSnoozes;
    int snoozeInterval;
    Calendar timeCal;
    String message = "";
    boolean is24hour;

    /**
     * Snooze and dismiss codes key the notification broadcasts; alarm and event codes keep a
     * pending alarm snooze and a pending event snooze as separate PendingIntents.
     */
    int REQUEST_CODE_SNOOZE = 254;
    int REQUEST_CODE_DISMISS = 255;
    int REQUEST_CODE_OPEN = 256;
    int REQUEST_CODE_ALARM = 257;
    int REQUEST_CODE_EVENT = 258;
    /**
     * 15 * 60 * 1000 = 900000 ms, after which the Timer ends the alarm by itself.
     */
    long MAX_ALARM_TIME = 15 * 60 * 1000;//15 minutes
    /**
     * Volatile because end() writes it and the Timer reads it on its background thread to decide
     * when to stop looping.
     */
    volatile boolean running = false;

    String title = "";
    String description = "";
    boolean isEvent = false;

    private MyReceiver myReceiver;

    AsyncTask timerTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        // Stops setup early when Utils.setOrientation returns false.
        if (!Utils.setOrientation(this)) return;
        Intent startupIntent = getIntent();
        // An intent with "cancel" set closes the screen at once, before any receiver, sound or
        // notification is set up.
        if (startupIntent.getBooleanExtra("cancel", false)) {
            finish();
            return;
        }
        title = startupIntent.getStringExtra("title");
        description = startupIntent.getStringExtra("description");


        IntentFilter myFilter = new IntentFilter("com.jaldalor.shiftcal.DISMISS_ALARM");
        myFilter.addAction("com.jaldalor.shiftcal.SNOOZE_BUTTON");
        myReceiver = new MyReceiver();
        // Lets the notification's snooze and dismiss buttons reach this running activity;
        // onDestroy unregisters it.
        registerReceiver(myReceiver, myFilter);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.alarmlayout);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        initialVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);

        original = getIntent();
        // -1 marks a first ring with no "snoozes" extra; it is replaced by the configured count
        // once loadSettings has run.
        snoozesRemaining = original.getIntExtra("snoozes", -1);
        textView = (TextView) findViewById(R.id.alarmText);
        snoozeText = (TextView) findViewById(R.id.snoozeLeftText);
        alarmTimeText=(TextView)findViewById(R.id.alarmTime);
        setFinishOnTouchOutside(false);
        stop = (Button) findViewById(R.id.stop);
        stop.setOnClickListener(this);
        snooze = (Button) findViewById(R.id.snooze);
        snooze.setOnClickListener(this);

        // Falls back from the default alarm sound to the notification sound, then to the ringtone,
        // so that loadSettings has a default URI.
        alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (alert == null)
            alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (alert == null) {
            alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }
        // Must run before the snooze count and volume are used, since it fills numberOfSnoozes,
        // volumePercent, message and currentAlert.
        loadSettings();
        setVolume(volumePercent);
        if (snoozesRemaining == -1)
            snoozesRemaining = numberOfSnoozes;
        if (snoozesRemaining == 0)
            snooze.setVisibility(View.GONE);

        // Only event launches carry a "title" extra; for a plain alarm the saved message becomes
        // the title.
        isEvent = title != null;
        if (!isEvent)
            title = message;

        timeCal = Calendar.getInstance();
        is24hour = DateFormat.is24HourFormat(this);
        StringBuilder timeText = new StringBuilder();
        // In 12-hour mode HOUR gives 0 to 11, so 14:05 becomes HOUR 2, the minute 5 gets a leading
        // "0", and HOUR_OF_DAY 14 > 11 adds the pm string, showing "2:05 PM".
        if (is24hour) {
            timeText.append(timeCal.get(Calendar.HOUR_OF_DAY));
        } else
            timeText.append(timeCal.get(Calendar.HOUR));
        timeText.append(":");
        currentMinute = timeCal.get(Calendar.MINUTE);
        if (currentMinute < 10) {
            timeText.append("0");
        }
        timeText.append(currentMinute);
        if(!is24hour) {
            if (timeCal.get(Calendar.HOUR_OF_DAY) > 11)
                timeText.append(" " + getString(R.string.pm));
            else
                timeText.append(" " + getString(R.string.am));
        }
        alarmTimeText.setText(timeText.toString());

        if (isEvent)
            textView.setText(title + "\n\n" + description);
        else
            textView.setText(title);
        snoozeText.setText(getString(R.string.alarmActivity_snoozesRemaining, snoozesRemaining));

        ringTone = RingtoneManager.getRingtone(this, currentAlert);

        AudioAttributes.Builder attributesBuilder = new AudioAttributes.Builder();
        // Plays the ringtone with alarm usage so it follows the alarm stream whose volume was just
        // set.
        ringTone.setAudioAttributes(attributesBuilder.setUsage(AudioAttributes.USAGE_ALARM).build());
        // The snooze action is offered only while snoozes remain.
        createNotification(isEvent, title, description, snoozesRemaining > 0);

        // OverWatch.ringtone being set means a sound is already playing, so this screen adopts
        // that ringtone instead of starting a second sound and timer.
        if (OverWatch.ringtone == null) {
            ringTone.play();
            timerTask = new Timer().execute();
            OverWatch.ringtone = ringTone;
        } else
            ringTone = OverWatch.ringtone;
    }

    @Override
    protected void onDestroy() {
        if (myReceiver != null) {
            unregisterReceiver(myReceiver);
            myReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Builds the ongoing notification: tapping it reopens this activity, and its actions send the
     * DISMISS_ALARM and SNOOZE_BUTTON broadcasts that MyReceiver handles.
     */
    private void createNotification(boolean isEvent, String title, String description, boolean hasSnooze) {
        Intent dismissAlarm = new Intent();
        dismissAlarm.setAction("com.jaldalor.shiftcal.DISMISS_ALARM");
        PendingIntent pendingDismissAlarm = PendingIntent.getBroadcast(this, REQUEST_CODE_DISMISS, dismissAlarm, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent snoozeInt = new Intent();
        snoozeInt.setAction("com.jaldalor.shiftcal.SNOOZE_BUTTON");
        PendingIntent pendingSnoozeInt = PendingIntent.getBroadcast(this, REQUEST_CODE_SNOOZE, snoozeInt, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent openApp = new Intent(this, AlarmActivity.class);
        openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingOpen = PendingIntent.getActivity(this, REQUEST_CODE_OPEN, openApp, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        String channelID = getChannelId(notificationManager);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelID);
        if (isEvent) {
            builder.setSmallIcon(R.drawable.event_notification);
        } else {
            builder.setSmallIcon(R.drawable.alarm_notification);
        }

        builder.setContentIntent(pendingOpen);
        if (isEvent)
            builder.setContentText(description);
        else
            builder.setContentText(title);
        // Ongoing and not auto-cancelled, so it stays until end() cancels id 2.
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        if (hasSnooze)
            builder.addAction(R.drawable.alarm_notification, getString(R.string.alarmSettings_snooze), pendingSnoozeInt);
        builder.addAction(R.drawable.cancel, getString(R.string.alarmActivity_dismiss), pendingDismissAlarm);
        if (isEvent)
            builder.setContentTitle(title);
        else
            builder.setContentTitle(getString(R.string.calendarSettings_alarm));

        Notification notification = builder.build();
        // Id 2 must match the cancel call in end().
        notificationManager.notify(2, notification);
    }

    private String getChannelId(NotificationManager notificationManager) {
        String channelId = "";
        // Notification channels are only created on Android O and later; earlier versions ignore
        // the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = "com.jaldalor.shiftcal.alarm";
            CharSequence channelName = context.getString(R.string.alarmChannelName);
            String channelDescription = getString(R.string.alarmChannelDescription);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);

            channel.setDescription(channelDescription);

            notificationManager.createNotificationChannel(channel);
        }
        return channelId;
    }

    private void loadSettings() {
        SharedPreferences alarms = getSharedPreferences("alarms", 0);
        // Uses the default alarm URI as the fallback, so currentAlert is never parsed from a null
        // string.
        String data = alarms.getString("alarmAlert", alert.toString());
        message = alarms.getString("message", getString(R.string.alarmActivity_defaultMessage));

        currentAlert = Uri.parse(data == null ? alert.toString() : data);
        volumePercent = alarms.getInt("volume", 100);
        // With snooze turned off both the count and the interval are zero, which hides the snooze
        // button in onCreate.
        if (!alarms.getBoolean("snooze", true)) {
            numberOfSnoozes = 0;
            snoozeInterval = 0;
            return;
        } else {
            snoozeInterval = alarms.getInt("snoozeInterval", 5);
            numberOfSnoozes = alarms.getInt("snoozeNumber", 3);
        }
    }

    /**
     * Left empty so the back key cannot close the alarm.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Leaving the screen, for example with the home key, counts as snooze while snoozes remain and
     * as dismiss otherwise, and the alarm always ends.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (snoozesRemaining > 0)
            snooze();
        else {
            Toast.makeText(context, getString(R.string.alarmActivity_alarmDismissed), Toast.LENGTH_SHORT).show();
            cancelSnooze();
        }
        end();
    }

    @Override
    public void onClick(View view) {
        if (view == snooze) {
            snooze();
        }
        if (view == stop) {
            cancelSnooze();
            Toast.makeText(context, getString(R.string.alarmActivity_alarmDismissed), Toast.LENGTH_SHORT).show();
        }
        // Any click on this listener ends the alarm, after snoozing or dismissing according to the
        // button.
        end();
    }

    /**
     * Rebuilds the same action, receiver class and request code that snooze() uses, so the lookup
     * matches the pending snooze and cancelling it removes the scheduled wake-up.
     */
    private void cancelSnooze() {
        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.setAction("com.jaldalor.shiftcal.ALARM_SNOOZE");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, isEvent ? REQUEST_CODE_EVENT : REQUEST_CODE_ALARM, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        pendingIntent.cancel();
    }

    /**
     * Schedules AlarmReceiver to fire snoozeInterval minutes from now, carrying the event title
     * and description and the current snoozesRemaining value.
     */
    private void snooze() {
        Calendar newTime = Calendar.getInstance();
        newTime.add(Calendar.MINUTE, snoozeInterval);
        Toast.makeText(this, getResources().getQuantityString(R.plurals.snoozeTime, snoozeInterval, snoozeInterval), Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, AlarmReceiver.class);

        intent.setAction("com.jaldalor.shiftcal.ALARM_SNOOZE");
        intent.putExtra("text", original.getStringExtra("text"));
        intent.putExtra("isEvent", isEvent);
        if (isEvent) {
            intent.putExtra("title", title);
            intent.putExtra("description", description);
        }
        intent.putExtra("snoozes", snoozesRemaining);


        int requestCode = isEvent ? REQUEST_CODE_EVENT : REQUEST_CODE_ALARM;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager management = (AlarmManager) getSystemService(ALARM_SERVICE);
        // setAlarmClock fires at the exact time and wakes the device; FLAG_UPDATE_CURRENT with the
        // fixed request code replaces any earlier snooze of the same kind.
        management.setAlarmClock(new AlarmManager.AlarmClockInfo(newTime.getTimeInMillis(), null), pendingIntent);//exact and wake up
    }

    /**
     * Clearing OverWatch.ringtone lets the next alarm screen start its own sound; setting running
     * to false makes the Timer loop return within about a second.
     */
    private void end() {//ends alarm activity
        ringTone.stop();
        OverWatch.ringtone = null;
        running = false;
        restoreOriginalVolume();
        notificationManager.cancel(2);
        finish();
    }

    private void restoreOriginalVolume() {
        audioManager.setStreamVolume(
                AudioManager.STREAM_ALARM,
                initialVolume,
                0);
    }

    /**
     * Scales the stream maximum: with a maximum of 7 and 50 percent, 7 / 100 * 50 = 3.5, which the
     * int cast truncates to 3.
     */
    private void setVolume(int percentage) {//sets alarm volume to specified percentage
        float originalVolume = ((float) audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM) / 100) * percentage;
        audioManager.setStreamVolume(
                AudioManager.STREAM_ALARM,
                (int) originalVolume,
                0);
    }

    /**
     * Polls once a second in the background: it stops when running goes false, ends the alarm
     * after MAX_ALARM_TIME, and otherwise publishes progress so the clock can refresh.
     */
    public class Timer extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            running = true;
            long startTime = System.currentTimeMillis();
            // An interrupted sleep is ignored and the loop simply continues.
            while (true) {
                try {
                    Thread.sleep(1000);
                    if (!running)
                        return false;
                    if (System.currentTimeMillis() - startTime > MAX_ALARM_TIME) {
                        end();
                        return false;
                    }
                } catch (InterruptedException ex) {
                }
                publishProgress(200);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... integers) {
            super.onProgressUpdate(integers);
            timeCal = Calendar.getInstance();
            StringBuilder builder=new StringBuilder();
            int currentMinute = timeCal.get(Calendar.MINUTE);
            // Returns early when the minute has not changed since the last draw, so the text is
            // rebuilt at most once per minute.
            if(currentMinute==AlarmActivity.this.currentMinute)return;
            AlarmActivity.this.currentMinute=currentMinute;
            if(is24hour) {
                builder.append(timeCal.get(Calendar.HOUR_OF_DAY));
            }
            else
                builder.append(timeCal.get(Calendar.HOUR));
            builder.append(":");
            if (currentMinute < 10) {
                builder.append("0");
            }
            builder.append(currentMinute);
            if(!is24hour) {
                if (timeCal.get(Calendar.HOUR_OF_DAY) > 11)
                    builder.append(" " + getString(R.string.pm));
                else
                    builder.append(" " + getString(R.string.am));
            }
            alarmTimeText.setText(builder.toString());
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
        }
    }

    class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // handles the dismiss and snooze actions from the notification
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
}
