/*
 * Edits the data kept for one date: public-holiday flag and text, pay-day flag, a shift label
 * picked from a spinner, a signed minute adjustment to that label's hours, and the date's events,
 * or in classic view a single comment stored as the first event's title. onCreate reads settings
 * and the date from the intent, takes the existing DateInfo from the shared holder or builds a new
 * one marked for adding, and fills the views. Edits live in fields and the DateDisplay preview
 * until done is pressed, which writes them into the DateInfo and reports through the activity
 * result whether anything changed. Event creation and editing go to EditEventActivity with request
 * code 100, and the event list is reloaded whenever it returns.
 */
package com.jaldalor.shiftcal;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.jaldalor.shiftcal.data.DateInfo;
import com.jaldalor.shiftcal.data.DateInfoHolder;
import com.jaldalor.shiftcal.data.Event;
import com.jaldalor.shiftcal.data.EventHolder;
import com.jaldalor.shiftcal.data.EventId;
import com.jaldalor.shiftcal.data.LabelData;
import com.jaldalor.shiftcal.data.LabelHolder;
import com.jaldalor.shiftcal.views.DateDisplay;
import com.jaldalor.shiftcal.views.EventList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/*
 * Allows the user to view and edit data attached to a date
 * This includes events, shift labels, comments, hours,
 * whether the date is a public holiday and whether the date is pay day
 */

public class DateDetailActivity extends Activity implements
		AdapterView.OnItemSelectedListener, EventList.EventPickedListener,
		View.OnClickListener, TextView.OnEditorActionListener{

	String TAG = "EventActivity";

	ArrayList<Event> list;
	/**
	 * Parallel to list: getEvents fills both, so the entry at index i holds the holder id of the
	 * event at list index i.
	 */
	ArrayList<EventId> idList = new ArrayList<>();
	ArrayList<String> labelList = new ArrayList<String>();
	ArrayAdapter<String> adapter;
	EventHolder eventHolder;
	DateInfoHolder dateInfoHolder = DateInfoHolder.getHolder();
	LabelHolder labelHolder = LabelHolder.getHolder();
	EventList eventList;
	EditText editText;
	EditText commentsText;
	ImageButton done;
	ImageButton cancel;
	Button create;
	Button payDay;
	Button publicHoliday;
	TextView dateText;
	TextView hoursText;
	DateInfo dateInfo;
	DateDisplay dateDisplay;
	Spinner spinner;
	LinearLayout hoursLayout;
	LinearLayout hoursAdjustLayout;
	Button hoursButton;
	EditText hoursEditText;
	EditText minutesEditText;
	int year;
	int yearFrom;
	int month;
	int monthFrom;
	int date;
	int dateFrom;
	/**
	 * Colour given to new comment events; updated from EditEventActivity results and handed back
	 * to the caller on exit.
	 */
	int lastEventColour;
	Event event;
	Calendar workCal = Calendar.getInstance();
	Locale locale = Locale.getDefault();
	boolean selected;
	/**
	 * Set only when no DateInfo existed for the date; done then adds the new one to the holder,
	 * and only if it is valid.
	 */
	boolean addRequired = false;
	boolean pubHol;
	boolean payD;
	boolean proFeaturesActivated = false;
	boolean is24hour = true;
	boolean classicView = false;
	boolean showLabels = true;
	String startComment = "";
	/**
	 * Signed minutes added to the label's length; the sign is shown on hoursButton while the edit
	 * fields show only the magnitude.
	 */
	int minAdjust = 0;
	/**
	 * Baseline read at start so done can tell whether the adjustment changed.
	 */
	int startMinAdjust = 0;
	int labelMinutes = 0;
	/**
	 * Decides between RESULT_OK with the colour and RESULT_CANCELED in exitActivity.
	 */
	boolean changesMade = false;
	/**
	 * Spinner position: 0 is the blank entry and a position n above 0 maps to label index n - 1.
	 */
	int pos = 0;
	int startPos = 0;
	char payDaySymbol;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.date_detail);
		setFinishOnTouchOutside(false);
		commentsText = (EditText) findViewById(R.id.dateDetailComments);
		spinner = (Spinner) findViewById(R.id.dateDetailSpinner);
		hoursLayout = (LinearLayout) findViewById(R.id.dateDetailHoursLayout);
		hoursAdjustLayout = (LinearLayout) findViewById(R.id.dateDetailAdjustLayout);
		hoursButton = (Button) findViewById(R.id.dateDetailHoursButton);
		hoursButton.setOnClickListener(this);
		hoursText = (TextView) findViewById(R.id.dateDetailHoursText);
		hoursEditText = (EditText) findViewById(R.id.dateDetailHoursAdjust);
		hoursEditText.setOnEditorActionListener(this);
		minutesEditText = (EditText) findViewById(R.id.dateDetailMinutesAdjust);
		minutesEditText.setOnEditorActionListener(this);
		payDay = (Button) findViewById(R.id.payDay);
		payDay.setOnClickListener(this);
		dateDisplay = (DateDisplay) findViewById(R.id.dateDisplay);
		publicHoliday = (Button) findViewById(R.id.publicHoliday);
		publicHoliday.setOnClickListener(this);
		eventList = (EventList) findViewById(R.id.eventList);
		eventList.setEventPickedListener(this);
		editText = (EditText) findViewById(R.id.editText);
		dateText = (TextView) findViewById(R.id.textLarge);
		done = (ImageButton) findViewById(R.id.dateDetailDone);
		done.setOnClickListener(this);
		cancel = (ImageButton) findViewById(R.id.dateDetailCancel);
		cancel.setOnClickListener(this);
		create = (Button) findViewById(R.id.createEvent);
		create.setOnClickListener(this);
		eventHolder = EventHolder.getHolder();

		Intent startIntent = getIntent();
		selected = startIntent.getBooleanExtra("selected", false);
		is24hour = startIntent.getBooleanExtra("is24hour", true);
		classicView = startIntent.getBooleanExtra("classicView", false);
		lastEventColour = startIntent.getIntExtra("lastEventColour",
				Color.CYAN);
		showLabels = startIntent.getBooleanExtra("showLabels", true);
		
		if (classicView) {
			commentsText.setVisibility(View.VISIBLE);
			eventList.setVisibility(View.GONE);
			create.setVisibility(View.GONE);
		}

		eventList.set24hour(is24hour);

		// With a selected range the shown date comes from the "To" extras; the start date is kept
		// only to pass on to EditEventActivity.
		if (selected) {
			yearFrom = startIntent.getIntExtra("year", 0);
			monthFrom = startIntent.getIntExtra("month", 0);
			dateFrom = startIntent.getIntExtra("date", 0);
			year = startIntent.getIntExtra("yearTo", 0);
			month = startIntent.getIntExtra("monthTo", 0);
			date = startIntent.getIntExtra("dateTo", 0);
		} else {
			year = startIntent.getIntExtra("year", 0);
			month = startIntent.getIntExtra("month", 0);
			date = startIntent.getIntExtra("date", 0);
		}

		payDaySymbol = startIntent.getCharExtra("payDaySymbol", '!');

		proFeaturesActivated = startIntent.getBooleanExtra(
				"proFeaturesActivated", false);
		if (proFeaturesActivated) {
			hoursLayout.setVisibility(View.VISIBLE);
		} else {
			hoursLayout.setVisibility(View.GONE);
		}

		payDay.setText("" + payDaySymbol);
		dateDisplay.setPayDaySymbol(payDaySymbol);
		dateDisplay.setShowLabels(showLabels);

		// month is handed to Calendar.set below, so it follows Calendar's zero-based month
		// numbering.
		dateInfo = dateInfoHolder.get(year, month, date);
		int id = 0;

		if (dateInfo != null) {
			pubHol = dateInfo.isHoliday();
			if (pubHol) {
				editText.setText(dateInfo.getPublicHolidayString());
			}
			editVisibility();
			payD = dateInfo.isPayday();
			id = dateInfo.getLabelId();
		} else {
			dateInfo = new DateInfo();
			dateInfo.setDateInfo(year, month, date);
			addRequired = true;
		}

		dateDisplay.setDate(year, month, date);
		dateDisplay.setPayDay(payD);
		dateDisplay.setPublicHoliday(pubHol);
		dateDisplay.setLabelId(id);

		// Create text for date
		workCal.set(year, month, date);
		// Builds "weekday day month year" with the long weekday and short month names of the
		// default locale.
		String dayOfWeek = workCal.getDisplayName(Calendar.DAY_OF_WEEK,
				Calendar.LONG, locale);
		int dayOfMonth = workCal.get(Calendar.DATE);
		String monthOfYear = workCal.getDisplayName(Calendar.MONTH,
				Calendar.SHORT, locale);
		int y = workCal.get(Calendar.YEAR);

		String text;

		text = dayOfWeek + " " + dayOfMonth + " " + monthOfYear + " "
				+ y;

		dateText.setText(text);

		getEvents();

		// Without pro features minAdjust and startMinAdjust both stay 0, so done never records an
		// hours change.
		if (proFeaturesActivated) {
			getHoursData(dateInfo);
			setHours();
		}

		// The adapter must exist before setLabelList, which calls notifyDataSetChanged on it.
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item, labelList);
		spinner.setAdapter(adapter);
		setLabelList();
		// The + 1 skips the blank first entry that setLabelList inserts.
		pos = labelHolder.findPositionById(id) + 1;
		startPos = pos;
		spinner.setSelection(pos);
		// Attached after the initial selection; if it still fires for that position, pos is set to
		// the same value and no label change is seen.
		spinner.setOnItemSelectedListener(this);
	}

	/**
	 * Rebuilds the spinner entries with a blank first item, so choosing position 0 means no label.
	 */
	private void setLabelList() {
		labelList.clear();
		labelList.add(getString(R.string.common_blank));

		for (int i = 0; i < labelHolder.getCount(); i++) {
			LabelData label = labelHolder.getLabel(i);
			if (label != null) {
				labelList.add(label.getDescription());
			}
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Stores the adjustment as the baseline and turns the label's hours into minutes, e.g. 7 h 30
	 * gives 450; with no matching label the base is 0.
	 */
	private void getHoursData(DateInfo info) {
		if (info == null) {
			return;
		}

		minAdjust = info.getMinutesAdjust();
		startMinAdjust = minAdjust;
		int id = info.getLabelId();
		LabelData data = labelHolder.findLabelById(id);
		if (data != null) {
			labelMinutes = calculateMinutes(data.getHour(), data.getMinute());
		} else {
			labelMinutes = 0;
		}

	}

	/**
	 * Example: a base of 450 with an adjustment of -30 shows "7:00", while the edit fields show
	 * "0" and "30" with a "-" sign.
	 */
	private void setHours() {
		int total = labelMinutes + minAdjust;
		setTextFromMinutes(total);
		setEditFromMinutes(minAdjust);
	}

	/**
	 * Splits the magnitude into hours and two-digit minutes, e.g. -95 sets "-", "1" and "35".
	 */
	private void setEditFromMinutes(int m) {
		if (m < 0) {
			hoursButton.setText("-");
			m *= -1;
		} else {
			hoursButton.setText("+");
		}

		int h = 0;

		while (m >= 60) {
			h++;
			m -= 60;
		}

		hoursEditText.setText("" + h);

		if (m < 10) {
			minutesEditText.setText("0" + m);
		} else {
			minutesEditText.setText("" + m);
		}
	}

	/**
	 * Example: 125 gives "2:05"; a negative total skips the loop and is clamped to "0:00".
	 */
	private void setTextFromMinutes(int m) {
		StringBuilder builder = new StringBuilder();

		int h = 0;

		while (m >= 60) {
			h++;
			m -= 60;
		}
		if (h < 0) {
			h = 0;
		}

		if (m < 0) {
			m = 0;
		}

		builder.append(h);
		builder.append(":");

		if (m < 10) {
			builder.append("0");
		}

		builder.append(m);

		hoursText.setText(builder.toString());
	}

	private void editVisibility() {
		if (pubHol) {
			editText.setVisibility(View.VISIBLE);
		} else {
			editText.setVisibility(View.GONE);
		}
	}

	/**
	 * In classic view the comment is the title of the day's first event: a non-blank comment
	 * renames it or creates a new all-day event, and a blank comment removes the existing one from
	 * the holder.
	 */
	private void storeCommentAsEvent() {
		boolean blank = false;
		if (commentsText.getText().toString().trim().length() == 0) {
			blank = true;
		}

		if (list.size() > 0) {
			Event e = list.get(0);
			if (e != null) {
				e.setTitle(commentsText.getText().toString());
				if (blank) {
					// idList index 0 pairs with list index 0, giving that event's holder id.
					int id = idList.get(0).getId();
					eventHolder.remove(id);
					eventHolder.sort();
				}
			}
		} else {
			if (blank) {
				return;
			}

			Event e = new Event();
			e.setTitle(commentsText.getText().toString());

			// Gives the new event a fixed 8:00 to 9:00 span on the date, marked all-day, with no
			// alarm and the last used colour.
			GregorianCalendar startCal = new GregorianCalendar(year, month,
					date, 8, 0, 0);
			long start = startCal.getTimeInMillis();
			e.setStartTime(start);
			startCal.set(year, month, date, 9, 0, 0);
			long finish = startCal.getTimeInMillis();
			e.setFinishTime(finish);
			e.setAllDay(true);
			e.setSameDay(true);
			e.setAlarmSet(false);
			e.setColour(lastEventColour);
			eventHolder.add(e);
			eventHolder.sort();
		}
	}

	/**
	 * The holder returns the date's events and fills idList with their ids; in classic view the
	 * first title also seeds the comment box and the baseline compared on done.
	 */
	private void getEvents() {
		list = eventHolder.getEvents(year, month, date, idList);
		eventList.setEvents(list, idList);

		if (classicView) {
			if (list.size() > 0) {
				Event e = list.get(0);
				if (e != null) {
					commentsText.setText(e.getTitle());
					startComment = e.getTitle();
				}
			}
		}
	}

	/**
	 * Events are reloaded on every return, whatever the result, since the edit screen works on the
	 * shared holder.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		getEvents();

		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 100) {
				if (data != null) {
					int colour = data.getIntExtra("lastEventColour", Color.CYAN);
					lastEventColour = colour;
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Reads the typed values first so they are kept, then flips the sign, e.g. 30 becomes -30.
		if (v == hoursButton) {
			getMinutesFromEdit();
			minAdjust = minAdjust * -1;

			if (minAdjust < 0) {
				hoursButton.setText("-");
			} else {
				hoursButton.setText("+");
			}

			setHours();
			return;
		}

		if (v == payDay) {
			changesMade = true;
			payD = !payD;
			dateDisplay.setPayDay(payD);
			return;
		}

		if (v == publicHoliday) {
			changesMade = true;
			pubHol = !pubHol;
			editVisibility();
			dateDisplay.setPublicHoliday(pubHol);
			return;
		}

		if (v == done) {
			// Commits typed hours and minutes into minAdjust before it is compared with the
			// baseline.
			if (proFeaturesActivated){
				getMinutesFromEdit();
			}

			if (pos != startPos) {
				changesMade = true;
				int id = getIdFromPos(pos);
				dateInfo.setLabelId(id);
			}

			if (startMinAdjust != minAdjust) {
				changesMade = true;
				dateInfo.setMinutesAdjust(minAdjust);
			}

			if (classicView) {
				if (!commentsText.getText().toString().equals(startComment)) {
					changesMade = true;
					storeCommentAsEvent();
				}
			}

			// Both flags are always written; changesMade for them is set only by their toggle
			// buttons.
			dateInfo.setHoliday(pubHol);
			dateInfo.setPayday(payD);
			if (pubHol) {
				dateInfo.getPublicHolidayString();
				// Blank holiday text leaves the stored holiday string unchanged.
				if (!"".equals(editText.getText().toString().trim())) {
					changesMade = true;
					dateInfo.setPublicHolidayString(editText.getText()
							.toString().trim());
				}
			}
			if (addRequired) {
				if (dateInfo.isValid()) {
					dateInfoHolder.add(dateInfo);
				}
			}
			exitActivity();
			return;
		}

		// Field edits are dropped, but changesMade may already be true from opening an event,
		// giving RESULT_OK.
		if (v == cancel) {
			exitActivity();
			return;
		}

		int index = 0;

		if (v == create) {
			changesMade = true;

			// Appends a blank event to the holder and passes its index, count - 1, with the new
			// flag set.
			event = new Event();
			eventHolder.add(event);
			int pos = eventHolder.getCount() - 1;
			index = pos;
		}

		// Fall through to here only if create is pressed
		startEventActivity(true, index);
	}

	private void exitActivity() {
		if (changesMade) {
			Intent replyIntent = new Intent();
			replyIntent.putExtra("lastEventColour", lastEventColour);
			setResult(RESULT_OK, replyIntent);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	/**
	 * Passes the display settings, the event index and the date or range; request code 100 is the
	 * one onActivityResult checks.
	 */
	private void startEventActivity(boolean newEvent, int index) {
		Intent startEvent = new Intent(this, EditEventActivity.class);
		startEvent.putExtra("is24hour", is24hour);
		startEvent.putExtra("eventIndex", index);
		startEvent.putExtra("selected", selected);
		startEvent.putExtra("new", newEvent);
		startEvent.putExtra("lastEventColour", lastEventColour);
		if (selected) {
			startEvent.putExtra("yearFrom", yearFrom);
			startEvent.putExtra("monthFrom", monthFrom);
			startEvent.putExtra("dateFrom", dateFrom);
			startEvent.putExtra("year", year);
			startEvent.putExtra("month", month);
			startEvent.putExtra("date", date);
		} else {
			startEvent.putExtra("year", year);
			startEvent.putExtra("month", month);
			startEvent.putExtra("date", date);
		}
		startActivityForResult(startEvent, 100);
	}

	@Override
	public void eventPicked(int index) {
		changesMade = true;
		int pos = idList.get(index).getId();
		startEventActivity(false, pos);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Done on either field commits the value; returning false lets the default editor action
		// still run.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			if (v == hoursEditText) {
				getMinutesFromEdit();
				return false;
			}

			if (v == minutesEditText) {
				getMinutesFromEdit();
				return false;
			}
		}

		// If the code flows through to here, there is no need to consume the
		// input
		return false;
	}

	/**
	 * The fields hold only the magnitude, so the sign is taken from the current adjustment, e.g.
	 * "1" and "75" with a negative adjustment give -(60 + 59) = -119.
	 */
	private void getMinutesFromEdit() {
		boolean negative = false;

		if (minAdjust < 0) {
			negative = true;
		}

		String hText = hoursEditText.getText().toString();
		String mText = minutesEditText.getText().toString();

		minAdjust = getNumberFromText(hText, 24) * 60
				+ getNumberFromText(mText, 59);

		if (negative) {
			minAdjust *= -1;
		}

		setHours();
	}

	/**
	 * Non-numeric text counts as 0 and values above max are capped to max.
	 */
	private int getNumberFromText(String text, int max) {
		int number;
		try {
			number = Integer.parseInt(text);
		} catch (NumberFormatException ne) {
			number = 0;
		}
		if (number > max) {
			return max;
		}
		return number;
	}

	/**
	 * Returns 0, meaning no label, for the blank entry or when no label is at that index.
	 */
	private int getIdFromPos(int pos) {
		if (pos > 0) {
			LabelData data = labelHolder.getLabel(pos - 1);
			if (data != null) {
				return data.getId();
			}
		}

		return 0;
	}

	/**
	 * Only records the position and previews the label; the DateInfo changes only on done.
	 */
	@Override
	public void onItemSelected(AdapterView<?> adapter, View view, int pos,
			long id) {
		this.pos = pos;
		int number = getIdFromPos(pos);
		dateDisplay.setLabelId(number);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Example: 8 hours and 30 minutes give 510.
	 */
	private int calculateMinutes(int h, int m) {
		int total = m;

		total += h * 60;

		return total;
	}
}
