package com.jaldalor.shiftcal;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldalor.shiftcal.data.DateInfo;
import com.jaldalor.shiftcal.data.DateInfoHolder;
import com.jaldalor.shiftcal.data.LabelCount;
import com.jaldalor.shiftcal.data.LabelData;
import com.jaldalor.shiftcal.data.LabelHolder;
import com.jaldalor.shiftcal.views.LabelMatcher;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/*
 * Count the dates carrying each label in a specified date range
 */

public class CountActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
	
	LabelHolder labelHolder;
	LabelMatcher labelDisplay;
	ImageButton accept;
	CheckBox checkBox;
	TextView text;
	TextView startText;
	TextView endText;
	int startYear;
	int startMonth;
	int startDate;
	int endYear;
	int endMonth;
	int endDate;	
	boolean ignoreWeekend = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.count_layout);
		labelDisplay = (LabelMatcher) findViewById(R.id.countLabelDisplay);
		labelDisplay.setPressable(false);
		text = (TextView) findViewById(R.id.countText);
		checkBox = (CheckBox) findViewById(R.id.countCheckbox);
		checkBox.setOnCheckedChangeListener(this);
		startText = (TextView) findViewById(R.id.countStartDate);
		startText.setOnClickListener(this);
		endText = (TextView) findViewById(R.id.countEndDate);	
		endText.setOnClickListener(this);		
		accept = (ImageButton) findViewById(R.id.countAccept);
		accept.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		labelHolder = LabelHolder.getHolder();		
		Intent startIntent = getIntent();
		
		startYear = startIntent.getIntExtra("startYear", 0);
		startMonth = startIntent.getIntExtra("startMonth", 0);
		startDate = startIntent.getIntExtra("startDate", 0);
		
		if (startIntent.getBooleanExtra("hasEnd", false)){
			endYear = startIntent.getIntExtra("endYear", 0);
			endMonth = startIntent.getIntExtra("endMonth", 0);
			endDate = startIntent.getIntExtra("endDate", 0);
		}else{
			// Without an end date in the extras, the range runs to the same day one month later.
			// Months are 0-based, so startMonth 11 gives endMonth 0 and endYear one higher.
			endDate = startDate;
			endMonth = startMonth + 1;
			endYear = startYear;
			if (endMonth > 11){
				endMonth = 0;
				endYear++;
			}
		}		
		// 0 is the default for a missing "startYear" extra, so it stands for no start date being
		// supplied.
		if (startYear == 0){
			exit();
		}
		
		updateText();
		doWork();
	}
	
	private void doWork(){		
		// GregorianCalendar is lenient by default, so a day past the month's end rolls forward. A
		// start on day 31 with the one-month default can end in the month after next.
		GregorianCalendar start = new GregorianCalendar(startYear, startMonth, startDate);
		GregorianCalendar end = new GregorianCalendar(endYear, endMonth, endDate);
		
		// Error checking 
		if (end.before(start)){
			Toast.makeText(this, R.string.error_startAfterEnd, Toast.LENGTH_SHORT).show();
			return;
		}
		
		ArrayList<LabelCount> list = new ArrayList<LabelCount>();
		
		DateInfoHolder infoHolder = DateInfoHolder.getHolder();
		if (infoHolder == null){
			exit();
			return;
		}
		
		// Both ends are included, and an end equal to the start counts that single day. The
		// do-while always runs at least once, which is fine because an end before the start
		// returned above.
		do{
			DateInfo dateInfo = infoHolder.get(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DATE));
			
			// Weekend days are handled as if they had no DateInfo, so their labels are never
			// counted.
			if (weekend(start)){
				dateInfo = null;
			}
			
			if (dateInfo != null){
				int id = dateInfo.getLabelId();
				// Ids of 0 or below are not counted; 0 is what the blank spinner entry stores in
				// DateDetailActivity.
				if (id > 0){
					addLabel(list, id);
				}
			}	
			
			start.add(Calendar.DATE, 1);
		}while(!start.after(end));
		
		countLabels(list);
	}
	
	/**
	 * Keeps one LabelCount per label id, in the order each id is first seen; an unseen id gets a
	 * new entry.
	 */
	private void addLabel(ArrayList<LabelCount> list, int id){
		boolean added = false;
		for (int i = 0; i < list.size(); i++){
			if (list.get(i).getId() == id){
				list.get(i).add(id);
				added = true;
			}
		}
		if (added){
			return;
		}
		
		// Fall through to here only if id is not on the list
		LabelCount newLabel = new LabelCount();
		newLabel.add(id);
		list.add(newLabel);
	}
	
	/**
	 * Only excludes Saturday and Sunday while the checkbox is ticked; otherwise no day is skipped.
	 */
	private boolean weekend(GregorianCalendar cal){
		if (!ignoreWeekend){
			return false;
		}
		
		int day = cal.get(Calendar.DAY_OF_WEEK);
		if (day == Calendar.SATURDAY || day == Calendar.SUNDAY){
			return true;
		}
		
		return false;
	}
	
	/**
	 * An empty list shows the text view in place of the label display.
	 */
	private void countLabels(ArrayList<LabelCount> list){
		if (list.size() == 0){
			text.setVisibility(View.VISIBLE);
			labelDisplay.setVisibility(View.GONE);
			return;
		}
		
		// Fall through to here only if list is not empty
		labelDisplay.setVisibility(View.VISIBLE);
		text.setVisibility(View.GONE);
		// A new holder is built on every run, so the display holds only this range's results.
		LabelHolder holder = new LabelHolder();
		for (int i = 0; i < list.size(); i++){
			// Ids no longer found in labelHolder are left out of the display.
			LabelData data = labelHolder.findLabelById(list.get(i).getId());
			if (data != null){
				LabelData newData = data.copy();
				// The day count goes into the hours slot of the copy, with minutes 0, so the
				// display shows days as hours.
				newData.setHours(list.get(i).getCount(), 0);
				holder.addLabel(newData);
			}
		}
		labelDisplay.setOtherHolder(holder);
		labelDisplay.useData();
	}
	
	private void exit(){
		Toast.makeText(this, R.string.error_problem, Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		ignoreWeekend = isChecked;
		doWork();
	}
	
	DatePickerDialog.OnDateSetListener startListener = new DatePickerDialog.OnDateSetListener() {				
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// DatePicker months are 0-based like GregorianCalendar, so they are stored unchanged.
			startDate = dayOfMonth;
			startMonth = monthOfYear;
			startYear = year;
			updateText();
			doWork();
		}
	};
	
	DatePickerDialog.OnDateSetListener endListener = new DatePickerDialog.OnDateSetListener() {				
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			endDate = dayOfMonth;
			endMonth = monthOfYear;
			endYear = year;
			updateText();
			doWork();
		}
	};
	
	public void updateText(){
		startText.setText(getTextFromCalendar(startYear, startMonth, startDate));
		endText.setText(getTextFromCalendar(endYear, endMonth, endDate));
	}
	
	private String getTextFromCalendar(int year, int month, int date){
		String text;

		Locale locale = Locale.getDefault();
		GregorianCalendar calendar = new GregorianCalendar(year, month, date);

		// Long weekday name, day number, short month name, year, all in the default locale.
		text = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale) + " " +
				date + " "+ calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT,
				locale) + " "+ year;

		return text;
	}

	@Override
	public void onClick(View v) {
		if (v == startText){
			DatePickerDialog dialog = new DatePickerDialog(this, startListener, startYear, startMonth, startDate);
			// Both pickers share the same fixed bounds, given in epoch milliseconds.
			dialog.getDatePicker().setMinDate(1357016400000L);
			dialog.getDatePicker().setMaxDate(2082690000000L);
			dialog.show();
		}
		
		if (v == endText){
			DatePickerDialog dialog = new DatePickerDialog(this, endListener, endYear, endMonth, endDate);
			dialog.getDatePicker().setMinDate(1357016400000L);
			dialog.getDatePicker().setMaxDate(2082690000000L);
			dialog.show();
		}
	}
}
