/*
 * Shows the start layout with its terms section hidden and only the terms button visible; tapping
 * the button closes the activity.
 */
package com.jaldalor.shiftcal;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class TermsActivity extends Activity implements View.OnClickListener {

	ImageButton button;
	LinearLayout layout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_layout);
		
		button = (ImageButton)findViewById(R.id.termsButton);
		button.setOnClickListener(this);
		layout = (LinearLayout)findViewById(R.id.termsLayout);
		// The terms section starts hidden, and only the button is made visible.
		layout.setVisibility(View.GONE);
		button.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
