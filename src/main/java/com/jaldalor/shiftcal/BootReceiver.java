/*
 * Re-arms the next stored alarms when a broadcast arrives. Times and texts are read from the
 * "alarms" preferences into the shared AlarmHolder, and the alarm-clock flag from
 * "shiftCalSettings". An event alarm is scheduled unless classic view is on. The label alarm is
 * considered only when the master alarm switch is on: a future label time is scheduled, and a past
 * one is passed to AlarmReceiver as a GET_NEXT_LABEL_ALARM broadcast instead.
 */
package com.jaldalor.shiftcal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.jaldalor.shiftcal.data.AlarmHolder;
import com.jaldalor.shiftcal.utils.Utils;

import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver
	{
		/**
		 * Fixed request codes, so each run's PendingIntent, with FLAG_UPDATE_CURRENT, updates the
		 * same pending intent rather than adding another.
		 */
		final int REQUEST_CODE_NEXT_ALARM=110, REQUEST_CODE_NEXT_EVENT=111;
		AlarmHolder alarmHolder=AlarmHolder.getHolder();
		SharedPreferences prefs;
		boolean shownCheckAlarmsMessage=false;
		boolean useSetAlarmClock=false;
		@Override
		public void onReceive(Context context, Intent intent)
			{
			prefs=context.getSharedPreferences("shiftCalSettings", Context.MODE_PRIVATE);
			
			useSetAlarmClock=prefs.getBoolean("useSetAlarmClock", true);
			
			loadAlarms(context);
			
				if(alarmHolder.getEventAlarm()>1)
					{
						boolean classicView=prefs.getBoolean("classicView", false);
						// In classic view only the event alarm is skipped; the label alarm below
						// is still armed.
						if(!classicView)
						{
						
						Intent eventIntent=new Intent(context, AlarmReceiver.class);
						eventIntent.setAction("com.jaldalor.shiftcal.EVENT_ALARM");
						eventIntent.putExtra("title", alarmHolder.getEventText());	
						eventIntent.putExtra("description",alarmHolder.getEventDescription());
						
						PendingIntent eventPendingIntent=PendingIntent.getBroadcast(context, REQUEST_CODE_NEXT_EVENT, eventIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
						AlarmManager eventAlarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
						
						Utils.setAlarm(eventAlarm, eventPendingIntent, alarmHolder.getEventAlarm(), useSetAlarmClock);
						}
					}
				
				// Checked only after the event alarm, so switching it off stops label alarms but
				// not event alarms.
				boolean masterAlarmActive=prefs.getBoolean("masterAlarmActive", true);
				
				if(!masterAlarmActive) return;
			
				if(alarmHolder.getLabelAlarm()>1)
					{
						Intent alarmIntent=new Intent(context, AlarmReceiver.class);
						Calendar now=Calendar.getInstance();
						long presentTime=now.getTimeInMillis();
						
						// Example: a label time one hour ahead is scheduled under request code
						// 110, while one an hour ago sends GET_NEXT_LABEL_ALARM.
						if(alarmHolder.getLabelAlarm()>presentTime)
							{
								alarmIntent.setAction("com.jaldalor.shiftcal.LABEL_ALARM");
								alarmIntent.putExtra("text", alarmHolder.getLabelText());
								PendingIntent alarmPendingIntent=PendingIntent.getBroadcast(context, REQUEST_CODE_NEXT_ALARM, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
								AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
								
								Utils.setAlarm(alarmManager, alarmPendingIntent, alarmHolder.getLabelAlarm(), useSetAlarmClock);
								showCheckingAlarmsMessage(context);
							}
						else
							{
								alarmIntent.setAction("com.jaldalor.shiftcal.GET_NEXT_LABEL_ALARM");
								context.sendBroadcast(alarmIntent);
							}
					}
			}
		
		//load the stored alarms into the holder
		private void loadAlarms(Context context)
			{
				// Missing keys give time 1 and empty texts, which the greater-than-1 checks in
				// onReceive treat as no alarm.
				SharedPreferences alarms=context.getSharedPreferences("alarms", Context.MODE_PRIVATE);
				long eventAlarm=alarms.getLong("eventAlarm", 1);
				alarmHolder.setEventAlarm(eventAlarm);
				String eventText=alarms.getString("eventText", "");
				alarmHolder.setEventText(eventText);
				String eventDescription=alarms.getString("eventDescription", "");
				alarmHolder.setEventDescription(eventDescription);
				long labelAlarm=alarms.getLong("labelAlarm", 1);
				alarmHolder.setLabelAlarm(labelAlarm);
				String labelText=alarms.getString("labelText","");
				alarmHolder.setLabelText(labelText);
			}
		private void showCheckingAlarmsMessage(Context context)
		{
			// Shows the toast at most once per receiver instance.
			if(shownCheckAlarmsMessage) return;
			
			shownCheckAlarmsMessage=true;
			String message=context.getString(R.string.app_name)+" "+context.getString(R.string.alarmActivity_checkingAlarm);
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}
	}
