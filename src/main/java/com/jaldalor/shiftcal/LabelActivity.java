/*
 * Edits shift labels (name, description, colour, start, finish and alarm times, hours and alarm
 * flag) on a working copy of the shared LabelHolder, and writes that copy back only when done is
 * pressed. The picker's event 6 selects a label: the edit fields are saved into the previous
 * label, then the new label's values are loaded into the text fields, colour controls and time
 * texts. Every time edit goes through one TimePickerDialog listener, which decides what to change
 * from the view that timePick recorded in timeLaunched. Deleting a label takes effect at once: its
 * id is also cleared from the dates and shifts in the shared holders, not only from the working
 * copy.
 */
package com.jaldalor.shiftcal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldalor.shiftcal.data.DateInfo;
import com.jaldalor.shiftcal.data.DateInfoHolder;
import com.jaldalor.shiftcal.data.LabelData;
import com.jaldalor.shiftcal.data.LabelHolder;
import com.jaldalor.shiftcal.data.Shift;
import com.jaldalor.shiftcal.data.ShiftHolder;
import com.jaldalor.shiftcal.utils.Utils;
import com.jaldalor.shiftcal.views.BaseColour;
import com.jaldalor.shiftcal.views.ColourPicker;
import com.jaldalor.shiftcal.views.LabelPickerVertical;
import com.jaldalor.shiftcal.views.VerticalScroller;

import java.util.Random;

public class LabelActivity extends Activity implements TextView.OnEditorActionListener,
													   SeekBar.OnSeekBarChangeListener, 
													   ColourPicker.OnNewColourListener,
													   BaseColour.OnNewBaseListener,
													   View.OnFocusChangeListener,
													   View.OnClickListener,
													   ViewTreeObserver.OnScrollChangedListener,
													   View.OnLongClickListener, LabelPickerVertical.LabelEventListener {
	// Label limits.
	int LABEL_LIMIT = 50;			// Set via intent 'pro'.
	/**
	 * Replaces LABEL_LIMIT in onCreate when the "pro" extra is true.
	 */
	int PRO_LABEL_LIMIT = 150;		//
	boolean proFeaturesActivated = false;
	
	boolean is24hour = true;
	boolean createNewLabelOnStartup = false;
	// Keeps track of what's changed.
	boolean changesMade = false;
	// Toggles what's showing on the left when the 'hours' button is pressed.
	boolean timeScreenShown = false;
	// The time text view that launched the time picker.
	TextView timeLaunched;
	/**
	 * Source of selection and drag events, which arrive through labelEvent and onLongClick.
	 */
	LabelPickerVertical labelViewer;
	BaseColour baseColour;
	ColourPicker colourPicker;
	SeekBar seekBar;
	VerticalScroller scrollView;
	TimePickerDialog.OnTimeSetListener timeListener;
	Animation appear;
	Animation disappear;
	// Views.
	TextView finishTime;
	TextView startTime;
	TextView alarmTime;
	TextView hours;
	EditText labelEdit;
	EditText descEdit;
	LinearLayout showFirst;
	LinearLayout showSecond;
	ImageButton deleteLabel;
	ImageButton addLabel;
	ImageButton alarm;
	ImageButton done;
	ImageButton cancel;
	ImageButton time;
	// Temporary shifts, used when launched from the shifts screen.
	boolean fromShifts = false;
	/**
	 * Temporary shift holder, fetched only when the "fromShifts" extra is true; deleting a label
	 * also removes the label from these shifts.
	 */
	ShiftHolder tempHolder;
	// 'mainLabelHolder' is the real data. 'tempLabelHolder' allows changes to be made.
	LabelHolder mainLabelHolder;
	LabelHolder tempLabelHolder;
	/**
	 * Label currently shown in the edit fields and changed by the time, colour and alarm controls;
	 * null until the first selection.
	 */
	LabelData usingLabel;
	DateInfo dateInfo;
	Shift shift;
	
	/**
	 * Shared holders edited directly on delete, so the change stays even if the screen is
	 * cancelled.
	 */
	DateInfoHolder dateInfoHolder = DateInfoHolder.getHolder();
	ShiftHolder shiftHolder = ShiftHolder.getHolder();
	
	private void log(String in) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returns before the layout is set when Utils.setOrientation reports false.
		if (!Utils.setOrientation(this)) return;
		setContentView(R.layout.label);
		
		Intent intent = getIntent();
		createNewLabelOnStartup = intent.getBooleanExtra("newLabel", false);
		if ((fromShifts = intent.getBooleanExtra("fromShifts", false))) tempHolder = ShiftHolder.getTempHolder();
		
		if ((proFeaturesActivated = intent.getBooleanExtra("pro", false))) LABEL_LIMIT = PRO_LABEL_LIMIT;
		
		is24hour = intent.getBooleanExtra("is24hour",true);
		
		// Load animations.
		appear = AnimationUtils.loadAnimation(this, R.anim.appear);
		disappear = AnimationUtils.loadAnimation(this, R.anim.disappear);
		
		// Holder for the editable copy of the labels.
		tempLabelHolder = new LabelHolder();
		// Then get the real ones.
		mainLabelHolder = LabelHolder.getHolder();
	
		// Set default labels if none exist.
		if (mainLabelHolder.getCount() == 0) {
			// Seeds ids 1 to 3 when no labels exist, e.g. a 08:00 to 20:00 day label and a 20:00
			// to 08:00 overnight label, each with 12 hours and the alarm off.
			for (int x = 0; x < 3; x++) {
				LabelData label = new LabelData();
				label.setId(x + 1);
				if (x == 0) {
					label.setLabel(getString(R.string.label_default1));
					label.setDescription(getString(R.string.label_defaultDesc1));
					label.setColour(Color.rgb(100, 100, 255));
					label.setStartTime(8, 0);
					label.setFinishTime(20, 0);
					label.setAlarmTime(7,0);
					label.setAlarm(false);
					label.setHours(12, 0);
				}
				if (x == 1) {
					label.setLabel(getString(R.string.label_default2));
					label.setDescription(getString(R.string.label_defaultDesc2));
					label.setColour(Color.rgb(255, 0, 0));
					label.setStartTime(20, 0);
					label.setFinishTime(8, 0);
					label.setAlarmTime(19, 0);
					label.setAlarm(false);
					label.setHours(12, 0);
				}
				if (x == 2) {
					label.setLabel(getString(R.string.label_default3));
					label.setDescription(getString(R.string.label_default3));
					label.setColour(Color.rgb(0, 255, 0));
					label.setStartTime(0, 0);
					label.setFinishTime(0, 0);
					label.setAlarmTime(0, 0);
					label.setAlarm(false);
					label.setHours(0, 0);
				}
				mainLabelHolder.addLabel(label);
			}
		}
		// All edits from here on go to tempLabelHolder; mainLabelHolder changes only in the done
		// branch of onClick.
		copyLabels(mainLabelHolder,tempLabelHolder);
		
		// One listener serves all four time views, so timePick must set timeLaunched before the
		// dialog opens.
		timeListener = (view, hourOfDay, minute) -> {

            // Ignores the picked time while no label is selected, leaving the text views
            // unchanged.
            if (usingLabel == null) return;

            // Hours are a duration, so they always use the 24-hour form and never get an am or pm
            // suffix.
            if (timeLaunched == hours)
                timeLaunched.setText(getTimeText(hourOfDay, minute, true));
            else timeLaunched.setText(getTimeText(hourOfDay, minute, is24hour));

            if (timeLaunched == startTime) {
                usingLabel.setStartTime(hourOfDay, minute);
                // Alarm moves to an hour before the start, then the hours are recalculated.
                if (--hourOfDay < 0) hourOfDay = 0;
                usingLabel.setAlarmTime(hourOfDay, minute);
                alarmTime.setText(getTimeText(hourOfDay, minute, is24hour));
                usingLabel.calculateHours();
                hours.setText(getTimeText(usingLabel.getHour(), usingLabel.getMinute(), true));
            }
            if (timeLaunched == finishTime) {
                usingLabel.setFinishTime(hourOfDay, minute);
                // As above, MUST update hours.
                usingLabel.calculateHours();
                hours.setText(getTimeText(usingLabel.getHour(), usingLabel.getMinute(), true));
            }
            if (timeLaunched == alarmTime)
                usingLabel.setAlarmTime(hourOfDay, minute);
            if (timeLaunched == hours)
                usingLabel.setHours(hourOfDay, minute);
        };

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		seekBar.setOnSeekBarChangeListener(this);
		baseColour = (BaseColour) findViewById(R.id.baseColour);
		baseColour.setOnNewBaseListener(this);
		colourPicker = (ColourPicker) findViewById(R.id.colourPicker);
		colourPicker.setOnNewColourListener(this);
		
		finishTime = (TextView) findViewById(R.id.finishTime);
		finishTime.setOnFocusChangeListener(this);
		finishTime.setOnClickListener(this);
		startTime = (TextView) findViewById(R.id.startTime);
		startTime.setOnFocusChangeListener(this);
		startTime.setOnClickListener(this);
		alarmTime = (TextView) findViewById(R.id.alarm);
		alarmTime.setOnFocusChangeListener(this);
		alarmTime.setOnClickListener(this);
		hours = (TextView) findViewById(R.id.hours);
		hours.setOnFocusChangeListener(this);
		hours.setOnClickListener(this);
		
		labelViewer = (LabelPickerVertical) findViewById(R.id.labelViewer);
		labelViewer.setOnLongClickListener(this);
		labelViewer.setLabelEventListener(this);
		
		scrollView = (VerticalScroller) findViewById(R.id.scrollView);
		scrollView.getViewTreeObserver().addOnScrollChangedListener(this);
		
		showFirst = (LinearLayout) findViewById(R.id.showFirst);
		showSecond = (LinearLayout) findViewById(R.id.showSecond);
		time = (ImageButton) findViewById(R.id.menu);
		alarm = (ImageButton) findViewById(R.id.button1);
		done = (ImageButton) findViewById(R.id.done);
		done.setOnClickListener(this);
		cancel = (ImageButton) findViewById(R.id.cancel);
		cancel.setOnClickListener(this);
        time.setOnClickListener(this);
        alarm.setOnClickListener(this);
        // Remove the 'set time' button.
        if (!proFeaturesActivated) time.setVisibility(View.GONE);
        // In tablet mode the time stuff is shown directly for pro users.
        if (Utils.tabletMode(this)) {
            time.setVisibility(View.GONE);
            if (proFeaturesActivated) showFirst.setVisibility(View.VISIBLE);
        }

		addLabel = (ImageButton) findViewById(R.id.add);
		addLabel.setOnClickListener(this);
		labelEdit = (EditText) findViewById(R.id.labelEdit);
		labelEdit.setOnEditorActionListener(this);
		labelEdit.setOnFocusChangeListener(this);
		descEdit = (EditText) findViewById(R.id.descEdit);
		descEdit.setOnEditorActionListener(this);
		descEdit.setOnFocusChangeListener(this);
		deleteLabel = (ImageButton) findViewById(R.id.discard);
		deleteLabel.setOnClickListener(this);
		
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.new_label_pulse);
		
		// The picker displays the working copy, so what it shows matches what done would save.
		labelViewer.useData(tempLabelHolder);
		
		// Show a prompt if creating label first time, or none.
		if (createNewLabelOnStartup) {
			addLabel.startAnimation(anim);
			// Waits 500 ms before acting; if the working copy is below the limit, it selects the
			// last label, then simulates an add press. At the limit, the add branch shows the
			// too-many toast.
			new Handler().postDelayed(() -> {
                if (tempLabelHolder == null) return;
                if (tempLabelHolder.getCount() < LABEL_LIMIT)
                    labelViewer.selectLastLabel();
                onClick(addLabel);
            },500);
		}
	}
	
	/**
	 * Clears the destination and fills it with copies made by from.copyLabel, in the same order; a
	 * null holder on either side leaves both untouched.
	 */
	private void copyLabels(LabelHolder from, LabelHolder to) {
		// Allows a temporary copy of labels that can be edited.
		if (from == null) return;
		if (to == null) return;
		to.clear();
		int size = from.getCount();
		for (int x = 0; x < size; x++)
			to.addLabel(from.copyLabel(x));
		return;
	}

	private int brightColour(Random random) {
		// Will return an rgb colour.
		// One channel is kept at full strength so the colour stays bright.
		int random1 = random.nextInt(255);
		int random2 = random.nextInt(255);
		int m = random.nextInt(3);
		if (m == 0) return Color.argb(255, 255, random1, random2);
		if (m == 1) return Color.argb(255, random1, 255, random2);
		else return Color.argb(255, random1, random2, 255);
	}
	
	@Override
	public boolean onLongClick(View v) {
		// No scrolling when selecting items.
		scrollView.setScrollable(false);
		// Returning false leaves the long press for other handlers after scrolling is locked.
		return false;
	}

	@Override
	public void labelEvent(int event, int position, int id) {
		// Event codes handled: 0 locks scrolling, 1 unlocks it, 3 scrolls to the bottom, 4 and 5
		// move down or up by 10 pixels, 6 selects label id.
		if (event == 1) scrollView.setScrollable(true);
		if (event == 0) scrollView.setScrollable(false);
		if (event == 3) scrollView.fullScroll(View.FOCUS_DOWN);
		if (event == 4) scrollView.scrollBy(0, 10);
		if (event == 5) scrollView.scrollBy(0, -10);
		// Click substitute.
		if (event == 6) {
			// Handle losing old label:
			if (usingLabel != null) {
				// Saves the typed text into the outgoing label before usingLabel is replaced,
				// otherwise unsaved edits would be lost.
				usingLabel.setLabel(labelEdit.getText().toString());
				labelViewer.setLabelTextById(usingLabel.getId(), labelEdit.getText().toString());
				usingLabel.setDescription(descEdit.getText().toString());
			}
			// Grab data from the new selected label.
			if (tempLabelHolder != null) usingLabel = tempLabelHolder.findLabelById(id);
            // If the id is not found, the fields keep the previous label's text.
            if (usingLabel == null) return;
			labelEdit.setText(usingLabel.getLabel());
			labelEdit.setSelection(labelEdit.getText().toString().length());
			descEdit.setText(usingLabel.getDescription());
			descEdit.setSelection(descEdit.getText().toString().length());
			// Recover the base of the colour graph.
			// Get hold of the rgb colour.
			int colourC = usingLabel.getColour();
			int r = Color.red(colourC);
			int g = Color.green(colourC);
			int b = Color.blue(colourC);
			// The strongest channel becomes the base (0 red, 1 green, 2 blue) and sets the seek
			// bar position, e.g. rgb(100, 100, 255) gives base 2 at 255. Equal channels give base
			// 3; if two channels tie for highest, the base is left as it was.
			if (r > g && r > b) {
				baseColour.setBase(0);
				seekBar.setProgress(r);
			}
			if (g > r && g > b) {
				baseColour.setBase(1);
				seekBar.setProgress(g);
			}
			if (b > r && b > g) {
				baseColour.setBase(2);
				seekBar.setProgress(b);
			}
			if (g == b && r == b ) {
				baseColour.setBase(3);	// Reproduce the colour.
			}
			// The time settings.
			startTime.setText(getTimeText(usingLabel.getStartHour(), usingLabel.getStartMinute(), is24hour));
			finishTime.setText(getTimeText(usingLabel.getFinishHour(), usingLabel.getFinishMinute(), is24hour));
			hours.setText(getTimeText(usingLabel.getHour(), usingLabel.getMinute(), true));
			alarmTime.setText(getTimeText(usingLabel.getAlarmHour(), usingLabel.getAlarmMinute(), is24hour));
			// Show whether the alarm is set when the label gets selected.
			if (!usingLabel.alarmSet()) alarm.setColorFilter(null);
			else  alarm.setColorFilter(Color.argb(255, 0, 255, 0));
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back behaves exactly like cancel, so it also does nothing while the picker is busy.
		onClick(cancel);
	}

	@Override
	public void onClick(View v) {
		if (v == cancel) {
			if (labelViewer.busy()) return;
			
			// The working copy is dropped without copying. The result is still OK after a delete,
			// because deletes have already changed dates and shifts.
			tempLabelHolder = null;
			if (changesMade) setResult(RESULT_OK);
			else setResult(RESULT_CANCELED);
			finish();
		}
		if (v == done) {
			if (labelViewer.busy()) return;
			
			// Text in the edit fields may not have been saved yet, so it is stored before copying.
			if (usingLabel != null) {
				usingLabel.setDescription(descEdit.getText().toString());
				usingLabel.setLabel(labelEdit.getText().toString());
			}
			
			// Overwrites every real label with the edited copies.
			copyLabels(tempLabelHolder, mainLabelHolder);
			tempLabelHolder = null;
			setResult(RESULT_OK);
			finish();
		}
		if (v == addLabel) {
			if (labelViewer.busy()) return;
			
			if (tempLabelHolder != null) 
				if (tempLabelHolder.getCount() >= LABEL_LIMIT) {
					Toast toast = Toast.makeText(this, R.string.label_tooMany, Toast.LENGTH_SHORT);
					toast.show();
					return;
				}
			// Pick a colour.
			Random random = new Random();
			
			// Only the limit check tests for null; the rest of this branch uses tempLabelHolder
			// directly.
			int id = tempLabelHolder.getNextAvailableId();
			int colour = brightColour(random);
			LabelData label = new LabelData();
			label.setId(id);
			label.setLabel("");
			label.setDescription("");
			label.setColour(colour);
			label.setStartTime(0, 0);
			label.setFinishTime(0, 0);
			label.setHours(0, 0);
			label.setAlarmTime(0, 0);
			label.setAlarm(false);
			tempLabelHolder.addLabel(label);
			// A new label starts blank, at 00:00 with the alarm off, in a random bright colour;
			// the picker gets the same id and colour.
			labelViewer.createNewLabel(id,colour,"");
		}
		if (v == deleteLabel) {
			if (tempLabelHolder == null) return;
			// At least one label must always remain.
			if (tempLabelHolder.getSize() <=1) {
				Toast toast = Toast.makeText(this, R.string.label_noDelete, Toast.LENGTH_SHORT);
				toast.show();
				return;
			}
			if (labelViewer.busy()) return;
			// Can this happen? Seems that way.
			if (usingLabel == null) return;
			
			// Alert title.
			String j = getString(R.string.label_delete) + " - " + usingLabel.getLabel() + "?";
			// Alert message.
			String g = getString(R.string.label_deleteMessage);
			// Nothing is removed until OK is pressed; positiveListener then does the work.
			new AlertDialog.Builder(this)
				.setTitle(j)
				.setMessage(g)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing.
					}
				})
				.setPositiveButton(android.R.string.ok, positiveListener)
				.create()
				.show();
		}
		if (v == finishTime) {
			timePick(finishTime, is24hour);
		}
		if (v == startTime) {
			timePick(startTime, is24hour);
		}
		if (v == hours) {
			// Hours open the picker in 24-hour mode whatever the user setting, matching their
			// display.
			timePick(hours, true);
		}
		if (v == alarmTime) {
			timePick(alarmTime, is24hour);
		}
		if (v == alarm) {
			// Toggle the alarm and its highlight colour.
			if (usingLabel == null) return;
			
			boolean usingAlarm = usingLabel.alarmSet();
			// The filter is read from the old state, then the flag is flipped, so the highlight
			// and the alarm flag stay in step.
			if (usingAlarm) alarm.setColorFilter(null);
			else alarm.setColorFilter(Color.argb(255, 0, 255, 0));
			usingLabel.setAlarm(!usingAlarm);
		}
		if (v == time) {
			// Toggle the time screen.
			if (timeScreenShown) {
				showFirst.startAnimation(disappear);
				showFirst.setVisibility(View.GONE);
				showSecond.startAnimation(appear);
				showSecond.setVisibility(View.VISIBLE);
			}
			else {
				showSecond.startAnimation(disappear);
				showSecond.setVisibility(View.GONE);
				showFirst.startAnimation(appear);
				showFirst.setVisibility(View.VISIBLE);
			}
			timeScreenShown = !timeScreenShown;
		}
	}

	/**
	 * Runs when delete is confirmed. It marks changesMade, removes the selected label from the
	 * working copy and the picker, then clears its id from the shared dates (set to 0), the shared
	 * shifts and, when opened from shifts, the temporary shifts.
	 */
	DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (usingLabel == null) return;
			changesMade = true;
			// Keep the id.
			int id = usingLabel.getId();
			// Remove the label itself.
			tempLabelHolder.remove(usingLabel);
			labelViewer.removeLabel();
			// Remove this label from all dates.
			for (int x = 0; x < dateInfoHolder.size(); x++) {
				dateInfo = dateInfoHolder.get(x);
				if (dateInfo == null ) continue;
				if (dateInfo.getLabelId() == id) dateInfo.setLabelId(0);
			}
			for (int x = 0; x < shiftHolder.getCount(); x++) {
				shift = shiftHolder.getShift(x);
				if (shift == null) continue;
				shift.removeLabel(id);
			}
			if (fromShifts) {
				for (int x = 0; x < tempHolder.getCount(); x++) {
					shift = tempHolder.getShift(x);
					if (shift == null) continue;
					shift.removeLabel(id);
				}				
			}
		}
	};
	
	/**
	 * Expects the layout written by getTimeText: two-digit hour at positions 0 and 1, minutes at 3
	 * and 4. Example: "07:30" followed by the pm string gives {19, 30}, and "12:05" followed by
	 * the am string gives {0, 5}. Text without a colon gives {0, 0}.
	 */
	int[] getTimeFromString(String in) {
		int[] result = new int[2];
		// Make sure not empty.
		if (!in.contains(":")) return result;
		String hour = in.substring(0,2);
		String minute = in.substring(3,5);
		// Convert from the 12 hour system if needed.
		result[0] = Integer.parseInt(hour);
		if (in.contains(getString(R.string.pm)))
			// 12 pm stays as 12.
			if (result[0] < 12) result[0] += 12;
		if (in.contains(getString(R.string.am)))
			if (result[0] == 12) result[0] = 0;
		result[1] = Integer.parseInt(minute);
		return result;
	}

	void timePick(TextView v, boolean is24) {
		timeLaunched = v;
		// The picker opens at the time now shown in the view.
		int time[] = getTimeFromString(v.getText().toString());
		TimePickerDialog get = new TimePickerDialog(this, timeListener, time[0], time[1], is24);
		get.setTitle(getString(R.string.event_selectTime));
		get.show();
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Only the label field saves on losing focus; the description is saved by done, selection
		// changes and the editor action.
		if (!hasFocus) {
			// Save the data as text.
			if (v == labelEdit) {
				if (usingLabel != null) usingLabel.setLabel(labelEdit.getText().toString());
				labelViewer.setLabelText(labelEdit.getText().toString());
				return;
			}
		}
		if (!hasFocus) return;
		// When an edit field gains focus, the cursor moves to the end of its text.
		if (v == labelEdit || v == descEdit) {
			EditText get = (EditText)v;
			get.setSelection(get.getText().toString().length());
			return;
		}
		// Any other registered view is one of the four time views, so gaining focus opens the time
		// picker, in the same way as a click.
		if (v != labelEdit) {
			TextView get = (TextView)v;
			if (get == hours) timePick(get,true);
			else timePick(get,is24hour);		
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// The seek bar position is passed straight to the colour picker, which reports back
		// through newColour.
		colourPicker.setI(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Not needed.
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Not needed.
	}

	@Override
	public void newBase(int base) {
		// Fired by BaseColour when a new base channel is chosen.
		colourPicker.setBase(base);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Must make sure current label exists & not still sorting out newly selected label.
		if (usingLabel == null) return false;
		// Check if keyboard next is pressed for label.
		if (actionId == EditorInfo.IME_ACTION_NEXT) {
			usingLabel.setLabel(v.getText().toString());
			labelViewer.setLabelText(v.getText().toString());
		}
		// Check if keyboard done is pressed for description.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			// Pressing done with an empty description copies the label text into it.
			if (v.getText().toString().isEmpty()) {
				usingLabel.setDescription(labelEdit.getText().toString());
				descEdit.setText(labelEdit.getText().toString());
			}
			else usingLabel.setDescription(v.getText().toString());
		}
		// Returning false lets the keyboard carry on with its own handling of the action.
		return false;
	}

	@Override
	public void newColour(int r, int g, int b) {
		// Colour changes are ignored while the picker is busy or no label is selected.
		if (labelViewer.busy()) return;
		if (usingLabel == null) return;
		labelViewer.setColour(Color.argb(255,r, g, b));
		usingLabel.setColour(r, g, b);
	}
	
	@Override
	public void onScrollChanged() {
	}
	

	/**
	 * In 12-hour form, 0 becomes 12 with the am text and 13 becomes 1 with the pm text, e.g. (13,
	 * 5) gives "01:05" plus a space and the pm string. In 24-hour form the numbers are zero-padded
	 * and nothing is added.
	 */
	String getTimeText(int hour, int minute, boolean is24) {
		String amPM = "";
		if (!is24) {
			amPM = " " + getString(R.string.am);
			if (hour >= 12) {
				amPM = " " + getString(R.string.pm);
				if (hour > 12) hour -= 12;
			}
			if (hour == 0) hour = 12;
		}
		return String.format("%02d:%02d", hour, minute) + amPM;
	}
}
