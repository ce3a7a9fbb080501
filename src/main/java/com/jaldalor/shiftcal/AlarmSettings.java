/*
 * Lets the user set alarm sound, volume, message and snooze, and stores them in the private
 * "alarms" preferences. onCreate reads the launch extras, loads stored values through loadSettings
 * and fills the widgets. Listeners then keep volumePercent and snooze in step with the seek bar
 * and snooze switch, while the message and snooze counts are read from their text fields only when
 * saving. Accept saves and returns the alarm-clock switch state as the activity result; the
 * trigger buttons save and then broadcast a test alarm to AlarmReceiver. Moving the seek bar
 * changes the system alarm stream volume at once.
 */
package com.jaldalor.shiftcal;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldalor.shiftcal.utils.Utils;

public class AlarmSettings extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, View.OnFocusChangeListener
	{
	
		/**
		 * Percentage of the alarm stream maximum; the seek bar holds it minus 15, so a value set
		 * by the user is never below 15.
		 */
		int volumePercent=100;
		boolean snooze;
		int snoozeInterval, numberOfSnoozes;
		
		ImageButton accept, cancel;
		Button triggerAlarm, triggerEvent;
		
		TextView volPer;
		TextView currentAlarm;
		TextView messageTextView;
		EditText message;
		EditText editIntervalSnoozes, editNumberSnoozes;
		
		Uri currentAlert;
		Uri defaultAlert;
		
		AudioManager am;
		NotificationManager notificationManager;
		
		Switch snoozeSwitch;
		Switch settingsSwitch;
		SeekBar seekBar;
		LinearLayout snoozeLayout;
		
		/**
		 * Launch extras: the first two decide whether the message and test-alarm controls and the
		 * test-event button stay visible, and useSetAlarmClock seeds the settings switch.
		 */
		boolean showAlarm=false, showEvent=false;
		boolean useSetAlarmClock=true;
		
		@Override
		protected void onCreate(Bundle savedInstanceState)
			{
				super.onCreate(savedInstanceState);
				// When the orientation helper returns false, onCreate stops before setContentView,
				// so no view fields are assigned and no listeners are attached.
				if(!Utils.setOrientation(this))
					{
						return;
					}
				setContentView(R.layout.alarm_settings);
				
				notificationManager = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				
				Intent intent=getIntent();
				showAlarm=intent.getBooleanExtra("showAlarm", false);
				showEvent=intent.getBooleanExtra("showEvent", false);
				useSetAlarmClock=intent.getBooleanExtra("useSetAlarmClock", true);
				
				am=(AudioManager) getSystemService(Context.AUDIO_SERVICE);
				
				seekBar=(SeekBar) findViewById(R.id.alarmVolume);
				
				volPer=(TextView) findViewById(R.id.volumeText);
				
				snoozeLayout=(LinearLayout) findViewById(R.id.snoozeLayout);

				editIntervalSnoozes=(EditText) findViewById(R.id.alarmSnoozeInterval);
				editNumberSnoozes=(EditText) findViewById(R.id.alarmSnoozeTimes);
				
				snoozeSwitch=(Switch) findViewById(R.id.alarmSnooze);
				snoozeSwitch.setOnCheckedChangeListener(this);

				settingsSwitch=(Switch) findViewById(R.id.alarmSwitch);
				settingsSwitch.setChecked(useSetAlarmClock);
				settingsSwitch.setOnCheckedChangeListener(this);
				
				message=(EditText) findViewById(R.id.alarmMessage);
				message.requestFocus();

				// Must be set before loadSettings, which uses it as the fallback sound; message is
				// found above for the same reason, because loadSettings writes into it.
				defaultAlert=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);			
				
				loadSettings();
				
				volPer.setText(getString(R.string.alarmSettings_volume)+" "+volumePercent+"%");
				
				// Progress is the percentage minus 15, the inverse of onProgressChanged, so a
				// stored 100 gives progress 85. setVolume applies the stored level to the alarm
				// stream straight away.
				seekBar.setProgress(volumePercent-15);
				setVolume(volumePercent);
				seekBar.setOnSeekBarChangeListener(this);

				if(snooze)
					{
						snoozeLayout.setVisibility(View.VISIBLE);
					}
				else
					{
						snoozeLayout.setVisibility(View.GONE);
					}

				// Stored values are read back from these fields, not from the int fields, when
				// saving.
				editIntervalSnoozes.setText(""+snoozeInterval);
				editNumberSnoozes.setText(""+numberOfSnoozes);

				// The snooze listener is already attached, so this call also runs
				// onCheckedChanged, which repeats the visibility choice above.
				snoozeSwitch.setChecked(snooze);
				
				accept=(ImageButton) findViewById(R.id.alarmAccept);
				accept.setOnClickListener(this);
				
				cancel=(ImageButton) findViewById(R.id.alarmCancel);
				cancel.setOnClickListener(this);

				currentAlarm=(TextView) findViewById(R.id.alarmCurrent);
				currentAlarm.setOnClickListener(this);
				currentAlarm.setText(getTitleFromUri(currentAlert));
				
				triggerAlarm=(Button) findViewById(R.id.alarmTrigger);
				triggerAlarm.setOnClickListener(this);
				
				triggerEvent=(Button) findViewById(R.id.eventTrigger);
				triggerEvent.setOnClickListener(this);
				
				messageTextView=(TextView) findViewById(R.id.alarmTextViewMessage);
				
				if(!showAlarm)
					{
						messageTextView.setVisibility(View.GONE);
						message.setVisibility(View.GONE);
						triggerAlarm.setVisibility(View.GONE);
					}
				
				if(!showEvent)
					{
						triggerEvent.setVisibility(View.GONE);
					}
				
				// From Android 10 on, the settings switch is made visible here; otherwise it keeps
				// the layout's visibility. Its state is read only on accept.
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)
					{
						settingsSwitch.setVisibility(View.VISIBLE);
					}
			}
		
		//when activity is made load settings
		private void loadSettings()
			{
				SharedPreferences alarms=getSharedPreferences("alarms", Activity.MODE_PRIVATE);
				
				String alarmUri=alarms.getString("alarmAlert", defaultAlert.toString());
				if(alarmUri==null)
					{
						alarmUri=defaultAlert.toString();
					}
				
				String messageString=alarms.getString("message", getString(R.string.alarmActivity_defaultMessage));
				message.setText(messageString);
				
				// Defaults when nothing is stored: snooze on, interval 5, 3 snoozes, volume 100.
				snooze=alarms.getBoolean("snooze", true);
				snoozeInterval=alarms.getInt("snoozeInterval", 5);
				numberOfSnoozes=alarms.getInt("snoozeNumber", 3);
				
				volumePercent=alarms.getInt("volume", 100);
				currentAlert=Uri.parse(alarmUri);
			}
		
		//reads a snooze field, falling back to its default when the text is not a valid int
		private int parseSnoozeField(EditText field, int fallback)
			{
				try
					{
						// Text such as "abc", or a number beyond the int range, throws here. The
						// field is then rewritten with the fallback so that screen and stored
						// value agree.
						return Integer.parseInt(field.getText().toString());
					}
				catch(NumberFormatException e)
					{
						field.setText(""+fallback);
						return fallback;
					}
			}
		
		//save the alarm settings
		private void saveAlarmSettings()
			{
				SharedPreferences preferences=getSharedPreferences("alarms", Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor=preferences.edit();
			
				editor.putString("alarmAlert", currentAlert.toString());
				editor.putString("message", message.getText().toString());
				editor.putBoolean("snooze", snooze);
				editor.putInt("volume", volumePercent);
				
				// Blank fields are reset to the defaults first, so an empty entry stores 5 and 3
				// without going through the exception path.
				if(editIntervalSnoozes.getText().toString().equals(""))
					{
						editIntervalSnoozes.setText("5");
					}
				if(editNumberSnoozes.getText().toString().equals(""))
					{
						editNumberSnoozes.setText("3");
					}
				
				editor.putInt("snoozeInterval", parseSnoozeField(editIntervalSnoozes, 5));
				editor.putInt("snoozeNumber", parseSnoozeField(editNumberSnoozes, 3));

				// commit writes synchronously, so the preferences are updated before triggerAlert
				// broadcasts or accept finishes.
				editor.commit();
			}
		
		/**
		 * On Android 10 and above, stops without saving when notification settings would block the
		 * alert. Otherwise saves and broadcasts to AlarmReceiver with the event or label action;
		 * event tests carry a fixed title and description, and both carry "trigger" as true.
		 */
		private void triggerAlert(boolean event)
			{
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)
					{
						if(notificationSettingsIncorrect())
							{
								Toast.makeText(this, getString(R.string.alarmSettingsUnableToTrigger), Toast.LENGTH_LONG).show();
								return;
							}
						else
							{
								Toast.makeText(this, getString(R.string.alarmSettingsTriggerInfo), Toast.LENGTH_LONG).show();
							}	
					}
				saveAlarmSettings();
				
				Intent fireIntent = new Intent(this, AlarmReceiver.class);
				if(event)
					{
					fireIntent.setAction("com.jaldalor.shiftcal.EVENT_ALARM");
					fireIntent.putExtra("title", getString(R.string.common_event));
					fireIntent.putExtra("description",getString(R.string.alarmSettings_triggeredEvent));
					}
				else
					{
					fireIntent.setAction("com.jaldalor.shiftcal.LABEL_ALARM");
					}
				
				fireIntent.putExtra("trigger", true);
				
				sendBroadcast(fireIntent);
			}
		
		@Override
		public void onClick(View view)
			{
				if(view==triggerAlarm)
					{
						triggerAlert(false);
					}
				else if(view==triggerEvent)
					{
						triggerAlert(true);
					}			
				else if(view==currentAlarm)
					{
						// Opens the system alarm-sound picker with currentAlert preselected and a
						// default entry offered; the choice comes back in onActivityResult under
						// request code 100.
						Intent intent=new Intent();
						intent.setAction(RingtoneManager.ACTION_RINGTONE_PICKER);
						intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
						intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
						intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.alarmSettings_selectAlarm));
						intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentAlert);
						startActivityForResult(intent, 100);
						
					}
				else if(view==cancel)
					{
						// Finishes without setResult or saving.
						finish();
					}
				
				if(view==accept)
					{
						saveAlarmSettings();
						
						Intent resultIntent=new Intent();
						
						// The alarm-clock switch is not stored here; it is returned to the caller
						// as "useSetAlarmClock".
						resultIntent.putExtra("useSetAlarmClock", settingsSwitch.isChecked());
						setResult(Activity.RESULT_OK, resultIntent);
						
						finish();
					}
			}
		
		/**
		 * True when notifications are disabled for the app, or when channel
		 * "com.jaldalor.shiftcal.alarm2" exists with importance below HIGH. A missing channel counts
		 * as correct. Always false below Android 8.
		 */
		private boolean notificationSettingsIncorrect()
			{
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
					{
						Utils.getAlarmChannelId(this, notificationManager, currentAlert);
						NotificationChannel channel=notificationManager.getNotificationChannel("com.jaldalor.shiftcal.alarm2");
						
						if(!notificationManager.areNotificationsEnabled())
							{
								return true;
							}
						else if(channel!=null)
							{
								if(channel.getImportance()<NotificationManager.IMPORTANCE_HIGH)
									{
										return true;
									}
							}
					}
				
				return false;
			}
		
		//when activity finished with audio update label
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data)
			{
				super.onActivityResult(requestCode, resultCode, data);
				if(requestCode==100)
					{
						if(resultCode==Activity.RESULT_OK)
							{
								// A null picked URI leaves the current alert and its label
								// unchanged.
								Uri ringtone=(Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
								if(ringtone!=null)
									{
										currentAlert=ringtone;
										currentAlarm.setText(getTitleFromUri(ringtone));
									}
							}
					}
			}
		
		private String getTitleFromUri(Uri uri)
			{
				// Yields null when no ringtone can be built for the URI, which leaves the label
				// without text.
				Ringtone ringtone=RingtoneManager.getRingtone(this, uri);
				if(ringtone!=null)
					return ringtone.getTitle(this);
				else return null;
			}
		
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
			{
				// The settings switch is registered too, but it is ignored here; its state is read
				// on accept instead.
				if(compoundButton==snoozeSwitch)
					{
						snooze=isChecked;
						if(snooze)
							{
								snoozeLayout.setVisibility(View.VISIBLE);
							}
						else
							{
								snoozeLayout.setVisibility(View.GONE);
							}
					}
			}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Programmatic changes, such as setProgress in onCreate, are ignored. For user
				// moves, progress 0 gives 15% and 85 gives 100%.
				if(!fromUser) return;
				
				volumePercent=15+progress;
				setVolume(volumePercent);
			}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
			{
			}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

		//changes volume depending on int percent
		private void setVolume(int percent)
			{
				// Scales the stream maximum by percent and truncates: with a maximum of 7 and 50%,
				// 7/100*50 = 3.5 becomes level 3. Flags 0 sets the level without showing the
				// system volume UI.
				float availableVolume=am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
				float newVolume=availableVolume/100.0f;
				availableVolume=newVolume*percent;
				int volumeToSet=(int) (availableVolume);
				
				am.setStreamVolume(AudioManager.STREAM_ALARM, volumeToSet, 0);
				availableVolume=am.getStreamVolume(AudioManager.STREAM_ALARM);
				volPer.setText(getString(R.string.alarmSettings_volume)+" "+percent+"%");
			}
		@Override
		public void onFocusChange(View view, boolean hasFocus)
			{
				if(!hasFocus) return;
				if(view==currentAlarm) onClick(currentAlarm);
			}
		
	}
