/*
 * Asks the user for a calendar or account name and returns it to the caller under the "name"
 * extra. onCreate reads the "current", "account", "noSuffix" and "title" extras and picks which
 * text field to show. On OK, getQualifiedName trims the text and rejects bad names, a ".shft"
 * suffix may be added, and account names are lowercased before the result is set.
 */
package com.jaldalor.shiftcal.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;

import com.jaldalor.shiftcal.OverlayManager;
import com.jaldalor.shiftcal.R;

public class NewCalendarActivity extends ComponentActivity implements View.OnClickListener {
	ImageButton ok;
	ImageButton cancel;
	EditText edit;
	
	boolean noSuffix = false;
	/**
	 * Compared case-insensitively after trimming, so " (empty) " is rejected too.
	 */
	String emptyString = "(Empty)";
	boolean account;
	String title;
	OverlayManager overlayManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EdgeToEdge.enable(this);
		setContentView(R.layout.new_calendar);
		
		overlayManager = new OverlayManager(this);
		ok = (ImageButton) findViewById(R.id.newCalendarOK);
		ok.setOnClickListener(this);
		cancel = (ImageButton) findViewById(R.id.newCalendarCancel);
		cancel.setOnClickListener(this);
		edit = (EditText) findViewById(R.id.newCalendarEditText);
		
		Intent intent = getIntent();
		String current = intent.getStringExtra("current");
		account = intent.getBooleanExtra("account", false);
		noSuffix = intent.getBooleanExtra("noSuffix", false);
		
		// Account mode switches to a second EditText, so the prefilled "current" text and the
		// later read on OK both use that field.
		if (account) {
			edit = (EditText) findViewById(R.id.newCalendarEditTextAccount);
		}
		edit.setVisibility(View.VISIBLE);
		if (current != null) 
			edit.append(current);
		
		title = intent.getStringExtra("title");
		if (title == null) {
			title = "";
		}
		
		((TextView)findViewById(R.id.newCalendarTitle)).setText(title);
	}
	
	/**
	 * Returns the trimmed name, or null to reject it; dots are allowed only in account mode, e.g.
	 * "a.b" passes there but not for calendars.
	 */
	private String getQualifiedName(String name) {
		String res = name.trim();
		
		if (res.equals(""))
			return null;
		if (res.equalsIgnoreCase(emptyString))
			return null;
		if (res.contains("!"))
			return null;
		if (!account && res.contains("."))
			return null;
		if (res.contains("/"))
			return null;
		if (res.contains("$"))
			return null;
		if (res.contains("%"))
			return null;
		return res;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		// Sends the raw screen coordinates of each touch to the overlay manager before normal
		// dispatch.
		if (overlayManager != null) {
			overlayManager.updateXY(e.getRawX(), e.getRawY());
		}
		return super.dispatchTouchEvent(e);
	}
	
	@Override
	public void onClick(View view) {
		if (view == ok) {
			String name = getQualifiedName(edit.getText().toString());
			
			if (name == null) {
				Toast.makeText(this, R.string.error_nameNotAllowed, Toast.LENGTH_SHORT).show();
				return;
			}
			
			// For example, "Work" becomes "Work.shft", while in account mode "Me.X" is returned as
			// "me.x".
			if (!account && !noSuffix)
				name = name + ".shft";
			
			String res = name;
			if (account)
				res = name.toLowerCase();
			
			Intent newFile = new Intent();
			newFile.putExtra("name", res);
			
			setResult(RESULT_OK, newFile);
			finish();
		}
		
		if (view == cancel) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
}
