/*
 * Lets the user pick a stored shift pattern (or, in copy mode, the copied pattern) plus a start
 * and end date, and returns the choice to the activity that launched it. onCreate reads the dates
 * and options from the launching intent and fills the spinner through compileShiftList. Spinner
 * choices flow through onItemSelected into setShift, which updates the ShiftDisplay, currentShift
 * and which controls are visible. Changing the start date recomputes difference, the start's
 * offset from the configured first weekday, which lines up cycles whose length is a multiple of
 * seven when autoAdjustShiftCycle is set. Pressing done reuses the launching intent as the result
 * and adds the shift index, display offset and both dates.
 */
package com.jaldalor.shiftcal;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.jaldalor.shiftcal.data.Shift;
import com.jaldalor.shiftcal.data.ShiftHolder;
import com.jaldalor.shiftcal.utils.Utils;
import com.jaldalor.shiftcal.views.ShiftDisplay;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Activity to allow user to select a shift to load onto the calendar.
 */
public class SelectShiftActivity extends Activity implements
        AdapterView.OnItemSelectedListener,
        View.OnClickListener,
        View.OnFocusChangeListener {

    /**
     * Shared holder from ShiftHolder.getHolder(); spinner positions reach its indexes only through
     * shiftIndex.
     */
    ShiftHolder holder;
    Spinner spinner;
    ArrayAdapter<String> adapter;
    ShiftDisplay shiftDisplay;
    ImageButton done, cancel, cancel2;
    TextView textView, startDate, endDate, endText;
    LinearLayout layout;

    /**
     * Current selected shift
     */
    int currentShift = 0;

    /**
     * List of shifts to display in spinner
     */
    ArrayList<String> shiftList = new ArrayList<>();

    /**
     * Holder index of each holder shift listed in the spinner
     */
    ArrayList<Integer> shiftIndex = new ArrayList<>();

    /**
     * Current locale
     */
    Locale locale = Locale.getDefault();

    /**
     * Align weekly shift cycles with the first day of the week?
     */
    boolean autoAdjustShiftCycle = false;

    /**
     * Do we need to copy an existing shift?
     */
    boolean copy = false;

    /**
     * Start and end dates of the shift
     */
    Calendar startCal = Calendar.getInstance(), endCal = Calendar.getInstance();

    /**
     * First day of the week and the start date's offset from it
     */
    int firstDay = 2, difference = 0;

    /**
     * Create the activity
     *
     * @param savedInstanceState is there saved data?
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shift_select);

        textView = (TextView) findViewById(R.id.shiftSelectText);
        startDate = (TextView) findViewById(R.id.shiftStartDate);
        startDate.setOnClickListener(this);
        endText = (TextView) findViewById(R.id.textViewShiftEnd);
        endDate = (TextView) findViewById(R.id.shiftEndDate);
        endDate.setOnClickListener(this);
        layout = (LinearLayout) findViewById(R.id.shiftsLayout);

        Intent intent = getIntent();
        boolean showEnd = intent.getBooleanExtra("showEnd", false);
        copy = intent.getBooleanExtra("copy", false);
        int year = intent.getIntExtra("year", 0);
        int month = intent.getIntExtra("month", 0);
        int date = intent.getIntExtra("date", 1);
        firstDay = intent.getIntExtra("firstDay", 2);
        autoAdjustShiftCycle = intent.getBooleanExtra("autoAdjustShiftCycle", false);

        // Calendar months are zero-based, and the time of day from getInstance() is kept; a
        // missing year extra gives year 0.
        startCal.set(year, month, date);
        int firstCalDay = startCal.get(Calendar.DAY_OF_WEEK);
        // Days from the first weekday to the start date, wrapped into 0..6; e.g. firstDay
        // Calendar.MONDAY (2) and a Sunday start (1) give -1, then 6.
        difference = firstCalDay - firstDay;
        if (difference < 0) {
            difference = difference + 7;
        }
        Utils.log("FirstCalDay: " + firstCalDay);
        Utils.log("FirstDay: " + firstDay);
        Utils.log("Difference: " + difference);

        int endYear = intent.getIntExtra("endYear", 0);
        int endMonth = intent.getIntExtra("endMonth", 0);
        int endDay = intent.getIntExtra("endDate", 1);
        endCal.set(endYear, endMonth, endDay);
        // With showEnd the end extras are overridden and the end becomes exactly one month after
        // the start.
        if (showEnd) {
            endCal.setTimeInMillis(startCal.getTimeInMillis());
            endCal.add(Calendar.MONTH, 1);
        }

        startDate.setText(dateText(startCal));
        endDate.setText(dateText(endCal));
        startCal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale);
        startCal.get(Calendar.DAY_OF_MONTH);
        startCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale);
        startCal.get(Calendar.YEAR);

        done = (ImageButton) findViewById(R.id.doneShiftSelect);
        done.setOnClickListener(this);
        cancel = (ImageButton) findViewById(R.id.cancelShiftSelect);
        cancel.setOnClickListener(this);
        cancel2 = (ImageButton) findViewById(R.id.cancelShiftSelect2);
        cancel2.setOnClickListener(this);

        holder = ShiftHolder.getHolder();
        shiftDisplay = (ShiftDisplay) findViewById(R.id.shiftDisplaySelect);
        shiftDisplay.setSelectable(true);
        spinner = (Spinner) findViewById(R.id.spinner);
        // The adapter wraps shiftList itself, so compileShiftList edits that list in place and
        // then notifies the adapter.
        adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, shiftList);
        // Must run after the adapter exists, because it calls notifyDataSetChanged on it.
        compileShiftList();
        spinner.setAdapter(adapter);
        // Once the adapter is attached, the spinner's initial selection is reported to
        // onItemSelected, which shows the first entry.
        spinner.setOnItemSelectedListener(this);
    }


    /**
     * OCL - update activity when view is clicked
     *
     * @param view clicked view
     */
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
            // The launching intent is reused as the result, so its original extras go back to the
            // caller along with the values added here.
            Intent intent = getIntent();
            intent.putExtra("shift", currentShift);
            // The offset comes from the ShiftDisplay, which is selectable and may have been moved
            // by the user or by setPosition.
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

    /**
     * Build list of shift names
     */
    private void compileShiftList() {
        shiftList.clear();
        shiftIndex.clear();
        // In copy mode a custom entry takes position 0, so every holder entry sits one position
        // later than its shiftIndex slot.
        if (copy) {
            shiftList.add(getString(R.string.shift_select_custom));
        }
        for (int i = 0; i < holder.getCount(); i++) {
            Shift shift = holder.getShift(i);
            // Empty holder slots are skipped, so spinner positions and holder indexes differ; e.g.
            // slots [A, null, B] give shiftList [A, B] and shiftIndex [0, 2].
            if (shift != null) {
                shiftList.add(shift.getName());
                shiftIndex.add(i);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Format a date for display
     *
     * @param date date to format
     * @return formatted date string
     */
    private String dateText(Calendar date) {
        // Produces "weekday day month year", with a long weekday name and a short month name in
        // the default locale.
        String dayOfWeek = date.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale);
        String dateText = date.get(Calendar.DAY_OF_MONTH) + " "
                + (date.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale))
                + " " + date.get(Calendar.YEAR);
        return (dayOfWeek + " " + dateText);
    }

    /**
     * OCL - user selected end date via dialogue so update end date field
     */
    DatePickerDialog.OnDateSetListener endDatePicked = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            endCal.set(year, month, day);
            endDate.setText(dateText(endCal));
        }
    };

    /**
     * OCL - user selected start date via dialogue so update start date field
     */
    DatePickerDialog.OnDateSetListener startDatePicked = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Only the start date affects cycle alignment, so only this listener recomputes
            // difference.
            startCal.set(year, month, day);
            startDate.setText(dateText(startCal));
            difference = startCal.get(Calendar.DAY_OF_WEEK) - firstDay;
            if (difference < 0) {
                difference = difference + 7;
            }
            // currentShift is a holder index. Realignment is skipped when the copied entry is
            // showing or when the cycle length is not a multiple of seven.
            Shift ashift = holder.getShift(currentShift);
            if (autoAdjustShiftCycle && !(copy && spinner.getSelectedItemPosition() == 0)
                    && ashift != null && (ashift.getSize() % 7) == 0) {
                shiftDisplay.setPosition(difference);
            }
        }
    };

    /**
     * Launch either start date or end date picker dialogue
     *
     * @param view which picker to show
     */
    private void launchPicker(View view) {
        DatePickerDialog datePickerDialog;

        if (view == endDate) {
            datePickerDialog = new DatePickerDialog(this, endDatePicked,
                    endCal.get(Calendar.YEAR), endCal.get(Calendar.MONTH),
                    endCal.get(Calendar.DAY_OF_MONTH));
        } else {
            datePickerDialog = new DatePickerDialog(this, startDatePicked,
                    startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH),
                    startCal.get(Calendar.DAY_OF_MONTH));
        }

        // Both pickers share the same fixed bounds, given in epoch milliseconds.
        datePickerDialog.getDatePicker().setMaxDate(2082690000000L);
        datePickerDialog.getDatePicker().setMinDate(1357016400000L);
        datePickerDialog.show();
    }

    /**
     * OCL - user has changed shift selected so update shiftDisplay
     */
    @Override
    public void onItemSelected(AdapterView<?> spinner,
                               View view, int position, long id) {
        // Position 0 means the copied shift only when copy mode added the custom entry; otherwise
        // positions map to holder indexes through shiftIndex.
        if (copy) {
            // Position 0 is the copied shift; later positions shift back by one to index
            // shiftIndex.
            if (position == 0) {
                setShift(true, 0);
            } else {
                setShift(false, shiftIndex.get(position - 1));
            }
        } else {
            setShift(false, shiftIndex.get(position));
        }
    }

    /**
     * Update the displayed shift
     */
    private void setShift(boolean condition, int postion) {
        // The copied-shift path returns early, leaving currentShift and the visibility of the
        // controls as they were.
        if (condition) {
            shiftDisplay.setShift(holder.getCopiedShift());
            return;
        } else {
            shiftDisplay.setShift(holder.getShift(postion));
        }
        currentShift = postion;
        Shift ashift = holder.getShift(postion);
        // A missing or zero-length shift hides the date layout and done, and shows the message
        // text and the second cancel button instead.
        if (ashift != null && ashift.getSize() != 0) {
            layout.setVisibility(View.VISIBLE);
            done.setVisibility(View.VISIBLE);
            textView.setVisibility(View.GONE);
            cancel2.setVisibility(View.GONE);
            // A cycle whose length is a multiple of seven is rotated by difference so its first
            // day lands on the start date's weekday.
            if (autoAdjustShiftCycle &&
                    ((ashift.getSize() % 7) == 0)) {
                shiftDisplay.setPosition(difference);
            }
        } else {
            layout.setVisibility(View.GONE);
            done.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
            cancel2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * OCL - nothing selected
     */
    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    /**
     * OCL - date field gained focus so display picker
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Only gaining focus opens a picker; losing focus is ignored.
        if (view == endDate && hasFocus) {
            launchPicker(endDate);
        }
        if (view == startDate && hasFocus) {
            launchPicker(startDate);
        }
    }
}
