/*
 * Lets the user pick a saved shift and a start and end date, then hands them back to the caller as
 * intent extras. onCreate reads the dates and flags from the launching intent, fills the spinner
 * from ShiftHolder and wires the buttons. Choosing a spinner entry goes through onItemSelected and
 * holderIndex into setShift, which updates the ShiftDisplay preview and shows or hides Done. The
 * date pickers write straight into startCal and endCal, and Done copies currentShift, the display
 * offset and both calendars onto the original intent with RESULT_OK.
 */
package com.jaldalor.shiftcal.activities;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;

import com.jaldalor.shiftcal.OverlayManager;
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.data.Shift;
import com.jaldalor.shiftcal.data.ShiftHolder;
import com.jaldalor.shiftcal.utils.Utils;
import com.jaldalor.shiftcal.views.ShiftDisplay;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class SelectShiftActivity extends ComponentActivity implements AdapterView.OnItemSelectedListener,View.OnClickListener, View.OnFocusChangeListener {

	TextView textView,startDate, endDate;
	LinearLayout layout_2;
	ImageButton cancel, cancel2, done;
	/**
	 * Holds a ShiftHolder index, not a spinner position, and is only set for non-custom entries,
	 * so it stays at its last value (initially 0) while the copied shift is shown.
	 */
	int currentShift = 0;
	Spinner spinner;
	TextView endText;
	ShiftDisplay shiftDisplay;
	ShiftHolder holder;
	ArrayAdapter<String> adapter;
	ArrayList<String> shiftList = new ArrayList<>();
	Locale locale = Locale.getDefault();
	/**
	 * When true, the spinner gets an extra first entry for the copied shift, which moves every
	 * other entry down by one position.
	 */
	boolean copy = false;
	Calendar startCal = Calendar.getInstance();
	Calendar endCal = Calendar.getInstance();
	/**
	 * firstDay uses Calendar's day-of-week numbering; difference is the number of days from
	 * firstDay forward to the start date's weekday, kept in 0..6.
	 */
	int firstDay = 2, difference = 0;
	OverlayManager overlayManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EdgeToEdge.enable(this);
		setContentView(R.layout.shift_select);
		overlayManager = new OverlayManager(this);
		textView = findViewById(R.id.shiftSelectText);
		startDate = findViewById(R.id.shiftStartDate);
		startDate.setOnClickListener(this);
		endText = findViewById(R.id.textViewShiftEnd);
		endDate = findViewById(R.id.shiftEndDate);
		endDate.setOnClickListener(this);
		layout_2 = findViewById(R.id.shiftsLayout);
		Intent intent = getIntent();
		boolean showEnd = intent.getBooleanExtra("showEnd", false);
		copy = intent.getBooleanExtra("copy", false);
		int year = intent.getIntExtra("year", 0);
		int month = intent.getIntExtra("month", 0);
		int date = intent.getIntExtra("date", 1);
		firstDay = intent.getIntExtra("firstDay", 2);
		// Month is zero-based as in Calendar, and the time of day from getInstance is kept. For
		// example, a Sunday start (1) with firstDay 2 gives 1 - 2 = -1, which wraps to 6.
		startCal.set(year, month, date);
		int firstCalDay = startCal.get(Calendar.DAY_OF_WEEK);
		difference = firstCalDay - firstDay;
		if (difference < 0) {
			difference += 7;
		}
		Utils.log("FirstCalDay: " + firstCalDay);
		Utils.log("FirstDay: " + firstDay);
		Utils.log("Difference: " + difference);
		int endYear = intent.getIntExtra("endYear", 0);
		int endMonth = intent.getIntExtra("endMonth", 0);
		int endDay = intent.getIntExtra("endDate", 1);
		endCal.set(endYear, endMonth, endDay);
		// With showEnd, the end-date extras are overridden and the end becomes one month after the
		// start; Calendar clamps the day, so a start on the 31st lands on the last day of a
		// shorter month.
		if (showEnd) {
			endCal.setTimeInMillis(startCal.getTimeInMillis());
			endCal.add(Calendar.MONTH, 1);
		}
		startDate.setText(dateText(startCal));
		endDate.setText(dateText(endCal));
		String dayLong = startCal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale);
		int date2 = startCal.get(Calendar.DAY_OF_MONTH);
		String monthShort = startCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale);
		int year2 = startCal.get(Calendar.YEAR);
		done = findViewById(R.id.doneShiftSelect);
		done.setOnClickListener(this);

		cancel = findViewById(R.id.cancelShiftSelect);
		cancel2 = findViewById(R.id.cancelShiftSelect2);
		cancel.setOnClickListener(this);
		cancel2.setOnClickListener(this);

		holder = ShiftHolder.getHolder();

		shiftDisplay = findViewById(R.id.shiftDisplaySelect);
		shiftDisplay.setSelectable(true);

		spinner = findViewById(R.id.spinner);
		// The adapter wraps shiftList itself, so it must exist before compileShiftList runs,
		// because that method edits the list and then calls notifyDataSetChanged on the adapter.
		adapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,shiftList);
		compileShiftList();
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(this);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		if (overlayManager != null) {
			overlayManager.updateXY(e.getRawX(), e.getRawY());
		}
		return super.dispatchTouchEvent(e);
	}

	@Override
	public void onClick(View view) {
		if (view == endDate) {
			launchPicker(endDate);
		}
		if (view == startDate) {
			launchPicker(startDate);
		}
		if (view == cancel || view == cancel2) {
			finish();
		}
		if (view == done) {
			// Reuses the launching intent, so its incoming extras are returned alongside the new
			// values, and any with the same keys are overwritten.
			Intent intent = getIntent();
			intent.putExtra("shift", currentShift);
			intent.putExtra("offset", shiftDisplay.getOffset());
			intent.putExtra("startYear", startCal.get(Calendar.YEAR));
			intent.putExtra("startMonth", startCal.get(Calendar.MONTH));
			intent.putExtra("startDate", startCal.get(Calendar.DAY_OF_MONTH));
			intent.putExtra("endYear", endCal.get(Calendar.YEAR));
			intent.putExtra("endMonth", endCal.get(Calendar.MONTH));
			intent.putExtra("endDate", endCal.get(Calendar.DAY_OF_MONTH));
			intent.putExtra("copy", copy);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	private void compileShiftList() {
		// Null holder slots are skipped here, so spinner positions can differ from holder indices;
		// holderIndex maps them back.
		shiftList.clear();
		if (copy) {
			shiftList.add(getString(R.string.shift_select_custom));
		}
		for (int i = 0; i < holder.getCount(); i++) {
			Shift shift = holder.getShift(i);
			if (shift != null) {
				shiftList.add(shift.getName());
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Builds the label as long weekday, day of month, short month and year, separated by spaces,
	 * in the default locale.
	 */
	private String dateText(Calendar cal) {
		String day = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale);
		String date = cal.get(Calendar.DAY_OF_MONTH) + " " +
				cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale) + " " +
				cal.get(Calendar.YEAR);
		return day + " " + date;
	}

	private void launchPicker(View view) {
		DatePickerDialog picker;
		if (view == endDate) {
			picker = new DatePickerDialog(this, endDatePicked, endCal.get(Calendar.YEAR),
					endCal.get(Calendar.MONTH), endCal.get(Calendar.DAY_OF_MONTH));
		} else {
			picker = new DatePickerDialog(this, startDatePicked, startCal.get(Calendar.YEAR),
					startCal.get(Calendar.MONTH), startCal.get(Calendar.DAY_OF_MONTH));
		}
		// Both pickers share the same fixed epoch-millisecond bounds.
		picker.getDatePicker().setMaxDate(2082690000000L);
		picker.getDatePicker().setMinDate(1357016400000L);
		picker.show();
	}

	/**
	 * Each picker listener only updates its own calendar and label; the chosen dates are read when
	 * Done is pressed.
	 */
	DatePickerDialog.OnDateSetListener endDatePicked = (view, year, monthOfYear, dayOfMonth) -> {
		endCal.set(year, monthOfYear, dayOfMonth);
		endDate.setText(dateText(endCal));
	};

	DatePickerDialog.OnDateSetListener startDatePicked = (view, year, monthOfYear, dayOfMonth) -> {
		startCal.set(year, monthOfYear, dayOfMonth);
		startDate.setText(dateText(startCal));
	};

	private void setShift(boolean defaultShift, int selected) {
		// The copied shift is only previewed: currentShift and the visibility of the controls keep
		// their previous state.
		if (defaultShift) {
			shiftDisplay.setShift(holder.getCopiedShift());
		} else {
			shiftDisplay.setShift(holder.getShift(selected));
			currentShift = selected;
			Shift shift = holder.getShift(selected);
			// A missing or empty shift hides the options and Done and shows the message and the
			// second cancel button, so an empty shift cannot be returned.
			if (shift == null || shift.getSize() == 0) {
				layout_2.setVisibility(View.GONE);
				done.setVisibility(View.GONE);
				textView.setVisibility(View.VISIBLE);
				cancel2.setVisibility(View.VISIBLE);
			} else {
				layout_2.setVisibility(View.VISIBLE);
				done.setVisibility(View.VISIBLE);
				textView.setVisibility(View.GONE);
				cancel2.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
		// In copy mode, position 0 is the custom entry and i-1 removes it before mapping. With
		// holder slots [A, null, B] the spinner is [custom, A, B]; position 2 becomes
		// holderIndex(1), which skips the null slot and returns 2.
		if (copy) {
			if (i == 0) {
				setShift(true, 0);
			} else {
				setShift(false, holderIndex(i-1));
			}
		} else {
			setShift(false, holderIndex(i));
		}
	}

	/**
	 * Maps a list position (without the custom entry) to the holder index, skipping null slots.
	 */
	private int holderIndex(int position) {
		// Counts only non-null slots until the count matches the requested position.
		int seen = 0;
		for (int j = 0; j < holder.getCount(); j++) {
			if (holder.getShift(j) != null) {
				if (seen == position) {
					return j;
				}
				seen++;
			}
		}
		// When there are fewer non-null shifts than position + 1, the position is returned
		// unchanged.
		return position;
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {

	}

	@Override
	public void onFocusChange(View view, boolean focus) {
		// Gaining focus opens the same picker as a click would.
		if (view == endDate && focus) {
			launchPicker(endDate);
		}
		if (view == startDate && focus) {
			launchPicker(startDate);
		}
	}
}
