/*
 * Restores stored alarms after the device boots. onReceive reads settings from the
 * "shiftCalSettings" preferences, then loadAlarms copies the saved event and label alarms from the
 * "alarms" preferences into the AlarmHolder. Each future alarm is rescheduled through
 * Utils.setAlarm as a broadcast to AlarmReceiver. The event alarm is handled first. The master
 * alarm switch then gates the label alarm, which is either rescheduled and followed by a one-time
 * toast, or, when its time has passed, handed back to AlarmReceiver to find the next one.
 */
package com.jaldalor.shiftcal.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.data.AlarmHolder;
import com.jaldalor.shiftcal.utils.Utils;

import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver
{
    /**
     * Both request codes are 0, but the event and label PendingIntents stay distinct because their
     * intents carry different actions.
     */
    final int REQUEST_CODE_NEXT_ALARM = 0;
    final int REQUEST_CODE_NEXT_EVENT = 0;

    SharedPreferences prefs;
    /**
     * loadAlarms overwrites all five of its values on every broadcast, so the checks below see the
     * saved state.
     */
    AlarmHolder alarmHolder = AlarmHolder.getHolder();

    /**
     * Keeps the toast to one showing per receiver instance.
     */
    boolean shownCheckAlarmsMessage = false;

    /**
     * Picks between setAlarmClock and setExactAndAllowWhileIdle in Utils.setAlarm; the preference
     * defaults to true.
     */
    boolean useSetAlarmClock = false;

    public BootReceiver()
    {
        super();
    }

    /****************************************************************************************************
     * Called when this boot completed for this user
     ****************************************************************************************************/
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Settings must be read before the checks below, which depend on useSetAlarmClock,
        // classicView and masterAlarmActive.
        prefs = context.getSharedPreferences("shiftCalSettings", Context.MODE_PRIVATE);
        useSetAlarmClock = prefs.getBoolean("useSetAlarmClock", true);

        loadAlarms(context);

        // Stored times default to 1 when nothing was saved, so a value above 1 means an alarm was
        // stored.
        // Classic view skips only the event alarm; the label alarm below is still handled.
        if(alarmHolder.getEventAlarm() > 1 && !prefs.getBoolean("classicView", false))
        {

            Intent notificationIntent = new Intent(context, AlarmReceiver.class);

            notificationIntent.setAction("com.jaldalor.shiftcal.EVENT_ALARM");
            notificationIntent.putExtra("title", alarmHolder.getEventText());
            notificationIntent.putExtra("description", alarmHolder.getEventDescription());

            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
            // the alarm carries the newly loaded title and description.
            PendingIntent operation = PendingIntent.getBroadcast(context, REQUEST_CODE_NEXT_EVENT, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Utils.setAlarm(manager, operation, alarmHolder.getEventAlarm(), useSetAlarmClock);
        }

        // Turning the master switch off stops only the label alarm; the event alarm above is
        // already scheduled by this point.
        if(!prefs.getBoolean("masterAlarmActive", true)) return;

        if(alarmHolder.getLabelAlarm() > 1)
        {
            Intent notificationIntent = new Intent(context, AlarmReceiver.class);

            Calendar rightNowCalendar = Calendar.getInstance();
            long rightNow = rightNowCalendar.getTimeInMillis();

            // A label time at or before now is not scheduled. AlarmReceiver is asked to work out
            // the next label alarm instead, and no toast is shown.
            if(alarmHolder.getLabelAlarm() <= rightNow)
            {
                notificationIntent.setAction("com.jaldalor.shiftcal.GET_NEXT_LABEL_ALARM");
                context.sendBroadcast(notificationIntent);

                return;
            }

            notificationIntent.setAction("com.jaldalor.shiftcal.LABEL_ALARM");
            notificationIntent.putExtra("text", alarmHolder.getLabelText());

            PendingIntent operation = PendingIntent.getBroadcast(context, REQUEST_CODE_NEXT_ALARM, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Utils.setAlarm(manager, operation, alarmHolder.getLabelAlarm(), useSetAlarmClock);
            // The toast appears only after a label alarm is actually rescheduled.
            showCheckingAlarmsMessage(context);
        }
    }

    /**
     * Missing keys load as 1 for times and as empty strings for text.
     */
    private void loadAlarms(Context context)
    {
        SharedPreferences alarmPrefs = context.getSharedPreferences("alarms", Context.MODE_PRIVATE);

        alarmHolder.setEventAlarm(alarmPrefs.getLong("eventAlarm", 1));
        alarmHolder.setEventText(alarmPrefs.getString("eventText", ""));
        alarmHolder.setEventDescription(alarmPrefs.getString("eventDescription", ""));

        alarmHolder.setLabelAlarm(alarmPrefs.getLong("labelAlarm", 1));
        alarmHolder.setLabelText(alarmPrefs.getString("labelText", ""));
    }

    /**
     * Builds the message from the app name, a space and the checking-alarm string.
     */
    private void showCheckingAlarmsMessage(Context context)
    {
        if(shownCheckAlarmsMessage) return;
        shownCheckAlarmsMessage = true;

        String message = "";
        message += context.getString(R.string.app_name);
        message += " ";
        message += context.getString(R.string.alarmActivity_checkingAlarm);

        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
