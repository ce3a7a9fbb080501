/*
 * Lets the user pick a start month and a span of one to twelve months, then shares the shift
 * calendar by email, either as JPEG snapshots of an on-screen calendar or as a plain or HTML text
 * listing of each day's label and, optionally, its events. onCreate reads display options from the
 * launching Intent and the saved choices from preferences, wires the controls and clears old
 * attachments. Spinner, switch and date-picker changes start an AsyncUpdate that rebuilds the text
 * preview off the UI thread. The accept button saves the settings, calls sendEmail and finishes.
 * startYear, startMonth, months, subject and the scratch calendar cal are shared between the UI
 * thread and the background builders, so the builders and the date handler lock on the activity.
 */
package com.jaldalor.shiftcal;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.jaldalor.shiftcal.data.DateInfo;
import com.jaldalor.shiftcal.data.DateInfoHolder;
import com.jaldalor.shiftcal.data.Event;
import com.jaldalor.shiftcal.data.EventHolder;
import com.jaldalor.shiftcal.data.EventId;
import com.jaldalor.shiftcal.data.LabelData;
import com.jaldalor.shiftcal.data.LabelHolder;
import com.jaldalor.shiftcal.utils.Utils;
import com.jaldalor.shiftcal.views.CalendarView;
import com.jaldalor.shiftcal.views.NameBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class EmailCalendarActivity extends Activity implements
		SeekBar.OnSeekBarChangeListener,AdapterView.OnItemSelectedListener,
		View.OnClickListener, CalendarView.CalendarEventListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Preferences private to this activity, holding includeEvents, spinnerPosition and
	 * monthSpinnerPosition between launches.
	 */
	SharedPreferences prefs;

	/**
	 * When false, event times in the text are written on a 12-hour clock with am/pm strings.
	 */
	boolean is24hour = true;
	/**
	 * True for the plain-text format (format spinner position 1), false for HTML (position 2);
	 * read by AsyncUpdate and sendEmailText.
	 */
	boolean plain = false;

	LinearLayout imageLayout;
	LinearLayout textLayout;
	TextView text;
	TextView htmlWarn;
	TextView qualityText;
	SeekBar seekBar;
	ProgressBar progress;
	TextView textView;
	NameBar nameBar;
	CalendarView calView;
	ImageButton done;
	ImageButton cancel;
	Spinner spinner;
	Spinner monthSpinner;
	Switch emailEventsSwitch;
	ArrayAdapter<String> adapter;
	ArrayAdapter<String> monthAdapter;
	/**
	 * The adapters wrap these same list objects, so setList refills them in place and then
	 * notifies the adapters.
	 */
	ArrayList<String> adapterList = new ArrayList<>();
	ArrayList<String> monthString = new ArrayList<>();

	/**
	 * The start is always the first of a month; the end fields are derived by getEnd from the
	 * start and months.
	 */
	int startDate;
	int startYear;
	int startMonth;

	int endDate;
	int endYear;
	int endMonth;

	boolean showNextPrev = true;
	/**
	 * True while the format spinner is at position 0; sendEmail uses it to choose between image
	 * and text.
	 */
	boolean showImage = true;
	boolean classicView = false;
	boolean showLabels = true;

	/**
	 * dateInfo, labelData and event are reused as scratch values by the builders, once per day.
	 */
	DateInfoHolder dateHolder = DateInfoHolder.getHolder();
	DateInfo dateInfo;
	LabelHolder labels = LabelHolder.getHolder();
	LabelData labelData;
	EventHolder eventHolder = EventHolder.getHolder();
	Event event;
	/**
	 * Scratch calendar that turns an event's start and finish millis into hour and minute.
	 */
	Calendar workCal = new GregorianCalendar();

	/**
	 * Number of months to include, from 1 to 12; set to the month spinner position plus one.
	 */
	int months = 1;
	String subject = "";

	/**
	 * Shared scratch calendar; every user repositions it with set before reading it, because the
	 * previous caller leaves it on some other date.
	 */
	GregorianCalendar cal = new GregorianCalendar();
	/**
	 * here names months and weekdays in the text and multi-image subject; locale formats dateText.
	 */
	Locale here = Locale.getDefault();
	Locale locale;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If Utils.setOrientation returns false, onCreate stops before the layout is inflated, so
		// no view field is set.
		if(!Utils.setOrientation(this))
			return;

		setContentView(R.layout.email_calendar);

		prefs = getPreferences(0);

		progress = (ProgressBar) findViewById(R.id.emailProgress);

		emailEventsSwitch = (Switch) findViewById(R.id.emailCalendarEventsSwitch);
		// The saved state is restored before the listener is attached, so restoring it does not
		// trigger onCheckedChanged.
		emailEventsSwitch.setChecked(prefs.getBoolean("includeEvents", false));
		emailEventsSwitch.setOnCheckedChangeListener(this);

		imageLayout = (LinearLayout) findViewById(R.id.emailImageLayout);
		// Stays hidden until onItemSelected picks the image format.
		imageLayout.setVisibility(View.INVISIBLE);
		textLayout = (LinearLayout) findViewById(R.id.emailTextLayout);
		text = (TextView) findViewById(R.id.emailText);
		spinner = (Spinner) findViewById(R.id.emailSpinner);
		monthSpinner = (Spinner) findViewById(R.id.emailMonthSpinner);
		qualityText = (TextView) findViewById(R.id.emailTextQuality);
		htmlWarn = (TextView) findViewById(R.id.emailHtmlWarn);
		htmlWarn.setVisibility(View.GONE);
		seekBar = (SeekBar) findViewById(R.id.emailSeekBar);
		seekBar.setOnSeekBarChangeListener(this);

		locale = Locale.getDefault();

		Intent i = getIntent();
		int firstDay = i.getIntExtra("firstDay", Calendar.MONDAY);

		// Missing extras fall back to January 2013.
		startDate = 1;
		startMonth = i.getIntExtra("Month", 0);
		startYear = i.getIntExtra("Year", 2013);

		showNextPrev = i.getBooleanExtra("showNextPrev", true);
		is24hour = i.getBooleanExtra("is24hour", true);
		showLabels= i.getBooleanExtra("showLabels", true);
		classicView = i.getBooleanExtra("classicView", false);
		char paySymbol = i.getCharExtra("payDaySymbol", '@');

		Calendar startCal = Calendar.getInstance();
		startCal.set(startYear, startMonth, startDate);

		textView = (TextView) findViewById(R.id.emailCalendarStartDate);
		textView.setOnClickListener(this);

		// Initial subject; the text builders and sendEmailMultipleImage overwrite it later.
		subject = getString(R.string.email_subject) + " " + dateText(startCal);

		textView.setText(dateText(startCal));

		done = (ImageButton) findViewById(R.id.emailCalendarAccept);
		done.setOnClickListener(this);

		cancel = (ImageButton) findViewById(R.id.emailCalendarCancel);
		cancel.setOnClickListener(this);

		nameBar = (NameBar) findViewById(R.id.emailCalendarNameBar);
		nameBar.setFirstDay(firstDay);

		calView = (CalendarView) findViewById(R.id.emailCalendarView);
		calView.setShowLabels(showLabels);
		calView.setClassicView(classicView);
		calView.setShowNextPrev(showNextPrev);
		calView.setIncludeEvents(emailEventsSwitch.isChecked());
		calView.setFullDisplay(false);
		calView.setPayDaySymbol(paySymbol);
		calView.setFirstDay(firstDay);
		// calendarReady later moves the view to the chosen start month.
		calView.setCalendar(2013, 0);
		calView.setCalendarEventListener(this);
		calView.setColours();
		calView.setSingle(true);


		adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, adapterList);

		monthAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, monthString);

		// Must run after both adapters exist, since it notifies them.
		setList();
		monthSpinner.setAdapter(monthAdapter);
		// Clamped to the twelve month choices, so a stored 15 becomes 11, which means twelve
		// months.
		int startingPosition = prefs.getInt("monthSpinnerPosition", 0);
		if(startingPosition < 0 )
			startingPosition = 0;
		if(startingPosition > 11)
			startingPosition = 11;
		monthSpinner.setSelection(startingPosition);
		monthSpinner.setOnItemSelectedListener(this);

		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(this);
		// Clamped to the three formats: image, plain text, HTML.
		int startPosition = prefs.getInt("spinnerPosition", 0);
		if(startPosition < 0)
			startPosition = 0;
		if(startPosition > 2)
			startPosition = 2 ;
		spinner.setSelection(startPosition);

		// Removes attachments left by earlier sends.
		deleteCache();
	}

	/**
	 * Deletes each file in the cache's email folder and returns early if the folder does not
	 * exist; a failed delete is ignored so the rest are still tried.
	 */
	private void deleteCache() {
		File cacheDir = new File(getCacheDir(), "email");
		if(!cacheDir.exists())
			return;

		for(File f : cacheDir.listFiles()) {
			try {
				f.delete();
			} catch(Exception ignored) {}
		}
	}

	/**
	 * Fills the format list in spinner order (image, plain, HTML), which onItemSelected relies on.
	 * It then fills twelve month labels using the plural resource with counts 1 to 12.
	 */
	private void setList(){
		adapterList.clear();
		adapterList.add(getString(R.string.email_image));
		adapterList.add(getString(R.string.email_plainText));
		adapterList.add(getString(R.string.email_htmlText));

		monthString.clear();
		Resources res = getResources();
		for(int i = 1; i<=12; i++) {
			monthString.add(res.getQuantityString(R.plurals.months, i, i));
		}

		monthAdapter.notifyDataSetChanged();
		adapter.notifyDataSetChanged();
	}

	private String dateText(Calendar cal) {
		String rString = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, locale) + " " + cal.get(Calendar.YEAR);
		return  ""+rString;
	}


	/**
	 * Writes the bitmap as a JPEG into the cache's email folder, using the seek bar value (0 to
	 * 100) as quality. The mkdir result is ignored because the folder may already exist. On an
	 * IOException it returns null, and callers show an error toast. With an English locale, March
	 * 2014 gives "March 2014.jpg".
	 */
	public File generateFile(String name, Bitmap bm) {
		File cacheDir = new File(getCacheDir(), "email");
		cacheDir.mkdir();

		File file = new File(cacheDir, name);

		try {
			FileOutputStream fos = new FileOutputStream(file);
			bm.compress(Bitmap.CompressFormat.JPEG, seekBar.getProgress(), fos);
			fos.close();
		} catch(IOException e) {
			return null;
		}

		return file;
	}

	/**
	 * Image mode sends one snapshot when months is 1 and one snapshot per month otherwise; text
	 * mode sends a single body.
	 */
	private synchronized void sendEmail() {
		if(showImage) {
			if(months ==1) {
				sendEmailImage();
			} else {
				sendEmailMultipleImage();
			}

		} else {
			sendEmailText();
		}
	}

	/**
	 * Rebuilds the body on the calling thread with the switch's current value. Plain mode sends
	 * the raw string. HTML is turned into styled text with Html.fromHtml, using the mode argument
	 * on API 24 and above, where the one-argument form is deprecated.
	 */
	private void sendEmailText() {
		Intent emailText = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
		emailText.setType("message/rfc822");
		emailText.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		boolean includeEvents = emailEventsSwitch.isChecked();

		if(plain) {
			emailText.putExtra(Intent.EXTRA_TEXT,createEmail(false, includeEvents).toString());
		} else {
			CharSequence email = createHtml(false, includeEvents);

			if(Build.VERSION.SDK_INT >= 24) {
				emailText.putExtra(Intent.EXTRA_TEXT,Html.fromHtml((String) email, Html.FROM_HTML_MODE_LEGACY));
			} else {
				emailText.putExtra(Intent.EXTRA_TEXT,Html.fromHtml((String) email));
			}
		}
		// Set after the body is built, because createEmail and createHtml overwrite subject.
		emailText.putExtra(Intent.EXTRA_SUBJECT, subject);
		try {
			startActivity(emailText);
		} catch(Exception e) {
			// Reached when no installed app accepts the send Intent.
			Toast.makeText(this,R.string.error_problem, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Snapshots the views as they are now and attaches the result through a FileProvider content
	 * URI. The read-grant flag lets the receiving app open it.
	 */
	private void sendEmailImage() {
		Bitmap result = constructBitmap();

		Intent sendIntent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
		sendIntent.setType("message/rfc822");
		sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

		// cal is reset to the start month, because its last user may have left it elsewhere.
		cal.set(startYear, startMonth, 1);
		File file = generateFile(dateText(cal)+".jpg", result);

		if(file == null) {
			Toast.makeText(this,R.string.error_problem, Toast.LENGTH_SHORT).show();
			return;
		}

		Uri uri  = FileProvider.getUriForFile(this, "com.jaldalor.shiftcal.provider", file);

		sendIntent.putExtra(Intent.EXTRA_STREAM,uri);

		try {
			startActivity(sendIntent);
		} catch(Exception e) {
			Toast.makeText(this,R.string.error_problem, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The subject spans the first and last month. With a start of November 2014 and months 3,
	 * adding 2 gives January 2015. The loop then moves the calendar view and the date label to
	 * each month, snapshots them and writes one file each. It stops with a toast at the first
	 * failed write, and then nothing is sent.
	 */
	private void sendEmailMultipleImage() {

		cal.set(startYear, startMonth, 1);
		subject = getString(R.string.email_shifts) + " " + cal.getDisplayName(Calendar.MONTH, Calendar.LONG, here) + " " +
				cal.get(Calendar.YEAR) + " " + getString(R.string.email_to) + " ";

		cal.add(Calendar.MONTH, months-1);
		subject += cal.getDisplayName(Calendar.MONTH, Calendar.LONG, here) + " " + cal.get(Calendar.YEAR);

		Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE, Uri.parse("mailto:"));
		sendIntent.setType("message/rfc822");
		sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

		// Reset to the start month after the subject step moved cal to the last month.
		cal.set(startYear, startMonth, 1);
		ArrayList<Uri> uri_list = new ArrayList<>();
		for(int k = 0; k< months; k++) {
			calView.setCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH));
			textView.setText(dateText(cal));

			Bitmap result = constructBitmap();

			File file = generateFile(dateText(cal)+".jpg", result);

			if(file == null) {
				Toast.makeText(this,R.string.error_problem, Toast.LENGTH_SHORT).show();
				return;
			}

			Uri uri  = FileProvider.getUriForFile(this, "com.jaldalor.shiftcal.provider", file);

			uri_list.add(uri);

			cal.add(Calendar.MONTH, 1);
		}
		sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,uri_list);

		try {
			startActivity(sendIntent);
		} catch(Exception e) {
			Toast.makeText(this,R.string.error_problem, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Stacks the date label (centred on the calendar width), a gap of half a name-bar height, the
	 * name bar, then the calendar. With textHeight 60, nameHeight 40 and calHeight 500, the bitmap
	 * is 620 high, the name bar starts at y 80 and the calendar at y 120. The width is the name
	 * bar's. The views must be laid out, since Bitmap.createBitmap rejects a zero width or height.
	 */
	private Bitmap constructBitmap() {

		int calHeight = calView.getHeight();
		int calWidth = calView.getWidth();

		int nameHeight = nameBar.getHeight();
		int nameWidth = nameBar.getWidth();

		int textWidth = textView.getWidth();
		int textHeight = textView.getHeight();

		Bitmap b = Bitmap.createBitmap(nameWidth, calHeight+nameHeight+textHeight+nameHeight/2, Bitmap.Config.ARGB_8888);

		Bitmap dateText = Bitmap.createBitmap(textWidth, textHeight, Bitmap.Config.ARGB_8888);
		Canvas dc = new Canvas(dateText);
		textView.draw(dc);

		Bitmap b2 = Bitmap.createBitmap(nameWidth, nameHeight,Bitmap.Config.ARGB_8888);
		Canvas nc = new Canvas(b2);
		nameBar.draw(nc);

		Canvas c = new Canvas(b);

		Paint paint = new Paint();

		c.drawBitmap(dateText, calWidth/2-textWidth/2, 0, paint);
		c.drawBitmap(b2, 0, textHeight+nameHeight/2, paint);
		c.drawBitmap(calView.getBitmap(), 0, textHeight+nameHeight+nameHeight/2, paint);

		return b;
	}

	/**
	 * Starts a new AsyncUpdate with the given events choice; the format is read from plain when
	 * the task runs.
	 */
	private void update(boolean isPlain, boolean includeEvents) {
		AsyncUpdate task = new AsyncUpdate(includeEvents);
		task.execute();
	}

	/**
	 * Builds the plain-text listing: a heading, then for each month a title and one line per day
	 * of the form weekday, day number, label, then events. getEnd must run first, so the heading
	 * and subject can name the last month.
	 */
	private synchronized CharSequence createEmail(boolean withDescription, boolean includeEvents) {
		StringBuilder builder = new StringBuilder();


		int start_month = startMonth;
		int start_year = startYear;

		getEnd();

		cal.set(start_year, start_month, 1);

		// With months from 1 to 12, start and end months match only when months is 1.
		if(startMonth==endMonth) {
			builder.append(getString(R.string.email_shiftsFor) + " " + cal.getDisplayName(Calendar.MONTH, Calendar.LONG, here) +
					" " + start_year + ":\n");
			subject = getString(R.string.email_shiftsForShort) + " " + cal.getDisplayName(Calendar.MONTH, Calendar.LONG, here) + " " + start_year;
		} else {
			builder.append(getString(R.string.email_shiftsFrom) + " " + cal.getDisplayName(Calendar.MONTH, Calendar.LONG, here) +
					" " + start_year + " " + getString(R.string.email_to) + " ");
			subject = getString(R.string.email_shifts) + " " + cal.getDisplayName(Calendar.MONTH, Calendar.LONG, here) +
					" " + start_year + " " + getString(R.string.email_to) + " ";

			cal.set(endYear, endMonth, 1);

			builder.append(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, here) + " " + endYear + ":\n");
			subject += cal.getDisplayName(Calendar.MONTH, Calendar.LONG, here) + " " + endYear;
			cal.set(start_year, start_month, 1);
		}

		int i_month = startMonth, i_year = startYear;

		for(int m = 0; m < months; m++)  {
			// Past year 2035 the listing stops and the text built so far is returned.
			if(i_year > 2035)
				return builder.toString();

			cal.set(i_year, i_month, 1);
			builder.append("\n" +cal.getDisplayName(Calendar.MONTH, Calendar.LONG, here) + " "  + i_year + "\n\n");

			int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

			for(int i=1; i<=daysInMonth; i++) {
				cal.set(i_year, i_month, i);
				builder.append(cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, here) + " " + i + ": ");

				// A day with no DateInfo, or whose label id finds no label, shows only its weekday
				// and number.
				dateInfo = dateHolder.get(i_year, i_month, i);
				if(dateInfo!=null) {
					int labelId = dateInfo.getLabelId();
					labelData = labels.findLabelById(labelId);
					if(labelData!=null) {
						// All callers in this class pass false, so the short label is written.
						if(withDescription) {
							builder.append(labelData.getDescription());
						} else {
							builder.append(labelData.getLabel());
						}
					}
				}

				if(includeEvents) {
					appendEvents(i, i_month, i_year, builder);
				}

				builder.append("\n");
			}

			// Wraps December into January of the next year, e.g. month 11 of 2014 becomes month 0
			// of 2015.
			i_month++;
			if(i_month > 11) {
				i_month=0;
				i_year++;
			}
		}
		builder.append("\n");

		return builder.toString();
	}

	/**
	 * All-day events get a localized word; other events get "start to finish" read through
	 * workCal. In 12-hour mode, hour 0 becomes 12 am, 12 stays 12 pm and 13 becomes 1 pm. Minutes
	 * below 10 are zero-padded, so 13:05 to 21:30 gives "1:05 pm to 9:30 pm".
	 */
	private void appendEventBreakdown(Event event, StringBuilder builder) {
		if(event.isAllDay()) {
			builder.append(getString(R.string.common_allDay));
		} else {
			boolean am = true;
			workCal.setTimeInMillis(event.getStartTime());
			int hour = workCal.get(Calendar.HOUR_OF_DAY);
			if(!is24hour) {
				am = hour < 12;

				if(hour > 12) {
					hour -= 12;
				}
				if(hour==0) {
					hour = 12;
				}
			}
			builder.append(hour);
			builder.append(":");
			int minute = workCal.get(Calendar.MINUTE);
			if(minute<10)
				builder.append("0");
			builder.append(minute);
			if(!is24hour) {
				builder.append(" ");
				if(am) builder.append(getString(R.string.am));
				else builder.append(getString(R.string.pm));
			}

			builder.append(" ").append(getString(R.string.email_to)).append(" ");

			workCal.setTimeInMillis(event.getFinishTime());

			hour = workCal.get(Calendar.HOUR_OF_DAY);

			if(!is24hour) {

				// am is worked out again for the finish time, because the start may be in the
				// other half of the day.
				am = hour < 12;

				if(hour > 12) {
					hour -= 12;
				}
				if(hour==0) {
					hour = 12;
				}
			}

			builder.append(hour);
			builder.append(":");
			minute = workCal.get(Calendar.MINUTE);
			if(minute<10)
				builder.append("0");
			builder.append(minute);

			if(!is24hour) {
				builder.append(" ");

				if(am) builder.append(getString(R.string.am));
				else builder.append(getString(R.string.pm));
			}
		}
	}

	/**
	 * Does nothing when the day has no event ids; otherwise it writes " - " and the events.
	 * Classic view shows only the first event's title. Otherwise titles are comma-separated, and
	 * same-day events get their times in parentheses.
	 */
	private void appendEvents(int day, int month, int year, StringBuilder builder) {
		ArrayList<EventId> eventId_list = new ArrayList<>();
		eventHolder.getEvents(year, month, day, eventId_list);
		if(eventId_list.size()<1)
			return;

		builder.append(" - ");

		if(classicView) {
			Event event = eventHolder.get(eventId_list.get(0));

			if(event!=null)
				builder.append(event.getTitle());
			return;
		}

		for(int k = 0; k < eventId_list.size(); k++) {
			Event event = eventHolder.get(eventId_list.get(k));
			if(event != null) {
				if(k>0) {
					builder.append(", ");
				}
				builder.append(event.getTitle());

				if(event.isSameDay()) {
					builder.append(" (");
					appendEventBreakdown(event, builder);
					builder.append(")");
				}
			}
		}
	}

	/**
	 * Does the same work as createEmail but with HTML markup: an h3 heading, underlined h4 month
	 * titles and a br after each day. The result is rendered through Html.fromHtml.
	 */
	private synchronized CharSequence createHtml(boolean withDescription, boolean includeEvents) {
		StringBuilder builder = new StringBuilder();

		int start_month = startMonth;
		int start_year = startYear;

		getEnd();

		cal.set(start_year, start_month, 1);


		if(startMonth==endMonth) {
			builder.append("<h3>" + getString(R.string.email_shiftsFor) + " " + cal.getDisplayName(Calendar.MONTH, Calendar.LONG, here) +
					" " + start_year + ":</h3>");
			subject = getString(R.string.email_shiftsForShort) + " " + cal.getDisplayName(Calendar.MONTH, Calendar.LONG, here) + " " + start_year;
		} else {
			builder.append("<h3>" + getString(R.string.email_shiftsFrom) + " " + cal.getDisplayName(Calendar.MONTH, Calendar.LONG, here) +
					" " + start_year + " " + getString(R.string.email_to) + " ");
			subject = getString(R.string.email_shifts) + " " + cal.getDisplayName(Calendar.MONTH, Calendar.LONG, here) +
					" " + start_year + " " + getString(R.string.email_to) + " ";
			cal.set(endYear,endMonth,1);

			builder.append(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, here) + " " + endYear + ":</h3>");
			subject += cal.getDisplayName(Calendar.MONTH, Calendar.LONG, here) + " " + endYear;
			cal.set(start_year, start_month, 1);
		}

		int i_month= startMonth, i_year = startYear;

		for(int m = 0; m < months; m++)  {
			if(i_year > 2035)
				return builder.toString();

			cal.set(i_year,i_month,1);
			builder.append("<br><h4><u>" +cal.getDisplayName(Calendar.MONTH, Calendar.LONG, here) + " "  +i_year +	"</u></h4>");

			int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

			for(int i=1; i<=daysInMonth; i++) {
				cal.set(i_year, i_month, i);
				builder.append(cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, here) + " " + i + ": ");

				dateInfo = dateHolder.get(i_year, i_month, i);
				if(dateInfo!=null) {
					int labelId = dateInfo.getLabelId();
					labelData = labels.findLabelById(labelId);
					if(labelData!=null) {
						if(withDescription) {
							builder.append(labelData.getDescription());
						} else {
							builder.append(labelData.getLabel());
						}
					}
				}

				if(includeEvents) {
					appendEvents(i, i_month, i_year, builder);
				}

				builder.append("<br>");
			}
			i_month++;
			if(i_month > 11) {
				i_month=0;
				i_year++;
			}
		}
		builder.append("<br>");

		return builder.toString();
	}

	private String resourceString(int id) {
		return getResources().getString(id);
	}

	/**
	 * Moves the end forward months minus one times, wrapping years. For example, November 2014
	 * with months 4 gives February 2015.
	 */
	private void getEnd() {
		endYear = startYear;
		endMonth = startMonth;

		if(months <= 1)
			return;

		for(int k = 1; k < months; k++) {
			endMonth++;
			if(endMonth > 11) {
				endMonth = 0; endYear++;
			}
		}
	}

	/**
	 * Both buttons save the settings before finishing. Accept also sends, while the views still
	 * hold their current sizes for the snapshot.
	 */
	public void onClick(View v) {
		if(v==textView)
			showDatePickerDialog();

		if(v==cancel) {
			saveSettings();
			finish();
		}

		if(v==done) {
			saveSettings();
			sendEmail();
			finish();
		}
	}

	private void saveSettings() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("includeEvents", emailEventsSwitch.isChecked());
		editor.putInt("spinnerPosition", spinner.getSelectedItemPosition());
		editor.putInt("monthSpinnerPosition", monthSpinner.getSelectedItemPosition());
		// commit writes synchronously, so the values are stored before finish.
		editor.commit();
	}

	/**
	 * Selection and gesture callbacks are ignored; the view here is only for display.
	 */
	@Override
	public void newDate(int day, int month, int year) { }

	@Override
	public void longPress(int day, int month, int year) {}

	@Override
	public void startSelection(int day, int month, int year) {}

	@Override
	public void endSelection(int start, int startMonth, int startYear) {}

	@Override
	public void cancelSelection() { }

	/**
	 * Moves the view from the initial January 2013 to the chosen start month.
	 */
	public void calendarReady() {
		calView.setCalendar(startYear, startMonth);
	}

	@Override
	public void swipe(boolean b) {}

	@Override
	public void verticalSwipe(boolean b) {}

	@Override
	public void sendAnalytics(String string) { }

	/**
	 * Format spinner: 0 shows the image controls; 1 and 2 show the text preview (HTML also shows a
	 * warning) and rebuild it. Month spinner: position p selects p+1 months and rebuilds the
	 * preview.
	 */
	@Override
	public void onItemSelected(AdapterView<?> spinner2, View view, int position,
							   long id) {

		if(spinner2 == spinner ) {

			if(position == 0) {
				textLayout.setVisibility(View.GONE);
				imageLayout.setVisibility(View.VISIBLE);
				showImage = true;
				htmlWarn.setVisibility(View.GONE);
			} else {
				showImage = false;
				imageLayout.setVisibility(View.GONE);
				textLayout.setVisibility(View.VISIBLE);

				if(position == 1) {
					plain = true;
					htmlWarn.setVisibility(View.GONE);
				}
				if(position == 2) {
					plain = false;
					htmlWarn.setVisibility(View.VISIBLE);
				}

				update(true, emailEventsSwitch.isChecked());
			}
		}

		if(spinner2 == monthSpinner) {
			months = position+1;
			update(true, emailEventsSwitch.isChecked());
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	/**
	 * Takes the activity's lock, so it waits for any running createEmail or createHtml before
	 * changing the start month they read. The chosen day is ignored, and the start stays the first
	 * of the month.
	 */
	DatePickerDialog.OnDateSetListener datePickedListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int day) {
			synchronized(EmailCalendarActivity.this) {
				calView.setCalendar(year,monthOfYear);

				startYear = year; startMonth = monthOfYear;

				EmailCalendarActivity.this.update(true, emailEventsSwitch.isChecked());

				cal.set(startYear,startMonth,1);

				textView.setText(dateText(cal));
			}
		}
	};


	/**
	 * Opens on the first of the current start month, bounded by fixed epoch-millisecond limits.
	 */
	private void showDatePickerDialog() {
		DatePickerDialog dp = new DatePickerDialog(this, datePickedListener, startYear,startMonth,1);

		dp.getDatePicker().setMaxDate(2082690000000l);
		dp.getDatePicker().setMinDate(1357016400000l);
		dp.show();
	}

	/**
	 * Builds the preview text in the background, then shows it on the UI thread. describe is never
	 * changed, so labels rather than descriptions are shown.
	 */
	private class AsyncUpdate extends AsyncTask<Void,Void,String> {

		boolean describe = false;
		boolean showEvents = false;

		AsyncUpdate(boolean showEvents) {
			this.showEvents = showEvents;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The spinner shows only while the text preview is visible; onPostExecute hides it
			// again.
			if(!showImage) {
				progress.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected String doInBackground(Void... arg0) {
			// The format is read when the task runs, so a format change made after update was
			// called still applies.
			if(!plain) {
				return (String) EmailCalendarActivity.this.createHtml(describe, showEvents);
			} else {
				return (String) EmailCalendarActivity.this.createEmail(describe, showEvents);
			}
		}

		@Override
		protected void onPostExecute(String output) {
			super.onPostExecute(output);

			if(!plain) {
				if(Build.VERSION.SDK_INT >= 24) {
					text.setText(Html.fromHtml((String) output, Html.FROM_HTML_MODE_LEGACY));
				} else {
					text.setText(Html.fromHtml((String) output));
				}
			} else {
				text.setText(output);
			}

			progress.setVisibility(View.GONE);
		}
	}

	@Override
	public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
		// Shows the same value that generateFile uses as the JPEG quality.
		qualityText.setText(getString(R.string.emailCalendar_quality) + progress + "%");
	}

	@Override
	public void onStartTrackingTouch(SeekBar arg0) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar arg0) {
	}

	/**
	 * Redraws the calendar with or without events and rebuilds the text preview to match.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		calView.setIncludeEvents(isChecked);
		calView.invalidate();
		update(true, isChecked);
	}

}
