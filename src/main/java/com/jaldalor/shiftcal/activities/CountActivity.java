package com.jaldalor.shiftcal.activities;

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

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;

import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.data.DateInfo;
import com.jaldalor.shiftcal.data.DateInfoHolder;
import com.jaldalor.shiftcal.data.LabelCount;
import com.jaldalor.shiftcal.data.LabelData;
import com.jaldalor.shiftcal.data.LabelHolder;
import com.jaldalor.shiftcal.views.LabelMatcher;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * This shows a dialog where users can count how many of each shift type there is,
 * between the dates given.
 */
public class CountActivity extends ComponentActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
 
    ImageButton accept;

    CheckBox checkBox;

    //date controls
    TextView startText;
    TextView endText;

    int startYear;
    int startMonth;
    int startDate;

    int endYear;
    int endMonth;
    int endDate;
    //end of date controls

    TextView text;//only for use if there are no labels
    LabelMatcher labelDisplay;

    LabelHolder labelHolder;

    boolean ignoreWeekend = false;

        @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);

        setContentView(R.layout.count_layout);

        labelDisplay = (LabelMatcher)findViewById(R.id.countLabelDisplay);
        labelDisplay.setPressable(false);

        text = (TextView)findViewById(R.id.countText);

        checkBox = (CheckBox)findViewById(R.id.countCheckbox);
        checkBox.setOnCheckedChangeListener(this);

        startText = (TextView)findViewById(R.id.countStartDate);
        startText.setOnClickListener(this);

        endText = (TextView)findViewById(R.id.countEndDate);
        endText.setOnClickListener(this);

        accept = (ImageButton)findViewById(R.id.countAccept);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accept only closes the dialog and returns no result.
                finish();
            }

        });

        labelHolder = LabelHolder.getHolder();

        //get dialog details
        Intent i = getIntent();

       // A start year of 0, the default when the extra is absent, is treated as no start date and
       // leads to exit() below.
       startYear = i.getIntExtra("startYear", 0);
        startMonth = i.getIntExtra("startMonth", 0);
        startDate = i.getIntExtra("startDate", 0);

        boolean hasEnd = i.getBooleanExtra("hasEnd", false);

        if(hasEnd){
            endYear = i.getIntExtra("endYear", 0);
            endMonth = i.getIntExtra("endMonth", 0);
            endDate = i.getIntExtra("endDate", 0);

        }else{
            // Without an end date, the end is the same day one month later. Months are 0-based, so
            // month 11 of year Y becomes month 0 of Y+1.
            endDate = startDate;
            endMonth = startMonth + 1;
            endYear = startYear;

            // A day that does not exist in the new month is rolled over by the lenient calendar.
            // For example, January 31 becomes February 31, which is read as early March.
            if(endMonth>11){
                endMonth = 0;
                endYear++;
            }
        }

        if(startYear == 0){
            exit();
        }

        updateText();
        doWork();
    }

    private void doWork(){
        //create two GregorianCalendars
        GregorianCalendar start = new GregorianCalendar(startYear, startMonth, startDate);
        GregorianCalendar end = new GregorianCalendar(endYear, endMonth, endDate);

        // When end is before start, the toast appears and the previous counts stay on screen
        // because countLabels is not reached.
        if(end.before(start)){
            //error, end is before start
            Toast.makeText(this, R.string.error_startAfterEnd, Toast.LENGTH_SHORT).show();
            return;
        }

        ArrayList<LabelCount> labels = new ArrayList<LabelCount>();

        //make sure the date data is available
        DateInfoHolder dih = DateInfoHolder.getHolder();

        if(dih == null){
            // Without loaded date data there is nothing to count, so the activity shows an error
            // and closes.
            exit();
            return;
        }

        // Both ends are inclusive, so equal start and end dates still count one day.
        do{
            //get dateInfo from holder
            DateInfo dateInfo = dih.get(start.get(GregorianCalendar.YEAR), start.get(GregorianCalendar.MONTH), start.get(GregorianCalendar.DAY_OF_MONTH));

            // With weekends ignored, Saturdays and Sundays are skipped as if they held no data.
            if(weekend(start)){
                dateInfo = null;
            }

            if(dateInfo != null){
            int id = dateInfo.getLabelId();
            // Only ids above 0 are counted. A day with both a top and a bottom label counts both,
            // even if they are the same label.
            if(id>0){
                addLabel(labels,id);
            }

            id = dateInfo.getBottomLabelId();
            if(id>0){
                addLabel(labels,id);
            }
            }

            //increment correctly
            start.add(GregorianCalendar.DAY_OF_MONTH, 1);

        }while(!start.after(end));

        //display the labels counted
        countLabels(labels);
    }

    /**
     * Each id ends up as a single LabelCount entry, because a new entry is made only when no
     * existing one matches.
     */
    private void addLabel(ArrayList<LabelCount> labels, int id){
        //increase the count if the label is already listed
        boolean added = false;
        for(int k = 0; k<labels.size(); k++){
            if(labels.get(k).getId() == id){
                labels.get(k).add(id);
                added = true;
            }
        }

        if(!added){
            //must be a new term
            LabelCount lc = new LabelCount();
            lc.add(id);
            labels.add(lc);
        }
    }

    private boolean weekend(GregorianCalendar date){
        if(ignoreWeekend == false){
            return false;

        }else{
            //register this date as weekend or weekday
            int day = date.get(GregorianCalendar.DAY_OF_WEEK);

            if(day == GregorianCalendar.SATURDAY || day == GregorianCalendar.SUNDAY){
                return true;
            }else{
                //actually a weekday
                return false;
            }
        }

    }

    private void countLabels(ArrayList<LabelCount> labels){
        // With nothing counted, the plain text replaces the label display.
        if(labels.size() == 0){//no labels
            text.setVisibility(View.VISIBLE);
            labelDisplay.setVisibility(View.GONE);

            return;
        }

        labelDisplay.setVisibility(View.VISIBLE);
        text.setVisibility(View.GONE);

        //create a new labelHolder from the labels, and display as per usual.
        LabelHolder other = new LabelHolder();
        for(int k=0; k<labels.size(); k++){
            //get the label
            LabelData temp = labelHolder.findLabelById(labels.get(k).getId());

            // Ids no longer found in labelHolder are left out of the display.
            if(temp!=null){
                temp = temp.copy();
                // The day count is passed through setHours so the usual label display shows it.
                // The change is made on the result of copy(), not on the label held by
                // labelHolder.
                temp.setHours(labels.get(k).getCount(), 0);
                other.addLabel(temp);
            }
        }

        labelDisplay.setOtherHolder(other);
        labelDisplay.useData();
    }

    private void exit(){
        Toast.makeText(this, R.string.error_problem, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
        // Toggling the checkbox recounts the whole range at once.
        ignoreWeekend = arg1;
        doWork();
    }

public void updateText(){
    startText.setText(getTextFromCalendar(startYear, startMonth, startDate));
    endText.setText(getTextFromCalendar(endYear, endMonth, endDate));
}

private String getTextFromCalendar(int year, int month, int day){
    //get as text
    Locale currentLoc = Locale.getDefault();

    GregorianCalendar temp = new GregorianCalendar(year, month, day);

    // The format is the long weekday name, day number, short month name and year, all in the
    // device locale.
    String output = temp.getDisplayName(GregorianCalendar.DAY_OF_WEEK, GregorianCalendar.LONG, currentLoc) + " " +
            day + " " +
            temp.getDisplayName(GregorianCalendar.MONTH, GregorianCalendar.SHORT, currentLoc) + " " + year;

    return(output);
}

DatePickerDialog.OnDateSetListener startListener = new DatePickerDialog.OnDateSetListener(){

    @Override
    public void onDateSet(DatePicker arg0, int year, int month, int date) {
        // DatePicker months are 0-based like GregorianCalendar's, so they are stored unchanged.
        startDate = date;
        startMonth = month;
        startYear = year;

        //display in the dialog
        updateText();
        doWork();
    }
};

DatePickerDialog.OnDateSetListener endListener = new DatePickerDialog.OnDateSetListener(){

    @Override
    public void onDateSet(DatePicker arg0, int year, int month, int date) {
        endDate = date;
        endMonth = month;
        endYear = year;

        //display in the dialog
        updateText();
        doWork();
    }
};

    @Override
    public void onClick(View arg0) {
        if(arg0 == startText){
            //show the date picker dialog
            DatePickerDialog dialog = new DatePickerDialog(this, startListener, startYear, startMonth, startDate);
            //set it to only allow dates after 2013 and before 2036
            //set the minimum and maximum allowed dates on the datePicker
            dialog.getDatePicker().setMinDate(1357016400000L);//January 1st 2013
            // The start picker and the end picker use the same limits, so change both pairs
            // together.
            dialog.getDatePicker().setMaxDate(2082690000000L);//December 31st 2035
            dialog.show();
        }

        if(arg0 == endText){
            //show the date picker dialog
            DatePickerDialog dialog = new DatePickerDialog(this, endListener, endYear, endMonth, endDate);
            //set it to only allow dates after 2013 and before 2036
            //set the minimum and maximum allowed dates on the datePicker
            dialog.getDatePicker().setMinDate(1357016400000L);//January 1st 2013
            dialog.getDatePicker().setMaxDate(2082690000000L);//December 31st 2035
            dialog.show();

        }
    }
}
