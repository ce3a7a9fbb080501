/*
 * Shows two LabelMatcher lists, one for the current calendar and one for the compare side. The
 * user picks labels from each list, and the picks are returned to the caller. Accept needs at
 * least one pick in each list. It then puts the two selections into the result as integer lists
 * under "currentLabels" and "compareLabels" and finishes with RESULT_OK. Cancel finishes with
 * RESULT_CANCELED and no data.
 */
package com.jaldalor.shiftcal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.jaldalor.shiftcal.views.LabelMatcher;

import java.util.ArrayList;

public class MatchActivity extends Activity implements View.OnClickListener {
	ImageButton accept;
	ImageButton cancel;
	LabelMatcher currentMatcher;
	LabelMatcher compareMatcher;
	
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.match);
		accept = (ImageButton) findViewById(R.id.matchAccept);
		accept.setOnClickListener(this);
		cancel = (ImageButton) findViewById(R.id.matchCancel);
		cancel.setOnClickListener(this);
		
		currentMatcher = (LabelMatcher) findViewById(R.id.matchLabelMatcherCurrent);
		compareMatcher = (LabelMatcher) findViewById(R.id.matchLabelMatcherCompare);
		// setHolder(false) is called only on the compare matcher, before both matchers load their
		// data.
		compareMatcher.setHolder(false);
		
		currentMatcher.useData();
		compareMatcher.useData();
	}
	
	@Override
	public void onClick(View v) {
		if (v == accept) {
			// Each empty list gets its own toast and the screen stays open.
			if (currentMatcher.getPressedCount() == 0) {
			Toast toast = Toast.makeText(this, getString(R.string.match_select) + " " + 
					getString(R.string.myCalendars_currentCalendar), Toast.LENGTH_SHORT);
			toast.show();
				return;
			}
			if (compareMatcher.getPressedCount() == 0) {
				Toast toast = Toast.makeText(this, getString(R.string.match_select) + " " + 
						getString(R.string.menu_compare), Toast.LENGTH_SHORT);
				toast.show();
				return;
			}
			ArrayList<Integer> currentLabels = new ArrayList<Integer>();
			ArrayList<Integer> compareLabels = new ArrayList<Integer>();
			// Each matcher fills the list it is given with its pressed items.
			currentMatcher.getPressedItems(currentLabels);
			compareMatcher.getPressedItems(compareLabels);
			Intent data = new Intent();
			data.putIntegerArrayListExtra("currentLabels", currentLabels);
			data.putIntegerArrayListExtra("compareLabels", compareLabels);
			setResult(RESULT_OK,data);
			finish();
		}
		if (v == cancel) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
