/*
 * Edits a calendar colour scheme in colourData and previews it on a NameBar and a CalendarView
 * opened at the current month. The spinner position picks one of twelve colour slots (0–11);
 * updateColours reads that slot into `colour` and the swatch, and setColours writes `colour` back
 * and refreshes both previews. Tapping the swatch opens ColourPickerActivity with request code
 * 200, and its result is written into the slot. Accept passes colourData to
 * CalendarColour.setMain; cancel finishes without doing so.
 */
package com.jaldalor.shiftcal.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.data.CalendarColour;
import com.jaldalor.shiftcal.utils.Utils;
import com.jaldalor.shiftcal.views.CalendarView;
import com.jaldalor.shiftcal.views.ColourViewer;
import com.jaldalor.shiftcal.views.NameBar;

import java.util.Calendar;

public class CalendarColoursActivity extends ComponentActivity implements View.OnLongClickListener, AdapterView.OnItemSelectedListener, CalendarView.CalendarEventListener, View.OnClickListener {
	Spinner spinner;
	ArrayAdapter<CharSequence> adapter;
	Button defaultButton;
	NameBar nameBar;
	CalendarView calView;
	ColourViewer colourViewer;
	
	/**
	 * Colour of the slot being edited; kept in step with the swatch.
	 */
	int colour = Color.RED;
	/**
	 * Spinner index; its order must match the slot order used by setColours and updateColours.
	 */
	int currentPosition = 0;
	ImageButton accept, cancel;
	CalendarColour colourData = new CalendarColour();
	
	/**
	 * Replaced in onCreate by the current year and month.
	 */
	int startYear = 2013, startMonth = Calendar.JANUARY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!Utils.setOrientation(this))
			return;
		EdgeToEdge.enable(this);
		this.setContentView(R.layout.calendar_colours_layout);
		WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
		insetsController.setAppearanceLightStatusBars(false);
		LinearLayout colourMainLayout = findViewById(R.id.colourMainLayout);
		ViewCompat.setOnApplyWindowInsetsListener(colourMainLayout, (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
			v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
			return WindowInsetsCompat.CONSUMED;
		});

		defaultButton = findViewById(R.id.colourDefault);
		defaultButton.setOnClickListener(this);
		defaultButton.setOnLongClickListener(this);
		
		// Fills colourData from the main scheme before the previews are given it.
		CalendarColour.copyMain(colourData);		
		
		accept = findViewById(R.id.colourAccept);
		accept.setOnClickListener(this);
		cancel = findViewById(R.id.colourCancel);
		cancel.setOnClickListener(this);
		
		spinner = findViewById(R.id.colourSpinner);
		spinner.setOnItemSelectedListener(this);
		adapter = ArrayAdapter.createFromResource(this, R.array.calendar_colours, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		
		nameBar = findViewById(R.id.colourNameBar);
		
		calView = findViewById(R.id.colourCalendarView);
		Intent in = getIntent();
		boolean showNextPrev = in.getBooleanExtra("showNextPrev", true);
		// Defaults when the caller passes nothing: '£' as payday symbol and first day 2, which is
		// Calendar.MONDAY.
		char paydaySymbol = in.getCharExtra("paydaySymbol", '£');
		int firstDay = in.getIntExtra("firstDay", 2);
		boolean classicView = in.getBooleanExtra("classicView", false);
		boolean useCircle = in.getBooleanExtra("circleEvents", false);
		nameBar.setFirstDay(firstDay);
		Calendar cal = Calendar.getInstance();
		startYear = cal.get(Calendar.YEAR);
		startMonth = cal.get(Calendar.MONTH);
		
		calView.setCalendarColour(colourData);
		calView.setClassicView(classicView);
		calView.setShowNextPrev(showNextPrev);
		calView.setFullDisplay(true);
		calView.setPayDaySymbol(paydaySymbol);
		calView.setFirstDay(firstDay);		
		calView.setCalendar(startYear, startMonth);
		calView.setCalendarEventListener(this);
		calView.setSingle(true);
		calView.setCircleEvents(useCircle);

		colourViewer = findViewById(R.id.colourColourViewer);
		colourViewer.setOnClickListener(this);
		
		this.updateColours();
	}
	
	/**
	 * Writes `colour` into the slot for currentPosition; a position outside 0–11 writes nothing
	 * but still refreshes the previews.
	 */
	private void setColours() {
		if (currentPosition == 0)
			colourData.setBackground(colour);
		if (currentPosition == 1)
			colourData.setDateText(colour);
		if (currentPosition == 2)
			colourData.setLabelText(colour);
		if (currentPosition == 3)
			colourData.setLightLabelText(colour);
		if (currentPosition == 4)
			colourData.setGrid(colour);
		if (currentPosition == 5)
			colourData.setDayText(colour);
		if (currentPosition == 6)
			colourData.setDayBackground(colour);
		if (currentPosition == 7)
			colourData.setToday(colour);
		if (currentPosition == 8)
			colourData.setChosen(colour);
		if (currentPosition == 9)
			colourData.setSelected(colour);

		if (currentPosition == 10)
			colourData.setPublicHolidayHightlight(colour);
		
		if (currentPosition == 11)
			colourData.setPublicHolidayText(colour);

		nameBar.setCalendarColour(colourData);
		calView.setCalendarColour(colourData);
	}
	
	/**
	 * Reads the slot for currentPosition into `colour`; a position outside 0–11 keeps the previous
	 * colour.
	 */
	private void updateColours() {
		if (currentPosition == 0)
			colour = colourData.getBackground();
		if (currentPosition == 1)
			colour = colourData.getDateText();
		if (currentPosition == 2)
			colour = colourData.getLabelText();
		if (currentPosition == 3)
			colour = colourData.getLightLabelText();
		if (currentPosition == 4)
			colour = colourData.getGrid();
		if (currentPosition == 5)
			colour = colourData.getDayText();
		if (currentPosition == 6)
			colour = colourData.getDayBackground();
		if (currentPosition == 7)
			colour = colourData.getToday();
		if (currentPosition == 8)
			colour = colourData.getChosen();
		if (currentPosition == 9)
			colour = colourData.getSelected();
			
		if (currentPosition == 10)
			colour = colourData.getPublicHolidayHightlight();
		if (currentPosition == 11)
			colour = colourData.getPublicHolidayText();
		
		colourViewer.setColour(colour);
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		currentPosition = arg2;
		this.updateColours();
	}

	public boolean onLongClick(View v) {
		if (v == defaultButton) {
			// updateColours runs first so `colour` holds the default for the current slot;
			// setColours then stores that same value and gives the fresh scheme to both previews.
			colourData = new CalendarColour();
			this.updateColours();
			this.setColours();
			return true;
		}
		return false;
	}

	public void calendarReady() {
		// Keeps the preview on the month chosen in onCreate.
		calView.setCalendar(startYear, startMonth);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 200 && resultCode == RESULT_OK) {
			// A result with no colour extra falls back to red.
			colour = data.getIntExtra("colour", Color.RED);
			colourViewer.setColour(colour);
			this.setColours();
		}
	}

	public void onClick(View arg0) {
		if (arg0 == colourViewer) {
			Intent in = new Intent(this, ColourPickerActivity.class);
			in.putExtra("colour", colour);
			startActivityForResult(in, 200);
		} else if (arg0 == defaultButton)
			Toast.makeText(this, R.string.colour_defaultPress, Toast.LENGTH_SHORT).show();

		if (arg0 == accept)
			CalendarColour.setMain(colourData);
		if (arg0 == accept || arg0 == cancel)
			this.finish();
	}

	/**
	 * The remaining calendar callbacks are empty, so selections, swipes and long presses leave the
	 * preview unchanged.
	 */
	public void startSelection(int year, int month, int day) {	
	}

	public void endSelection(int year, int month, int day) {
	}

	public void cancelSelection() {
	}

	public void newDate(int year, int month, int day) {
	}

	public void verticalSwipe(boolean direction) {
	}

	public void longPress(int year, int month, int day) {
	}

	public void swipe(boolean direction) {
	}
}
