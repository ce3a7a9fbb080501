/*
 * Shows the settings screen, seeded from the launching intent's extras, and hands the user's
 * choices back as the activity result when done is pressed. onCreate copies each extra into a
 * field, sets the matching switch, radio button or spinner, then fills both spinners through
 * setAdapters and selects the saved entries. Listener callbacks keep selected, payDaySymbol,
 * notifyEvent and classicView up to date, while most switches are read only when done is pressed.
 * Other buttons open the colours screen, the payday screen, the terms page or an email draft.
 */
package com.jaldalor.shiftcal;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.jaldalor.shiftcal.utils.Utils;

import java.util.Calendar;

public class SettingsActivity extends Activity implements
        CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener, View.OnClickListener {

    ArrayAdapter<String> dayAdapter, payDayAdapter;
    Spinner daySpinner, payDaySpinner;
    ImageButton done;
    /**
     * Zero-based day-spinner position, equal to the Calendar day-of-week minus one;
     * Calendar.SUNDAY (1) is position 0, matching the Sunday-first order in setAdapters.
     */
    int selected = 0;
    RadioButton eventNotification, eventAlarm;
    Switch hourSwitch;
    Switch classicViewSwitch;
    Switch enableLockSwitch;
    Switch analyticsEnabledSwitch;
    Switch saveAsV2Switch;
    Switch showLabelSwitch;
    Switch showInfoSwitch;
    Switch portraitSwitch;
    Switch showWeekNumbersSwitch;
    boolean showLabels, showWeekNumbers;
    boolean notifyEvent = false, hasEnd;
    int startYear, startMonth, startDate, endDate, endYear, endMonth, firstDay;
    Button payday, emailDev, termsButton;
    Button calendarColours;
    Switch switchNextPrev;
    LinearLayout eventLayout;
    boolean showNextPrev = true, forceSaveV2, saveAsV2;
    boolean is24hour = true, forcePortrait = false;
    boolean classicView, enableLock, showInfo, analyticsEnabled;
    /**
     * Single character chosen in the pay-day spinner; it defaults to '!' when the extra is absent.
     */
    char payDaySymbol;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If Utils.setOrientation returns false, onCreate stops here without setting a layout, and
        // no views or listeners are set up.
        if (!Utils.setOrientation(this)) {
            return;
        }
        setContentView(R.layout.settings);

        // Treat extra large or sw600dp screens as tablets
        boolean tablet = (getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        if (!tablet) {
            tablet = getResources().getConfiguration().smallestScreenWidthDp >= 600;
        }

        eventLayout = (LinearLayout) findViewById(R.id.settingsEventLayout);
        calendarColours = (Button) findViewById(R.id.settingsColours);
        calendarColours.setOnClickListener(this);

        Intent intent = getIntent();
        firstDay = intent.getIntExtra("firstDay", Calendar.SUNDAY);
        // Converts the Calendar constant to a spinner position; e.g. Calendar.MONDAY (2) becomes
        // position 1.
        selected = firstDay - 1;
        hasEnd = intent.getBooleanExtra("hasEnd", false);
        showNextPrev = intent.getBooleanExtra("showNextPrev", true);
        showLabels = intent.getBooleanExtra("showLabels", true);
        showWeekNumbers = intent.getBooleanExtra("showWeekNumbers", false);
        startYear = intent.getIntExtra("startYear", 2017);
        startMonth = intent.getIntExtra("startMonth", Calendar.JANUARY);
        startDate = intent.getIntExtra("startDate", 1);
        notifyEvent = intent.getBooleanExtra("notifyEvent", false);
        is24hour = intent.getBooleanExtra("is24hour", true);
        classicView = intent.getBooleanExtra("classicView", false);
        enableLock = intent.getBooleanExtra("lockEnabled", true);
        showInfo = intent.getBooleanExtra("showInfo", true);
        payDaySymbol = intent.getCharExtra("payDaySymbol", '!');
        saveAsV2 = intent.getBooleanExtra("saveAsV2", false);
        forceSaveV2 = intent.getBooleanExtra("forceSaveV2", false);
        analyticsEnabled = intent.getBooleanExtra("analyticsEnabled", true);
        forcePortrait = intent.getBooleanExtra("forcePortrait", false);

        // End fields are read only when an end exists; otherwise they stay 0 and are not forwarded
        // to the payday screen.
        if (hasEnd) {
            endYear = intent.getIntExtra("endYear", 2017);
            endMonth = intent.getIntExtra("endMonth", Calendar.FEBRUARY);
            endDate = intent.getIntExtra("endDate", 1);
        }
        eventAlarm = (RadioButton) findViewById(R.id.settingsEventAlarm);
        eventNotification = (RadioButton) findViewById(R.id.settingsEventNotification);
        // Exactly one radio button is checked at start, and this matches notifyEvent.
        if (notifyEvent) {
            eventNotification.setChecked(true);
        } else {
            eventAlarm.setChecked(true);
        }
        eventNotification.setOnCheckedChangeListener(this);
        eventAlarm.setOnCheckedChangeListener(this);
        done = (ImageButton) findViewById(R.id.settingsDone);
        done.setOnClickListener(this);
        termsButton = (Button) findViewById(R.id.settingsTerms);
        termsButton.setOnClickListener(this);
        emailDev = (Button) findViewById(R.id.settingsContact);
        emailDev.setOnClickListener(this);
        daySpinner = (Spinner) findViewById(R.id.settingsSpinner);
        daySpinner.setOnItemSelectedListener(this);
        payDaySpinner = (Spinner) findViewById(R.id.settingsPayDaySpinner);
        payDaySpinner.setOnItemSelectedListener(this);
        // Created empty here and filled by setAdapters before it is attached.
        payDayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item);
        payday = (Button) findViewById(R.id.settingsPayday);
        payday.setOnClickListener(this);
        switchNextPrev = (Switch) findViewById(R.id.settingsShowNextPrev);
        switchNextPrev.setChecked(showNextPrev);
        showLabelSwitch = (Switch) findViewById(R.id.settingsShowLabels);
        showLabelSwitch.setChecked(showLabels);
        showInfoSwitch = (Switch) findViewById(R.id.settingsShowInfo);
        showInfoSwitch.setChecked(showInfo);
        portraitSwitch = (Switch) findViewById(R.id.settingsPortraitMode);
        portraitSwitch.setChecked(forcePortrait);
        // The forced-portrait option is offered only on tablets, but its checked state is still
        // returned when done is pressed.
        if (!tablet) {
            portraitSwitch.setVisibility(View.GONE);
        }
        portraitSwitch.setOnCheckedChangeListener(this);
        showWeekNumbersSwitch = (Switch) findViewById(R.id.settingsShowWeekNumbers);
        showWeekNumbersSwitch.setChecked(showWeekNumbers);
        saveAsV2Switch = (Switch) findViewById(R.id.settingsSaveV2);
        saveAsV2Switch.setChecked(saveAsV2);
        // When V2 saving is forced the switch is hidden, yet its checked state is still returned
        // as saveAsV2.
        if (forceSaveV2) {
            saveAsV2Switch.setVisibility(View.GONE);
        }
        analyticsEnabledSwitch = (Switch) findViewById(R.id.settingsEnableAnalytics);
        analyticsEnabledSwitch.setChecked(analyticsEnabled);
        classicViewSwitch = (Switch) findViewById(R.id.settingsClassicView);
        // The switch is inverted: checked means the non-classic view, and the event options are
        // hidden in the classic view.
        classicViewSwitch.setChecked(!classicView);
        classicViewSwitch.setOnCheckedChangeListener(this);
        if (classicView) {
            eventLayout.setVisibility(View.GONE);
        }
        enableLockSwitch = (Switch) findViewById(R.id.settingsEnableLock);
        enableLockSwitch.setChecked(enableLock);
        hourSwitch = (Switch) findViewById(R.id.settings24Hour);
        hourSwitch.setChecked(is24hour);
        hourSwitch.setOnCheckedChangeListener(this);
        dayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item);
        // Both adapters must be filled before the setSelection calls below, or those positions
        // would not exist.
        setAdapters();
        daySpinner.setAdapter(dayAdapter);
        payDaySpinner.setAdapter(payDayAdapter);
        daySpinner.setSelection(selected);
        // Selecting the saved symbol reports back through onItemSelected, which sets payDaySymbol
        // to the same character.
        payDaySpinner.setSelection(findSelection());
    }

    private int findSelection() {
        // getPosition returns -1 for a symbol not in the list; that case falls back to position 0,
        // the first symbol.
        int selection = payDayAdapter.getPosition("" + payDaySymbol);
        if (selection > -1) {
            return selection;
        }
        return 0;
    }

    private void setAdapters() {
        dayAdapter.clear();
        dayAdapter.add(getString(R.string.day_sunday));
        dayAdapter.add(getString(R.string.day_monday));
        dayAdapter.add(getString(R.string.day_tuesday));
        dayAdapter.add(getString(R.string.day_wednesday));
        dayAdapter.add(getString(R.string.day_thursday));
        dayAdapter.add(getString(R.string.day_friday));
        dayAdapter.add(getString(R.string.day_saturday));

        payDayAdapter.clear();
        payDayAdapter.add("\u00A3");        //Pound symbol
        payDayAdapter.add("\u0024");        //US Dollar symbol
        payDayAdapter.add("\u20AC");        //Euro symbol
        payDayAdapter.add("\u20A3");        //France Franc symbol
        payDayAdapter.add("\u20B9");        //Indian Rupee symbol
        payDayAdapter.add("!");
        payDayAdapter.add("*");
        payDayAdapter.add("?");
        payDayAdapter.add(".");
    }

    @Override
    public void onItemSelected(AdapterView<?> spinner, View arg1,
                               int position, long id) {
        if (spinner == daySpinner) {
            selected = (position);
        }
        if (spinner == payDaySpinner) {
            // Every pay-day entry is a single character, so charAt(0) recovers the whole symbol.
            payDaySymbol = payDayAdapter.getItem(position).toString().charAt(0);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == calendarColours) {
            Intent intent = new Intent(this, CalendarColours.class);
            intent.putExtra("showNextPrev", switchNextPrev.isChecked());
            // Converts back to a Calendar day-of-week without changing selected.
            intent.putExtra("firstDay", (selected + 1));
            intent.putExtra("paydaySymbol", payDaySymbol);
            intent.putExtra("classicView", !classicViewSwitch.isChecked());
            startActivity(intent);
        }
        if (view == emailDev) {
            emailDeveloper();
        }
        if (view == termsButton) {
            try {
                // Opening the page can fail, for example with ActivityNotFoundException when
                // nothing handles the view intent; any exception becomes a short error toast.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://calendar-help.example/index.html#termsandconditions")));
            } catch (Exception e) {
                Toast.makeText(this, R.string.error_problem, Toast.LENGTH_SHORT).show();
            }
        }
        if (view == done) {
            Intent intent = new Intent();
            // Turns the spinner position back into a Calendar day-of-week constant; this is safe
            // to do in place because the activity finishes right after.
            selected++;
            intent.putExtra("firstDay", selected);
            intent.putExtra("payDaySymbol", payDaySymbol);
            intent.putExtra("notifyEvent", notifyEvent);
            intent.putExtra("is24hour", hourSwitch.isChecked());
            intent.putExtra("showNextPrev", switchNextPrev.isChecked());
            intent.putExtra("classicView", !classicViewSwitch.isChecked());
            intent.putExtra("lockEnabled", enableLockSwitch.isChecked());
            intent.putExtra("showInfo", showInfoSwitch.isChecked());
            intent.putExtra("showLabels", showLabelSwitch.isChecked());
            intent.putExtra("showWeekNumbers", showWeekNumbersSwitch.isChecked());
            intent.putExtra("saveAsV2", saveAsV2Switch.isChecked());
            intent.putExtra("analyticsEnabled", analyticsEnabledSwitch.isChecked());
            intent.putExtra("forcePortrait", portraitSwitch.isChecked());
            setResult(RESULT_OK, intent);
            finish();
        }
        if (view == payday) {
            Intent intent = new Intent(this, PaydayActivity.class);
            intent.putExtra("startYear", startYear);
            intent.putExtra("startMonth", startMonth);
            intent.putExtra("startDate", startDate);
            intent.putExtra("hasEnd", hasEnd);
            if (hasEnd) {
                intent.putExtra("endYear", endYear);
                intent.putExtra("endMonth", endMonth);
                intent.putExtra("endDate", endDate);
            }
            startActivity(intent);

            // After the payday screen is launched, this activity returns RESULT_OK with an empty
            // intent, so none of the choices made here reach the caller.
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    private void emailDeveloper() {
        // Shown in the email subject when the package lookup fails.
        String version = "X";
        PackageInfo pInfo;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", "support@app.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                getResources().getString(R.string.app_name) + " (" + version + ")");
        try {
            startActivity(emailIntent);
        } catch (Exception e) {
            Toast.makeText(this, R.string.error_problem, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // The portrait switch only shows a restart notice here; its value is read when done is
        // pressed.
        if (button == portraitSwitch) {
            Toast.makeText(this, R.string.restart, Toast.LENGTH_SHORT).show();
            return;
        }
        if (button == classicViewSwitch) {
            // Inverted for the same reason as in onCreate, and it toggles the event options in
            // step with the switch.
            classicView = !isChecked;
            if (classicView) {
                eventLayout.setVisibility(View.GONE);
            } else {
                eventLayout.setVisibility(View.VISIBLE);
            }
        }
        // Unchecking is ignored, so in the radio pair only the newly checked button sets
        // notifyEvent; the hour switch also arrives here and leaves notifyEvent unchanged.
        if (!isChecked) {
            return;
        }
        if (button == eventAlarm) {
            notifyEvent = false;
        } else if (button == eventNotification) {
            notifyEvent = true;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }
}
