package com.jaldalor.shiftcal;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateFormat;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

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

public class AlarmReceiver extends BroadcastReceiver{
	Uri alert;
	Uri currentAlert;
	NotificationManager notificationManager;
	
	boolean	isAboveAndroid10 = false;
	boolean useSetAlarmClock = true;
	boolean notifyEvent = true;
	boolean is24hour = true;
	boolean masterAlarmActive = true;
	boolean classicView = false;
	String message = "";
	int numberOfSnoozes = 0;
	int snoozeInterval = 0;
	int currentSlot = 0;
	
	final String TAG = "MainActivity";
	/** String to store the stage reached while loading the file */
	String	problem = "";
	final int 		versionRequired = 0;
	/** The snoozes remaining on an alarm snooze */
	int snoozesRemaining = 0;
	/** False when the data file could not be read */
	boolean dataValid = true;

	
	/** The <code>singleton</code> pattern applied to the labels defined in the database */
	LabelHolder labelHolder = LabelHolder.getHolder();

	/** The <code>singleton</code> holder for all the events */
	EventHolder eventHolder = EventHolder.getHolder();

	/** The <code>singleton</code> holder for all the repeating shiftPatterns defined in the database */
	ShiftHolder shiftHolder = ShiftHolder.getHolder();

	/** The <code>singleton</code> patterned holder for the label dateInfo objects. */
	DateInfoHolder dateHolder = DateInfoHolder.getHolder();
	
	/** The <code>singleton</code> holder for the current alarms */
	AlarmHolder alarmHolder = AlarmHolder.getHolder();
	
	/** The event alarm dismiss button press request code */
	int REQUEST_CODE_EVENT_DISMISS = 100;
	/** The event alarm snooze button press request code */
	int REQUEST_CODE_EVENT_SNOOZE = 101;
	/** The alarm dismiss button press request code */
	int REQUEST_CODE_ALARM_DISMISS = 102;
	/** The alarm snooze button press request code */
	int REQUEST_CODE_ALARM_SNOOZE = 103;
	/** The snoozed alarm request code */
	int REQUEST_CODE_ALARM_SNOOZE2 = 104;
	/** The snoozed event alarm request code */
	int REQUEST_CODE_EVENT_SNOOZE2 = 105;
	/** The alarm full screen request code */
	int REQUEST_CODE_ALARM_FULL_SCREEN = 106;
	/** The event full screen request code */
	int REQUEST_CODE_EVENT_FULL_SCREEN = 107;

	/**
	*  Broadcast receiver required to set off alarms.
	* 
	*  A new alarm is first 'set' and then 'received'.
	*/
	@Override
	public void onReceive(Context context, Intent intent) {
		isAboveAndroid10 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The event alarm goes off
		if (intent.getAction().equals("com.jaldalor.shiftcal.EVENT_ALARM")) {
			
			// The next event alarm is scheduled before this one rings, so the chain goes on.
			// loadData inside it also sets classicView and notifyEvent, which eventAlarm reads.
			getNextEventAlarm(context);
			eventAlarm(context, intent);
		}
		
		// The Label alarm goes off
		if (intent.getAction().equals("com.jaldalor.shiftcal.LABEL_ALARM")) {
			
			// getNextLabelAlarm runs loadData, which sets masterAlarmActive before labelAlarm
			// checks it.
			getNextLabelAlarm(context);
			labelAlarm(context, intent);
		}
		
		// A snoozed alarm goes off again
		if (intent.getAction().equals("com.jaldalor.shiftcal.ALARM_SNOOZE")) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				String title = intent.getStringExtra("title");
				String description = intent.getStringExtra("description");
				boolean isEvent = intent.getBooleanExtra("isEvent", false);
				if (isEvent)
					launchAndroid10EventAlarm(context, intent, title, description, 10);
				else
					launchAndroid10LabelAlarm(context, intent, title, description);
			}
			else {
				labelAlarm(context, intent);
			}
		}
		
		// The next Label alarm needs to be set
		if (intent.getAction().equals("com.jaldalor.shiftcal.GET_NEXT_LABEL_ALARM")) {
			getNextLabelAlarm(context);
		}
	
		// The dismiss button on an alarm notification is pressed
		if (intent.getAction().equals("com.jaldalor.shiftcal.DISMISS_BUTTON")) {
			// Remove the associated notification
			boolean	isEvent = intent.getBooleanExtra("isEvent", false);
			// Notification ids 4 (event) and 3 (label) must match the ids used in the notify calls
			// and in the snooze handler.
			if (isEvent)
				notificationManager.cancel(4);
			else	
				notificationManager.cancel(3);
		}
	
		// The snooze button on an alarm notification is pressed
		if (intent.getAction().equals("com.jaldalor.shiftcal.SNOOZE_BUTTON")) {
			snoozeAndroid10Alarm(context, intent);
		}
	}

	
	/**
	* Renew the label alarm
	* 
	* @param context The context of the activity
	* <p>
	* The days from today onwards are checked for a label with an alarm that
	* is still in the future. The alarm is set if it is not the same as its
	* current setting. If no alarm is found, the stored alarm is cleared.
	*/
	private void getNextLabelAlarm(Context context) {
		// get the current time and load the data files
		loadData(context);
		if (!dataValid)
			return;
		long current = System.currentTimeMillis();
		
		// Start with the current date
		Calendar calendar = Calendar.getInstance();
		// Zeroing seconds and milliseconds puts every computed alarm exactly on the minute. This
		// keeps the equality test against the stored alarm stable between calls.
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		long alarmTime = 0;
		String alarmText = "";
		boolean ok = false;
		
		// Today plus the next 99 days are searched. Past that, no alarm is found and the stored
		// one is cleared.
		for (int i=0; i<100; ++i) {		// look up to 100 days ahead
			DateInfo dateInfo = dateHolder.get(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			LabelData labelData = null;
			if (dateInfo != null) {
				labelData = labelHolder.findLabelById(dateInfo.getLabelId());
			}
			if (labelData != null) {
				if (labelData.alarmSet()) {
					// The hour and minute stay set while later days are added, but they are only
					// read when a label with an alarm is found. A label alarm at 06:00 with the
					// time now 07:30 is in the past today, so the search moves on to the next day.
					calendar.set(Calendar.HOUR_OF_DAY, labelData.getAlarmHour());
					calendar.set(Calendar.MINUTE, labelData.getAlarmMinute());
					alarmTime = calendar.getTimeInMillis();
					if (alarmTime > current) {
						ok = true;
						alarmText = labelData.getDescription();
						break;
					}
				}
			}
			// Adding to DAY_OF_MONTH rolls over month and year ends.
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}

		if (ok) {
			// We have an alarm set up for the new alarm time
			if (alarmTime == alarmHolder.getLabelAlarm()) {		// but it is the same as the currently set up alarm
				return;
			}
			
			// Store the new alarm info
			alarmHolder.setLabelAlarm(alarmTime);
			alarmHolder.setLabelText(alarmText);
			// Set up a PendingIntent to be triggered when the alarm goes off
			Intent myIntent = new Intent(context, AlarmReceiver.class);
			myIntent.setAction("com.jaldalor.shiftcal.LABEL_ALARM");
			myIntent.putExtra("text", alarmText);
			
			// Request code 0 and action LABEL_ALARM identify this PendingIntent. Setting it again
			// replaces the earlier label alarm instead of adding one. The event alarm also uses
			// code 0 but a different action, so the two alarms coexist.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
	
			// Schedule the alarm!
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			
			Utils.setAlarm(am, pendingIntent, alarmTime, useSetAlarmClock);
			
			// Save the alarm settings in case of crash or interrupt and restart.
			// this ensures the correct alarm resumes.
			saveAlarms(context);
		}
		else {
			// No alarm is set up but if it wasn't before, don't clear it again.
			if (alarmHolder.getLabelAlarm() == 1) {
				return;
			}
			// We have no alarm set up but one was set up before so clear it
			alarmHolder.setLabelAlarm(1);
			Intent cancelIntent = new Intent(context, AlarmReceiver.class);
			cancelIntent.setAction("com.jaldalor.shiftcal.LABEL_ALARM");
			AlarmManager cancelAm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			cancelAm.cancel(PendingIntent.getBroadcast(context, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));
			// Save the alarm settings in case of crash or interrupt and restart.
			// this ensures the correct alarm resumes (if there is one).
			saveAlarms(context);
		}
	}

	
	/**
	 * Find the next event alarm and schedule it
	 *  
	 * @param context The application context
	 */
	private void getNextEventAlarm(Context context) {
		loadData(context);
		if (!dataValid)
			return;
		// Return if we're in classic display mode
		if (classicView)
			return;
		
		// Get any events that need an alarm
		StringBuilder title = new StringBuilder();
		StringBuilder description = new StringBuilder();
		// The title and description builders are filled by this call. A result of 0 means no event
		// needs an alarm.
		long alarmTime = eventHolder.getNextEventAlarm(context, title, description, is24hour);
		if (alarmTime == 0) {
			// Check that we didn't previously set one
			if (alarmHolder.getEventAlarm()== 1)
				return;
			// Store the new alarm info
			alarmHolder.setEventAlarm(1);
			Intent cancelIntent = new Intent(context, AlarmReceiver.class);
			cancelIntent.setAction("com.jaldalor.shiftcal.EVENT_ALARM");
			AlarmManager cancelAm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			cancelAm.cancel(PendingIntent.getBroadcast(context, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));
			// Save the alarm settings in case of crash or interrupt and restart.
			// this ensures any old alarm won't resume.
			saveAlarms(context);
			return;
		}
		if (alarmTime == alarmHolder.getEventAlarm()) {
			return;
		}

		// Set up a PendingIntent to be triggered when the alarm goes off
		// and schedule it
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(alarmTime);

		// The "time" extra is the event start, not the alarm time. eventAlarm reads it and
		// discards it.
		long nextEvent = eventHolder.getEventStartTime();

		Intent myIntent = new Intent(context, AlarmReceiver.class);
		myIntent.setAction("com.jaldalor.shiftcal.EVENT_ALARM");
		myIntent.putExtra("title", title.toString());
		myIntent.putExtra("description", description.toString());
		myIntent.putExtra("time", nextEvent);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

		// Store the new alarm info
		alarmHolder.setEventAlarm(alarmTime);
		alarmHolder.setEventText(title.toString());
		alarmHolder.setEventDescription(description.toString());
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Utils.setAlarm(am, pendingIntent, cal.getTimeInMillis(), useSetAlarmClock);

		// Save the alarm settings in case of crash or interrupt and restart.
		// this ensures the correct alarm resumes.
		saveAlarms(context);
	}
	
	
	/** 
	* Set off a label alarm
	* 
	* @param context	The application context
	* @param intent The intent that called this method
	* 
	* Sets up an alarm activity so it goes off...
	*/
	private void labelAlarm(Context context, Intent intent) {
				
		// Don't do anything if it's the global alert setting that's off
		if (!masterAlarmActive)
				return;

		// Null title and description make the configured alarm message fill both.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			launchAndroid10LabelAlarm(context, intent, null, null);
		}
		else {
			// Get the label text and get rid of the extra. We, ummm,
			//  ignore the text!
			intent.getStringExtra("text");

			// Get the number of snoozes remaining
			snoozesRemaining = intent.getIntExtra("snoozes", 0) - 1;
			// Do the alarm
			Intent i = new Intent(context, AlarmActivity.class);
			// Need this to start the activity in separate task
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// Pass intent extras to AlarmActivity
			i.putExtra("isEvent", intent.getBooleanExtra("isEvent", false));
			i.putExtra("title", intent.getStringExtra("title"));
			i.putExtra("description", intent.getStringExtra("description"));
			i.putExtra("snoozes", snoozesRemaining);
			
			context.startActivity(i);
		}
	}

	
	/** 
	* Set off an event alarm on Android 10 or higher
	* 
	* @param context	The application context
	* 
	* Sets up an alarm activity so it goes off...
	*/
	private void launchAndroid10EventAlarm(Context context, Intent intent, String title, String description, int id) {

		// Load the alarm information
		loadSettings(context);

		// Get the number of snoozes remaining
		snoozesRemaining = intent.getIntExtra("snoozes", 0) - 1;
		// A missing "snoozes" extra gives 0 - 1 = -1, which marks the first ring, so the full
		// count from settings is used. With 3 snoozes the rings show 3, then 2, 1 and 0, because
		// the snooze handler passes the count on unchanged and only this line takes one off. At 0
		// the snooze button is left out.
		if (snoozesRemaining == -1)
			snoozesRemaining = numberOfSnoozes;

		// Pending intent to go when the full-screen notify gets pressed
		Intent AA10 = new Intent(context, AlarmActivityAndroid10.class);
		// Need this to start the activity in separate task
		AA10.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Pass intent extras to AlarmActivity
		AA10.putExtra("snoozes", snoozesRemaining);
		AA10.putExtra("title", title);
		AA10.putExtra("description", description);
		AA10.putExtra("isEvent", true);
		
		// DISMISS_BUTTON and SNOOZE_BUTTON intents differ only in extras for event and label
		// alarms, and extras don't make PendingIntents distinct. The separate request codes keep
		// FLAG_UPDATE_CURRENT from overwriting the other kind's extras.
		PendingIntent alarm = PendingIntent.getActivity(context, REQUEST_CODE_EVENT_FULL_SCREEN, AA10, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

		
		// Pending intent to go when the dismiss notify button gets pressed
		Intent dismiss = new Intent(context, AlarmReceiver.class);
		dismiss.setAction("com.jaldalor.shiftcal.DISMISS_BUTTON");
		dismiss.putExtra("isEvent", true);
		PendingIntent dismissButton = PendingIntent.getBroadcast(context, REQUEST_CODE_EVENT_DISMISS, dismiss, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

		// Pending intent to go when the snooze notify button gets pressed
		Intent snooze = new Intent(context, AlarmReceiver.class);
		snooze.setAction("com.jaldalor.shiftcal.SNOOZE_BUTTON");
		snooze.putExtra("snoozes", snoozesRemaining);
		snooze.putExtra("isEvent", true);
		snooze.putExtra("title", title);
		snooze.putExtra("description", description);
		PendingIntent snoozeButton = PendingIntent.getBroadcast(context, REQUEST_CODE_EVENT_SNOOZE, snooze, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

		boolean snoozeing = (snoozesRemaining > 0) ? true : false;
		// display the notification
		NotificationCompat.Builder nbuilder = new NotificationCompat.Builder(context, Utils.getAlarmChannelId(context, notificationManager, currentAlert));
		nbuilder.setSmallIcon(R.drawable.event_notification);
		nbuilder.setContentTitle(title);
		nbuilder.setContentText(description);
		nbuilder.setCategory(NotificationCompat.CATEGORY_ALARM);
		
		// Only the full-screen intent opens the alarm screen, because tapping the body has no
		// content intent.
		nbuilder.setFullScreenIntent(alarm, true);
		nbuilder.setLocalOnly(true);
		nbuilder.setContentIntent(null);
		nbuilder.setAutoCancel(true);
		// An ongoing notification can't be swiped away, so it goes only through the buttons, which
		// cancel id 4 or 3.
		nbuilder.setOngoing(true);
		
		NotificationCompat.Action snoozen = new NotificationCompat.Action.Builder(R.drawable.alarm_notification, context.getString(R.string.alarmSettings_snooze), snoozeButton).build();
		NotificationCompat.Action dismissn = new NotificationCompat.Action.Builder(R.drawable.cancel, context.getString(R.string.alarmActivity_dismiss), dismissButton).build();
		if (snoozeing)
			nbuilder.addAction(snoozen);
		nbuilder.addAction(dismissn);
		
		Notification notification = nbuilder.build();
		// Display the notification
		notificationManager.notify(4, notification);
	}

	
	/** 
	* Set off a label alarm on Android 10 or higher
	* 
	* @param context	The application context
	* @param intent The intent that called this method
	* 
	* Sets up an alarm activity so it goes off...
	*/
	private void launchAndroid10LabelAlarm(Context context, Intent intent, String title, String description) {

		// Load the alarm information
		loadSettings(context);

		if (title == null)
			title = message;
		if (description == null)
			description = message;
		// Get the number of snoozes remaining
		snoozesRemaining = intent.getIntExtra("snoozes", 0) - 1;
		// A missing "snoozes" extra (-1) means the first ring, so the configured count is used.
		// With the count at 3 the snooze button appears on the first three rings and not the
		// fourth. When snooze is off the count is 0, so the first ring already has no button.
		if (snoozesRemaining == -1)
			snoozesRemaining = numberOfSnoozes;

		// Pending intent to go when the full-screen notify gets pressed
		Intent AA10 = new Intent(context, AlarmActivityAndroid10.class);
		// Need this to start the activity in separate task
		AA10.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Pass intent extras to AlarmActivity
		AA10.putExtra("snoozes", snoozesRemaining);
		AA10.putExtra("title", title);
		AA10.putExtra("description", description);
		AA10.putExtra("isEvent", false);
		
		// This uses the label request codes (102, 103, 106), apart from the event ones, so both
		// notifications can be shown at once with their own extras.
		PendingIntent alarm = PendingIntent.getActivity(context, REQUEST_CODE_ALARM_FULL_SCREEN, AA10, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

		
		// Pending intent to go when the dismiss notify button gets pressed
		Intent dismiss = new Intent(context, AlarmReceiver.class);
		dismiss.setAction("com.jaldalor.shiftcal.DISMISS_BUTTON");
		dismiss.putExtra("isEvent", false);
		PendingIntent dismissButton = PendingIntent.getBroadcast(context, REQUEST_CODE_ALARM_DISMISS, dismiss, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

		// Pending intent to go when the snooze notify button gets pressed
		Intent snooze = new Intent(context, AlarmReceiver.class);
		snooze.setAction("com.jaldalor.shiftcal.SNOOZE_BUTTON");
		snooze.putExtra("snoozes", snoozesRemaining);
		snooze.putExtra("title", title);
		snooze.putExtra("description", description);
		PendingIntent snoozeButton = PendingIntent.getBroadcast(context, REQUEST_CODE_ALARM_SNOOZE, snooze, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

		boolean snoozeing = (snoozesRemaining > 0) ? true : false;
		// display the notification
		NotificationCompat.Builder nbuilder = new NotificationCompat.Builder(context, Utils.getAlarmChannelId(context, notificationManager, currentAlert));
		nbuilder.setSmallIcon(R.drawable.alarm_notification);
		nbuilder.setContentTitle(title);
		// The remaining count is shown only while snoozes are left.
		if (snoozeing)
			nbuilder.setContentText(context.getString(R.string.alarmActivity_snoozesRemaining, snoozesRemaining));
		nbuilder.setCategory(NotificationCompat.CATEGORY_ALARM);
		
		nbuilder.setFullScreenIntent(alarm, true);
		nbuilder.setLocalOnly(true);
		nbuilder.setContentIntent(null);
		nbuilder.setAutoCancel(true);
		nbuilder.setOngoing(true);
		
		NotificationCompat.Action snoozen = new NotificationCompat.Action.Builder(R.drawable.alarm_notification, context.getString(R.string.alarmSettings_snooze), snoozeButton).build();
		NotificationCompat.Action dismissn = new NotificationCompat.Action.Builder(R.drawable.cancel, context.getString(R.string.alarmActivity_dismiss), dismissButton).build();
		if (snoozeing)
			nbuilder.addAction(snoozen);
		nbuilder.addAction(dismissn);
		
		Notification notification = nbuilder.build();
		// Display the notification
		notificationManager.notify(3, notification);
	}


	/** 
	* Snooze an alarm by setting another alarm to go off in a few minutes on Android 10+
	* 
	* @param context	The application context
	* @param intent The intent that called this method
	* 
	* Set off the alarm using the alarm manager again using
	* a pending intent designed for go off after the delay
	*/
	private void snoozeAndroid10Alarm(Context context, Intent intent) {
				
		// Load settings so we know the snoozeInterval
		loadSettings(context);

		boolean isEvent = intent.getBooleanExtra("isEvent", false);
		// Event and label snoozes use different request codes, so a pending snooze of one kind is
		// not replaced by a snooze of the other.
		int r2 = (isEvent) ? REQUEST_CODE_EVENT_SNOOZE2 : REQUEST_CODE_ALARM_SNOOZE2;
		
		// The count is passed on as received; the next ring takes one off.
		snoozesRemaining = intent.getIntExtra("snoozes", 0);

		// Work out when we want the new alarm and set a new intent
		Calendar calendar = Calendar.getInstance();
		// With the default interval of 5 the snoozed alarm rings 5 minutes from now. The interval
		// is 0 when snooze is off, but then no snooze button is shown.
		calendar.add(Calendar.MINUTE, snoozeInterval);

		// getQuantityString picks the plural form for the number of minutes.
		Toast.makeText(context, context.getResources().getQuantityString(R.plurals.snoozeTime, snoozeInterval, snoozeInterval), Toast.LENGTH_SHORT).show();
		Intent myIntent = new Intent(context, AlarmReceiver.class);
		myIntent.setAction("com.jaldalor.shiftcal.ALARM_SNOOZE");
		// The snooze button intents carry no "text" extra, so this passes null.
		myIntent.putExtra("text", intent.getStringExtra("text"));
		myIntent.putExtra("title", intent.getStringExtra("title"));
		myIntent.putExtra("description", intent.getStringExtra("description"));
		myIntent.putExtra("isEvent", intent.getBooleanExtra("isEvent", false));
		
		myIntent.putExtra("snoozes", snoozesRemaining);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, r2, myIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

		// Schedule the snoozed alarm!
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Utils.setAlarm(am, pendingIntent, calendar.getTimeInMillis(), useSetAlarmClock);

		// remove the notification
		if (isEvent)
			notificationManager.cancel(4);
		else
			notificationManager.cancel(3);
	}

	
	/** 
	* Set off an event alarm
	* 
	* @param context	The application context
	* @param intent The intent that called this method
	* 
	* Pull out the alarm message and id and either display it in an activity
	* or in a notification
	*/
	private void eventAlarm(Context context, Intent intent) {
				
		// No alarms in classic view.
		if (classicView)
			return;
				
		// Get the event details from the extras.
		int id = intent.getIntExtra("id", 0);
		String title = intent.getStringExtra("title");
		String description = intent.getStringExtra("description");
		intent.getLongExtra("time", System.currentTimeMillis());
		// Get the number of snoozes remaining
		snoozesRemaining = intent.getIntExtra("snoozes", 0) - 1;

		// With notifyEvent on, an event gives a plain status bar notification instead of the alarm
		// screen.
		if (notifyEvent) {
			// pending intent to go when the notify gets pressed
			Intent notifyAct = new Intent(context, MainActivity.class);
			notifyAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent alarm = PendingIntent.getActivity(context, 0, notifyAct, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

			if (title == null)
				title = "No data";
		
			showNotification(context, alarm, description, title, id);
		}
		else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				launchAndroid10EventAlarm(context, intent, title, description, id);
			}
			else {
				// Do the alarm
				Intent i = new Intent(context, AlarmActivity.class);
				// Need this to start the activity in separate task
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Pass intent extras to AlarmActivity
				i.putExtra("title", title);
				i.putExtra("description", description);
				
				i.putExtra("snoozes", snoozesRemaining);
				
				context.startActivity(i);
			}
		}
	}
	

	/**
	* Add a notification to the status bar
	* 
	* @param context Context of this receiver
	* @param alarm Intent started when the notification is pressed
	* @param description Text shown in the notification
	* @param title Title of the notification
	* @param id Id used to work out the notification id
	*/
	private void showNotification(Context context, PendingIntent alarm, String description, String title, int id) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Get the id of the notification channel
		String channelId = getChannelId(context, nm);
		
		NotificationCompat.Builder nbuilder = new NotificationCompat.Builder(context, channelId);
		nbuilder.setSmallIcon(R.drawable.event_notification);
		nbuilder.setContentIntent(alarm);
		nbuilder.setCategory(NotificationCompat.CATEGORY_EVENT);
		nbuilder.setContentText(description);
		nbuilder.setAutoCancel(true);
		nbuilder.setDefaults(Notification.DEFAULT_LIGHTS|Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE);
		nbuilder.setContentTitle(title);
		
		Notification notification = nbuilder.build();

		// Display the notification
		final int NOTIFICATION_ID = id+5;
		// Adding 5 keeps event notification ids clear of the alarm ids 3 and 4 for non-negative
		// ids. Event alarm intents carry no "id", so they default to 0 and share id 5; a new one
		// replaces the last.
		nm.notify(NOTIFICATION_ID, notification);
	}
	

	/**
	* Get the notification channel id
	* 
	* @param context The application context 
	* 
	* @return Notification channel id for events
	*/
	private String getChannelId(Context context, NotificationManager nm) {
		// Before Android O channels don't exist and the channel id is ignored, so an empty id is
		// enough.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			return "";
		else {
			CharSequence name = context.getString(R.string.eventChannelName);
			String description = context.getString(R.string.eventChannelDescription);
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel channel = new NotificationChannel("com.jaldalor.shiftcal.event", name, importance);
			channel.setDescription(description);
			channel.enableVibration(true);
			channel.enableLights(true);
			// Creating a channel that already exists does not reset the importance, vibration or
			// light settings the user has chosen.
			nm.createNotificationChannel(channel);
			return "com.jaldalor.shiftcal.event";
		}
	}
				

	/**
	 *  Load the settings and the database
	 * 
	 * @param context The context of the activity
	 * <p>
	 * 	The main database file is loaded in again unless the app is already running.
	 */
	private void loadData(Context context) {
		// get the current settings and load the data files
		is24hour = android.text.format.DateFormat.is24HourFormat(context);
		SharedPreferences preferences = context.getSharedPreferences("shiftCalSettings", Context.MODE_PRIVATE);
		useSetAlarmClock = preferences.getBoolean("useSetAlarmClock", true);
		notifyEvent = preferences.getBoolean("notifyEvent", true);
		masterAlarmActive = preferences.getBoolean("masterAlarmActive", true);
		classicView = preferences.getBoolean("classicView", false);
		currentSlot = preferences.getInt("currentSlot", 0);
		// While the app runs, the singleton holders are already loaded and in use, so the file is
		// not read again or cleared.
		if (!OverWatch.running) {
			String currentFile = preferences.getString("currentFile", "default.shft");
			dataValid = doInBackground(context, currentFile);
		}
	}
	
	
	// Load the database data from the current file (or the cloud slot file).
  private boolean doInBackground(Context context, String currentFile) {
  	problem = "";	// clear data problem detected on file load
  	FileInputStream fis = null;
  	try {
  		// The holders are cleared first, so a failed load leaves them empty or partly filled.
  		labelHolder.clear();
  		eventHolder.clear();
  		shiftHolder.clear();
  		dateHolder.clear();
      // A slot above 0 reads "cloudN.shft" from the non-local directory; slot 2, for example,
      // gives "cloud2.shft". Slot 0 reads currentFile from the local directory.
      File modelDir = getDir(context, currentSlot > 0 ? false : true);
      String name = currentFile;
    	if (currentSlot > 0)
      	name = "cloud" + currentSlot + ".shft";
  		
  		File model = new File(modelDir, name);
  		fis = new FileInputStream(model);
  		GZIPInputStream gzip = new GZIPInputStream(fis, 64*1024);

  		problem = "Labels";
  		DataInputStream datAin = new DataInputStream(gzip);
  		// The header is a 0 byte followed by a version from 0 to 2. read() returns -1 at end of
  		// stream, which fails the check.
  		int	magic = datAin.read();
	  	int vnum = datAin.read();
  		if (magic != 0 || vnum < 0 || vnum > 2)
  			return false;
	  		
  		// The sections must be read in the order they were written: labels, date info, events,
  		// shifts. problem names the section reached if reading fails.
  		labelHolder.loadData(datAin, vnum);
  		problem = "dateInfo";
  		dateHolder.loadData(datAin, vnum);
  		problem = "events";
  		eventHolder.loadData(datAin, vnum);
  		problem = "shifts";
  		shiftHolder.loadData(datAin, vnum);
  		datAin.close();

  		return true;
  	} catch (IOException e) {}
  	finally {
  		Utils.closeQuietly(fis);
  	}
  	// An IOException is dropped here; problem still names the stage where it happened.
  	return false;
  }

	
	/**
	* Save the current alarms in case the app has a catastrophe and needs reloading
	* 
	* @param context The application context
	*/
	private void saveAlarms(Context context) {
		SharedPreferences alarms = context.getSharedPreferences("alarms", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = alarms.edit();
		ed.putLong("eventAlarm", alarmHolder.getEventAlarm());
		ed.putString("eventText", alarmHolder.getEventText());
		ed.putString("eventDescription", alarmHolder.getEventDescription());
		ed.putLong("labelAlarm", alarmHolder.getLabelAlarm());
		ed.putString("labelText", alarmHolder.getLabelText());
		// commit writes to storage before returning, so the values are saved even if the process
		// ends right after onReceive.
		ed.commit();
	}


	/**
	 * Get the directory that the model is stored in.
	 * 
	 * @param context
	 * @return Directory where the model is stored.
	 */
	private File getDir(Context context, boolean local) {
		return Utils.getDir(context, local);
	}
	
	
	/**
	* Load the settings not frequently used
	* 
	* @param context Needed to load settings
	*/
	private void loadSettings(Context context) {
		// Check we have alarms and pick the default if we don't have one set
		alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		// If there is no default alarm sound, the notification sound is used, then the ringtone.
		if (alert == null) {
			alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if (alert == null) 
				alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		}

		// Get the alarm parameters
	  	SharedPreferences settings = context.getSharedPreferences("alarms", Context.MODE_PRIVATE);
	  	String uri = settings.getString("alarmAlert", alert.toString());
	  	if (uri == null)
	  		uri = alert.toString();
	  	currentAlert = Uri.parse(uri);
	  	
	  	message = settings.getString("message", context.getString(R.string.alarmActivity_defaultMessage));

	  	// With snooze off, the count and interval are both 0, so no snooze button is offered.
	  	boolean snooze = settings.getBoolean("snooze", true);
	  	if (!snooze) {
	  		numberOfSnoozes = 0;
	  		snoozeInterval = 0;
	  	}
	  	else {
	  		snoozeInterval = settings.getInt("snoozeInterval", 5);
	  		numberOfSnoozes = settings.getInt("snoozeNumber", 3);
	  	}
	}
	
}
