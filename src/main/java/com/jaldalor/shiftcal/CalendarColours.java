/*
 * Edits a working copy of the calendar colour scheme with a live preview. onCreate fills
 * colourData from the main scheme, sets up the name bar and a single-month CalendarView from the
 * launch extras, and starts on the current month. The spinner picks one of twelve colour slots.
 * updateColours loads that slot into colour and the ColourViewer. Tapping the viewer opens
 * ColourPickerActivity with request code 200, and setColours writes its result back into the slot
 * and refreshes both previews. Accept hands the working scheme to setMain, and cancel discards it.
 */
package com.jaldalor.shiftcal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.jaldalor.shiftcal.data.CalendarColour;
import com.jaldalor.shiftcal.utils.Utils;
import com.jaldalor.shiftcal.views.CalendarView;
import com.jaldalor.shiftcal.views.ColourViewer;
import com.jaldalor.shiftcal.views.NameBar;

import java.util.Calendar;

public class CalendarColours extends Activity implements AdapterView.OnItemSelectedListener, View.OnClickListener, CalendarView.CalendarEventListener, View.OnLongClickListener
	{
		NameBar nameBar;
		CalendarView calView;
		Spinner spinner;
		ArrayAdapter<CharSequence> adapter;
		/**
		 * Colour of the slot being edited; also the fallback when a picker result has no colour
		 * extra.
		 */
		int colour=0xFFFF0000;
		int currentPosition=0; //stores what colour is being edited
		ImageButton accept,cancel;
		Button defaultButton;
		
		/**
		 * Working scheme; the main scheme is touched only through setMain on accept.
		 */
		CalendarColour colourData=new CalendarColour();
		
		ColourViewer colourViewer;
		
		/**
		 * Replaced with the current year and month in onCreate; the month is zero-based, as from
		 * Calendar.MONTH.
		 */
		int startYear=2013, startMonth=0;
		
		@Override
		protected void onCreate(Bundle savedInstanceState)
			{
				super.onCreate(savedInstanceState);
				// When the orientation helper returns false, onCreate stops before any view is set
				// up.
				if(!Utils.setOrientation(this))
					{
						return;
					}
				setContentView(R.layout.calendar_colours_layout);

				defaultButton=(Button) findViewById(R.id.colourDefault);
				defaultButton.setOnClickListener(this);
				defaultButton.setOnLongClickListener(this);
				
				// Fills colourData from the main scheme before any view is given it.
				CalendarColour.copyMain(colourData);
				
				accept=(ImageButton) findViewById(R.id.colourAccept);
				accept.setOnClickListener(this);
				
				cancel=(ImageButton) findViewById(R.id.colourCancel);
				cancel.setOnClickListener(this);

				
				spinner=(Spinner) findViewById(R.id.colourSpinner);
				spinner.setOnItemSelectedListener(this);
				
				adapter=ArrayAdapter.createFromResource(this, R.array.calendar_colours, android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);
				
				Intent intent=getIntent();
				boolean showNavigation=intent.getBooleanExtra("showNextPrev", true);
				char paydaySymbol=intent.getCharExtra("paydaySymbol", '\u00a3');
				int firstDay=intent.getIntExtra("firstDay", Calendar.MONDAY);
				boolean classicView=intent.getBooleanExtra("classicView", false);
				
				nameBar=(NameBar) findViewById(R.id.colourNameBar);
				nameBar.setFirstDay(firstDay);
				
				Calendar now=Calendar.getInstance();
				startYear=now.get(Calendar.YEAR);
				startMonth=now.get(Calendar.MONTH);
				
				calView=(CalendarView) findViewById(R.id.colourCalendarView);
				calView.setCalendarColour(colourData);
				calView.setClassicView(classicView);
				calView.setShowNextPrev(showNavigation);
				calView.setFullDisplay(true);
				calView.setPayDaySymbol(paydaySymbol);
				calView.setFirstDay(firstDay);
				calView.setCalendar(startYear, startMonth);
				calView.setCalendarEventListener(this);
				calView.setSingle(true);
				
				colourViewer=(ColourViewer) findViewById(R.id.colourColourViewer);
				colourViewer.setOnClickListener(this);
				
				updateColours();
			}
		
		/**
		 * Writes colour into the slot chosen by currentPosition (0 to 11), then pushes the whole
		 * scheme to the name bar and calendar so the preview redraws. Any other position changes
		 * no slot but still refreshes. Slot order must match the entries of
		 * R.array.calendar_colours; position 4, for example, is the grid.
		 */
		private void setColours()
			{
				
				if(currentPosition==0)
					colourData.setBackground(colour);
				if(currentPosition==1)
					colourData.setDateText(colour);
				if(currentPosition==2)
					colourData.setLabelText(colour);
				if(currentPosition==3)
					colourData.setLightLabelText(colour);
				if(currentPosition==4)
					colourData.setGrid(colour);
				if(currentPosition==5)
					colourData.setDayText(colour);
				if(currentPosition==6)
					colourData.setDayBackground(colour);
				if(currentPosition==7)
					colourData.setToday(colour);
				if(currentPosition==8)
					colourData.setChosen(colour);
				if(currentPosition==9)
					colourData.setSelected(colour);
				if(currentPosition==10)
					colourData.setPublicHolidayHightlight(colour);
				if(currentPosition==11)
					colourData.setPublicHolidayText(colour);
				
				nameBar.setCalendarColour(colourData);
				calView.setCalendarColour(colourData);
			}
		
		/**
		 * Reverse of setColours: reads the current slot into colour and shows it in the viewer,
		 * without touching the previews.
		 */
		private void updateColours()
			{
				
				if(currentPosition==0)
					colour=colourData.getBackground();
				if(currentPosition==1)
					colour=colourData.getDateText();
				if(currentPosition==2)
					colour=colourData.getLabelText();
				if(currentPosition==3)
					colour=colourData.getLightLabelText();
				if(currentPosition==4)
					colour=colourData.getGrid();
				if(currentPosition==5)
					colour=colourData.getDayText();
				if(currentPosition==6)
					colour=colourData.getDayBackground();
				if(currentPosition==7)
					colour=colourData.getToday();
				if(currentPosition==8)
					colour=colourData.getChosen();
				if(currentPosition==9)
					colour=colourData.getSelected();
				if(currentPosition==10)
					colour=colourData.getPublicHolidayHightlight();
				if(currentPosition==11)
					colour=colourData.getPublicHolidayText(); 
				
				colourViewer.setColour(colour);
			}
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data)
			{
				super.onActivityResult(requestCode, resultCode, data);
				if(requestCode==200) //colour picker
					{
						if(resultCode==Activity.RESULT_OK)
							{
								// Only an OK result changes anything; the new colour is shown and
								// written into the current slot.
								colour=data.getIntExtra("colour", 0xFFFF0000);
								colourViewer.setColour(colour);
								setColours();
							}
					}
				
			}

		/**
		 * CalendarView callbacks this preview does not use.
		 */
		@Override
		public void newDate(int year, int month, int day)
			{}
		@Override
		public void swipe(boolean left)
			{}
		@Override
		public void verticalSwipe(boolean up)
			{}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// The spinner position indexes the slot directly, so a change only reloads the
				// viewer; nothing is written until a colour is picked.
				currentPosition=position;
				updateColours();
			}
		
		@Override
		public void onClick(View view)
			{
				// The returns keep these two branches from reaching finish. Accept and cancel both
				// fall through to it, and only accept saves first.
				if(view==colourViewer)
					{
						Intent colourPickerIntent=new Intent(this, ColourPickerActivity.class);
						colourPickerIntent.putExtra("colour", colour);
						startActivityForResult(colourPickerIntent, 200);
						return;
					}
				else if(view==defaultButton)
					{
						Toast.makeText(this, R.string.colour_defaultPress, Toast.LENGTH_SHORT).show();
						return;
					}
				else if(view==accept)
					{
						CalendarColour.setMain(colourData);
					}
				finish();
			}

		
		@Override
		public void longPress(int year, int month, int day)
			{}
		
		@Override
		public void sendAnalytics(String typeAction)
			{}
		@Override
		public void cancelSelection()
			{}
		@Override
		public void startSelection(int year, int month, int day)
			{}
		@Override
		public void endSelection(int year, int month, int day)
			{}
		
		@Override
		public void calendarReady()
			{
				// Applies the start month again once the view reports it is ready, repeating the
				// call made in onCreate.
				calView.setCalendar(startYear, startMonth);
			}
		@Override
		public void onNothingSelected(AdapterView<?> parent)
			{}
		
		@Override
		public boolean onLongClick(View view)
			{
				// Long press resets to a newly built scheme. updateColours runs first, so colour
				// holds the new scheme's value for the current slot. setColours then writes back
				// that same value, and its real effect is to push the new scheme to both previews.
				// Calling setColours first would copy the old colour into the new scheme.
				if(view==defaultButton)
				{
					colourData=new CalendarColour();
					updateColours();
					setColours();
					return true;
				}
				return false;
			}
	}
