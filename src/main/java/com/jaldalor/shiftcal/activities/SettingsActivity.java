/*
 * Shows the app's preferences, starting from the launching intent's extras, and on Done returns
 * the edited values as a result intent. onCreate copies the extras into fields, sets each switch,
 * radio button and spinner to match, and registers this activity as their listener. onItemSelected
 * and onCheckedChanged keep selected, payDaySymbol, classicView and notifyEvent up to date, while
 * most switches are only read when Done is pressed. onClick also opens the colours screen, the pay
 * day screen, a consent-form flow, a mail composer and the terms page in a browser.
 */
package com.jaldalor.shiftcal.activities;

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

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.utils.Utils;

public class SettingsActivity extends ComponentActivity implements
		CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener,
		View.OnClickListener {

	Spinner daySpinner, payDaySpinner;
	ArrayAdapter<String> dayAdapter, payDayAdapter;
	ImageButton done;
	Switch switchNextPrev, showLabelSwitch, showInfoSwitch, portraitSwitch;
	Switch showWeekNumbersSwitch, analyticsEnabledSwitch, classicViewSwitch, enableLockSwitch, allow2LabelsSwitch;
	Switch hourSwitch, circleEventsSwitch;
	/**
	 * selected is a zero-based day-spinner position, while the firstDay extra is one-based:
	 * firstDay 1 maps to position 0, the first entry.
	 */
	int selected = 0, startYear, startMonth, startDate, endYear, endMonth, endDate, firstDay;
	boolean notifyEvent = false, showNextPrev = true, hasEnd, showLabels, showWeekNumbers;
	boolean analyticsEnabled, classicView, enableLock, showInfo, is24hour = true, forcePortrait = false;
	boolean showManageConsent = true;
	/**
	 * Single character shown on pay days; it defaults to '!' and is replaced by the first
	 * character of the chosen spinner entry.
	 */
	char payDaySymbol;
	Button payday, emailDev, calendarColours, manageConsentButton, termsButton;
	LinearLayout eventLayout;
	RadioButton eventAlarm, eventNotification;
	private ConsentInformation consentInformation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When Utils.setOrientation returns false, onCreate stops here, so no layout, views or
		// listeners are set up.
		if (!Utils.setOrientation(this)) {
			return;
		}
		EdgeToEdge.enable(this);
		setContentView(R.layout.settings);
		LinearLayout layout1 = findViewById(R.id.settingsMainLayout);

		WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
				.setAppearanceLightStatusBars(false);
		// Pads the root layout by the system bars and the display cutout, then returns CONSUMED so
		// child views do not apply the same insets again.
		ViewCompat.setOnApplyWindowInsetsListener(layout1, (v, insets) -> {
			Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars()
					| WindowInsetsCompat.Type.displayCutout());
			v.setPadding(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom);
			return WindowInsetsCompat.CONSUMED;
		});
		// A device counts as large if it is in the xlarge size bucket or its smallest width is at
		// least 600dp; only large devices see the portrait switch.
		boolean largeDevice = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
		if (!largeDevice && getResources().getConfiguration().smallestScreenWidthDp >= 600) {
			largeDevice = true;
		}
		eventLayout = findViewById(R.id.settingsEventLayout);
		calendarColours = findViewById(R.id.settingsColours);
		calendarColours.setOnClickListener(this);
		Intent intent = getIntent();
		firstDay = intent.getIntExtra("firstDay", 1);
		selected = firstDay - 1;
		hasEnd = intent.getBooleanExtra("hasEnd", false);
		showNextPrev = intent.getBooleanExtra("showNextPrev", true);
		showLabels = intent.getBooleanExtra("showLabels", true);
		showWeekNumbers = intent.getBooleanExtra("showWeekNumbers", false);
		startYear = intent.getIntExtra("startYear", 2017);
		startMonth = intent.getIntExtra("startMonth", 0);
		startDate = intent.getIntExtra("startDate", 1);
		notifyEvent = intent.getBooleanExtra("notifyEvent", false);
		is24hour = intent.getBooleanExtra("is24hour", true);
		classicView = intent.getBooleanExtra("classicView", false);
		enableLock = intent.getBooleanExtra("lockEnabled", true);
		showInfo = intent.getBooleanExtra("showInfo", true);
		payDaySymbol = intent.getCharExtra("payDaySymbol", '!');
		boolean circleEvents = intent.getBooleanExtra("circleEvents", false);
		// Analytics is forced off here and its switch is hidden further down, and it is not
		// included in the result.
		analyticsEnabled = false;
		forcePortrait = intent.getBooleanExtra("forcePortrait", false);
		showManageConsent = intent.getBooleanExtra("showManageConsent", true);
		boolean allow2Labels = intent.getBooleanExtra("allow2Labels", false);
		// End extras are read only when hasEnd is set; otherwise the end fields stay 0 and are not
		// passed to the pay day screen.
		if (hasEnd) {
			endYear = intent.getIntExtra("endYear", 2017);
			endMonth = intent.getIntExtra("endMonth", 1);
			endDate = intent.getIntExtra("endDate", 1);
		}
		eventAlarm = findViewById(R.id.settingsEventAlarm);
		eventNotification = findViewById(R.id.settingsEventNotification);
		// The matching radio button is checked before the listeners are attached, so this initial
		// state does not trigger onCheckedChanged.
		if (notifyEvent) {
			eventNotification.setChecked(true);
		} else {
			eventAlarm.setChecked(true);
		}
		eventNotification.setOnCheckedChangeListener(this);
		eventAlarm.setOnCheckedChangeListener(this);
		done = findViewById(R.id.settingsDone);
		done.setOnClickListener(this);
		termsButton = findViewById(R.id.settingsTerms);
		termsButton.setOnClickListener(this);
		manageConsentButton = findViewById(R.id.settingsManageConsent);
		if (showManageConsent) {
			manageConsentButton.setVisibility(View.VISIBLE);
		} else {
			manageConsentButton.setVisibility(View.GONE);
		}
		manageConsentButton.setOnClickListener(this);
		emailDev = findViewById(R.id.settingsContact);
		emailDev.setOnClickListener(this);
		daySpinner = findViewById(R.id.settingsSpinner);
		daySpinner.setOnItemSelectedListener(this);
		payDaySpinner = findViewById(R.id.settingsPayDaySpinner);
		payDaySpinner.setOnItemSelectedListener(this);
		payDayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item);
		payday = findViewById(R.id.settingsPayday);
		payday.setOnClickListener(this);
		switchNextPrev = findViewById(R.id.settingsShowNextPrev);
		switchNextPrev.setChecked(showNextPrev);
		showLabelSwitch = findViewById(R.id.settingsShowLabels);
		showLabelSwitch.setChecked(showLabels);
		showInfoSwitch = findViewById(R.id.settingsShowInfo);
		showInfoSwitch.setChecked(showInfo);
		allow2LabelsSwitch = findViewById(R.id.settings2Labels);
		allow2LabelsSwitch.setChecked(allow2Labels);
		circleEventsSwitch = findViewById(R.id.settingsCircleEvents);
		circleEventsSwitch.setChecked(circleEvents);
		portraitSwitch = findViewById(R.id.settingsPortraitMode);
		portraitSwitch.setChecked(forcePortrait);
		if (!largeDevice) {
			portraitSwitch.setVisibility(View.GONE);
		}
		portraitSwitch.setOnCheckedChangeListener(this);
		showWeekNumbersSwitch = findViewById(R.id.settingsShowWeekNumbers);
		showWeekNumbersSwitch.setChecked(showWeekNumbers);
		analyticsEnabledSwitch = findViewById(R.id.settingsEnableAnalytics);
		analyticsEnabledSwitch.setVisibility(View.GONE);
		classicViewSwitch = findViewById(R.id.settingsClassicView);
		// The switch is inverted: checked means classic view is off, and classic view hides the
		// event options and the circle-events switch.
		classicViewSwitch.setChecked(!classicView);
		classicViewSwitch.setOnCheckedChangeListener(this);
		if (classicView) {
			eventLayout.setVisibility(View.GONE);
		}
		if (classicView) {
			circleEventsSwitch.setVisibility(View.GONE);
		}
		enableLockSwitch = findViewById(R.id.settingsEnableLock);
		enableLockSwitch.setChecked(enableLock);
		hourSwitch = findViewById(R.id.settings24Hour);
		hourSwitch.setChecked(is24hour);
		hourSwitch.setOnCheckedChangeListener(this);
		dayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item);
		// The adapters must be filled before the setSelection calls below, because findSelection
		// looks the symbol up among the adapter's entries.
		this.setAdapters();
		daySpinner.setAdapter(dayAdapter);
		payDaySpinner.setAdapter(payDayAdapter);
		daySpinner.setSelection(selected);
		payDaySpinner.setSelection(findSelection());
	}

	private int findSelection() {
		// getPosition matches the one-character string by equality; a symbol that is not in the
		// list falls back to position 0, the first entry.
		int pos = payDayAdapter.getPosition(""+payDaySymbol);
		if (pos > -1) {
			return pos;
		} else {
			return 0;
		}
	}

	private void setAdapters() {
		// Day entries must stay in Sunday-first order so that spinner position plus one gives the
		// firstDay number that is sent back.
		dayAdapter.clear();
		dayAdapter.add(getString(R.string.day_sunday));
		dayAdapter.add(getString(R.string.day_monday));
		dayAdapter.add(getString(R.string.day_tuesday));
		dayAdapter.add(getString(R.string.day_wednesday));
		dayAdapter.add(getString(R.string.day_thursday));
		dayAdapter.add(getString(R.string.day_friday));
		dayAdapter.add(getString(R.string.day_saturday));

		// Each entry must be one character, since onItemSelected keeps only charAt(0) of the
		// chosen item.
		payDayAdapter.clear();
		payDayAdapter.add("\u00a3");
		payDayAdapter.add("$");
		payDayAdapter.add("\u20ac");
		payDayAdapter.add("\u20a3");
		payDayAdapter.add("\u20b9");
		payDayAdapter.add("!");
		payDayAdapter.add("*");
		payDayAdapter.add("?");
		payDayAdapter.add(".");
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
		// The callback is shared by both spinners and is told apart by the adapter view.
		if (adapterView == daySpinner) {
			selected = i;
		}
		if (adapterView == payDaySpinner) {
			payDaySymbol = payDayAdapter.getItem(i).toString().charAt(0);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
	}

	private void loadForm() {
		// On a successful load the form is shown, and its dismissal callback shows the restart
		// toast whether or not an error is passed; a load failure shows the error toast instead.
		UserMessagingPlatform.loadConsentForm(this,
				consentForm -> {
					consentForm.show(this, formError -> Toast.makeText(this, R.string.restart, Toast.LENGTH_SHORT).show());
				},
				formError -> Toast.makeText(this, R.string.error_problem, Toast.LENGTH_SHORT).show());
	}

	@Override
	public void onClick(View view) {
		if (view == manageConsentButton) {
			// Clears the stored consent state and requests fresh consent info; the form is loaded
			// only if one is available, and the early return keeps the other branches from
			// running.
			consentInformation = UserMessagingPlatform.getConsentInformation(this);
			consentInformation.reset();
			ConsentRequestParameters params =new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
			consentInformation.requestConsentInfoUpdate(this, params,
					() -> {
						if (consentInformation.isConsentFormAvailable()) {
							consentInformation.getConsentStatus();
							loadForm();
						}
					}, // if success, load consent form
					error -> {
						Toast.makeText(this, R.string.error_problem, Toast.LENGTH_SHORT).show();
					});
			return;
		}
		if (view == calendarColours) {
			Intent intent = new Intent(SettingsActivity.this, CalendarColoursActivity.class);
			// The colours screen gets the current on-screen values, which are not yet saved, with
			// firstDay converted back to one-based.
			intent.putExtra("showNextPrev", switchNextPrev.isChecked());
			intent.putExtra("firstDay", selected + 1);
			intent.putExtra("paydaySymbol", payDaySymbol);
			intent.putExtra("classicView", !classicViewSwitch.isChecked());
			intent.putExtra("circleEvents", circleEventsSwitch.isChecked());
			startActivity(intent);
		}
		if (view == emailDev) {
			emailDeveloper();
		}
		if (view == done) {
			Intent intent = new Intent();
			// The pre-increment turns the zero-based spinner position back into the one-based
			// firstDay value before it is stored.
			intent.putExtra("firstDay", ++selected);
			intent.putExtra("payDaySymbol", payDaySymbol);
			intent.putExtra("notifyEvent", notifyEvent);
			intent.putExtra("is24hour", hourSwitch.isChecked());
			intent.putExtra("showNextPrev", switchNextPrev.isChecked());
			intent.putExtra("classicView", !classicViewSwitch.isChecked());
			intent.putExtra("lockEnabled", enableLockSwitch.isChecked());
			intent.putExtra("showInfo", showInfoSwitch.isChecked());
			intent.putExtra("showLabels", showLabelSwitch.isChecked());
			intent.putExtra("showWeekNumbers", showWeekNumbersSwitch.isChecked());
			intent.putExtra("allow2Labels", allow2LabelsSwitch.isChecked());
			intent.putExtra("forcePortrait", portraitSwitch.isChecked());
			intent.putExtra("circleEvents", circleEventsSwitch.isChecked());
			setResult(RESULT_OK, intent);
			finish();
		}
		// Opens the pay day screen in place of this one, which hands the pay day screen's result on
		// to MainActivity. Settings changed here are not returned on this path.
		if (view == payday) {
			Intent intent = new Intent(SettingsActivity.this, PaydayActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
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
			// Finishing straight after the start lets the forwarded result go to this activity's
			// caller instead of back here.
			finish();
		}
		if (view == termsButton) {
			// If startActivity throws, for example when no app can open the link, an error toast
			// is shown instead.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://calendar-help.example/index.html#termsandconditions")));
			} catch (Exception e) {
				Toast.makeText(this, R.string.error_problem, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void emailDeveloper() {
		// If the package lookup fails the version stays "X"; the subject line is the app name
		// followed by the version in parentheses.
		String version = "X";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// ACTION_SENDTO with a mailto URI limits the choice to mail apps, and the try below shows
		// a toast when none can handle it.
		Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","support@mail.example", null));
		email.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name)
				+ " (" + version + ")");
		try {
			startActivity(email);
		} catch (Exception e) {
			Toast.makeText(this, R.string.error_problem, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The portrait switch only shows a restart notice here; its value is read when Done is
		// pressed.
		if (buttonView == portraitSwitch) {
			Toast.makeText(this, R.string.restart, Toast.LENGTH_SHORT).show();
			return;
		}
		if (buttonView == classicViewSwitch) {
			classicView = !isChecked;
			if (isChecked) {
				eventLayout.setVisibility(View.VISIBLE);
				circleEventsSwitch.setVisibility(View.VISIBLE);
			} else {
				eventLayout.setVisibility(View.GONE);
				circleEventsSwitch.setVisibility(View.GONE);
			}
		}
		// Radio buttons also report being unchecked, so only the newly checked button decides
		// notifyEvent. hourSwitch also reports here but matches neither branch, and its value is
		// read at Done.
		if (!isChecked) {
			return;
		}
		if (buttonView == eventAlarm) {
			notifyEvent = false;
		} else if (buttonView == eventNotification) {
			notifyEvent = true;
		}
	}
}
