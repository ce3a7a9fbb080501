package com.jaldalor.shiftcal.activities;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;

import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.data.DateInfo;
import com.jaldalor.shiftcal.data.DateInfoHolder;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Sets or clears payday flags in the shared DateInfoHolder for each day from the start date to the
 * end date, inclusive. The only result is RESULT_OK with an empty intent.
 */
public class PaydayActivity extends ComponentActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {
	String TAG = "Payday";
	// User input from dialogs
	int endDate = 21;
	/**
	 * Months are zero-based Calendar values. onCreate overwrites all six dates from the intent.
	 */
	int endMonth = 5;
	int endYear = 2017;
	
	int startDate = 21;
	int startMonth = 4;
	int startYear = 2017;
	
	// Different paydate settings
	int WEEKLY = 0;
	int WEEKLY2 = 1;
	int WEEKLY4 = 2;

	int MONTHLY = 3;
	int LASTMONTHLY = 4;
	
	/**
	 * currentSelection starts at this value, so accepting before any radio is checked clears
	 * paydays in the range.
	 */
	int CLEAR = 5;
	
	//  Work variables
	int currentSelection = 5;
	/**
	 * currentDay is a Calendar.DAY_OF_WEEK value, which the spinner sets to 2..6 for
	 * Monday..Friday. currentDate is a day of month from 1 to 31.
	 */
	int currentDay = 1;
	int currentDate = 1;
	// Views
	LinearLayout paydayLayout;
	LinearLayout paydateLayout;
	ImageButton accept;
	ImageButton cancel;
	
	RadioButton radioWeek;
	RadioButton radioWeek2;
	RadioButton radioWeek4;
	RadioButton radioMonthly;
	RadioButton radioMonthLastDay;
	RadioButton radioClearPayday;
	
	TextView startText;
	TextView endText;
	
	ArrayAdapter<String> adapterDate;
	ArrayAdapter<String> adapterDay;
	Spinner spinnerDate;
	Spinner spinnerDay;
	
	boolean hasEnd;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EdgeToEdge.enable(this);
		setContentView(R.layout.payday_layout);

		paydayLayout = (LinearLayout) findViewById(R.id.paydayLayoutDay);
		paydateLayout = (LinearLayout) findViewById(R.id.paydayLayoutDate);

		accept = (ImageButton) findViewById(R.id.paydayAccept);
		accept.setOnClickListener(this);
		cancel = (ImageButton) findViewById(R.id.paydayCancel);
		cancel.setOnClickListener(this);
		
		radioWeek = (RadioButton) findViewById(R.id.paydayRadioWeek);
		radioWeek.setOnCheckedChangeListener(this);
		radioWeek2 = (RadioButton) findViewById(R.id.paydayRadio2Week);
		radioWeek2.setOnCheckedChangeListener(this);
		radioWeek4 = (RadioButton) findViewById(R.id.paydayRadio4Week);
		radioWeek4.setOnCheckedChangeListener(this);

		radioMonthly = (RadioButton) findViewById(R.id.paydayRadioMonth);
		radioMonthly.setOnCheckedChangeListener(this);
		radioMonthLastDay = (RadioButton) findViewById(R.id.paydayRadioLastMonth);
		radioMonthLastDay.setOnCheckedChangeListener(this);
		
		radioClearPayday = (RadioButton) findViewById(R.id.paydayClear);
		radioClearPayday.setOnCheckedChangeListener(this);
		
		startText = (TextView) findViewById(R.id.paydayStartDate);
		startText.setOnClickListener(this);
		endText = (TextView) findViewById(R.id.paydayEndDate);
		endText.setOnClickListener(this);
		
		adapterDate = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item);
		adapterDay = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item);
		setAdapters();
		
		spinnerDate = (Spinner) findViewById(R.id.paydaySpinnerDate);
		spinnerDate.setAdapter(adapterDate);
		spinnerDate.setOnItemSelectedListener(this);
		
		spinnerDay = (Spinner) findViewById(R.id.paydaySpinnerDay);
		spinnerDay.setAdapter(adapterDay);
		spinnerDay.setOnItemSelectedListener(this);
		

		Intent intent = getIntent();

		hasEnd = intent.getBooleanExtra("hasEnd", false);

		startYear = intent.getIntExtra("startYear", 2017);
		startMonth = intent.getIntExtra("startMonth", 0);
		startDate = intent.getIntExtra("startDate", 1);

		if (hasEnd) {
			endYear = intent.getIntExtra("endYear", 2017);
			endMonth = intent.getIntExtra("endMonth", 1);
			endDate = intent.getIntExtra("endDate", 1);
		} else {
			// Without an end extra, the range runs one year from the start date.
			endYear = startYear + 1;
			endMonth = startMonth;
			endDate = startDate;
		}

		GregorianCalendar startCal = new GregorianCalendar(startYear,
				startMonth, startDate);
		// The date list starts at "1", so the index is the date minus one.
		spinnerDate.setSelection(startDate - 1);
		// Spinner holds Monday to Friday only.
		int day = startCal.get(Calendar.DAY_OF_WEEK) - 2;
		// DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so minus 2 makes Monday 0. Sunday (-1)
		// clamps to Monday and Saturday (5) clamps to Friday.
		day = day < 0 ? 0 : day;
		day = day > 4 ? 4 : day;
		spinnerDay.setSelection(day);

		updateText();
	}
	
	private void setAdapters() {
		adapterDate.clear();
		for (int i = 1; i <= 31; i++)
			adapterDate.add("" + i);
		
		adapterDay.clear();
		adapterDay.add(getString(R.string.day_monday));
		adapterDay.add(getString(R.string.day_tuesday));
		adapterDay.add(getString(R.string.day_wednesday));
		adapterDay.add(getString(R.string.day_thursday));
		adapterDay.add(getString(R.string.day_friday));
	}

	public void updateText() {
		startText.setText(getTextFromCalendar(startYear, startMonth, startDate));
		endText.setText(getTextFromCalendar(endYear, endMonth, endDate));

	}

	final DatePickerDialog.OnDateSetListener startListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			startDate = dayOfMonth;
			startMonth = monthOfYear;
			startYear = year;
			updateText();
		}
	};

	final DatePickerDialog.OnDateSetListener endListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			endDate = dayOfMonth;
			endMonth = monthOfYear;
			endYear = year;
			updateText();
		}
	};

	private String getTextFromCalendar(int year, int month, int day) {
		Locale loc = Locale.getDefault();

		GregorianCalendar tmpCal = new GregorianCalendar(year, month, day);

		String res = tmpCal.getDisplayName(Calendar.DAY_OF_WEEK,
				Calendar.LONG, loc)
				+ " "
				+ day
				+ " "
				+ tmpCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, loc)
				+ " " + year;
		return res;
	}

	@Override
	public void onClick(View view) {
		// Finishing without setResult reports RESULT_CANCELED.
		if (view == cancel) {
			finish();
		}

		if (view == accept) {
			GregorianCalendar start = new GregorianCalendar(startYear,
					startMonth, startDate);
			GregorianCalendar end = new GregorianCalendar(endYear, endMonth,
					endDate);
			// Start must be strictly before end, so a one-day range is rejected.
			if (start.before(end)) {
				applyPayday(start, end);
				setResult(RESULT_OK, new Intent());
				finish();
			} else {
				Toast.makeText(this, R.string.error_startAfterEnd,
						Toast.LENGTH_SHORT).show();
			}

		}

		// Set up dialogs to choose dates.
		if (view == startText) {
			DatePickerDialog dialog = new DatePickerDialog(this, startListener,
					startYear, startMonth, startDate);
			dialog.getDatePicker().setMinDate(1357016400000l);
			dialog.getDatePicker().setMaxDate(2082690000000l);
			dialog.show();
		}
		if (view == endText) {
			DatePickerDialog dialog = new DatePickerDialog(this, endListener, endYear,
					endMonth, endDate);
			dialog.getDatePicker().setMinDate(1357016400000l);
			dialog.getDatePicker().setMaxDate(2082690000000l);
			dialog.show();
		}

	}

	private void applyPayday(GregorianCalendar start, GregorianCalendar end) {

		// The helpers walk a fresh copy of the start date and move `end` forward one day. Only one
		// branch matches, because currentSelection holds a single code.
		GregorianCalendar current = new GregorianCalendar(startYear,
				startMonth, startDate);
		if (currentSelection == CLEAR) {
			clearPayday(current, end);
		}

		if (currentSelection == WEEKLY) {
			weeklyPayday(current, end, 1);
		}
		if (currentSelection == WEEKLY2) {
			weeklyPayday(current, end, 2);
		}
		if (currentSelection == WEEKLY4) {
			weeklyPayday(current, end, 4);
		}
		if (currentSelection == MONTHLY) {
			monthlyPayday(current, end, currentDate);
		}
		if (currentSelection == LASTMONTHLY) {
			// 31 lands on each month's last day through the clamp in monthlyPayday.
			monthlyPayday(current, end, 31);
		}

	}

	private void monthlyPayday(GregorianCalendar start, GregorianCalendar end,
			int day) {
		// Moving end one day later makes before() include the end date itself.
		end.add(Calendar.DATE, 1);

		while (start.before(end)) {
			// The day is set again every month, so clamping does not carry over. Day 31 gives 28
			// in February 2023, then 31 again in March.
			int diff = start.getActualMaximum(Calendar.DATE);
			if (day > diff) {
				start.set(Calendar.DATE, diff);
			} else {
				start.set(Calendar.DATE, day);
			}

			applyDate(start, end);

			start.add(Calendar.MONTH, 1);
		}
	}

	private void weeklyPayday(GregorianCalendar start, GregorianCalendar end,
			int multiplier) {

		end.add(Calendar.DATE, 1);

		// This advances to the first chosen weekday on or after the start. It ends within six
		// steps because currentDay is a DAY_OF_WEEK value.
		while (start.get(Calendar.DAY_OF_WEEK) != currentDay) {
			start.add(Calendar.DATE, +1);
		}

		while (start.before(end)) {
			applyDate(start, end);

			// Multipliers 1, 2 and 4 step 7, 14 and 28 days.
			start.add(Calendar.DATE, 7 * multiplier);

		}

	}

	private void applyDate(GregorianCalendar cal, GregorianCalendar end) {
		DateInfoHolder dih = DateInfoHolder.getHolder();
		// This works on a copy so the caller's calendar is not moved back. Only year, month and
		// day are set, so the time of day is the current one, which day steps ignore.
		GregorianCalendar tmp = new GregorianCalendar();
		tmp.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH));
		boolean run = true;

		// Move back to the nearest working day that is not a holiday.
		while (run) {
			// Each day walked over gets a DateInfo entry created if missing, so the flag has
			// somewhere to be stored. A Sunday payday lands on Friday, or earlier if Friday is a
			// holiday.
			DateInfo info = dih.get(tmp.get(Calendar.YEAR),
					tmp.get(Calendar.MONTH), tmp.get(Calendar.DAY_OF_MONTH));
			if (info == null) {
				info = new DateInfo();
				info.setDateInfo(tmp.get(Calendar.YEAR),
						tmp.get(Calendar.MONTH), tmp.get(Calendar.DAY_OF_MONTH));
				dih.add(info);
			}

			if (info.isHoliday() || tmp.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || tmp.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
				tmp.add(Calendar.DAY_OF_MONTH, -1);
			} else { // Set payday!
				info.setPayday(true);
				run = false;
			}
		}

	}

	private void clearPayday(GregorianCalendar start, GregorianCalendar end) {
		DateInfoHolder dih = DateInfoHolder.getHolder();

		end.add(Calendar.DATE, 1);

		while (start.before(end)) {
			DateInfo info = dih.get(start.get(Calendar.YEAR),
					start.get(Calendar.MONTH), start.get(Calendar.DATE));
			// Days with no entry have no flag to clear, and no entries are created here.
			if (info != null) {
				if (info.isPayday())
					info.setPayday(false);
			}

			start.add(Calendar.DATE, 1);
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton radio, boolean isChecked) {
		if (isChecked) {
			// Both option rows are hidden first, then only the row the chosen mode uses is shown.
			// Unchecked events are ignored, because the newly checked button also fires.
			paydayLayout.setVisibility(View.GONE);
			paydateLayout.setVisibility(View.GONE);

			if (radio == radioMonthLastDay)
				currentSelection = LASTMONTHLY;
			if (radio == radioMonthly) {
				currentSelection = MONTHLY;
				paydateLayout.setVisibility(View.VISIBLE);
			}

			if (radio == radioWeek) {
				currentSelection = WEEKLY;
				paydayLayout.setVisibility(View.VISIBLE);
			}
			if (radio == radioWeek2) {
				currentSelection = WEEKLY2;
				paydayLayout.setVisibility(View.VISIBLE);
			}
			if (radio == radioWeek4) {
				currentSelection = WEEKLY4;
				paydayLayout.setVisibility(View.VISIBLE);
			}

			if (radio == radioClearPayday)
				currentSelection = CLEAR;
		}

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent == spinnerDay) {
			// Position 0 (Monday) maps to Calendar.MONDAY, which is 2.
			currentDay = position + 2;
		}

		if (parent == spinnerDate) {
			currentDate = position + 1;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

}
