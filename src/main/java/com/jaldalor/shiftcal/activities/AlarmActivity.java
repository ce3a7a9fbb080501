/*
 * Runs the full-screen screen shown when an alarm or calendar reminder goes off: it rings, shows
 * the current time and message, and mirrors the stop and snooze choices in an ongoing
 * notification. onCreate reads the launch extras and preferences, sets the alarm stream to the
 * configured volume, posts the notification and starts the ringtone unless OverWatch.ringtone
 * already holds one. The stop and snooze buttons, the notification actions (delivered to
 * MyReceiver) and leaving the screen all go through snooze() or cancelSnooze() and then end().
 * end() stops the sound, clears OverWatch.ringtone, restores the volume, removes the notification
 * and finishes. A Timer background task ticks each second to refresh the clock and ends the alarm
 * after MAX_ALARM_TIME.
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
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.core.app.NotificationCompat;

import com.jaldalor.shiftcal.Constants;
import com.jaldalor.shiftcal.OverWatch;
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.receivers.AlarmReceiver;
import com.jaldalor.shiftcal.utils.Utils;

import java.util.Calendar;

public class AlarmActivity extends ComponentActivity implements View.OnClickListener{
    Context context;
	Intent original;
	/**
	 * Taken from the "snoozes" extra; -1 means the extra was absent and is replaced by the
	 * configured count, while 0 hides the snooze button and drops the snooze notification action.
	 */
	int snoozesRemaining = 0;
	
	boolean is24hour;
	AudioManager audioManager;
	int initialVolume;
	Button stop;
	Button snooze;
	TextView textView;
	TextView snoozeText;
	TextView alarmTimeText;
	String message = "";
	
	Ringtone ringTone;
	Calendar timeCal;
	int currentMinute;
	Uri alert;
	Uri currentAlert;
	
	/**
	 * Percent of the alarm stream's maximum volume, loaded from the "volume" preference.
	 */
	int volumePercent = 100;
	int numberOfSnoozes;
	int snoozeInterval;	
	/**
	 * These request codes keep the PendingIntents apart; snooze() and cancelSnooze() both pick 258
	 * for events and 257 for plain alarms, so they refer to the same scheduled snooze.
	 */
	int REQUEST_CODE_SNOOZE = 254;
	int REQUEST_CODE_DISMISS = 255;
	int REQUEST_CODE_OPEN = 256;
	int REQUEST_CODE_ALARM = 257;
	int REQUEST_CODE_EVENT = 258;
	
	/**
	 * 1000 * 60 * 15 = 900000 ms, measured by Timer from its own start.
	 */
	long MAX_ALARM_TIME = (long) (1000 * 60 * 15); // plays for max 15 minutes
	/**
	 * volatile because Timer reads it on its background thread while end() clears it on the main
	 * thread.
	 */
	volatile boolean running = false;
	
	private MyReceiver myReceiver;
	NotificationManager notificationManager;
	AsyncTask timerTask;
	String title = "";
	String description = "";
	boolean isEvent = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);    	
        context = this;
        // When Utils.setOrientation returns false, creation stops here, before any receiver is
        // registered or sound is played.
        if (!Utils.setOrientation(this)) return;
        
        //check if alarm received was triggered as a cancel
 		Intent intent = getIntent();
 		// Finishing here happens before the receiver is registered, which is why onDestroy checks
 		// myReceiver for null.
 		if (intent.getBooleanExtra("cancel", false)) { finish(); return; }

        // extract the event title and description from the intent
        title = intent.getStringExtra("title");
        // A non-null title marks the launch as a calendar event reminder (see isEvent below).
        description = intent.getStringExtra("description");

 		IntentFilter intentFilter = new IntentFilter("com.jaldalor.shiftcal.DISMISS_ALARM");
 		intentFilter.addAction("com.jaldalor.shiftcal.SNOOZE_BUTTON");
        myReceiver = new MyReceiver();
        // Receives the dismiss and snooze broadcasts fired by the notification actions built in
        // createNotification; unregistered in onDestroy.
        registerReceiver(myReceiver, intentFilter);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        
     	 //wake up, go fullscreen, turn on screen and dismiss keyguard
        getWindow().addFlags(
	        WindowManager.LayoutParams.FLAG_FULLSCREEN |
	        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
	       	WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
	       	WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        setContentView(R.layout.alarmlayout);

        // The callback does nothing, so Back cannot leave the alarm; the user has to stop, snooze
        // or leave the screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
            }
        });
        
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Saved before setVolume changes the stream, so restoreOriginalVolume can put it back in
        // end().
        initialVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        
        //get the intent that started this activity
        original = getIntent();
        snoozesRemaining = original.getIntExtra("snoozes", -1);
        
        this.textView = (TextView) findViewById(R.id.alarmText);
        snoozeText = (TextView) findViewById(R.id.snoozeLeftText);
        alarmTimeText = (TextView) findViewById(R.id.alarmTime);
        	        	
        setFinishOnTouchOutside(false); 
        
        stop = (Button)findViewById(R.id.stop);
        stop.setOnClickListener(this);
        
        snooze = (Button)findViewById(R.id.snooze);
        snooze.setOnClickListener(this);
        
        //get URI for default alarm ringtone
		alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		// Falls back to the notification sound and then the ringtone when no default alarm sound
		// is set.
		if(alert == null){
			alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}
		if(alert == null){
			alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		}
		
        // Must run after alert is resolved, because loadSettings uses alert as the default
        // ringtone URI.
        loadSettings();

        //adjust the volume to the % set
        setVolume(volumePercent);
        
		//No snoozes remaining       
		if (snoozesRemaining == -1) snoozesRemaining = numberOfSnoozes;
		// Hides the button only when the incoming count or the configured count is zero.
		if (snoozesRemaining == 0) snooze.setVisibility(View.GONE);  
        
        // Determine if this is a calendar event reminder
        isEvent = (title != null) ? true : false;
        // Plain alarms use the configured message as their title text.
        if (!isEvent) title = message;
                
        // Initialize alarm time
        timeCal = Calendar.getInstance();
        is24hour = DateFormat.is24HourFormat(this);
        
        StringBuilder alarmTime = new StringBuilder();
        // For 13:05 this builds "13:05" in 24-hour mode and "1:05 PM" otherwise; Calendar.HOUR is
        // 0 at noon and midnight, which is shown as 12.
        if (is24hour) {
        	alarmTime.append(timeCal.get(Calendar.HOUR_OF_DAY));
        } else {
        	alarmTime.append(timeCal.get(Calendar.HOUR) == 0 ? 12 : timeCal.get(Calendar.HOUR));
        }
        alarmTime.append(":");
        // Stored so Timer's onProgressUpdate redraws only when the minute changes.
        currentMinute = timeCal.get(Calendar.MINUTE);
        if (currentMinute < 10) alarmTime.append("0");
        alarmTime.append(currentMinute);
        if (!is24hour) {
            if (timeCal.get(Calendar.HOUR_OF_DAY) > 11) {
                alarmTime.append(" " + getString(R.string.pm));
            } else {
                alarmTime.append(" " + getString(R.string.am));
            }
        }
        alarmTimeText.setText(alarmTime.toString());
        
        // Determine if the notification has a title/body combo via a CalendarEvent or otherwise
        if (isEvent) {
    	    textView.setText(title + "\n" + "\n" + description);        	
        } else {
        	textView.setText(title);
        }
        
        snoozeText.setText(getString(R.string.alarmActivity_snoozesRemaining, snoozesRemaining));
        // currentAlert comes from loadSettings, either the saved sound or the resolved default.
        ringTone = RingtoneManager.getRingtone(this, currentAlert);
        AudioAttributes.Builder builder = new AudioAttributes.Builder();
        ringTone.setAudioAttributes( builder.setUsage(AudioAttributes.USAGE_ALARM).build());
        
        boolean snoozeable = (snoozesRemaining > 0) ? true : false;
        
        createNotification( isEvent, title, description, snoozeable );
        // OverWatch.ringtone is a shared slot for the sound now playing; a second alarm screen
        // adopts that ringtone instead of starting another, so its end() stops the sound that is
        // actually playing. No Timer is started on that branch.
        if (OverWatch.ringtone == null){
        	//no alarm playing, play
			ringTone.play();    	
        	running = true;
        	timerTask = new Timer().execute();
        	OverWatch.ringtone = ringTone;
        } else {
        	//alarm is playing, attach this but don't start
        	ringTone = OverWatch.ringtone;
        }
        
    }

    @Override
    protected void onDestroy() {
        // Null when onCreate returned early or the receiver was already unregistered.
        if (myReceiver != null) {
            unregisterReceiver(myReceiver);
            myReceiver = null;
        }
        super.onDestroy();
    }

	/**
	 * Events use the event title and description; plain alarms use a generic alarm title and the
	 * message as text. The notification is ongoing and not auto-cancelled, so it stays until end()
	 * cancels it by Constants.NOTIFICATION_ID_ALARM. Its content intent opens AlarmActivity again.
	 */
	private void createNotification (boolean isEvent, String title, String description, boolean snoozable) {
		
		Intent intent = new Intent();
		intent.setAction("com.jaldalor.shiftcal.DISMISS_ALARM");
		PendingIntent dismissIntent = PendingIntent.getBroadcast (this, REQUEST_CODE_DISMISS, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Intent snoozeIntent = new Intent();
		snoozeIntent.setAction("com.jaldalor.shiftcal.SNOOZE_BUTTON");
		PendingIntent snoozePendingIntent = PendingIntent.getBroadcast (this, REQUEST_CODE_SNOOZE, snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Intent openIntent = new Intent(this, AlarmActivity.class);
		openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
		PendingIntent openPendingIntent = PendingIntent.getActivity(this, REQUEST_CODE_OPEN, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		String channelId = getChannelId(notificationManager);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
		if (isEvent){
			notificationBuilder.setSmallIcon(R.drawable.event_notification);
		} else {
			notificationBuilder.setSmallIcon(R.drawable.alarm_notification);
		}
		notificationBuilder.setContentIntent(openPendingIntent);
		if (isEvent) {
			notificationBuilder.setContentText(description);
		} else {
			notificationBuilder.setContentText(title);
		}
		notificationBuilder.setAutoCancel(false);
		notificationBuilder.setOngoing(true);
		notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
		if (snoozable) notificationBuilder.addAction(R.drawable.alarm_notification, getString(R.string.alarmSettings_snooze), snoozePendingIntent);
		notificationBuilder.addAction(R.drawable.cancel, getString(R.string.alarmActivity_dismiss), dismissIntent);
		if (isEvent) {
			notificationBuilder.setContentTitle(title);
		} else {
			notificationBuilder.setContentTitle(getString(R.string.calendarSettings_alarm));
		}
		Notification notification = notificationBuilder.build();
		notificationManager.notify(Constants.NOTIFICATION_ID_ALARM, notification);

	}

    private String getChannelId(NotificationManager notificationManager){
        String channelId = "";
        // Notification channels only exist from API 26; on older versions NotificationCompat
        // ignores the empty id.
        if(Build.VERSION.SDK_INT < 26) return channelId;
        String channelName = context.getString(R.string.alarmChannelName);
        String channelDescription = getString(R.string.alarmChannelDescription);
        channelId = "com.jaldalor.shiftcal.alarm";
        // Recreating a channel that already exists keeps the existing one, so this can run on
        // every alarm.
        NotificationChannel channel = new NotificationChannel(channelId, channelName,NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(channelDescription);
        notificationManager.createNotificationChannel(channel);
        return channelId;
    }
    
    class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Dismiss cancels any pending snooze before ending, so the alarm will not come back.
            if (intent.getAction().equalsIgnoreCase("com.jaldalor.shiftcal.DISMISS_ALARM")){
            	
    			Toast.makeText(context, getString(R.string.alarmActivity_alarmDismissed), Toast.LENGTH_SHORT).show();
    			cancelSnooze();
    			end();
    			
    		}
            // Snooze schedules the next ring first, then ends this one.
            if (intent.getAction().equalsIgnoreCase("com.jaldalor.shiftcal.SNOOZE_BUTTON")){
            	
            	snooze();
            	end();
            	
            }
        }
    }

    /**
     * Reads the "alarms" preferences; when snooze is turned off, both the count and the interval
     * become 0. With nothing saved, snooze is on with a 5-minute interval and 3 snoozes.
     */
    private void loadSettings(){
        //grab values from preferences
		SharedPreferences settings = getSharedPreferences("alarms", 0);

		String tempAlert;
		tempAlert = settings.getString("alarmAlert", alert.toString());
		message = (settings.getString("message", getString(R.string.alarmActivity_defaultMessage)));
		// Falls back to the resolved default sound when the stored value is null.
		currentAlert = Uri.parse(tempAlert != null ? tempAlert : alert.toString());


		volumePercent = (settings.getInt("volume", 100));
		if (settings.getBoolean("snooze", true)){
			snoozeInterval = settings.getInt("snoozeInterval", 5); 
			numberOfSnoozes = settings.getInt("snoozeNumber", 3);
		} else {
			numberOfSnoozes = 0;
			snoozeInterval = 0;
		}
    }
    
    @Override
    protected void onUserLeaveHint() {
    	super.onUserLeaveHint();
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
		// Only stop and snooze have this listener, and both end the alarm after their own step.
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
     * Rebuilds the same component, action and request code as snooze(); PendingIntent matching
     * ignores extras, so this finds the scheduled snooze and cancels it.
     */
    private void cancelSnooze(){
    	Intent intent = new Intent(this, AlarmReceiver.class);
		intent.setAction("com.jaldalor.shiftcal.ALARM_SNOOZE");
		
		PendingIntent sender = PendingIntent.getBroadcast(this, (isEvent) ? REQUEST_CODE_EVENT : REQUEST_CODE_ALARM, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE); 
		sender.cancel();
    }
    
    private void snooze(){
    	Calendar cal = Calendar.getInstance();
        // With the default interval of 5, the snooze fires 5 minutes from now.
        cal.add(Calendar.MINUTE, snoozeInterval);
                
        // The plural form is chosen by snoozeInterval, which is also the number shown in the
        // message.
        Toast.makeText(this,  getResources().getQuantityString(R.plurals.snoozeTime, snoozeInterval, snoozeInterval ),
                Toast.LENGTH_SHORT).show();
        
        Intent intent = new Intent(this, AlarmReceiver.class);
		intent.setAction("com.jaldalor.shiftcal.ALARM_SNOOZE");
		// These extras carry the alarm's text, type, event details and snooze count to
		// AlarmReceiver for the next ring.
		intent.putExtra("text", original.getStringExtra("text"));
		intent.putExtra("isEvent", isEvent);
		if (isEvent) {
			intent.putExtra("title", title);
			intent.putExtra("description", description);
		}
		intent.putExtra("snoozes", snoozesRemaining);

		int reqCode = (isEvent) ? REQUEST_CODE_EVENT : REQUEST_CODE_ALARM;
		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so a
		// newer snooze overwrites the earlier one instead of adding another.
		PendingIntent sender = PendingIntent.getBroadcast(this, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE); 

        //get a reference to the alarm manager and set the alarm
        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(cal.getTimeInMillis(), null);
        // setAlarmClock schedules an exact alarm that the platform also shows as an upcoming alarm
        // clock; the null argument gives no intent for showing it.
        am.setAlarmClock(alarmClockInfo, sender);
        
    }
    
    /**
     * Clearing OverWatch.ringtone lets the next alarm play again. Setting running to false makes
     * Timer's loop return on its next tick.
     */
    private void end(){
	    ringTone.stop();
	    OverWatch.ringtone = null;
	    this.running = false;
	    restoreOriginalVolume();
	    notificationManager.cancel(Constants.NOTIFICATION_ID_ALARM);
	    finish();
    }
    
    private void restoreOriginalVolume(){
    	audioManager.setStreamVolume(AudioManager.STREAM_ALARM, initialVolume, 0);
    }
    
    /**
     * Example: a stream maximum of 7 at 50% gives 0.07 × 50 = 3.5, truncated to 3.
     */
    private void setVolume(int percent){
    	int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
    	float ratio = (float) maxVolume / 100;
    	int neededVolume = (int) (ratio * percent);
    	audioManager.setStreamVolume(AudioManager.STREAM_ALARM, neededVolume, 0);
    }
    
    /**
     * Works as a one-second ticker: doInBackground sleeps, stops when running is cleared or
     * MAX_ALARM_TIME has passed, and otherwise publishes a tick. The published value is not read;
     * each tick only prompts the clock refresh in onProgressUpdate.
     */
    public class Timer extends AsyncTask<Void, Integer, Boolean> {


    	@Override
    	protected Boolean doInBackground(Void... voids) {
    	  	final long countdownStart = System.currentTimeMillis();
    		do {
    			try {
    				Thread.sleep(1000);
    				// Checked after each sleep, so the loop exits at most about a second after
    				// end() runs.
    				if (!running) return false;
    				// Ends the alarm once more than 900000 ms have passed since this task began.
    				if(System.currentTimeMillis() - countdownStart > MAX_ALARM_TIME){   					
    					end();
    					return false;
    				}
    			} catch (InterruptedException e) {
    				// sleep interrupted by other actor
        		}
    	      // publish progress update/clock time (every second)
    	      publishProgress(200);
    		} while (true);

    	}

    	@Override
    	protected void onPostExecute(Boolean aBool) {
    		super.onPostExecute(aBool);
    	}

    	@Override
    	protected void onProgressUpdate(Integer... progress) {
    		super.onProgressUpdate(progress);
    		//update the clock when the minute changes
    		timeCal = Calendar.getInstance();
            StringBuilder alarmTime = new StringBuilder();
            int tempCurrentMinute = timeCal.get(Calendar.MINUTE);
            // Most ticks stop here; the text is rebuilt only when the minute changes.
            if (tempCurrentMinute == currentMinute) return;
            currentMinute = tempCurrentMinute;
            if (is24hour) {
            	alarmTime.append(timeCal.get(Calendar.HOUR_OF_DAY));
            } else {
            	alarmTime.append(timeCal.get(Calendar.HOUR) == 0 ? 12 : timeCal.get(Calendar.HOUR));
            }
            alarmTime.append(":");
            if (currentMinute < 10) alarmTime.append("0");
            alarmTime.append(currentMinute);
            if (!is24hour) {
                // Noon shows as PM: at 12:30, HOUR is 0 (shown as 12) and HOUR_OF_DAY is 12,
                // giving "12:30 PM".
                if (timeCal.get(Calendar.HOUR_OF_DAY) > 11) {
                    alarmTime.append(" " + getString(R.string.pm));
                } else {
                    alarmTime.append(" " + getString(R.string.am));
                }
            }
            alarmTimeText.setText(alarmTime.toString());
    	}
	} 
}
