package com.jaldalor.shiftcal.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;

import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.views.LabelMatcher;

import java.util.ArrayList;

/*
 * Starts activity to match labels 1 to 1 between two calendars.
 * Returns the labels (in the given order).
 */
public class MatchActivity extends ComponentActivity implements View.OnClickListener {
	LabelMatcher currentMatcher;
	LabelMatcher compareMatcher;
	ImageButton accept;
	ImageButton cancel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EdgeToEdge.enable(this);
		setContentView(R.layout.match);
	
		accept = (ImageButton) findViewById(R.id.matchAccept);
		accept.setOnClickListener(this);
		cancel = (ImageButton) findViewById(R.id.matchCancel);
		cancel.setOnClickListener(this);
		
		currentMatcher = (LabelMatcher) findViewById(R.id.matchLabelMatcherCurrent);
		compareMatcher = (LabelMatcher) findViewById(R.id.matchLabelMatcherCompare);
		compareMatcher.setHolder(false);
		
		currentMatcher.useData();
		compareMatcher.useData();
	}

	@Override
	public void onClick(View view) {
		// Accept needs at least one pressed label on each side; otherwise the toast names the
		// first empty side and the activity stays open.
		if (view == accept) {
			if (currentMatcher.getPressedCount() == 0
					|| compareMatcher.getPressedCount() == 0) { // Show warning.
				if (currentMatcher.getPressedCount() == 0)
					Toast.makeText(
							this,
							getString(R.string.match_select) + " "
									+ getString(R.string.myCalendars_currentCalendar),
							Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(
							this,
							getString(R.string.match_select) + " "
									+ getString(R.string.menu_compare),
							Toast.LENGTH_SHORT).show();
				return;
			} 
			
			// Make list of the order of the labels.
			ArrayList<Integer> currentItems = new ArrayList<Integer>();
			ArrayList<Integer> compareItems = new ArrayList<Integer>();
			
			// Only emptiness is checked, so the two lists may differ in length; each keeps the
			// order the matcher reports, under the keys the caller reads.
			currentMatcher.getPressedItems(currentItems);
			compareMatcher.getPressedItems(compareItems);

			Intent arr = new Intent();
			arr.putIntegerArrayListExtra("currentLabels", currentItems);
			arr.putIntegerArrayListExtra("compareLabels", compareItems);
			setResult(RESULT_OK, arr);
			finish();
		}
		
		if (view == cancel) {
			setResult(RESULT_CANCELED);
			finish();
		}

	}
	

}
