/*
 * Lets the user pick a colour and returns it to the caller. The starting colour comes from the
 * "colour" intent extra, red if absent, and is shown in colourViewer. The listeners chain the
 * views: a base chosen in baseColour goes to colourPicker.setBase, a colour made by colourPicker
 * is shown in colourViewer, seek bar progress goes to colourPicker.setI, and a standard colour
 * goes straight to colourViewer. Done returns the viewer's current colour with RESULT_OK, and
 * cancel finishes without a result.
 */
package com.jaldalor.shiftcal.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;

import com.jaldalor.shiftcal.OverlayManager;
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.views.BaseColour;
import com.jaldalor.shiftcal.views.ColourPicker;
import com.jaldalor.shiftcal.views.ColourViewer;
import com.jaldalor.shiftcal.views.StandardColours;

public class ColourPickerActivity extends ComponentActivity implements StandardColours.OnStandardColourChosenListener,
        SeekBar.OnSeekBarChangeListener, BaseColour.OnNewBaseListener, ColourPicker.OnNewColourListener, View.OnClickListener {

    SeekBar seekBar;
    StandardColours standardColours;
    ColourViewer colourViewer;
    ColourPicker colourPicker;
    BaseColour baseColour;

    ImageButton done;
    ImageButton cancel;
    OverlayManager overlayManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);

        setContentView(R.layout.colour_picker);

        LinearLayout mainLayout = (LinearLayout)findViewById(R.id.colourPickerLayout);

        // Created in onCreate, because dispatchTouchEvent forwards touch positions to it.
        overlayManager = new OverlayManager(this);

        //make the layout at least as large as the screen
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // heightPixels and widthPixels are raw pixels, the unit that setMinimumHeight and
        // setMinimumWidth take.
        mainLayout.setMinimumHeight(metrics.heightPixels);
        mainLayout.setMinimumWidth(metrics.widthPixels);

        seekBar = (SeekBar)findViewById(R.id.colourPickerSeekBar);
        seekBar.setOnSeekBarChangeListener(this);

        standardColours = (StandardColours)findViewById(R.id.colourPickerStandardColours);
        standardColours.setOnNewStandardColourListener(this);

        colourViewer = (ColourViewer)findViewById(R.id.colourViewer2);

        colourPicker = (ColourPicker)findViewById(R.id.colourPicker2);

        baseColour = (BaseColour)findViewById(R.id.baseColour2);

        done = (ImageButton)findViewById(R.id.done2);
        done.setOnClickListener(this);

        cancel = (ImageButton)findViewById(R.id.cancel2);
        cancel.setOnClickListener(this);

        Intent i = getIntent();

        //get the default colour and set it
        colourViewer.setColour(i.getIntExtra("colour", Color.RED));

        //set the listener to pair them together
        baseColour.setOnNewBaseListener(this);
        // Both listeners are attached before setBaseByColour below, so any notification that call
        // raises already reaches colourPicker and then colourViewer.
        colourPicker.setOnNewColourListener(this);

        //get the base colour for the base colour picker from the colour
        int base = colourViewer.getColour();
        // The base is taken from what the viewer now holds rather than from the extra, so both
        // views start from the same colour.
        baseColour.setBaseByColour(base);

        //now set the seekbar
        seekBar.setProgress(colourViewer.getMax());
    }

    @Override
    /**
     * Called any time someone touches the screen.
     * Passes the touch position to the overlay manager.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Raw coordinates are relative to the screen, not to a view; they are recorded before
        // super dispatches, so the overlay manager gets the position even when a child view
        // consumes the event.
        if(overlayManager != null){
            overlayManager.updateXY(ev.getRawX(),ev.getRawY());
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void newColour(int r, int g, int b) {
        //set the viewable sample of the colour
        colourViewer.setColour(Color.rgb(r, g, b));
    }

    @Override
    public void newBase(int _case) {
        // The value from baseColour is passed on unchanged; ColourPicker decides what it means.
        colourPicker.setBase(_case);
    }

    @Override
    public void onClick(View arg0) {
        // No setResult here, so the caller gets RESULT_CANCELED with no data.
        if(arg0 == cancel){
            finish();
        }

        if(arg0 == done){
            Intent intent = new Intent();
            // The caller reads the choice under the same "colour" key it used to pass the starting
            // colour in.
            intent.putExtra("colour", colourViewer.getColour());
            setResult(RESULT_OK,intent);

            finish();
        }
    }

    /**
     * Runs for user drags and for setProgress calls that change the value, such as the one at the
     * end of onCreate, since this listener is registered first; the flag telling them apart is
     * ignored.
     */
    @Override
    public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
        colourPicker.setI(arg1);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void standardColourChosen(int colour) {
        // Only the viewer changes; baseColour, colourPicker and the seek bar stay as they were,
        // and done returns this colour.
        colourViewer.setColour(colour);
    }

}
