/*
 * Lets the user choose a colour and returns it to the caller as the "colour" extra. The incoming
 * colour, red if none is given, is shown in colourViewer. A standard swatch replaces it directly.
 * A base chosen in baseColour goes to colourPicker, which also receives the seek bar position
 * through setI and reports picks back through newColour as RGB values. Done returns the viewer's
 * colour with RESULT_OK, and cancel finishes without a result, which the caller sees as
 * RESULT_CANCELED.
 */
package com.jaldalor.shiftcal;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.jaldalor.shiftcal.views.BaseColour;
import com.jaldalor.shiftcal.views.ColourPicker;
import com.jaldalor.shiftcal.views.ColourViewer;
import com.jaldalor.shiftcal.views.StandardColours;

public class ColourPickerActivity extends Activity implements StandardColours.OnStandardColourChosenListener, SeekBar.OnSeekBarChangeListener, BaseColour.OnNewBaseListener, ColourPicker.OnNewColourListener, View.OnClickListener
	{
	SeekBar seekBar;
	StandardColours standardColours;
	BaseColour baseColour;
	ColourPicker colourPicker;
	ColourViewer colourViewer;
	ImageButton done, cancel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
		{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.colour_picker);
		
		//Get width and height of screen
		LinearLayout colourPickerLayout = (LinearLayout) findViewById(R.id.colourPickerLayout);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// The minimum size is set to the full display size in pixels so that the layout fills the
		// screen.
		colourPickerLayout.setMinimumHeight(displaymetrics.heightPixels);
		colourPickerLayout.setMinimumWidth(displaymetrics.widthPixels);
		
		//Set up views
		seekBar=(SeekBar) findViewById(R.id.colourPickerSeekBar);
		seekBar.setOnSeekBarChangeListener(this);
		standardColours=(StandardColours) findViewById(R.id.colourPickerStandardColours);
		standardColours.setOnNewStandardColourListener(this);
		
		colourViewer=(ColourViewer) findViewById(R.id.colourViewer2);
		colourPicker=(ColourPicker) findViewById(R.id.colourPicker2);
		baseColour=(BaseColour) findViewById(R.id.baseColour2);
		done=(ImageButton) findViewById(R.id.done2);
		done.setOnClickListener(this);
		cancel=(ImageButton) findViewById(R.id.cancel2);
		cancel.setOnClickListener(this);
		
		//Set colour
		Intent intent=getIntent();
		int colour=intent.getIntExtra("colour", Color.RED);
		colourViewer.setColour(colour);
		
		// The listeners are attached before setBaseByColour, so any newBase callback it raises
		// reaches colourPicker.
		baseColour.setOnNewBaseListener(this);
		colourPicker.setOnNewColourListener(this);
		
		//Work out position of pickers
		baseColour.setBaseByColour(colourViewer.getColour());
		// setProgress calls onProgressChanged with fromUser false when the value changes, which
		// passes the start position to colourPicker.setI.
		seekBar.setProgress(colourViewer.getMax());
		}
	
	@Override
	public void standardColourChosen(int colour) 
		{
		colourViewer.setColour(colour);
		}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) 
		{
		colourPicker.setI(progress);
		}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) 
		{
		// Don't care
		}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) 
		{
		// Don't care
		}
	
	@Override
	public void newColour(int r, int g, int b) 
		{
		// Color.rgb packs the parts with full opacity, so any alpha in the incoming colour is lost
		// after a pick.
		colourViewer.setColour(Color.rgb(r, g, b));
		}
	
	@Override
	public void newBase(int base) 
		{
		colourPicker.setBase(base);
		}
	
	@Override
	public void onClick(View v)
		{
		if (v == cancel)
			{
			finish();
			}
		if (v == done)
			{
			//Set result and finish
			Intent intent=new Intent();
			intent.putExtra("colour", colourViewer.getColour());
			setResult(RESULT_OK, intent);
			finish();
			}
		}
	}
