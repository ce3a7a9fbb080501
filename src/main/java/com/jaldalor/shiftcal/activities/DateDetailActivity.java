/*
 * Edits one calendar day: the pay day and public holiday toggles, one or two label spinners, an
 * optional hours adjustment and the day's events. onCreate reads the day and display options from
 * the launching intent, fetches the stored DateInfo from the shared DateInfoHolder or creates a
 * fresh one flagged for adding, and fills the views. From then on the fields pos, bottomPos,
 * minAdjust, payD and pubHol hold the edited state. Only the done button writes that state into
 * the DateInfo, comparing it with the start values captured at load time. Events are edited in
 * EditEventActivity, and the list is reloaded when that activity returns.
 */
package com.jaldalor.shiftcal.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;

import com.jaldalor.shiftcal.OverlayManager;
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.data.DateInfo;
import com.jaldalor.shiftcal.data.DateInfoHolder;
import com.jaldalor.shiftcal.data.Event;
import com.jaldalor.shiftcal.data.EventHolder;
import com.jaldalor.shiftcal.data.EventId;
import com.jaldalor.shiftcal.data.LabelData;
import com.jaldalor.shiftcal.data.LabelHolder;
import com.jaldalor.shiftcal.views.DateDisplay;
import com.jaldalor.shiftcal.views.EventList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Acts as its own listener for spinners, event picks, clicks and editor actions, so each callback
 * tells its sources apart by comparing view references.
 */
public class DateDetailActivity extends ComponentActivity implements AdapterView.OnItemSelectedListener, EventList.EventPickedListener, View.OnClickListener, TextView.OnEditorActionListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.date_detail);

        overlayManager = new OverlayManager(this);
        // A touch outside the window does not finish the activity, so leaving goes through done,
        // cancel or back, and each of these sets a result first.
        setFinishOnTouchOutside(false);

        // handle the back press
        getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(true)
                {
                    @Override
                    public void handleOnBackPressed()
                    {
                        // Back behaves like cancel: nothing is written to the DateInfo, but the
                        // result still follows changesMade.
                        exitActivity();
                    }
                }
        );

        swapButton = findViewById(R.id.dateDetailSwapButton);
        swapButton.setOnClickListener(this);

        commentsText = findViewById(R.id.dateDetailComments);

        spinner = findViewById(R.id.dateDetailSpinner);
        bottomSpinner = findViewById(R.id.dateDetailSpinnerBottom);

        hoursLayout = findViewById(R.id.dateDetailHoursLayout);
        hoursAdjustLayout = findViewById(R.id.dateDetailAdjustLayout);
        signButton = findViewById(R.id.dateDetailSignButton);
        signButton.setOnClickListener(this);

        hoursText = findViewById(R.id.dateDetailHoursText);

        hoursEditText = findViewById(R.id.dateDetailHoursAdjust);
        hoursEditText.setOnEditorActionListener(this);
        minutesEditText = findViewById(R.id.dateDetailMinutesAdjust);
        minutesEditText.setOnEditorActionListener(this);

        payDay = findViewById(R.id.payDay);
        payDay.setOnClickListener(this);

        dateDisplay = findViewById(R.id.dateDisplay);

        publicHoliday = findViewById(R.id.publicHoliday);
        publicHoliday.setOnClickListener(this);

        eventList = findViewById(R.id.eventList);
        eventList.setEventPickedListener(this);

        editText = findViewById(R.id.editText);

        dateText = findViewById(R.id.textLarge);

        done = findViewById(R.id.dateDetailDone);
        done.setOnClickListener(this);

        cancel = findViewById(R.id.dateDetailCancel);
        cancel.setOnClickListener(this);


        create = findViewById(R.id.createEvent);
        create.setOnClickListener(this);

        eventHolder = EventHolder.getHolder();

        Intent intent = getIntent();

        selected = intent.getBooleanExtra("selected", false);
        is24hour = intent.getBooleanExtra("is24hour", true);
        // In classic view the day's first event title is edited as a plain comment in place of the
        // event list.
        classicView = intent.getBooleanExtra("classicView", false);
        lastEventColour = intent.getIntExtra("lastEventColour", Color.CYAN);
        showLabels = intent.getBooleanExtra("showLabels", true);
        allow2Labels = intent.getBooleanExtra("allow2Labels", false);

        // hide controls not needed by classic views

        if(classicView)
        {
            commentsText.setVisibility(View.VISIBLE);
            eventList.setVisibility(View.GONE);
            create.setVisibility(View.GONE);
        }

        eventList.set24hour(is24hour);

        // With a range selection the intent's year/month/date give the range start and the *To
        // extras give its end; the activity edits the end date and keeps the start only to pass on
        // to the event editor.
        if(selected)
        {
            yearFrom = intent.getIntExtra("year", 0);
            monthFrom = intent.getIntExtra("month", 0);
            dateFrom = intent.getIntExtra("date", 0);

            year = intent.getIntExtra("yearTo", 0);
            month = intent.getIntExtra("monthTo", 0);
            date = intent.getIntExtra("dateTo", 0);
        }
        else
        {
            year = intent.getIntExtra("year", 0);
            month = intent.getIntExtra("month", 0);
            date = intent.getIntExtra("date", 0);
        }

        payDaySymbol = intent.getCharExtra("payDaySymbol", '!');
        proFeaturesActivated = intent.getBooleanExtra("proFeaturesActivated", false);

        // The hours section is shown only with pro features, and its data is loaded further down
        // only in that case.
        if (proFeaturesActivated)
        {
            hoursLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            hoursLayout.setVisibility(View.GONE);
        }

        payDay.setText(payDaySymbol + "");

        dateDisplay.setPayDaySymbol(payDaySymbol);
        dateDisplay.setShowLabels(showLabels);

        // A null result means the day has no stored entry yet.
        dateInfo = dateInfoHolder.get(year, month, date);

        int labelId = 0;
        int bottomLabelId = 0;

        if (dateInfo != null)
        {

            pubHol = dateInfo.isHoliday();

            if (pubHol)
            {
                editText.setText(dateInfo.getPublicHolidayString());
            }

            // Must run after pubHol is set, so the holiday name field appears for an existing
            // holiday.
            editVisibility();

            payD = dateInfo.isPayday();
            labelId = dateInfo.getLabelId();
            bottomLabelId = dateInfo.getBottomLabelId();

        }
        else
        {
            // The new DateInfo is not put in the holder here; done adds it, and only if it passes
            // isValid.
            dateInfo = new DateInfo();
            dateInfo.setDateInfo(year, month, date);
            addRequired = true;
        }

        dateDisplay.setDate(year, month, date);
        dateDisplay.setPayDay(payD);
        dateDisplay.setPublicHoliday(pubHol);
        dateDisplay.setLabelId(labelId);
        dateDisplay.setBottomLabelId(bottomLabelId);

        // Calendar months are zero-based, so the month extra must already use that convention. The
        // heading reads as day name, date number, short month name and year in the default locale.
        workCal.set(year, month, date);

        String dayText = workCal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale);
        int dateNumber = workCal.get(Calendar.DATE);
        String monthText = workCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale);
        int yearNumber = workCal.get(Calendar.YEAR);

        String textLargeString = dayText + " " + dateNumber + " " + monthText + " " + yearNumber;

        dateText.setText(textLargeString);

        // Runs before the hours setup and fills commentsText and startComment in classic view.
        getEvents();

        if (proFeaturesActivated)
        {
            getInitialHoursData(dateInfo);
            setHours();
        }

        // Both spinners share one adapter over labelList. It is created before setLabelList
        // because that method calls notifyDataSetChanged on it.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labelList);

        spinner.setAdapter(adapter);

        bottomSpinner.setAdapter(adapter);

        setLabelList();

        // Position 0 is the blank entry, so the label's holder index is shifted up by one;
        // getIdFromPos undoes the shift.
        pos = labelHolder.findPositionById(labelId) + 1;

        // startPos and startBottomPos let done write a label id only when the user changed the
        // selection.
        startPos = pos;

        spinner.setSelection(pos);

        spinner.setOnItemSelectedListener(this);

        // bottom label
        bottomPos = labelHolder.findPositionById(bottomLabelId) + 1;
        startBottomPos = bottomPos;

        bottomSpinner.setSelection(bottomPos);
        bottomSpinner.setOnItemSelectedListener(this);

        // bottom label hide/show

        if(allow2Labels)
        {
            bottomSpinner.setVisibility(View.VISIBLE);
            swapButton.setVisibility(View.VISIBLE);
        }
        else
        {
            bottomSpinner.setVisibility(View.GONE);
            swapButton.setVisibility(View.GONE);
        }


    }

    /**
     * Passes the raw screen coordinates of every touch to the overlay manager, whichever view the
     * touch lands on.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Pass the touch position to the overlay manager
        if (overlayManager != null) {
            overlayManager.updateXY(event.getRawX(), event.getRawY());
        }
        // Ensure normal event dispatch continues
        return super.dispatchTouchEvent(event);
    }

    /**
     * Rebuilds the spinner entries: a blank entry at index 0, then one name per label, so entry
     * i+1 matches holder index i.
     */
    private void setLabelList()
    {
        labelList.clear();
        labelList.add(getString(R.string.common_blank));

        for (int i =0; i<labelHolder.getCount();i++)
        {
            LabelData labelData = labelHolder.getLabel(i);

            if (labelData != null )
            {
                String labelName = labelData.getDescription();

                // A label without a description is shown by its short label text.
                if(labelName.isBlank())
                {
                    labelName = labelData.getLabel();
                }

                labelList.add(labelName);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Recomputes labelMinutes from the spinner selections as the sum of both labels' durations.
     * For example, a top label of 8:30 (510) and a bottom label of 0:45 (45) give 555; an empty
     * selection adds nothing.
     */
    private void updateHoursData()
    {
        labelMinutes = 0;

        int labelId = getIdFromPos(pos);

        LabelData labelData = labelHolder.findLabelById(labelId);

        if (labelData != null)
        {
            int hour = labelData.getHour();
            int minute = labelData.getMinute();

            labelMinutes = calculateMinutes(hour, minute);
        }

        // get bottom label hours

        int bottomLabelId = getIdFromPos(bottomPos);

        LabelData bottomLabelData = labelHolder.findLabelById(bottomLabelId);

        if (bottomLabelData != null)
        {
            int hour = bottomLabelData.getHour();
            int minute = bottomLabelData.getMinute();

            labelMinutes += calculateMinutes(hour,minute);
        }
    }

    /**
     * Loads the starting hours state from the stored DateInfo, using its stored label ids rather
     * than the spinners.
     */
    private void getInitialHoursData(DateInfo dateInfo)
    {
        if (dateInfo != null)
        {
            // get main adjust stuff
            minAdjust = dateInfo.getMinutesAdjust();

            // Keeps the signed stored value, so done can compare it with the signed minAdjust that
            // setHours leaves behind.
            startMinAdjust = minAdjust;

            // The stored adjustment is split into a magnitude and a sign. For example, -90 becomes
            // minAdjust 90 with positive false and a "-" on the button.
            if(minAdjust < 0)
            {
                minAdjust = minAdjust * -1;
                positive = false;
                signButton.setText("-");
            }
            else
            {
                positive = true;
                signButton.setText("+");
            }


            // Sums the durations of both stored labels in the same way as updateHoursData.
            labelMinutes = 0;

            // get top label id
            int labelId = dateInfo.getLabelId();

            // find the actual label
            LabelData labelData = labelHolder.findLabelById(labelId);

            // and if it's not null
            if (labelData != null)
            {
                // get the hour and minute values
                int hour = labelData.getHour();
                int minute = labelData.getMinute();

                // convert to minutes
                labelMinutes = calculateMinutes(hour, minute);
            }

            // get bottom label minutes

            int bottomLabelId = dateInfo.getBottomLabelId();

            LabelData bottomLabelData = labelHolder.findLabelById(bottomLabelId);

            if (bottomLabelData != null)
            {
                int hour = bottomLabelData.getHour();
                int minute = bottomLabelData.getMinute();

                labelMinutes += calculateMinutes(hour,minute);
            }

        }

    }

    /**
     * Forces minAdjust to carry the sign in positive and then refreshes both displays. For
     * example, labelMinutes 480, minAdjust 90 and positive false give minAdjust -90, a total of
     * "6:30" and edit boxes of 1 and 30.
     */
    private void setHours()
    {
        // sort out any sign from minAdjust
        if (positive)
        {
            if(minAdjust < 0)
            {
                minAdjust = minAdjust * -1;
            }
        }

        if (!positive)
        {
            if (minAdjust > 0)
            {
                minAdjust = minAdjust * -1;
            }
        }

        setTextFromMinutes(labelMinutes + minAdjust);
        setEditFromMinutes(minAdjust);
    }

    /**
     * Fills the edit boxes with the adjustment's magnitude, since the sign is shown on signButton.
     */
    private void setEditFromMinutes(int minutes)
    {
        if(!positive)
        {
            // Makes a negative adjustment positive so the subtraction loop below can run. For
            // example, -90 becomes 90, which shows as "1" and "30".
            minutes = minutes * -1;
        }

        int myHours = 0;

        while (minutes >= 60)
        {
            myHours++;
            minutes -= 60;
        }

        hoursEditText.setText(myHours + "");

        // Single-digit minutes are zero-padded, so 65 shows as "1" and "05".
        if (minutes < 10)
        {
            minutesEditText.setText("0" + minutes);
        }
        else
        {
            minutesEditText.setText(minutes + "");
        }
    }

    /**
     * Formats a total in minutes as H:MM, without capping hours at 24 (1500 gives "25:00").
     */
    private void setTextFromMinutes(int minutes)
    {
        StringBuilder sb = new StringBuilder();

        int myHours = 0;

        while (minutes >= 60)
        {
            myHours++;
            minutes -= 60;
        }

        // A negative total skips the loop, so both parts are clamped and any negative total shows
        // as "0:00".
        if (myHours < 0)
        {
            myHours = 0;
        }

        if (minutes < 0)
        {
            minutes = 0;
        }

        sb.append(myHours).append(":");

        if (minutes < 10)
        {
            sb.append("0");
        }

        sb.append(minutes);


        hoursText.setText(sb.toString());

    }

    /**
     * The holiday name field is visible only while the day is marked as a public holiday.
     */
    private void editVisibility()
    {
        if(pubHol)
        {
            editText.setVisibility(View.VISIBLE);
        }
        else
        {
            editText.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the classic-view comment as the title of the day's first event. A blank comment
     * removes that event by its id in idList; with no event, a non-blank comment creates an
     * all-day event from 8:00 to 9:00 on this day in lastEventColour. The holder is sorted after
     * each change.
     */
    private void storeCommentAsEvent()
    {
        boolean deleteRequired = false;

        // Whitespace-only text counts as blank.
        if (commentsText.getText().toString().trim().length() == 0)
        {
            deleteRequired = true;
        }

        if (list.size() > 0)
        {
            Event event = list.get(0);

            if (event != null)
            {
                event.setTitle(commentsText.getText().toString());

                if (deleteRequired)
                {
                    int eventId = idList.get(0).getId();
                    eventHolder.remove(eventId);
                    eventHolder.sort();
                }
            }
        }
        else
        {
            if (!deleteRequired)
            {
                Event newEvent = new Event();

                newEvent.setTitle(commentsText.getText().toString());
                GregorianCalendar startCal = new GregorianCalendar(year, month, date, 8, 0, 0);

                newEvent.setStartTime(startCal.getTimeInMillis());

                startCal.set(year, month, date, 9,0,0);

                newEvent.setFinishTime(startCal.getTimeInMillis());
                newEvent.setAllDay(true);
                newEvent.setSameDay(true);
                newEvent.setAlarmSet(false);
                newEvent.setColour(lastEventColour);


                eventHolder.add(newEvent);
                eventHolder.sort();
            }
        }


    }

    /**
     * Loads the day's events into list. idList is handed to the holder with the same query, and
     * its entries are later read at the same indexes as list by eventPicked and
     * storeCommentAsEvent.
     */
    private void getEvents()
    {
        list = eventHolder.getEvents(year, month, date, idList);

        eventList.setEvents(list,idList);

        // classic view shows the first event's title as the comment
        if (classicView && list.size() > 0)
        {
            Event event = list.get(0);
            if (event != null)
            {
                commentsText.setText(event.getTitle());
                startComment = event.getTitle();
            }

        }

    }

        /**
         * Events are reloaded whatever the result, because the editor may have changed the holder
         * either way; for example, create adds an event before the editor opens.
         */
        @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        getEvents();

        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                // 100 is the request code sent by startEventActivity; on success the editor
                // returns the colour it last used.
                case 100:
                    if(data != null)
                    {
                        lastEventColour = data.getIntExtra("lastEventColour", Color.CYAN);
                    }
                    break;
                default:
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        // Swapping is skipped when both spinners already match. Otherwise the positions are
        // exchanged first and each spinner is then moved to its new position.
        if (v == swapButton)
        {
            if (pos != bottomPos)
            {
                int temp = pos;
                pos = bottomPos;
                bottomPos = temp;

                spinner.setSelection(pos);
                bottomSpinner.setSelection(bottomPos);
            }
        }
        else
            if (v == signButton)
        {
            // Reads the typed values with the old sign before flipping, so unsubmitted edits are
            // kept. setHours then puts the new sign on minAdjust.
            getMinutesFromEdit();
            positive = !positive;

            if(!positive)
            {
                signButton.setText("-");
            }
            else
            {
                signButton.setText("+");
            }

            setHours();
        }
        else if (v == payDay)
        {
            // The toggle only updates the preview; the DateInfo receives it in done.
            changesMade = true;
            payD = !payD;
            dateDisplay.setPayDay(payD);
        }
        else if (v == publicHoliday)
        {
            changesMade = true;
            pubHol = !pubHol;
            editVisibility();
            dateDisplay.setPublicHoliday(pubHol);
        }
        else if (v == done)
        {
            if(proFeaturesActivated)
            {
                // Picks up hours typed without pressing the keyboard's done action.
                getMinutesFromEdit();
            }

            if(pos != startPos)
            {
                changesMade = true;
                dateInfo.setLabelId(getIdFromPos(pos));
            }

            if(bottomPos != startBottomPos)
            {
                changesMade = true;
                dateInfo.setBottomLabelId(getIdFromPos(bottomPos));
            }

            // Both values are signed here. For example, a stored -90 left unchanged stays -90 and
            // counts as no change. Without pro features both stay 0.
            if(startMinAdjust != minAdjust)
            {
                changesMade = true;
                dateInfo.setMinutesAdjust(minAdjust);
            }

            // The comment is stored only in classic view, and only when it differs from the title
            // loaded at start.
            if(classicView && !commentsText.getText().toString().equals(startComment))
            {
                changesMade = true;
                storeCommentAsEvent();
            }

            // The holiday and pay day flags are written whether or not they were toggled.
            dateInfo.setHoliday(pubHol);
            dateInfo.setPayday(payD);

            if (pubHol)
            {
                dateInfo.getPublicHolidayString();

                // only change holiday string if it's not blank
                if (!"".equals(editText.getText().toString().trim()))
                {
                    changesMade = true;
                    dateInfo.setPublicHolidayString(editText.getText().toString().trim());
                }

            }
            if (addRequired)
            {
                if(dateInfo.isValid())
                {
                    dateInfoHolder.add(dateInfo);
                }
            }

             exitActivity();
        }
        else if (v == cancel)
        {
            exitActivity();
        }
        else
        {

            // Reached by create and by any other registered view. Only create appends a blank
            // Event to the holder and passes its last index; otherwise eventIndex stays 0.
            int eventIndex = 0;
            if (v == create)
            {
                changesMade = true;
                event = new Event();
                eventHolder.add(event);
                eventIndex = eventHolder.getCount() - 1;
            }

            startEventActivity(true, eventIndex);
        }

    }

    /**
     * Returns RESULT_OK with the current event colour when anything was marked as changed,
     * otherwise RESULT_CANCELED.
     */
    private void exitActivity()
    {
        if (changesMade)
        {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("lastEventColour", lastEventColour);
            setResult(RESULT_OK, returnIntent);
        }
        else
        {
            setResult(RESULT_CANCELED);
        }

        finish();
    }

    /**
     * The eventIndex extra carries a holder index for a new event but an event id for a picked one
     * (see eventPicked); the "new" flag tells the two cases apart.
     */
    private void startEventActivity(boolean addEvent, int eventIndex)
    {
        // start another activity here
        Intent intent = new Intent(this, EditEventActivity.class);
        intent.putExtra("is24hour", is24hour);
        intent.putExtra("eventIndex", eventIndex);
        intent.putExtra("selected", selected);
        intent.putExtra("new", addEvent);
        intent.putExtra("lastEventColour", lastEventColour);

        // In range mode both the start and the end date are sent.
        if (selected)
        {
            intent.putExtra("yearFrom", yearFrom);
            intent.putExtra("monthFrom", monthFrom);
            intent.putExtra("dateFrom", dateFrom);
            intent.putExtra("year", year);
            intent.putExtra("month", month);
            intent.putExtra("date", date);
        }
        else
        {
            intent.putExtra("year", year);
            intent.putExtra("month", month);
            intent.putExtra("date", date);
        }

        startActivityForResult(intent,100);
    }

    /**
     * Maps the list position to its event id through idList, which lines up with list.
     */
    @Override
    public void eventPicked(int pos)
    {
        changesMade = true;
        int id = idList.get(pos).getId();
        startEventActivity(false, id);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        if(actionId == EditorInfo.IME_ACTION_DONE)
        {
            if (v == hoursEditText)
            {
                getMinutesFromEdit();
            }
            else if (v == minutesEditText)
            {
                getMinutesFromEdit();
            }
        }

        // Returning false leaves the action unconsumed, so the keyboard's default done handling
        // still runs.
        return false;
    }

    /**
     * Combines the edit boxes into a signed adjustment and redisplays it. For example, "30" hours
     * and "75" minutes are capped to 24 and 59, giving 1499, or -1499 when negative.
     */
    private void getMinutesFromEdit()
    {
        String hrs = hoursEditText.getText().toString();
        String mins = minutesEditText.getText().toString();

        minAdjust = getNumberFromText(hrs, 24) * 60 + getNumberFromText(mins, 59);

        if (!positive)
        {
            minAdjust = minAdjust * -1;
        }

        setHours();
    }

    /**
     * Empty or non-numeric text gives 0. Only the upper bound is enforced.
     */
    private int getNumberFromText(String text, int maxNumber)
    {
        int number = 0;

        try
        {
            number = Integer.parseInt(text);
        }
        catch (NumberFormatException ignored) {}

        if (number > maxNumber)
        {
            number = maxNumber;
        }

        return number;
    }


    /**
     * Converts a spinner position to a label id: position 0, or an index with no label, gives 0.
     */
    private int getIdFromPos(int pos)
    {
        int labelId = 0;

        if(pos > 0)
        {
            LabelData labelData = labelHolder.getLabel(pos-1);

            if(labelData != null)
            {
                labelId = labelData.getId();
            }
        }

        return labelId;
    }

    /**
     * Spinner changes update only the preview and the running hours total; done compares pos and
     * bottomPos with their start values.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        if (parent == spinner)
        {
            pos = position;
            dateDisplay.setLabelId(getIdFromPos(position));
        }
        else if (parent == bottomSpinner)
        {
            bottomPos = position;
            dateDisplay.setBottomLabelId(getIdFromPos(position));
        }

        if(proFeaturesActivated)
        {
            updateHoursData();
            setHours();
        }
    }

    private int calculateMinutes(int hour, int min)
    {
        return hour * 60 + min;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }

    // misc
    boolean addRequired = false;
    boolean proFeaturesActivated = false;
    boolean is24hour = true;
    boolean classicView = false;
    boolean showLabels = true;
    /**
     * Title loaded in classic view, compared with the text in done.
     */
    String startComment = "";
    /**
     * The hours adjustment in minutes, signed as positive once setHours has run.
     */
    int minAdjust = 0;
    int startMinAdjust = 0;
    /**
     * Combined duration in minutes of the selected top and bottom labels.
     */
    int labelMinutes = 0;

    OverlayManager overlayManager;

    DateInfoHolder dateInfoHolder = DateInfoHolder.getHolder();

    Event event;

    //choice of days
    int year;
    int month;
    int date;

    // used to emulate ranges
    int yearFrom;
    int monthFrom;
    int dateFrom;


    /**
     * True when the activity was opened for a range rather than a single day.
     */
    boolean selected;

    /**
     * Colour given to new comment events and returned to the caller when changes were made.
     */
    int lastEventColour;

    // for updating months
    boolean changesMade = false;

    // main views
    DateDisplay dateDisplay;

    // buttons to change UI
    Button payDay;
    Button publicHoliday;

    char payDaySymbol;
    Button create;

    // spinner for choices
    Spinner spinner;
    Spinner bottomSpinner;

    ImageButton swapButton;

    /**
     * Spinner positions, where 0 is the blank entry; the start values are the positions loaded at
     * open.
     */
    int pos = 0;
    int startPos = 0;

    int bottomPos = 0;
    int startBottomPos = 0;

    ArrayAdapter<String> adapter;

    // toggles
    boolean payD;
    boolean pubHol;

    // edittext

    EditText editText;

    // list view for event selection

    EventList eventList;
    EventHolder eventHolder;

    // event list
    ArrayList<Event> list;


    LinearLayout hoursLayout;
    LinearLayout hoursAdjustLayout;
    Button signButton;

    ImageButton done;
    ImageButton cancel;

    TextView dateText;
    TextView hoursText;

    EditText hoursEditText;
    EditText minutesEditText;

    EditText commentsText;

    /**
     * Sign of the hours adjustment, shown on signButton.
     */
    boolean positive = true;

    // misc
    Calendar workCal = Calendar.getInstance();
    Locale locale = Locale.getDefault();

    /**
     * Event ids in the same order as list.
     */
    ArrayList<EventId> idList = new ArrayList<>();

    ArrayList<String> labelList = new ArrayList<>();

    /**
     * Either the stored entry or a new one flagged by addRequired; done applies the edits to it.
     */
    DateInfo dateInfo;

    LabelHolder labelHolder = LabelHolder.getHolder();

    boolean allow2Labels = false;


}
