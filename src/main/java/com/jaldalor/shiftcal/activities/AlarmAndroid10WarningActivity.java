/*
 * Shows a warning layout with one accept button, and reports through the activity result whether
 * the user pressed it.
 */
package com.jaldalor.shiftcal.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.jaldalor.shiftcal.R;

/**
 * Tapping accept always returns RESULT_OK; leaving any other way keeps the default
 * RESULT_CANCELED.
 */
public class AlarmAndroid10WarningActivity extends Activity implements View.OnClickListener {

	ImageButton button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_android10_warning_layout);
		// This view is assumed to be an ImageButton in that layout, or the assignment fails.
		button = findViewById(R.id.alarmAndroid10WarningAccept);
		button.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The result has to be set before finish() so that the caller receives it.
		setResult(RESULT_OK);
		finish();
	}

}
