/*
 * Lets the user edit the alarm preferences kept in the "alarms" SharedPreferences file: tone URI,
 * message, whether snooze is on, snooze interval and count, and alarm volume. onCreate reads the
 * intent flags, calls loadSettings to fill the fields and then binds the widgets.
 * saveAlarmSettings writes everything back; it runs before a test broadcast to AlarmReceiver and
 * before the screen returns RESULT_OK with the useSetAlarmClock choice. Volume is pushed to the
 * system alarm stream as soon as the seek bar moves, not only on accept. The tone is chosen
 * through the system ringtone picker under request code 100.
 */
package com.jaldalor.shiftcal.activities;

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

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.receivers.AlarmReceiver;
import com.jaldalor.shiftcal.utils.Utils;

public class AlarmSettingsActivity extends ComponentActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, View.OnFocusChangeListener {
	Button triggerAlarm, triggerEvent;
	EditText message;
	EditText editIntervalSnoozes, editNumberSnoozes;
	LinearLayout snoozeLayout;
	ImageButton cancel, accept;
	boolean snooze;
	Switch snoozeSwitch, settingsSwitch;
	SeekBar seekBar;
	TextView volPer, currentAlarm, messageTextView;
	int snoozeInterval, numberOfSnoozes;
	/**
	 * Percent shown to the user; seek bar progress is this value minus 15, so progress 0 stands
	 * for 15%.
	 */
	int volumePercent = 100;
	AudioManager am;
	/**
	 * showAlarm and showEvent come from the intent and decide which test controls are visible;
	 * useSetAlarmClock seeds the settings switch.
	 */
	boolean showAlarm = false, showEvent = false, useSetAlarmClock=true;
	NotificationManager notificationManager;
	
	Uri currentAlert, defaultAlert;
	
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		EdgeToEdge.enable(this);
	    // When this returns false, onCreate stops before any view is inflated or field is set.
	    if (!Utils.setOrientation(this))
	        return;
	    this.setContentView(R.layout.alarm_settings);

		LinearLayout alarmSettingsLayout = findViewById(R.id.alarmSettingsLayout);
		WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
		insetsController.setAppearanceLightStatusBars(false);
		// EdgeToEdge draws behind the system bars, so the root is padded by the bar and cutout
		// insets; returning CONSUMED keeps children from applying them again.
		ViewCompat.setOnApplyWindowInsetsListener(alarmSettingsLayout, (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
			v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
			return WindowInsetsCompat.CONSUMED;
		});

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    Intent in = this.getIntent();
		showAlarm = in.getBooleanExtra("showAlarm", false);
		showEvent = in.getBooleanExtra("showEvent", false);
		useSetAlarmClock = in.getBooleanExtra("useSetAlarmClock", true);

		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		seekBar = findViewById(R.id.alarmVolume);
		volPer = findViewById(R.id.volumeText);
		snoozeLayout = findViewById(R.id.snoozeLayout);
		editIntervalSnoozes = findViewById(R.id.alarmSnoozeInterval);
		editNumberSnoozes = findViewById(R.id.alarmSnoozeTimes);
		snoozeSwitch = findViewById(R.id.alarmSnooze);
		snoozeSwitch.setOnCheckedChangeListener(this);
		settingsSwitch = findViewById(R.id.alarmSwitch);
		settingsSwitch.setChecked(useSetAlarmClock);
		settingsSwitch.setOnCheckedChangeListener(this);
		message = findViewById(R.id.alarmMessage);
		message.requestFocus();

		// Get default uri
		defaultAlert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

		// Must run after message is looked up and defaultAlert is set, since loadSettings writes
		// into message and calls defaultAlert.toString().
		loadSettings();

		volPer.setText(getString(R.string.alarmSettings_volume) + " " + volumePercent + "%");
		// Stored 100% gives progress 85; setVolume then applies the stored level to the alarm
		// stream as the screen opens.
		seekBar.setProgress(volumePercent - 15);
		setVolume(volumePercent);
		seekBar.setOnSeekBarChangeListener(this);
		if (snooze)
			snoozeLayout.setVisibility(View.VISIBLE);
		else
			snoozeLayout.setVisibility(View.GONE);
		editIntervalSnoozes.setText(snoozeInterval + "");
		editNumberSnoozes.setText(numberOfSnoozes + "");
		// The snooze listener is already attached, so a change here also runs onCheckedChanged,
		// which sets the same visibility as above.
		snoozeSwitch.setChecked(snooze);

		accept = findViewById(R.id.alarmAccept);
		accept.setOnClickListener(this);
		cancel = findViewById(R.id.alarmCancel);
		cancel.setOnClickListener(this);
		currentAlarm = findViewById(R.id.alarmCurrent);
		currentAlarm.setOnClickListener(this);
		// getTitleFromUri returns null when no Ringtone can be built for the URI.
		currentAlarm.setText(getTitleFromUri(currentAlert));
		triggerAlarm = findViewById(R.id.alarmTrigger);
		triggerAlarm.setOnClickListener(this);
		triggerEvent = findViewById(R.id.eventTrigger);
		triggerEvent.setOnClickListener(this);
		messageTextView = findViewById(R.id.alarmTextViewMessage);
		if (!showAlarm) {
			messageTextView.setVisibility(View.GONE);
			message.setVisibility(View.GONE);
			triggerAlarm.setVisibility(View.GONE);
		}
		if (!showEvent)
			triggerEvent.setVisibility(View.GONE);

		// Below API 29 the switch keeps whatever visibility the layout gives it.
		if (Build.VERSION.SDK_INT >= 29)
			settingsSwitch.setVisibility(View.VISIBLE);
	}

	private void loadSettings() {
		SharedPreferences preferences = getSharedPreferences("alarms", Context.MODE_PRIVATE);

		// Get Alarm Tone
		String defaultAlertString = defaultAlert.toString();
		// The stored tone falls back to the system default alarm URI when the key is missing or
		// holds null.
		String alert =	preferences.getString("alarmAlert", defaultAlertString);
		if (alert == null)
			alert = defaultAlertString;
		
		// Get the alarm message
		String defaultMessage = getString(R.string.alarmActivity_defaultMessage);
	    String settingsMessage = preferences.getString("message", defaultMessage);
	    message.setText(settingsMessage);
	    
	    // Get snooze settings
	    snooze = preferences.getBoolean("snooze", true);
	    snoozeInterval = preferences.getInt("snoozeInterval", 5);
	    numberOfSnoozes = preferences.getInt("snoozeNumber", 3);
	    
	    // Get Volume
	    volumePercent = preferences.getInt("volume", 100);
		
	    // Set Alarm Tone
	    currentAlert = Uri.parse(alert);
	}
	
	/**
	 * Returns the field as an int; text that is not a number, for example "5a", is replaced in the
	 * field by the fallback and the fallback is returned. Negative numbers pass through unchanged.
	 */
	private int parseSnoozeField(EditText field, int fallback) {
		try {
			return Integer.parseInt(field.getText().toString());
		} catch (NumberFormatException e) {
			field.setText(fallback + "");
			return fallback;
		}
	}

	private void saveAlarmSettings() {
		SharedPreferences settings = this.getSharedPreferences("alarms", Context.MODE_PRIVATE);
	    SharedPreferences.Editor ed = settings.edit();
	    
	    // Save alarm settings
	    ed.putString("alarmAlert", currentAlert.toString());
	    ed.putString("message", message.getText().toString());
	    ed.putBoolean("snooze", snooze);
	    ed.putInt("volume", volumePercent);
	    
	    // Empty fields are first set to the defaults 5 and 3, so an empty entry is stored as the
	    // default.
	    if (editIntervalSnoozes.getText().toString().equals(""))
	    	editIntervalSnoozes.setText("5");
	    if (editNumberSnoozes.getText().toString().equals(""))
	    	editNumberSnoozes.setText("3");
	    
	    ed.putInt("snoozeInterval", parseSnoozeField(editIntervalSnoozes, 5));
	    ed.putInt("snoozeNumber", parseSnoozeField(editNumberSnoozes, 3));
	    // commit writes synchronously, so the values are stored before triggerAlert goes on to
	    // send its broadcast.
	    ed.commit();
	}
	
	private void triggerAlert(boolean event) {
		// On API 29+ the test is refused with a toast when notifications would block it; otherwise
		// an info toast is shown and the test proceeds.
		if (Build.VERSION.SDK_INT >= 29) {
			if (notificationSettingsIncorrect()) {
				Toast.makeText(this, getString(R.string.alarmSettingsUnableToTrigger), Toast.LENGTH_LONG).show();
				return;
			} else
				Toast.makeText(this, getString(R.string.alarmSettingsTriggerInfo), Toast.LENGTH_LONG).show();
		}

		// Saves first so the stored settings match what is on screen when the receiver gets the
		// broadcast.
		saveAlarmSettings();
		// Set up the intent for the alarm
		Intent in = new Intent(this, AlarmReceiver.class);
		// Event tests carry a fixed title and description; label tests carry only the action. Both
		// carry trigger=true.
		if (event) {
			in.setAction("com.jaldalor.shiftcal.EVENT_ALARM");
			in.putExtra("title", getString(R.string.common_event));
			in.putExtra("description", getString(R.string.alarmSettings_triggeredEvent));
		}
		else
			in.setAction("com.jaldalor.shiftcal.LABEL_ALARM");
		in.putExtra("trigger", true);
		sendBroadcast(in);
	}
	
	public void onClick(View v) {
		if (v == triggerAlarm) {
			triggerAlert(false);
		} else if (v == triggerEvent) {
			triggerAlert(true);
		} else if (v == currentAlarm) {
		    Intent intent = new Intent();
		    intent.setAction(RingtoneManager.ACTION_RINGTONE_PICKER);
		    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
		    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.alarmSettings_selectAlarm));
		    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentAlert);
		    startActivityForResult(intent, 100);
		} else if (v == cancel) {
			finish();
		}

		if (v == accept) {
			saveAlarmSettings();
			Intent in = new Intent();
			// Hands the switch state back to the caller alongside the saved preferences.
			in.putExtra("useSetAlarmClock", settingsSwitch.isChecked());
			setResult(RESULT_OK, in);
			finish();
		}
	}

	/**
	 * Returns true if notifications are off or the "com.jaldalor.shiftcal.alarm2" channel is below
	 * high importance. A channel that can't be found (null) does not count as incorrect.
	 */
	private boolean notificationSettingsIncorrect() {
		if (Build.VERSION.SDK_INT >= 26) {
			Utils.getAlarmChannelId(this, notificationManager, currentAlert);
			NotificationChannel channel = notificationManager.getNotificationChannel("com.jaldalor.shiftcal.alarm2");
			if (!notificationManager.areNotificationsEnabled())
				return true;
			if (channel != null && channel.getImportance() < NotificationManager.IMPORTANCE_HIGH)
				return true;
		}
		return false;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null picked URI, which the picker returns when no tone is chosen, keeps the current
		// tone.
		if (requestCode == 100 && resultCode == RESULT_OK) {		
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (uri != null) {
				currentAlert = uri;
				currentAlarm.setText(getTitleFromUri(uri));
			}
		}
	}

    private String getTitleFromUri(Uri uri) {
    	Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
		if (ringtone != null)
			return ringtone.getTitle(AlarmSettingsActivity.this);
		return null;
    }
	
	public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
		if (arg0 == snoozeSwitch) {
			snooze = arg1;
			if (snooze)
				snoozeLayout.setVisibility(View.VISIBLE);
			else
				snoozeLayout.setVisibility(View.GONE);
		}
	}

	@SuppressWarnings("deprecation")
	public void onProgressChanged(SeekBar seekBar, int arg1, boolean fromUser) {
		if (!fromUser)
			return;
			
		// For example, progress 85 becomes 100% and progress 0 becomes 15%.
		volumePercent = arg1 + 15;
		setVolume(volumePercent);
	}

	private void setVolume(int percent) {
		// Scales the stream maximum by the percent and truncates: a maximum of 7 at 50% gives 3.5,
		// so index 3 is set. Flag 0 changes the level without showing the system volume UI.
		float k = (float) (am.getStreamMaxVolume(AudioManager.STREAM_ALARM) / 100.0);
		k *= percent;
		am.setStreamVolume(AudioManager.STREAM_ALARM, (int) k, 0);
		am.getStreamVolume(AudioManager.STREAM_ALARM);
		
		volPer.setText(getString(R.string.alarmSettings_volume) + " " + percent + "%");

	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}

    @Override
	public void onFocusChange(View arg0, boolean arg1) {
		// Gaining focus on the tone label acts like tapping it and opens the picker.
		if (arg1) {
			if (arg0 == currentAlarm)
				onClick(currentAlarm);
		}
	}
}
