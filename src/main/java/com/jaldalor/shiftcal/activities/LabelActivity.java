/*
 * Lets the user edit the app's shift labels: name, description, colour, start, finish and alarm
 * times, and hours. onCreate copies the shared LabelHolder into tempLabelHolder, and the
 * LabelPickerVertical and the edit fields work on that copy. Done copies it back and returns -1
 * (RESULT_OK); Cancel drops it. Deleting a label also changes the shared DateInfoHolder and
 * ShiftHolder at once, which is why Cancel still returns -1 after a delete. Every time field opens
 * a TimePickerDialog that reports to the one timeListener, and the timeLaunched field tells it
 * which value to set.
 */
package com.jaldalor.shiftcal.activities;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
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

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.jaldalor.shiftcal.OverlayManager;
import com.jaldalor.shiftcal.R;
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

public class LabelActivity extends ComponentActivity implements TextView.OnEditorActionListener, SeekBar.OnSeekBarChangeListener, ColourPicker.OnNewColourListener,
        BaseColour.OnNewBaseListener, View.OnFocusChangeListener, View.OnClickListener, ViewTreeObserver.OnScrollChangedListener, View.OnLongClickListener, LabelPickerVertical.LabelEventListener{
/**
 * Maximum number of labels in the working copy. onCreate raises it to PRO_LABEL_LIMIT when the
 * "pro" extra is true.
 */
int LABEL_LIMIT = 50;
int PRO_LABEL_LIMIT = 150;
boolean proFeaturesActivated = false;
boolean is24hour = true;
boolean createNewLabelOnStartup = false;
/**
 * Set only by a confirmed delete. It makes Cancel report -1, because that delete has already
 * changed the shared holders.
 */
boolean changesMade = false;
/**
 * Flipped by the time button. When true, showFirst is visible and showSecond is hidden.
 */
boolean timeScreenShown = false;
/**
 * When true, tempHolder is loaded from ShiftHolder.getTempHolder(), and a delete also removes the
 * label id from those shifts.
 */
boolean fromShifts = false;
BaseColour baseColour;
SeekBar seekBar;
ColourPicker colourPicker;
ImageButton done, addLabel, cancel, time, deleteLabel, alarm;
LabelPickerVertical labelViewer;
TextView startTime, finishTime, hours, alarmTime, timeLaunched;
EditText labelEdit, descEdit;
LinearLayout showFirst, showSecond;
Animation appear, disappear;
VerticalScroller scrollView;
OverlayManager overlayManager;
/**
 * The label being edited, taken from tempLabelHolder. It stays null until the picker reports
 * LABEL_SELECTED, and most handlers return early while it is null.
 */
LabelData usingLabel;

/**
 * tempLabelHolder is the working copy and is set to null on Done or Cancel. mainLabelHolder is the
 * shared holder and is only written by copyLabels on Done.
 */
LabelHolder tempLabelHolder, mainLabelHolder;
DateInfo dateInfo;
DateInfoHolder dateInfoHolder = DateInfoHolder.getHolder();
ShiftHolder shiftHolder = ShiftHolder.getHolder(), tempHolder;
Shift shift;

/**
 * Read by the delayed startup task, so that no label is added after the activity has started
 * finishing.
 */
volatile boolean exiting = false;

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// If setOrientation returns false, onCreate stops here and none of the views or listeners are
	// set up.
	if (!Utils.setOrientation(this))
		return;
	EdgeToEdge.enable(this);
	setContentView(R.layout.label);

	overlayManager = new OverlayManager(this);

	// Back goes through the Cancel branch, so pressing Back throws away unsaved edits in the same
	// way.
	getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
		@Override
		public void handleOnBackPressed() {
			onClick(cancel);
		}
	});

	Intent intent = getIntent();
	createNewLabelOnStartup = intent.getBooleanExtra("newLabel", false);
	fromShifts = intent.getBooleanExtra("fromShifts", false);
	if(fromShifts) tempHolder = ShiftHolder.getTempHolder();
	proFeaturesActivated = intent.getBooleanExtra("pro", false);
	if(proFeaturesActivated) LABEL_LIMIT = PRO_LABEL_LIMIT;
	is24hour = intent.getBooleanExtra("is24hour", true);
	appear = AnimationUtils.loadAnimation(this, R.anim.appear);
	disappear = AnimationUtils.loadAnimation(this, R.anim.disappear);

	tempLabelHolder = new LabelHolder();
	mainLabelHolder = LabelHolder.getHolder();

	// Seeds three labels with ids 1 to 3 when the shared holder is empty. They are 08:00–20:00
	// (alarm 07:00), 20:00–08:00 (alarm 19:00) and a zeroed label. All have the alarm off, and the
	// first two have 12:00 hours.
	if(mainLabelHolder.getCount() == 0)
	for(int i = 0; i < 3; i++){
		LabelData newLabel = new LabelData();
		newLabel.setId(i + 1);
		if(i == 0){
			newLabel.setLabel(getString(R.string.label_default1));
			newLabel.setDescription(getString(R.string.label_defaultDesc1));
			newLabel.setColour(Color.rgb(100, 100, 255));
			newLabel.setStartTime(8, 0);
			newLabel.setFinishTime(20, 0);
			newLabel.setAlarmTime(7, 0);
			newLabel.setAlarm(false);
			newLabel.setHours(12, 0);
		}
		if(i == 1){
			newLabel.setLabel(getString(R.string.label_default2));
			newLabel.setDescription(getString(R.string.label_defaultDesc2));
			newLabel.setColour(Color.rgb(255, 0, 0));
			newLabel.setStartTime(20, 0);
			newLabel.setFinishTime(8, 0);
			newLabel.setAlarmTime(19, 0);
			newLabel.setAlarm(false);
			newLabel.setHours(12, 0);
		}
		if(i == 2){
			newLabel.setLabel(getString(R.string.label_default3));
			newLabel.setDescription(getString(R.string.label_default3));
			newLabel.setColour(Color.rgb(0, 255, 0));
			newLabel.setStartTime(0, 0);
			newLabel.setFinishTime(0, 0);
			newLabel.setAlarmTime(0, 0);
			newLabel.setAlarm(false);
			newLabel.setHours(0, 0);
		}
		mainLabelHolder.addLabel(newLabel);
	}
	// All later edits go to this copy until Done copies it back.
	copyLabels(mainLabelHolder, tempLabelHolder);

	// timePick sets timeLaunched before the dialog opens, and this listener uses it to pick the
	// field and the setter. For the start field, the alarm is set one hour earlier, with the hour
	// clamped at 0: 09:15 gives an alarm of 08:15, and 00:30 gives 00:30. The hours are then
	// recalculated from start and finish.
	timeListener = (timePicker, hour, minute) -> {
		if(usingLabel == null) return;

		// The hours field always uses 24-hour form, so 12 hours shows as "12:00" with no am or pm
		// suffix.
		if(timeLaunched == hours) timeLaunched.setText(getTimeText(hour, minute, true));
		else timeLaunched.setText(getTimeText(hour, minute, is24hour));

		if(timeLaunched == startTime) {
			usingLabel.setStartTime(hour, minute);
			hour--;
			if(hour < 0) hour = 0;
			usingLabel.setAlarmTime(hour, minute);
			alarmTime.setText(getTimeText(hour, minute, is24hour));
			usingLabel.calculateHours();
			hours.setText(getTimeText(usingLabel.getHour(), usingLabel.getMinute(), true));
		}
		if(timeLaunched == finishTime) {
			usingLabel.setFinishTime(hour, minute);
			usingLabel.calculateHours();
			hours.setText(getTimeText(usingLabel.getHour(), usingLabel.getMinute(), true));
		}
		if(timeLaunched == alarmTime) usingLabel.setAlarmTime(hour, minute);
		if(timeLaunched == hours) usingLabel.setHours(hour, minute);

	};

	LinearLayout labelLayout = findViewById(R.id.labelLayout);
	WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
	windowInsetsController.setAppearanceLightStatusBars(false);
	// Pads the layout by the system bar and display cutout insets and consumes them, so child
	// views get no further insets.
	ViewCompat.setOnApplyWindowInsetsListener(labelLayout, (view, windowInsets) -> {
		Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
		view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
		return WindowInsetsCompat.CONSUMED;
	});

	seekBar = findViewById(R.id.seekbar);
	seekBar.setOnSeekBarChangeListener(this);

	baseColour = findViewById(R.id.baseColour);
	baseColour.setOnNewBaseListener(this);

	colourPicker = findViewById(R.id.colourPicker);
	colourPicker.setOnNewColourListener(this);

	finishTime = findViewById(R.id.finishTime);
	finishTime.setOnFocusChangeListener(this);
	finishTime.setOnClickListener(this);

	startTime = findViewById(R.id.startTime);
	startTime.setOnFocusChangeListener(this);
	startTime.setOnClickListener(this);

	alarmTime = findViewById(R.id.alarm);
	alarmTime.setOnFocusChangeListener(this);
	alarmTime.setOnClickListener(this);

	hours = findViewById(R.id.hours);
	hours.setOnFocusChangeListener(this);
	hours.setOnClickListener(this);

	labelViewer = findViewById(R.id.labelViewer);
	labelViewer.setOnLongClickListener(this);
	labelViewer.setLabelEventListener(this);

	scrollView = findViewById(R.id.scrollView);
	scrollView.getViewTreeObserver().addOnScrollChangedListener(this);

	showFirst = findViewById(R.id.showFirst);
	showSecond = findViewById(R.id.showSecond);
	time = findViewById(R.id.menu);
	alarm = findViewById(R.id.button1);
	done = findViewById(R.id.done);
	done.setOnClickListener(this);
	cancel = findViewById(R.id.cancel);
	cancel.setOnClickListener(this);
	time.setOnClickListener(this);
	alarm.setOnClickListener(this);
	// The time button is shown only with pro features. In tablet mode it is hidden too, and with
	// pro the showFirst pane is shown directly instead.
	if(!proFeaturesActivated){
		time.setVisibility(View.GONE);
	}
	if(Utils.tabletMode(this)){
		time.setVisibility(View.GONE);
		if(proFeaturesActivated) showFirst.setVisibility(View.VISIBLE);
	}

	addLabel = findViewById(R.id.add);
	addLabel.setOnClickListener(this);
	labelEdit = findViewById(R.id.labelEdit);
	labelEdit.setOnEditorActionListener(this);
	labelEdit.setOnFocusChangeListener(this);
	descEdit = findViewById(R.id.descEdit);
	descEdit.setOnEditorActionListener(this);
	descEdit.setOnFocusChangeListener(this);
	deleteLabel = findViewById(R.id.discard);
	deleteLabel.setOnClickListener(this);

	Animation animation = AnimationUtils.loadAnimation(this, R.anim.new_label_pulse);

	labelViewer.useData(tempLabelHolder);
	// After a pulse on the add button and a 500 ms delay, selects the last label (if under the
	// limit) and then acts as if add were clicked.
	if(createNewLabelOnStartup){
		addLabel.startAnimation(animation);

		Handler handler = new Handler();
		handler.postDelayed(() -> {
			if(exiting) return;
			if(tempLabelHolder != null)
            if (tempLabelHolder.getCount() < LABEL_LIMIT) labelViewer.selectLastLabel();
			onClick(addLabel);
		}, 500);

	}
}

@Override
public boolean dispatchTouchEvent(MotionEvent ev){
	// Passes the raw screen coordinates of every touch to the overlay manager before normal
	// dispatch.
	if(overlayManager != null) overlayManager.updateXY(ev.getRawX(), ev.getRawY());
	return super.dispatchTouchEvent(ev);
}

private void log(String data){
}

/**
 * Clears the destination, then adds a copy of each source label in index order. If either holder
 * is null, nothing happens. It runs main to temp at startup and temp to main on Done.
 */
private void copyLabels(LabelHolder from, LabelHolder to){
	if(from == null || to == null) return;
	to.clear();
	int size = from.getCount();
	for(int i = 0; i < size; i++) to.addLabel(from.copyLabel(i));
}

/**
 * Makes one channel 255 and the other two random values from 0 to 254. For example, option 1 with
 * 40 and 200 gives (40, 255, 200).
 */
private int brightColour(Random random){
	int negative = random.nextInt(255), positive = random.nextInt(255);
	int option = random.nextInt(2);
	if(option == 0) return Color.argb(255, 255, negative, positive);
	if(option == 1) return Color.argb(255, negative, 255, positive);
	else return Color.argb(255, negative, positive, 255);
}

@Override
public boolean onLongClick(View v){
	scrollView.setScrollable(false);
	return false;
}

@Override
public void labelEvent(int event, int position, int id){

	if(event == LabelPickerVertical.LABEL_DROPPED) scrollView.setScrollable(true);
	if(event == LabelPickerVertical.LABEL_HELD) scrollView.setScrollable(false);
	if(event == LabelPickerVertical.SCROLL_BOTTOM) scrollView.fullScroll(View.FOCUS_DOWN);
	if(event == LabelPickerVertical.SCROLL_DOWN) scrollView.scrollBy(0, 10);
	if(event == LabelPickerVertical.SCROLL_UP) scrollView.scrollBy(0, -10);
	if(event != LabelPickerVertical.LABEL_SELECTED) return;

	//Save current label
	if(usingLabel != null){
		usingLabel.setLabel(labelEdit.getText().toString());
		labelViewer.setLabelTextById(usingLabel.getId(), labelEdit.getText().toString());
		usingLabel.setDescription(descEdit.getText().toString());
	}

	//Use new label
	if(tempLabelHolder != null) usingLabel = tempLabelHolder.findLabelById(id);
	if(usingLabel == null) return;
	labelEdit.setText(usingLabel.getLabel());
	labelEdit.setSelection(labelEdit.getText().toString().length());
	descEdit.setText(usingLabel.getDescription());
	descEdit.setSelection(descEdit.getText().toString().length());

	// Maps the colour back to the base buttons and the seek bar. The strictly largest channel
	// chooses the base and the seek bar value, so (255, 40, 200) gives base 0 and progress 255.
	// When the two top channels tie below a third, as in (255, 255, 0), no branch matches and the
	// earlier base and progress remain. Three equal channels give base 3.
	int colour = usingLabel.getColour(), red = Color.red(colour), green = Color.green(colour),
			blue = Color.blue(colour);

	if(red > green && red > blue){
		baseColour.setBase(0);
		seekBar.setProgress(red);
	}
	if(green > red && green > blue){
		baseColour.setBase(1);
		seekBar.setProgress(green);
	}
	if(blue > red && blue > green){
		baseColour.setBase(2);
		seekBar.setProgress(blue);
	}
	if(green == blue && red == blue)
		baseColour.setBase(3);

	startTime.setText(getTimeText(usingLabel.getStartHour(), usingLabel.getStartMinute(), is24hour));
	finishTime.setText(getTimeText(usingLabel.getFinishHour(), usingLabel.getFinishMinute(), is24hour));
	hours.setText(getTimeText(usingLabel.getHour(), usingLabel.getMinute(), true));
	alarmTime.setText(getTimeText(usingLabel.getAlarmHour(), usingLabel.getAlarmMinute(), is24hour));

	// The alarm button is tinted green while the label's alarm is on.
	if(!usingLabel.alarmSet()) alarm.setColorFilter(null);
	else alarm.setColorFilter(Color.argb(255, 0, 255, 0));
}

/**
 * Runs when a delete is confirmed. It removes the label from the working copy and from the picker,
 * sets every date entry with that label id to 0, and removes the id from each shift in the shared
 * holder, and also in tempHolder when fromShifts is set.
 */
DialogInterface.OnClickListener positiveListener  = new DialogInterface.OnClickListener() {
	@Override
	public void onClick(DialogInterface dialog, int which){ //Yes
		if(usingLabel == null) return;
		changesMade = true;
		int id = usingLabel.getId();
		tempLabelHolder.remove(usingLabel);
		labelViewer.removeLabel();

		for(int i = 0; i < dateInfoHolder.size(); i++){
			dateInfo = dateInfoHolder.get(i);
			if(dateInfo != null) if(dateInfo.getLabelId() == id) dateInfo.setLabelId(0);
		}

		for(int i = 0; i < shiftHolder.getCount(); i++){
			shift = shiftHolder.getShift(i);
			if(shift != null) shift.removeLabel(id);
		}

		if(fromShifts) for(int i = 0 ; i < tempHolder.getCount(); i++){
			shift = tempHolder.getShift(i);
			if(shift != null) shift.removeLabel(id);
		}

	}
};

@Override
public void onClick(View v) {
	// Ignored while the picker is busy. The working copy is dropped without being copied back.
	if(v == cancel){
        if (labelViewer.busy()) return;
		exiting = true;
		tempLabelHolder = null;
		if(changesMade) setResult(-1);
		else setResult(0);
		finish();
	}

	// Text is normally stored only when focus leaves the field or on an IME action, so both fields
	// are saved here before the copy back.
	if(v == done){
        if (labelViewer.busy()) return;
		if(usingLabel != null){
			usingLabel.setDescription(descEdit.getText().toString());
			usingLabel.setLabel(labelEdit.getText().toString());
		}
		exiting = true;
		copyLabels(tempLabelHolder, mainLabelHolder);
		tempLabelHolder = null;
		setResult(-1);
		finish();
	}

	//addLabel
	if(v == addLabel) {
        if (labelViewer.busy()) return;
        if (tempLabelHolder != null)
            if (tempLabelHolder.getCount() >= LABEL_LIMIT) {
                Toast.makeText(this, R.string.label_tooMany, Toast.LENGTH_SHORT).show();
                return;
            }

        Random random = new Random();
        int newId = tempLabelHolder.getNextAvailableId();
        int newColour = brightColour(random);
        LabelData newLabel = new LabelData();
        newLabel.setId(newId);
        newLabel.setLabel("");
        newLabel.setDescription("");
        newLabel.setColour(newColour);
        newLabel.setStartTime(0, 0);
        newLabel.setFinishTime(0, 0);
        newLabel.setHours(0, 0);
        newLabel.setAlarmTime(0, 0);
        newLabel.setAlarm(false);
        tempLabelHolder.addLabel(newLabel);

        labelViewer.createNewLabel(newId, newColour, "");
    }

	//deleteLabel
	if(v == deleteLabel){
        if (tempLabelHolder == null) return;
		if (tempLabelHolder.getSize() <= 1) {
			Toast.makeText(this, R.string.label_noDelete, Toast.LENGTH_SHORT).show();
			return;
		}

        if (labelViewer.busy()) return;
		if(usingLabel == null) return;

		String title = getString(R.string.label_delete) + " - " + usingLabel.getLabel() + "?";
		String message = getString(R.string.label_deleteMessage);
		new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(message)
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {//No
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.setPositiveButton(android.R.string.ok, positiveListener)
			.create()
			.show();
	}

	// The hours field always uses a 24-hour picker, and the clock fields follow is24hour.
	if(v == finishTime) timePick((TextView) v, is24hour);
	if(v == startTime) timePick((TextView) v, is24hour);
	if(v == hours) timePick((TextView) v, true);
	if(v == alarmTime) timePick((TextView) v, is24hour);
	// The tint is chosen from the state before the flip, so it matches the new state.
	if(v == alarm){ if(usingLabel == null) return;
		if(usingLabel.alarmSet()) alarm.setColorFilter(null);
		else alarm.setColorFilter(Color.argb(255, 0, 255, 0));
		usingLabel.setAlarm(!usingLabel.alarmSet());
	}

	if(v == time){
		if(timeScreenShown){
			showFirst.startAnimation(disappear);
			showFirst.setVisibility(View.GONE);
			showSecond.startAnimation(appear);
			showSecond.setVisibility(View.VISIBLE);
		}else{
			showSecond.startAnimation(disappear);
			showSecond.setVisibility(View.GONE);
			showFirst.startAnimation(appear);
			showFirst.setVisibility(View.VISIBLE);
		}
		timeScreenShown = !timeScreenShown;
	}
}

@Override
public void onScrollChanged(){ }

/**
 * Expects the "HH:MM" form with an optional am or pm suffix, as produced by getTimeText, and reads
 * fixed positions 0–1 and 3–4. Text without a colon gives {0, 0}. "07:30" with the pm suffix gives
 * {19, 30}, and "12:15" with the am suffix gives {0, 15}.
 */
int[] getTimeFromString(String startTime){
	int[] time = new int[2];
	if(!startTime.contains(":")) return time;
	String parseHour = startTime.substring(0, 2),
		parseMinute = startTime.substring(3, 5);
	time[0] = Integer.parseInt(parseHour);
	if(startTime.contains(getString(R.string.pm))) if(time[0] < 12) time[0] += 12;
	if(startTime.contains(getString(R.string.am))) if(time[0] == 12) time[0] = 0;
	time[1] = Integer.parseInt(parseMinute);
	return time;
}

TimePickerDialog.OnTimeSetListener timeListener;

/**
 * Records which field opened the picker, then seeds the dialog with the time parsed from that
 * field's text.
 */
void timePick(TextView v, boolean is24hour){
	timeLaunched = v;
	int[] parsedTime = getTimeFromString(v.getText().toString());
	TimePickerDialog timePicker = new TimePickerDialog(this, timeListener, parsedTime[0], parsedTime[1], is24hour);
	timePicker.setTitle(getString(R.string.event_selectTime));
	timePicker.show();
}

@Override
public void onFocusChange(View v, boolean focus) {
	if (!focus && v == labelEdit) {
        if (usingLabel != null) usingLabel.setLabel(labelEdit.getText().toString());
		labelViewer.setLabelText(labelEdit.getText().toString());
	}
	if(focus && (v == labelEdit || v == descEdit)){
		EditText editText = (EditText) v;
		editText.setSelection(editText.getText().toString().length());
	}else if(focus){
		TextView tv = (TextView) v;
		if(tv == hours) timePick(tv, true);
		else timePick(tv, is24hour);
	}
}

@Override
public void newBase(int base
) {
	colourPicker.setBase(base);
}

@Override
public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
	colourPicker.setI(progress);
}

@Override
public void onStartTrackingTouch(SeekBar seekBar){	}

@Override
public void onStopTrackingTouch(SeekBar seekBar){	}

@Override
public void newColour(int r, int g, int b) {
    if (labelViewer.busy()) return;
    if (usingLabel == null) return;
    labelViewer.setColour(Color.argb(255, r, g, b));
    usingLabel.setColour(r, g, b);
}

@Override
public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	if(usingLabel == null) return false;
	if (actionId == EditorInfo.IME_ACTION_NEXT){
		usingLabel.setLabel(v.getText().toString());
		labelViewer.setLabelText(v.getText().toString());
	}
	if (actionId == EditorInfo.IME_ACTION_DONE){
		boolean useShort = v.getText().toString().isEmpty();
		if(useShort){
			usingLabel.setDescription(labelEdit.getText().toString());
			descEdit.setText(labelEdit.getText().toString());
		}else usingLabel.setDescription(v.getText().toString());
	}
	return false;
}

/**
 * In 12-hour form, hour 0 becomes 12 with am, 12 stays 12 with pm, and 13 becomes 1 with pm, so
 * (13, 5, false) gives "01:05" plus the pm string. The zero padding keeps the fixed positions that
 * getTimeFromString relies on.
 */
String getTimeText(int hour, int minute, boolean is24hour){
	String am = "";
	if (!is24hour){
		am = " " + getString(R.string.am);
		if(hour >= 12){
			am = " " + getString(R.string.pm);
			if(hour > 12) hour -= 12;
		}
		if(hour == 0) hour = 12;
	}
	return String.format("%02d:%02d", hour, minute) + am;
}
}
