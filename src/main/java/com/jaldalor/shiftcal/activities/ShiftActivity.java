/*
 * Edits a working copy of the shared shift list. onCreate copies the global ShiftHolder into
 * tempHolder, and every name, label-pattern, add and delete change goes to that copy until the
 * done button copies it back with copyFrom and finishes with RESULT_OK; cancel and back finish
 * without copying. The spinner shows shift names rebuilt from tempHolder, and selecting an entry
 * first saves the shown shift through applyShift and then loads the chosen one. Picking the
 * add-label entry hands tempHolder to LabelActivity through ShiftHolder.setTempHolder and waits
 * for request code 255.
 */
package com.jaldalor.shiftcal.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.jaldalor.shiftcal.OverlayManager;
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.data.Shift;
import com.jaldalor.shiftcal.data.ShiftHolder;
import com.jaldalor.shiftcal.utils.Utils;
import com.jaldalor.shiftcal.views.LabelPickerHorizontal;
import com.jaldalor.shiftcal.views.ShiftDisplay;

import java.util.ArrayList;

public class ShiftActivity extends ComponentActivity implements AdapterView.OnItemSelectedListener, View.OnLongClickListener, LabelPickerHorizontal.LabelEventListener, View.OnClickListener, ShiftDisplay.ResizedListener, TextView.OnEditorActionListener, ShiftDisplay.ShiftDisplayListener
{

    ShiftDisplay shiftDisplay;
    OverlayManager overlayManager;
    ImageButton backspace, discard, done, add, cancel, editButton;
    HorizontalScrollView horizontalScrollView;
    LabelPickerHorizontal labelView;
    ScrollView scroller;
    EditText editText;
    TextView textView;
    Spinner spinner;
    ArrayAdapter<String> adapter;
    /**
     * Set after a deletion so the next applyShift skips saving the display into whatever shift now
     * sits at the deleted index; cleared by that applyShift, or directly when the first shift was
     * deleted.
     */
    boolean justDeleted = false;
    /**
     * Index in tempHolder of the shift shown in shiftDisplay and editText; changed only by
     * showCurrentShiftInformation.
     */
    int currentPosition=0;

    boolean proFeaturesActivated = false, is24hour=true;

    /**
     * Backing list of the adapter, rebuilt by updateSpinnerList so its size always matches
     * tempHolder.getCount().
     */
    ArrayList<String> shiftList = new ArrayList<String>();

    ShiftHolder tempHolder;

    /**
     * Set when the label screen returns RESULT_OK, so cancel still reports RESULT_OK even though
     * shift edits are dropped.
     */
    boolean labelChangesMade = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All setup runs only when Utils.setOrientation returns true; otherwise every view field
        // and overlayManager stay null.
        if (Utils.setOrientation(this)) {
            EdgeToEdge.enable(this);
            tempHolder = new ShiftHolder();
            // Edits go to this copy so the global holder changes only when done is pressed.
            ShiftHolder.getHolder().copyTo(tempHolder);

            setContentView(R.layout.shift);
            overlayManager = new OverlayManager(this);

            // Back behaves exactly like the cancel button.
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    onClick(cancel);
                }
            });

            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                    .setAppearanceLightStatusBars(false);

            // Pads the root layout by the system bar and cutout insets and consumes them so
            // children get none.
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.shiftMainLayout), (v, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());

                v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
                return WindowInsetsCompat.CONSUMED;
            });

            Intent myIntent = getIntent();

            is24hour = myIntent.getBooleanExtra("is24hour", true);
            proFeaturesActivated = myIntent.getBooleanExtra("proFeaturesActivated", false);

            spinner = (Spinner) findViewById(R.id.spinner);

            discard = (ImageButton) findViewById(R.id.discard);
            discard.setOnClickListener(this);

            cancel = (ImageButton) findViewById(R.id.cancel);
            cancel.setOnClickListener(this);

            add = (ImageButton) findViewById(R.id.shiftsAdd);
            add.setOnClickListener(this);

            horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontal);

            editButton = (ImageButton) findViewById(R.id.edit);
            editButton.setOnClickListener(this);

            editText = (EditText) findViewById(R.id.shiftEdit);
            editText.setOnEditorActionListener(this);

            textView = (TextView) findViewById(R.id.shiftTextView);

            done = (ImageButton) findViewById(R.id.shiftDone);
            done.setOnClickListener(this);

            // The adapter holds shiftList itself, so updateSpinnerList must refill that same list
            // and notify rather than replace it.
            adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, shiftList);
            updateSpinnerList();

            spinner.setAdapter(adapter);

            spinner.setOnItemSelectedListener(this);

            labelView = (LabelPickerHorizontal) findViewById(R.id.labelHorizontal);
            labelView.useData();
            labelView.setLabelEventListener(this);
            labelView.setShowAddLabel(true);

            shiftDisplay = (ShiftDisplay) findViewById(R.id.shiftDisplay);
            shiftDisplay.setShiftDisplayListener(this);
            shiftDisplay.setResizedListener(this);

            backspace = (ImageButton) findViewById(R.id.backspace);
            backspace.setOnClickListener(this);
            backspace.setOnLongClickListener(this);
            backspace.setAlpha(0.75f);

            scroller = (ScrollView) findViewById(R.id.scroller);

            if (tempHolder.getShift(currentPosition) != null){
                shiftDisplay.setShift(tempHolder.getShift(currentPosition));
                editText.setText(tempHolder.getShift(currentPosition).getName());
                editText.requestFocus();
            }

            // With no shifts, one is added; onClick(add) names it from common_shift plus " 1" and
            // selects index 0, and the name is copied into editText here directly.
            if (tempHolder.getCount()<1){
                onClick(add);
                editText.setText(tempHolder.getShift(0).getName());
                editText.requestFocus();
            }

        }

    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Records raw touch coordinates for the overlay before normal dispatch; the null check
        // covers the case where onCreate skipped setup.
        if (overlayManager != null) overlayManager.updateXY(ev.getRawX(), ev.getRawY());
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Reloads the current shift and the label data after the label screen may have changed labels.
     */
    private void refreshViews(){
        shiftDisplay.setShift(tempHolder.getShift(currentPosition));
        labelView.useData();
    }

    private void updateSpinnerList(){
        shiftList.clear();
        for (int i = 0; i < tempHolder.getCount(); i++) {
            shiftList.add(tempHolder.getShift(i).getName());
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 255 is the request code used when labelEvent starts LabelActivity.
        if (requestCode == 255 && resultCode == RESULT_OK) {
            labelChangesMade = true;
            ShiftHolder.resetTempHolder();
            refreshViews();
        }

    }

    @Override
    public void labelEvent(int eventType, int extra1, int extra2, int extra3, int extra4) {
        // NEW_LABEL: the "add label" entry was picked
        if (eventType == LabelPickerHorizontal.NEW_LABEL){
            // The displayed pattern is written into the current shift first, so the label screen
            // sees in-progress edits through the shared temp holder.
            Shift tempShift = tempHolder.getShift(currentPosition);
            if (tempShift!=null){
                // Hands the shift's own pattern list to shiftDisplay.getShift, the same step
                // applyShift uses to store what is displayed.
                ArrayList<Integer> shiftPattern = tempShift.getShift();
                shiftDisplay.getShift(shiftPattern);
            }
            ShiftHolder.setTempHolder(tempHolder);
            Intent myIntent = new Intent(this, LabelActivity.class);

            myIntent.putExtra("pro", proFeaturesActivated);
            myIntent.putExtra("is24hour", is24hour);

            myIntent.putExtra("newLabel", true);
            myIntent.putExtra("fromShifts", true);

            startActivityForResult(myIntent, 255);
        }else{
            // Any other event appends the label identified by extra2 to the displayed pattern.
            shiftDisplay.addLabel(extra2);
        }
    }


    @Override
    public void onClick(View v) {
        if (v==add){
            // At most 20 shifts. Example: with 3 shifts the new one gets index 3 and name "... 4",
            // and selecting it makes onItemSelected save the previous shift first.
            if (tempHolder.getCount()>=20) return;
            int index = tempHolder.getCount();
            Shift shift = new Shift();
            shift.setName(getString(R.string.common_shift)+" "+(index+1));
            tempHolder.addShift(shift);
            updateSpinnerList();
            spinner.setSelection(index);
        }

        if (v==discard){
            // The last remaining shift cannot be deleted; shiftList size mirrors the shift count.
            if (shiftList.size() == 1) return;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.create();
            builder.setTitle(R.string.common_sure);
            builder.setMessage(getString(R.string.menu_delete)+" "+tempHolder.getShift(currentPosition).getName());
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {}
            });

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    tempHolder.removeShift(currentPosition);
                    justDeleted = true;
                    shiftDisplay.clear();
                    updateSpinnerList();

                    // Example: deleting index 2 selects index 1, and onItemSelected then skips the
                    // save because justDeleted is set.
                    int newPosition = currentPosition-1;
                    // Deleting index 0 keeps the spinner at 0, where setSelection may not trigger
                    // onItemSelected, so the shift is shown and the flag cleared here.
                    if (newPosition<0) {
                        newPosition=0;
                        showCurrentShiftInformation(newPosition);
                        justDeleted = false;
                    }
                    spinner.setSelection(newPosition);
                }
            });
            builder.show();
        }

        if (v==backspace) shiftDisplay.removeLabel();

        // tempHolder is simply dropped; labelChangesMade decides whether the caller still sees
        // RESULT_OK.
        if (v == cancel) {
            if (labelChangesMade) setResult(RESULT_OK);
            finish();
        }

        if (v == done) {
            // Saves the shown shift's name and pattern before copying, or the last edits would be
            // lost.
            applyShift();
            ShiftHolder.getHolder().copyFrom(tempHolder);
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Writes the editText name and the displayed pattern into the shift at currentPosition, unless
     * a deletion just happened, in which case it only clears the flag.
     */
    private void applyShift(){
        if (justDeleted) justDeleted = false;
        else{
            Shift tempShift = tempHolder.getShift(currentPosition);
            if (tempShift!=null){
                ArrayList<Integer> shiftPattern = tempShift.getShift();
                tempShift.setName(editText.getText().toString());
                shiftDisplay.getShift(shiftPattern);
                updateSpinnerList();
            }
        }
    }

    @Override
    public void resized() {
        // Keeps the bottom of the scroll area in view after the display changes size, then redraws
        // it.
        scroller.fullScroll(ScrollView.FOCUS_DOWN);
        shiftDisplay.invalidate();
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press on backspace clears every label; returning false leaves the event
        // unhandled.
        shiftDisplay.clear();
        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> a, View v, int pos, long id) {
        // Order matters: applyShift saves into the old currentPosition before
        // showCurrentShiftInformation moves it to pos.
        applyShift();
        showCurrentShiftInformation(pos);
    }

    private void showCurrentShiftInformation(int index){
        // Assumes index is valid; getShift(index).getName() is called without a null check.
        currentPosition=index;
        shiftDisplay.setShift(tempHolder.getShift(index));
        editText.setText(tempHolder.getShift(index).getName());
        editText.requestFocus();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (view == editText){
            // Done on the keyboard renames the current shift at once and refreshes the spinner
            // names.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                Shift currentShift = tempHolder.getShift(currentPosition);
                if (currentShift!=null){
                    currentShift.setName(editText.getText().toString());
                    updateSpinnerList();
                }
            }
        }

        // Returning false lets the default editor action still run.
        return false;
    }

    @Override
    public void hintVisible(boolean visible) {
        // The hint text and the backspace button are shown alternately, never both.
        if (visible) {
            textView.setVisibility(View.VISIBLE);
            backspace.setVisibility(View.INVISIBLE);
        } else{
            textView.setVisibility(View.INVISIBLE);
            backspace.setVisibility(View.VISIBLE);
        }
    }
}
