/*
 * Screen for creating or editing one event in the shared EventHolder. onCreate reads the caller's
 * extras, loads the Event at the given index or makes a fresh one, and fills four Calendars
 * (start, finish, reminder, repeat end) with stored or default times that the text fields then
 * display. Date and time fields open picker dialogs, and their callbacks write back through the
 * shared fields textViewCalledDialog and calendarCalledDialog. Done copies the form into events
 * via createEvent, once, as a repeat series stepped by getNextOffset, or through a dialog when the
 * event already belongs to a series. Discard and cancel remove entries instead.
 */
package com.jaldalor.shiftcal.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.jaldalor.shiftcal.OverlayManager;
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.data.Event;
import com.jaldalor.shiftcal.data.EventHolder;
import com.jaldalor.shiftcal.utils.Utils;
import com.jaldalor.shiftcal.views.ColourViewer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class EditEventActivity extends ComponentActivity  implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    EditText title;
    EditText description;
    Switch reminderSwitch;
    LinearLayout reminderLayout;
    Switch allDay;
    Switch repeatSwitch;
    LinearLayout repeatLayout;

    TextView startDate;
    TextView startTime;
    TextView finishDate;
    TextView finishTime;

    ColourViewer colourViewer;
    ImageView imageView;

    EditText reminderNumber;
    Spinner reminderSpinner;
    ArrayAdapter<String> adapter;

    Spinner repeatSpinner;
    ArrayAdapter<String> repeatAdapter;

    TextView repeatEndDate;
    EditText eventRepeatNumber;

    ImageButton discard;
    ImageButton done;
    ImageButton cancel;

    ArrayList<String> adapterList = new ArrayList<>();
    ArrayList<String> repeatAdapterList = new ArrayList<>();

    boolean is24hour = true;
    /**
     * Colour passed in by the caller; used when the loaded event has colour 0 and returned again
     * as a result extra after a plain save.
     */
    int lastEventColour;

    EventHolder eventHolder = EventHolder.getHolder();
    /**
     * True only when no selection flag was passed and the requested date is the current date; this
     * switches onCreate to times relative to now.
     */
    boolean today = false;
    boolean newEvent = false;
    /**
     * Position of the edited event in the EventHolder; cancel, discard and the change dialogs all
     * act on this same index.
     */
    int index;
    Event event;
    Locale locale = Locale.getDefault();
    Calendar startCal = Calendar.getInstance();
    Calendar finishCal = Calendar.getInstance();
    Calendar reminderCal = Calendar.getInstance();
    Calendar repeatCal = Calendar.getInstance();
    /**
     * Set by dateChange and read by datePicked, so a date callback always writes to the calendar
     * of the field that opened the most recent dialog.
     */
    Calendar calendarCalledDialog;
    /**
     * Repeat id of the event as loaded; a nonzero value sends a plain save through
     * alterFutureEvents instead of createEvent.
     */
    int eventRepeatId = 0;

    TextView textViewCalledDialog;
    OverlayManager overlayManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before the orientation check, so back always cancels: through cancel once the
        // views are set, else directly. Either way a new entry that was never saved is dropped.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (cancel == null) {
                    if (getIntent().getBooleanExtra("new", false)) eventHolder.remove(getIntent().getIntExtra("eventIndex", 0));
                    finish();
                    return;
                }
                onClick(cancel);
            }
        });

        // When this returns false onCreate stops before any view or overlayManager exists, which
        // is why the back callback and dispatchTouchEvent test for null.
        if (!Utils.setOrientation(this)) return;
        EdgeToEdge.enable(this);

        setContentView(R.layout.event_edit);
        overlayManager = new OverlayManager(this);
        LinearLayout mainLayout = findViewById(R.id.eventEditMainLayout);

        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        insetsController.setAppearanceLightStatusBars(false);

        //handle notch overlap
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout, (view, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());

            // Apply the insets as padding to the view.
            view.setPadding(insets.left, insets.top, insets.right, insets.bottom);

            // Return WindowInsets.CONSUMED if you don't want the window insets to keep being
            // passed down to descendant views.
            return WindowInsetsCompat.CONSUMED;
        });

        // Seconds and milliseconds are cleared so stored times are whole minutes and the
        // start-after-finish check in onClick compares only the visible fields.
        startCal.set(Calendar.SECOND, 00);
        startCal.set(Calendar.MILLISECOND, 00);
        finishCal.set(Calendar.SECOND, 00);
        finishCal.set(Calendar.MILLISECOND, 00);
        reminderCal.set(Calendar.SECOND, 00);
        reminderCal.set(Calendar.MILLISECOND, 00);
        repeatCal.set(Calendar.SECOND, 00);
        repeatCal.set(Calendar.MILLISECOND, 00);

        reminderLayout = findViewById(R.id.reminderLayout);
        repeatLayout = findViewById(R.id.repeatLayout);

        imageView = findViewById(R.id.imageView);

        colourViewer = findViewById(R.id.colourViewer);
        colourViewer.setOnClickListener(this);
        imageView.setOnClickListener(this);

        discard = findViewById(R.id.buttonDiscard);
        discard.setOnClickListener(this);
        done = findViewById(R.id.buttonDone);
        done.setOnClickListener(this);
        cancel = findViewById(R.id.buttonCancel);
        cancel.setOnClickListener(this);

        reminderSwitch = findViewById(R.id.reminderSwitch);
        reminderSwitch.setOnCheckedChangeListener(this);

        startDate = findViewById(R.id.eventStartDateEdit);
        startDate.setOnFocusChangeListener(dateListener);
        startDate.setOnClickListener(dateClickListener);

        startTime = findViewById(R.id.eventStartTimeEdit);
        startTime.setOnFocusChangeListener(timeListener);
        startTime.setOnClickListener(timeClickListener);

        finishDate = findViewById(R.id.eventFinishDateEdit);
        finishDate.setOnFocusChangeListener(dateListener);
        finishDate.setOnClickListener(dateClickListener);

        finishTime = findViewById(R.id.eventFinishTimeEdit);
        finishTime.setOnFocusChangeListener(timeListener);
        finishTime.setOnClickListener(timeClickListener);


        reminderNumber = findViewById(R.id.eventReminderNumber);
        eventRepeatNumber = findViewById(R.id.eventRepeatNumber);

        reminderSpinner = findViewById(R.id.eventReminderSpinner);
        // The adapter holds the same list object, so the items added after it is built still show;
        // their order fixes the spinner positions stored as the period of time (0 minutes, 1
        // hours, 2 days, 3 weeks).
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, adapterList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapterList.add(getString(R.string.duration_minutes));
        adapterList.add(getString(R.string.duration_hours));
        adapterList.add(getString(R.string.duration_days));
        adapterList.add(getString(R.string.duration_weeks));
        reminderSpinner.setAdapter(adapter);


        repeatSpinner = findViewById(R.id.eventRepeatSpinner);
        repeatAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, repeatAdapterList);
        repeatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Order matters: positions 0 to 3 are read by getNextOffset as days, weeks, months and
        // years.
        repeatAdapterList.add(getString(R.string.duration_days));
        repeatAdapterList.add(getString(R.string.duration_weeks));
        repeatAdapterList.add(getString(R.string.duration_months));
        repeatAdapterList.add(getString(R.string.duration_years));
        repeatSpinner.setAdapter(repeatAdapter);

        repeatEndDate = findViewById(R.id.repeatEndDate);
        repeatEndDate.setOnFocusChangeListener(dateListener);
        repeatEndDate.setOnClickListener(dateClickListener);

        allDay = findViewById(R.id.allDaySwitch);
        allDay.setOnCheckedChangeListener(this);
        repeatSwitch = findViewById(R.id.repeatSwitch);
        repeatSwitch.setOnCheckedChangeListener(this);

        title = findViewById(R.id.eventTitle);
        description = findViewById(R.id.eventDescription);


        Intent intent = getIntent();
        is24hour = intent.getBooleanExtra("is24hour", true);
        lastEventColour = intent.getIntExtra("lastEventColour", Color.CYAN);

        index = intent.getIntExtra("eventIndex", 0);
        event = eventHolder.get(index);
        // new if returns null

        if (event == null) {
            event = new Event();
        }

        // Read before the form is filled so later edits to event cannot change which save path
        // done takes.
        this.eventRepeatId = event.getRepeatId();
        newEvent = intent.getBooleanExtra("new", false);

        reminderNumber.setText("" + event.getNumberBefore());
        reminderSpinner.setSelection(event.getPeriodOfTime());

        // Existing events never show the repeat switch, so only new events can start a series.
        if (!newEvent)
            repeatSwitch.setVisibility(View.GONE);


        boolean eventSelected = intent.getBooleanExtra("selected", false);

        int year = intent.getIntExtra("year", 0);
        int month = intent.getIntExtra("month", 0);
        int day = intent.getIntExtra("date", 0);

        // The From extras fall back to the single date, so without them start and finish share one
        // day.
        int yearFrom = intent.getIntExtra("yearFrom", year);
        int monthFrom = intent.getIntExtra("monthFrom", month);
        int dayFrom = intent.getIntExtra("dateFrom", day);

        // Calendar.set with year, month and day keeps the time of day, so finishCal still holds
        // the current time here; month is zero-based.
        finishCal.set(year, month, day);

        if (!eventSelected) {
            // startCal has not been moved yet, so it still holds now; comparing it with the
            // requested date tells whether that date is today.
            today = sameDay(startCal, finishCal);
        }

        startCal.set(yearFrom, monthFrom, dayFrom);
        repeatCal.set(yearFrom, monthFrom, dayFrom);
        reminderCal.set(yearFrom, monthFrom, dayFrom);

        if (today) {

            // Example at 14:37 today: start becomes 15:00, finish adds two hours to 16:37 then
            // drops the minutes to 16:00, and the reminder becomes 15:00 minus 5, giving 14:55.
            startCal.add(Calendar.HOUR, 1);
            startCal.set(Calendar.MINUTE, 00);
            finishCal.add(Calendar.HOUR_OF_DAY, 2);
            finishCal.set(Calendar.MINUTE, 00);

            reminderCal.add(Calendar.HOUR, 1);
            reminderCal.set(Calendar.MINUTE, 00);
            reminderCal.add(Calendar.MINUTE, -5);
        } else // normal day
        {
            // Any other day defaults to 08:00 to 09:00 with the reminder five minutes before the
            // start, at 07:55.
            startCal.set(Calendar.HOUR_OF_DAY, 8);
            startCal.set(Calendar.MINUTE, 00);
            finishCal.set(Calendar.HOUR_OF_DAY, 9);
            finishCal.set(Calendar.MINUTE, 00);

            reminderCal.set(Calendar.HOUR_OF_DAY, 7);
            reminderCal.set(Calendar.MINUTE, 55);
        }

        if (event.getTitle() != null) {
            title.setText(event.getTitle());
        }
        reminderSwitch.setChecked(event.isAlarmSet());
        setReminderLayout(event.isAlarmSet());

        if (event.getDescription() != null) {
            description.setText(event.getDescription());
        }
        // A stored time of 0 counts as unset, so the defaults above remain only for fields the
        // event never had.
        if (event.getStartTime() != 0) {
            startCal.setTimeInMillis(event.getStartTime());
        }
        if (event.getFinishTime() != 0) {
            finishCal.setTimeInMillis(event.getFinishTime());
        }
        if (event.getAlarmTime() != 0) {
            reminderCal.setTimeInMillis(event.getAlarmTime());
        }
        allDay.setChecked(event.isAllDay());

        // Colour 0 means no colour stored, so the caller's last used colour is shown instead.
        if (event.getColour() == 0) {
            colourViewer.setColour(lastEventColour);
        } else {
            colourViewer.setColour(event.getColour());
        }

        startDate.setText(dateText(startCal));
        startTime.setText(timeText(startCal));
        finishDate.setText(dateText(finishCal));
        finishTime.setText(timeText(finishCal));

        // Default repeat end is one month after the start date; the time of day is overwritten to
        // 23:59 when the series is built.
        repeatCal.add(Calendar.MONTH, 1);
        repeatEndDate.setText(dateText(repeatCal));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Raw screen coordinates of every touch are handed to the overlay before normal dispatch;
        // the null check covers the early return in onCreate.
        if (overlayManager != null) {
            overlayManager.updateXY(event.getRawX(), event.getRawY());
        }
        return super.dispatchTouchEvent(event);
    }


    /**
     * Compares day of month, month and year only, so any two times on the same calendar day match
     * regardless of hour.
     */
    private boolean sameDay(Calendar calendar1, Calendar calendar2) {
        if (calendar2.get(Calendar.DAY_OF_MONTH) != calendar1.get(Calendar.DAY_OF_MONTH)) {
            return false;
        }

        if (calendar2.get(Calendar.MONTH) != calendar1.get(Calendar.MONTH)) {
            return false;
        }

        if (calendar2.get(Calendar.YEAR) != calendar1.get(Calendar.YEAR)) {
            return false;
        }
        return true;
    }

    /**
     * Produces short weekday name, day number, short month name and four-digit year separated by
     * spaces, in the device locale.
     */
    private String dateText(Calendar calendar) {

        String dayOfWeek = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale);
        String dayMonth = "" + calendar.get(Calendar.DAY_OF_MONTH) + " " + calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale) + " " + calendar.get(Calendar.YEAR);

        dayOfWeek += " " + dayMonth;
        return dayOfWeek;
    }

    /**
     * Example in 12-hour mode: 00:05 keeps am and turns hour 0 into 12, giving "12:05" plus the am
     * string; 13:07 sets pm and subtracts 12, giving "01:07" plus pm. In 24-hour mode 9:05 becomes
     * "09:05".
     */
    private String timeText(Calendar calendar) {
        StringBuilder amOrPm = new StringBuilder();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        boolean am = true;
        if (!is24hour) {
            if (hour >= 12) am = false;
            if (hour > 12) hour -= 12;
            if (hour == 0) hour = 12;
        }

        if (hour < 10) amOrPm.append("0");
        amOrPm.append(hour);
        amOrPm.append(":");
        if (minute < 10) amOrPm.append("0");
        amOrPm.append(minute);
        if (!is24hour) {
            amOrPm.append(" ");
            if (am)
                amOrPm.append(getString(R.string.am));
            else
                amOrPm.append(getString(R.string.pm));
        }

        return amOrPm.toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            // Request code 100 matches the colour picker launch in onClick; a missing colour extra
            // falls back to red.
            if (requestCode == 100) {
                colourViewer.setColour(intent.getIntExtra("colour", Color.RED));
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == colourViewer) {
            Intent intent = new Intent(this, ColourPickerActivity.class);
            intent.putExtra("colour", colourViewer.getColour());
            startActivityForResult(intent, 100);
        }
        if (v == imageView) {
            Toast.makeText(this, "Image", Toast.LENGTH_SHORT).show();
        }

        if (v == cancel) {
            // For a new event the entry at index is removed from the holder so an unsaved event
            // does not remain.
            if (newEvent) eventHolder.remove(index);
            finish();
        }

        if (v == discard) {
            // Repeat id 0 means a single event: the dialog offers only OK, which deletes it. For a
            // series, the neutral button deletes just this event and the positive button deletes
            // all future ones.
            if(event.getRepeatId()==0)
            {
                AlertDialog.Builder builderRemoveAll = new AlertDialog.Builder(this);
                builderRemoveAll.setTitle(R.string.event_delete);
                builderRemoveAll.setMessage(title.getText().toString());
                builderRemoveAll.setNegativeButton(android.R.string.cancel, null);
                builderRemoveAll.setPositiveButton(android.R.string.ok, dialogOk);
                builderRemoveAll.create().show();
            }
            else
            {
                AlertDialog.Builder builderRemoveAll = new AlertDialog.Builder(this);
                builderRemoveAll.setTitle(R.string.event_deleteFuture);
                builderRemoveAll.setMessage(title.getText().toString());
                builderRemoveAll.setNegativeButton(android.R.string.cancel, null);
                builderRemoveAll.setNeutralButton(R.string.event_thisEvent, dialogOk);
                builderRemoveAll.setPositiveButton(R.string.event_all, dialogAll);
                builderRemoveAll.create().show();

            }

        }

        if (v == done) {

            // Equal start and finish are accepted; only a start strictly after the finish blocks
            // saving, and the screen stays open.
            if (startCal.after(finishCal)) {
                Toast toast = Toast.makeText(this, R.string.error_startAfterEnd, Toast.LENGTH_SHORT);
                toast.show();
                return;
            }

            if (repeatSwitch.isChecked()) {

                // Setting the end to 23:59 makes the chosen last day inclusive, so an occurrence
                // starting that day still fits.
                repeatCal.set(Calendar.HOUR_OF_DAY, 23);
                repeatCal.set(Calendar.MINUTE, 59);

                int repeatId = eventHolder.getNextRepeatId();

                // initial setting
                reminderCal.setTimeInMillis(startCal.getTimeInMillis());
                long offset = 0;

                int numberRepeat = 0;
                try {

                    numberRepeat = Integer.parseInt(eventRepeatNumber.getText().toString());

                    // A repeat count of 0 or text that is not a number leaves the screen open
                    // without saving anything.
                    if (numberRepeat == 0) return;

                } catch (NumberFormatException e) {
                    return;
                }
                int repeatSpinnerInt = repeatSpinner.getSelectedItemPosition();

                // first event of the repeat series
                event.setFirstRepeater(true);
                // The event already at index becomes the first of the series with offset 0; each
                // later occurrence is a new Event added to the holder.
                createEvent(repeatId, offset);

                // Example: repeat every 2 weeks with the start on day 1 and the end on day 31 of
                // the same month: occurrences are created on days 1, 15 and 29; the next step
                // reaches a date past the end and the loop breaks.
                while (reminderCal.before(repeatCal)) {
                    offset = getNextOffset(repeatSpinnerInt, numberRepeat);
                    // Checked before creating the event, so no occurrence starts after the repeat
                    // end even when the cursor was still before it.
                    if (startCal.getTimeInMillis() + offset > repeatCal.getTimeInMillis())
                        break;

                    event = new Event();
                    eventHolder.add(event);
                    createEvent(repeatId, offset);
                    reminderCal.setTimeInMillis(startCal.getTimeInMillis() + offset);

                }

            } else {

                if (eventRepeatId != 0) {
                    // The dialog's handlers save and finish, so this path returns without sorting
                    // or setting a result.
                    alterFutureEvents();
                    return;
                }

                createEvent(0, 0);
            }

            // Sorted after all additions so the holder's order reflects the new start times.
            eventHolder.sort();
            Intent intent = new Intent();
            intent.putExtra("lastEventColour", colourViewer.getColour());
            setResult(RESULT_OK, intent);

            finish();
        }
    }

    /**
     * Asks whether an edit to a series member applies to this event alone (neutral) or to the
     * whole series (positive); cancel leaves the screen open.
     */
    private void alterFutureEvents()
    {

        AlertDialog.Builder builderChange = new AlertDialog.Builder(this);
        builderChange.setTitle(R.string.event_changeFuture);
        builderChange.setMessage(title.getText().toString());
        builderChange.setNegativeButton(android.R.string.cancel, null);
        builderChange.setNeutralButton(R.string.event_thisEvent, dialogOkChange);
        builderChange.setPositiveButton(R.string.event_all, dialogAllChange);
        builderChange.create().show();
    }
    DialogInterface.OnClickListener dialogOkChange = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
           // The id is read from the holder's entry before the repeat id on event is cleared to 0,
           // then passed to ensure with the remaining members.
           int repeatId = eventHolder.get(index).getRepeatId();
            event.setRepeatId(0); // we dont delete our original event
            // Repeat id 0 is not written by createEvent, so the cleared id from the previous line
            // stays and this event leaves the series.
            createEvent(0,0);
            eventHolder.ensure(repeatId);
            // Finishes without setResult or sort, unlike a plain save.
            finish();
        }
    };

    DialogInterface.OnClickListener dialogAllChange = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            // A fresh Event is filled from the form with the series id so that copyAll receives
            // the new values; event is restored afterwards, so the entry at index is not
            // overwritten here.
            Event oldEvent = event;

            Event newEvent = new Event(); // create new event to reference to what we are copying the rest
            event = newEvent;
            createEvent(eventRepeatId,0);

            event = oldEvent;
            eventHolder.copyAll(eventRepeatId,newEvent);
            finish();
        }
    };

    /**
     * Adds increment units to reminderCal, 0 days, 1 weeks, 2 months, 3 years, and returns its
     * distance from startCal in milliseconds. Because the step is taken on the calendar, months of
     * different lengths still land on the same day number, and the same millisecond offset is then
     * added to both start and finish.
     */
    private long getNextOffset(int time, int increment) {
        // increment time
        if (time == 0) {
            reminderCal.add(Calendar.DAY_OF_MONTH, increment);
        }

        if (time == 1) {
            reminderCal.add(Calendar.WEEK_OF_YEAR, increment);
        }

        if (time == 2) {
            reminderCal.add(Calendar.MONTH, increment);
        }

        if (time == 3) {
            reminderCal.add(Calendar.YEAR, increment);
        }
        return (reminderCal.getTimeInMillis() - startCal.getTimeInMillis());

    }


    /**
     * Copies the form into the current event field, shifting start and finish by offset so each
     * series occurrence keeps the original duration.
     */
    private void createEvent(int repeatId, long offset) {
        // Compares the shown date strings, case-insensitively, so start and finish on the same
        // calendar day mark the event as same-day.
        if (startDate.getText().toString().equalsIgnoreCase(finishDate.getText().toString())) {
            event.setSameDay(true);
        } else {
            event.setSameDay(false);
        }
        event.setAllDay(allDay.isChecked());

        event.setStartTime(startCal.getTimeInMillis() + offset);
        event.setFinishTime(finishCal.getTimeInMillis() + offset);
        event.setPeriodOfTime(reminderSpinner.getSelectedItemPosition());

        // A repeat id of 0 is not written, so a plain save keeps whatever id the event already
        // had.
        if (repeatId > 0)
            event.setRepeatId(repeatId);

        int number = 0;

        try {
            number = Integer.parseInt(reminderNumber.getText().toString());

        } catch (NumberFormatException e) {
            // Unparsable reminder text is reset to "0" in the field, and 0 is stored.
            reminderNumber.setText("0");
        }
        event.setNumberBefore(number);

        event.calculateAlarm();// this is needed after setting number before.

        event.setAlarmSet(reminderSwitch.isChecked());

        // A blank title is replaced in the field itself by the no-title string, which is then
        // stored like a typed title.
        if (title.getText().toString().trim().equalsIgnoreCase("")) {
            title.setText(R.string.event_noTitle);
        }
        event.setTitle(title.getText().toString().trim());
        event.setDescription(description.getText().toString().trim());
        event.setColour(colourViewer.getColour());

    }







    /**
     * Picks the calendar that matches the clicked view, falling back to startCal, and remembers
     * both view and calendar for datePicked.
     */
    private void dateChange(View v) {

        textViewCalledDialog = (TextView) v;
        calendarCalledDialog = startCal;

        if (textViewCalledDialog == startDate) {
            calendarCalledDialog = startCal;
        }
        if (textViewCalledDialog == finishDate) {
            calendarCalledDialog = finishCal;
        }
        if (textViewCalledDialog == repeatEndDate) {
            calendarCalledDialog = repeatCal;
        }

        DatePickerDialog dateDialog = new DatePickerDialog(this,
                datePicked, calendarCalledDialog.get(Calendar.YEAR), calendarCalledDialog.get(Calendar.MONTH),
                calendarCalledDialog.get(Calendar.DAY_OF_MONTH));

        dateDialog.getDatePicker().setMaxDate(2082690000000l); // dec 31 2035
        dateDialog.getDatePicker().setMinDate(1357016400000l); // jan 1 2013

        dateDialog.show();
    }

    /**
     * Opens the picker only on gaining focus; losing focus is ignored.
     */
    View.OnFocusChangeListener dateListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) return;
            dateChange(v);
        }
    };
    View.OnClickListener dateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dateChange(v);
        }
    };

    DatePickerDialog.OnDateSetListener datePicked = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            // Only year, month and day change; the calendar keeps its time of day.
            calendarCalledDialog.set(year, month, dayOfMonth);

            textViewCalledDialog.setText(dateText(calendarCalledDialog));

        }
    };

    /**
     * Fields other than start and finish time open the picker at 00:00.
     */
    private void timeChange(View v) {
        int hour = 0;
        int minute = 0;

        textViewCalledDialog = (TextView) v;

        if (textViewCalledDialog == startTime) {
            minute = startCal.get(Calendar.MINUTE);
            hour = startCal.get(Calendar.HOUR_OF_DAY);
        }
        if (textViewCalledDialog == finishTime) {
            minute = finishCal.get(Calendar.MINUTE);
            hour = finishCal.get(Calendar.HOUR_OF_DAY);
        }

        TimePickerDialog timeDialog = new TimePickerDialog(this,
                timeSet, hour, minute, is24hour);
        timeDialog.setTitle(R.string.event_selectTime);
        timeDialog.show();
    }

    View.OnFocusChangeListener timeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) return;
            timeChange(v);
        }
    };

    View.OnClickListener timeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            timeChange(v);
        }
    };

    TimePickerDialog.OnTimeSetListener timeSet = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

            // Only the calendar behind the field that opened the dialog is changed; the new value
            // is written back into that same field as text.
            Calendar calendarToUse = startCal;
            if (textViewCalledDialog == startTime) {
                startCal.set(Calendar.MINUTE, minute);
                startCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendarToUse = startCal;
            }

            if (textViewCalledDialog == finishTime) {
                finishCal.set(Calendar.MINUTE, minute);
                finishCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendarToUse = finishCal;
            }
            if (textViewCalledDialog == repeatEndDate) {
                repeatCal.set(Calendar.MINUTE, minute);
                repeatCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendarToUse = repeatCal;
            }


            textViewCalledDialog.setText(timeText(calendarToUse));
        }
    };


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == reminderSwitch)
            setReminderLayout(isChecked);
        if (buttonView == repeatSwitch)
            setRepeatLayout(isChecked);

        // Hiding the time fields leaves the calendars' times unchanged; they are still saved with
        // the event.
        if (buttonView == allDay) {
            if (isChecked) {
                startTime.setVisibility(View.GONE);
                finishTime.setVisibility(View.GONE);
            } else {
                startTime.setVisibility(View.VISIBLE);
                finishTime.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setReminderLayout(boolean visible) {
        if (visible)
            reminderLayout.setVisibility(View.VISIBLE);
        else reminderLayout.setVisibility(View.GONE);
    }

    private void setRepeatLayout(boolean visible) {
        if (visible)
            repeatLayout.setVisibility(View.VISIBLE);
        else
            repeatLayout.setVisibility(View.GONE);
    }


    /**
     * Reads the series id before removal, removes the entry at index, then passes that id to
     * ensure for the remaining members and re-sorts.
     */
    DialogInterface.OnClickListener dialogOk = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            int repeatId = eventHolder.get(index).getRepeatId();
            eventHolder.remove(index);// remove old
            eventHolder.ensure(repeatId); // ensure all remaining repeat events are only 1 and update
            eventHolder.sort();
            finish();
        }
    };

    DialogInterface.OnClickListener dialogAll = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Removal starts from the entry at index, and the holder is sorted again before the
            // screen closes.
            eventHolder.removeAllFuture(index);
            eventHolder.sort();
            finish();
        }
    };
}
