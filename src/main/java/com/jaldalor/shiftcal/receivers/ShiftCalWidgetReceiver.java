/*
 * Renders a month calendar for each home-screen instance of the app's widget into two bitmaps and
 * sends them with their text through RemoteViews. Each broadcast runs onReceive, then startup to
 * allocate the grids, bitmaps and marker image, then startCommand. startCommand loads settings,
 * paints and, once per instance, the gzipped data file into shared holders, then acts on the
 * intent's action. Each widget's selected date and viewed month live in `hash`, keyed by widget
 * id, and are written back to the "WidgetPrefs" preferences after every handled intent. Drawing
 * runs newMonth, then getData, then myDraw; updateRemoteView then adds the text and click intents.
 */
package com.jaldalor.shiftcal.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import com.jaldalor.shiftcal.OverWatch;
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.ShiftCalWidgetProvider;
import com.jaldalor.shiftcal.activities.MainActivity;
import com.jaldalor.shiftcal.data.CalendarColour;
import com.jaldalor.shiftcal.data.CalendarData;
import com.jaldalor.shiftcal.data.DateInfo;
import com.jaldalor.shiftcal.data.DateInfoHolder;
import com.jaldalor.shiftcal.data.Event;
import com.jaldalor.shiftcal.data.EventHolder;
import com.jaldalor.shiftcal.data.EventId;
import com.jaldalor.shiftcal.data.LabelData;
import com.jaldalor.shiftcal.data.LabelHolder;
import com.jaldalor.shiftcal.data.ShiftHolder;
import com.jaldalor.shiftcal.utils.Utils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

public class ShiftCalWidgetReceiver extends BroadcastReceiver {
	/**
	 * One RemoteViews shared by every widget drawn in this broadcast; on SDK 33 and above it is
	 * rebuilt before each widget is drawn.
	 */
	RemoteViews remoteViews;
	/**
	 * UPDATE, DELETED and DISABLED are matched exactly in startCommand; NEXT_EVENT is matched as a
	 * prefix because registerListeners appends the widget id to it.
	 */
	private static final String UPDATE = "com.jaldalor.shiftcal.UPDATE_WIDGET";
	private static final String NEXT_EVENT = "com.jaldalor.shiftcal.NEXT_EVENT";
	private static final String DELETED = "com.jaldalor.shiftcal.DELETED";
	private static final String DISABLED = "com.jaldalor.shiftcal.DISABLED";

	/**
	 * These click actions also carry the widget id as a suffix, so startCommand matches them with
	 * startsWith; MIDNIGHT is sent without a suffix and is matched exactly.
	 */
	private static final String PREV_CLICKED = "com.jaldalor.shiftcal.ACTION.PREV";
	private static final String NEXT_CLICKED = "com.jaldalor.shiftcal.ACTION.NEXT";
	private static final String DATE_CLICKED = "com.jaldalor.shiftcal.ACTION.DATE_CLICKED";
	private static final String MIDNIGHT = "com.jaldalor.shiftcal.ACTION.MIDNIGHT";

	AppWidgetManager appWidgetManager;

	/**
	 * Replaced in loadSettings by the stored "paySymbol" int cast to a char; drawn centred on
	 * pay-day cells.
	 */
	char paySymbol = '\u00a3';
	/**
	 * Set by setData when the display is narrower than the full bitmap width; initPaint then uses
	 * a thinner frame stroke.
	 */
	boolean smallWidgetDisplayed = false;
	/**
	 * Taken from the system 24-hour setting in loadMain; eventDetails uses it to pick 24-hour or
	 * am/pm times.
	 */
	boolean is24hour = true;
	Locale locale = Locale.getDefault();

	private Context context;
	// Holders
	DateInfoHolder dateInfoHolder;
	EventHolder eventHolder;
	LabelHolder labelHolder;
	CalendarColour calendarColour;

	// Hash
	SparseArray<List<Integer>> hash;

	// Data
	boolean dataLoaded = false;

	// Settings
	boolean classicView=false;
	Rect eventSrc = new Rect();
	Rect eventDst = new Rect();

	/**
	 * Both come from settings; loadMasterData reads "cloud<slot>.shft" when the slot is above
	 * zero, otherwise currentFile.
	 */
	int currentSlot = 0;
	String currentFile=null;

	/**
	 * Index of the event shown for the selected date; it lives in the "currentEvent" preferences,
	 * so every widget shares one value.
	 */
	boolean showMultiEvents = false;
	int currentEvent = 0;

	boolean widgetUnlocked = true;
	long trialProFeaturesExpires = 0L;

	/**
	 * When true, cells outside the viewed month are dimmed with the translucent alphaPaint;
	 * otherwise they are covered with blackPaint.
	 */
	boolean showNextPrev = true;

	Paint blackPaint = new Paint();
	public Paint alphaPaint = new Paint();


	/**
	 * Grid arrays are indexed [column 1..7][row 1..6]; index 0 in each dimension is never filled
	 * by newMonth or getData, hence the sizes 8 and 7.
	 */
	public boolean[][] hol = new boolean[8][7];
	public boolean[][] pay = new boolean[8][7];
	/**
	 * calDataDates holds the day of month shown in each cell; calDataComments is 1 for days of the
	 * viewed month and 3 for days of the neighbouring months, so any value above 2 means outside
	 * the month.
	 */
	public int[][] calDataDates = new int[8][7];
	public int[][] calDataColours = new int[8][7];
	public int[][] calDataComments = new int[8][7];
	public String[][] calDataLabelText = new String[8][7];
	public String[][] calDataBottomLabelText = new String[8][7];
	/**
	 * A bottom colour of 0 means the cell has no bottom label and drawData fills one full-height
	 * label rectangle.
	 */
	public int[][] calDataBottomColours = new int[8][7];
	/**
	 * Per-cell event id lists, allocated in startup and reset by getData for each month drawn.
	 */
	private CalendarData[][] calendarData = new CalendarData[8][7];

	/**
	 * First day of the week as a Calendar weekday number (1 is Sunday, 2 is Monday); loadSettings
	 * turns a stored 0 into 7 (Saturday).
	 */
	public int dayStartRef = 2;
	public String[] shortWeekdays;
	public String[] shortMonths;
	/**
	 * Both bitmaps and their canvases are created once in setData and cleared and redrawn for
	 * every widget.
	 */
	public Bitmap primaryBitmap;
	Canvas primaryCanvas;
	public Bitmap dayNamesBitmap;
	public Canvas dayNamesCanvas;
	public int dayNamesWidth = 0;

	public int dayNamesHeight = 0;

	public int width = 0;

	public int height = 0;

	/**
	 * Number of rows that hold days of the viewed month, set by newMonth; it decides the cell
	 * height and which layout rows setRows shows.
	 */
	public int bigRows = 5;
	char defaultPay = '?';
	final String TAG = "ShiftCalWidget";

	// Set the font size ratio to determine the size of the font
	float FONTXFACTOR = 1.116279069767441860465116279070f;
	float FONTSIZEFACTOR = 2.4971428571428571428571428571429f;
	float FONT_OFFSET = 0;
	Paint bPaint = new Paint();

	/**
	 * The offsets below are recomputed by setSizes on each draw from the current cell and font
	 * sizes.
	 */
	float idTextOffset = 0;

	float smallTextOffset = 0;

	float myLabelOffset;

	float FONT_OFFSET2 = 0;

	Rect holDst = new Rect();

	RectF tR = new RectF(); // the round-rect to draw

    /**
     * Set to a tenth of the cell width; event bars in drawData are twice this tall.
     */
    float padding;

	String[] myDays = new String[25];

	int FONTSIZE = 25;

	int IDFONTSIZE = 20;

	float FONTX = 1.0f;
	private Paint circleOutlinePaint = new Paint();
	/**
	 * Width of the today and selected frames; myDraw insets each frame by half of it so the stroke
	 * stays inside the cell.
	 */
	int STROKEWIDTH = 5;
	float smallInset; /*
	 * The Small inset is the Small gap at the edge of the date recatngles
	 * to allow the date names rectangle to show
	 */

	float bigInset; /*
	 * The big inset is the Big gap at the start of the recatngle. To the
	 * right, beneath the numerical id.
	 */
	float radius; /*
	 * The corner radius at the corners of the date names rectangles
	 */

	Paint payDayPaint = new Paint();
	private Paint eventPaint = new Paint();
	private Paint labelPaint = new Paint();

	int bml; /*
	 * the calendar rectangle margin left to allow the date rectangle to
	 * show
	 */
	int bmt; /*
	 * the calendar rectangle margin top to allow the date rectangle to
	 * show
	 */
	int bmr; /*
	 * the calendar rectangle margin right to allow the date rectangle to
	 * show
	 */
	int bmb; /*
	 * the calendar rectangle margin bottom to allow the date rectangle
	 * to show
	 */

	Rect bitmapDst = new Rect();
	/**
	 * Grid column and row of the selected and today cells, from getData and newMonth; a value of 0
	 * means the date is not in the viewed month.
	 */
	int selectedX = 0;
	int selectedY = 0;
	int todayX = 0;
	int todayY = 0;
	int selectedDate;
	int selectedMonth;
	int selectedYear;
	int todayDate;
	int todayMonth;
	int todayYear;
	int viewingMonth;
	int viewingYear;
	String text;
	int androidVersion = 0;

	// Paints
	Paint backgroundPaint = new Paint();
	Paint border = new Paint();
	Paint todayPaint = new Paint();
	Paint newLabelText = new Paint();
	Paint dayText = new Paint();
	Paint dateTextPaint = new Paint();
	Paint chosenPaint = new Paint();
	Paint daysBackgroundPaint = new Paint();
	/**
	 * Chosen in settings: when true drawData draws events as circles, otherwise as coloured bars
	 * across the top of the cell.
	 */
	boolean circleEvents = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		Utils.log("On Receive: " + intent.getAction());
		// The context is kept in a field because most helpers below read it instead of taking it
		// as a parameter.
		this.context = context;
		startup();

		startCommand(intent);
		
	}

	/**
	 * Returns early when no widget is placed, leaving the holders, bitmaps and RemoteViews unset;
	 * startCommand checks again and then only handles DISABLED.
	 */
	private void startup() {
		appWidgetManager = AppWidgetManager.getInstance(context);
		boolean activeWidgets = anyWidgetsActiveOnHomeScreen();
		if (!activeWidgets) return;
		calendarColour = CalendarColour.getColourHolder();

		AssetManager am = context.getAssets();
		InputStream fileStream = null;
		try {
			// The asset image is the event marker drawn in classic view; eventSrc covers the whole
			// image so it is scaled into eventDst.
			fileStream = am.open("comments.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		eventImage = BitmapFactory.decodeStream(fileStream);
		try {
			if (fileStream != null) fileStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		eventSrc.set(0, 0, eventImage.getWidth(), eventImage.getHeight());

		// Every slot is allocated, including the unused index 0, so any grid index is non-null in
		// drawData and getData.
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 7; j++) {
				calendarData[i][j] = new CalendarData();
			}
		}

		// Starts empty on each broadcast; selectDatesFromId fills it from preferences the first
		// time each widget id is asked for.
		hash = new SparseArray<List<Integer>>();

		remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.shiftcalwidget);

		androidVersion = Build.VERSION.SDK_INT;

		// setData creates the bitmaps that drawCalendar draws into, so it must run before any
		// drawing.
		setData();

		eventHolder = EventHolder.getHolder();

	}

	/**
	 * Records today's day, month and year, then re-arms the midnight alarm on every handled
	 * intent; setting an alarm with an equal PendingIntent replaces the earlier one.
	 */
	private void getToday() {

		Calendar today = new GregorianCalendar();
		todayDate = today.get(Calendar.DAY_OF_MONTH);
		todayMonth = today.get(Calendar.MONTH);
		todayYear = today.get(Calendar.YEAR);
		// set the midnight alarm to get the new today.
		setMidnightAlarm();
	}

	/**
	 * The list order (selected date, month, year, viewed month, year) matches the indexes read in
	 * selectDatesFromId and written in saveHashMap.
	 */
	private List<Integer> getList(int selectedDate, int selectedMonth,
			int selectedYear, int viewingMonth, int viewingYear) {

		List<Integer> temp = new ArrayList<Integer>();
		temp.add(selectedDate);
		temp.add(selectedMonth);
		temp.add(selectedYear);
		temp.add(viewingMonth);
		temp.add(viewingYear);
		return temp;
	}

	/**
	 * Returns the text for one event of the selected date, or the activation string when pro
	 * features are off. NEXT_EVENT increments currentEvent before drawing, and this method wraps
	 * it: with three events, index 2 shows "(3/3) title"; the next tap makes it 3, which is reset
	 * to 0 and saved, showing "(1/3) title".
	 */
	private String info(int selectedDate, int selectedMonth, int selectedYear) {

		String events = "";
		showMultiEvents = false;


		if (!proFeaturesActivated()) {
			events = context.getString(R.string.widget_activate);
			return events;
		}
		ArrayList<EventId> eventIds = new ArrayList<EventId>();

		eventHolder.getEvents(selectedYear, selectedMonth, selectedDate,
				eventIds);
		if (eventIds.size() > 0) {
			if (eventIds.size() > 1)
				showMultiEvents = true;
			if (currentEvent >= eventIds.size()) {

				currentEvent = 0;
				saveCurrentEvent(context, 0);


			}
			// Classic view always shows the first event with no counter; the reset index is not
			// saved here.
			if (classicView) {
				showMultiEvents = false;
				currentEvent = 0;
			}

			// The counter prefix is only added when more than one event exists, so a single event
			// shows just its title and details.
			Event event = eventHolder.get(eventIds.get(currentEvent));
			if (event != null) {
				if (showMultiEvents) {
					events += "(" + (currentEvent + 1) + "/"
							+ eventIds.size() + ") ";
				}
				events += event.getTitle();
				events += eventDetails(event);
			}

		}

		return events;

	}

	private boolean proFeaturesActivated() {
		return Utils.proFeaturesActivated(widgetUnlocked,
				trialProFeaturesExpires);
	}


	/**
	 * Builds " (start to end)" from the event's times, using the "email_to" resource as the
	 * joining word, and appends a non-empty description on a new line. A same-day event gives
	 * times such as "9:05 to 17:30"; an all-day event gives the all-day string; a multi-day event
	 * gives day, short month name and year for each end.
	 */
	private String eventDetails(Event event) {
		if (classicView)
			return "";
		StringBuilder sb = new StringBuilder(" (");
		StringBuilder sbDesc = new StringBuilder();

		GregorianCalendar cal = new GregorianCalendar();
		if (event.isSameDay()) {

			if (event.isAllDay()) {
				sb.append(context
						.getString(R.string.common_allDay));
			} else {
				cal.setTimeInMillis(event.getStartTime());
				int hour = cal.get(Calendar.HOUR_OF_DAY);
				boolean showAM = true;
				// 12-hour conversion: hour 0 becomes 12 am, 12 stays 12 pm, 13 becomes 1 pm.
				if (!is24hour) {
					if (hour >= 12) {
						showAM = false;
					}

					if (hour > 12) {
						hour -= 12;
					}
					if (hour == 0) {
						hour = 12;
					}
				}
				sb.append(hour);
				sb.append(":");
				int minutes = cal.get(Calendar.MINUTE);
				// Minutes are zero-padded, so 5 minutes prints as "05".
				if (minutes < 10) {
					sb.append("0");
				}
				sb.append(minutes);
				if (!is24hour) {
					sb.append(" ");
					if (showAM) {
						sb.append(context.getString(R.string.am));
					} else {
						sb.append(context.getString(R.string.pm));
					}
				}
				sb.append(" ");
				sb.append(
						context.getString(R.string.email_to));
				sb.append(" ");
				// The finish time repeats the same hour and minute formatting as the start time.
				cal.setTimeInMillis(event.getFinishTime());
				hour = cal.get(Calendar.HOUR_OF_DAY);
				showAM = true;
				if (!is24hour) {
					if (hour >= 12) {
						showAM = false;
					}
					if (hour > 12) {
						hour -= 12;
					}
					if (hour == 0) {
						hour = 12;
					}
				}
				sb.append(hour);

				sb.append(":");

				minutes = cal.get(Calendar.MINUTE);
				if (minutes < 10) {
					sb.append("0");
				}
				sb.append(minutes);
				if (!is24hour) {
					sb.append(" ");
					if (showAM) {
						sb.append(context.getString(R.string.am));
					} else {
						sb.append(context.getString(R.string.pm));
					}
				}
			}
		} else {
			// Events spanning days show dates rather than times, with the month name taken from
			// the receiver's locale field.
			cal.setTimeInMillis(event.getStartTime());
			sb.append(cal.get(Calendar.DAY_OF_MONTH));
			sb.append(" ");
			sb.append(cal.getDisplayName(Calendar.MONTH, Calendar.SHORT,
					locale));
			sb.append(" ");
			sb.append(cal.get(Calendar.YEAR));
			sb.append(" ");
			sb.append(context.getString(R.string.email_to));
			sb.append(" ");
			cal.setTimeInMillis(event.getFinishTime());
			sb.append(cal.get(Calendar.DAY_OF_MONTH));
			sb.append(" ");
			sb.append(cal.getDisplayName(Calendar.MONTH, Calendar.SHORT,
					locale));
			sb.append(" ");
			sb.append(cal.get(Calendar.YEAR));
		}

		if (event.getDescription() != null && event.getDescription().equalsIgnoreCase("")==false) {
			sbDesc.append(event.getDescription());
		}

		sb.append(")");
		// The description goes on its own line after the closing bracket, only when there is one.
		if(sbDesc.length()>0){
			return sb.toString() + "\n" + sbDesc.toString();
		}
		return sb.toString();
	}

	/**
	 * Returns the description of the selected date's top label, or the label name when the
	 * description is blank; without pro features it returns the unlock string, and with no date
	 * info or no matching label an empty string.
	 */
	private String data(int selectedDate, int selectedMonth, int selectedYear) {


		if (!proFeaturesActivated()) {
			String underline = context.getString(R.string.proFeatures_unlock);
			return underline;
		}

		DateInfo dateInfo = dateInfoHolder.get(selectedYear, selectedMonth, selectedDate);
		if (dateInfo != null) {
			LabelData l = labelHolder.findLabelById(dateInfo.getLabelId());
			if (l != null) {
				String desc = l.getDescription();
				if (desc.isBlank()){
					return l.getLabel();
				}
				return desc;

			}
		}
		return "";

	}

	private void startCommand(Intent intent) {
		// With no widgets placed only a DISABLED broadcast is handled, clearing widget preferences
		// and the alarm.
		if (!anyWidgetsActiveOnHomeScreen()) {
			if (intent != null && DISABLED.equals(intent.getAction())) {
				disableWidgets(intent);
			}
			return;
		}

		currentEvent = getSavedCurrentEvent(context);

		if (intent != null) {
			// loadMain must run before getToday and the action handlers, since drawing needs the
			// settings, paints, colours and loaded data.
			loadMain(context);
			// RemoteViews records every set call as an action; a fresh instance starts with none.
			if (Build.VERSION.SDK_INT >= 33) {
				remoteViews = new RemoteViews(context.getPackageName(), R.layout.shiftcalwidget);
			}
			// Today is refreshed on every intent so the today frame and the midnight reset use the
			// current date.
			getToday();
			if (MIDNIGHT.equals(intent.getAction())) {
				midnight();
			}
			if (UPDATE.equals(intent.getAction())) {
				updateWidgets();
			}
			if (DELETED.equals(intent.getAction())) {
				deleteWidget(intent);
			}
			if (DISABLED.equals(intent.getAction())) {
				disableWidgets(intent);
			}
			// The action checks are separate ifs, not an else chain; the strings do not share
			// prefixes, so one intent matches one branch.
			if (intent.getAction().startsWith(PREV_CLICKED)) {
				prevClicked(intent);
			}

			if (intent.getAction().startsWith(NEXT_CLICKED)) {
				nextClicked(intent);
			}
			if (intent.getAction().startsWith(DATE_CLICKED)) {
				currentEvent = 0;
				saveCurrentEvent(context, 0);
				dateClicked(intent);
			}

			// Increments and saves the event index before drawing; info wraps it back to 0 once it
			// passes the number of events on the selected date.
			if (intent.getAction().startsWith(NEXT_EVENT)) {
				saveCurrentEvent(context, ++currentEvent);
				int widgetId;
				widgetId = obtainIdFromIntent(intent, NEXT_EVENT);
				selectDatesFromId(widgetId);

				drawCalendar(widgetId, remoteViews,
						R.id.imageViewImage, context);
				updateRemoteView(widgetId);

			}
			// Every intent that reaches here writes all known widget selections back to
			// preferences.
			saveHashMap();

		}
	}

	/**
	 * Returns false when getAppWidgetIds gives null or an empty array for the provider component.
	 */
	private boolean anyWidgetsActiveOnHomeScreen() {
		ComponentName name = new ComponentName(context, ShiftCalWidgetProvider.class);
		int[] ids = appWidgetManager.getAppWidgetIds(name);
		if (ids == null || ids.length <= 0) return false;
		return true;
	}

	/**
	 * The midnight alarm resets every widget's selection and viewed month to the new today.
	 */
	private void midnight() {
		updateWidgets(true);

	}

	/**
	 * Clears every key in "WidgetPrefs" and cancels the midnight alarm.
	 */
	private void disableWidgets(Intent intent) {
		context.getSharedPreferences("WidgetPrefs", 0).edit().clear().commit();
		cancelAlarms(context);
	}

	/**
	 * Expects an int array extra named "widgetId"; for each id it drops the cached selection and
	 * the five preference keys that saveHashMap and selectDatesFromId use.
	 */
	private void deleteWidget(Intent intent) {
		if (!intent.hasExtra("widgetId"))
			return;
		int widgetIds[] = intent
				.getIntArrayExtra("widgetId");
		SharedPreferences sp = context.getSharedPreferences("WidgetPrefs", 0);
		SharedPreferences.Editor editor = sp.edit();
		for (int widgetId : widgetIds) {

			hash.remove(widgetId);
			editor.remove("selDate" + widgetId);
			editor.remove("selMonth" + widgetId);
			editor.remove("selYear" + widgetId);
			editor.remove("viewMonth" + widgetId);
			editor.remove("viewYear" + widgetId);

		}

		editor.commit();
	}

	/**
	 * X and Y are the 1-based column and row set on the cell's PendingIntent in registerListeners.
	 * newMonth rebuilds the grid first so the tapped cell can be read; only cells of the viewed
	 * month (comment value below 3) change the selection, and taps on neighbouring-month days do
	 * nothing.
	 */
	private void dateClicked(Intent intent) {
		int widgetId;
		widgetId = obtainIdFromIntent(intent, DATE_CLICKED);

		if (selectDatesFromId(widgetId)) {
			newMonth(viewingMonth, viewingYear);
			int x = intent.getIntExtra("X", 0);
			int y = intent.getIntExtra("Y", 0);

			if (calDataComments[x][y] < 3) {
				selectedDate = calDataDates[x][y];
				selectedMonth = viewingMonth;
				selectedYear = viewingYear;
				drawCalendar(widgetId, remoteViews,
						R.id.imageViewImage, context);
				updateRemoteView(widgetId);

				hash.put(
						widgetId,
						getList(selectedDate, selectedMonth, selectedYear,
								viewingMonth, viewingYear));
			}
		}
	}

	/**
	 * Moves the viewed month forward only; the selected date stays as it was and keeps its frame
	 * only when its month is viewed.
	 */
	private void nextClicked(Intent intent) {
		int widgetId;
		widgetId = obtainIdFromIntent(intent, NEXT_CLICKED);
		if (!selectDatesFromId(widgetId))
			return;
		increment();
		drawCalendar(widgetId, remoteViews, R.id.imageViewImage,
				context);
		updateRemoteView(widgetId);
		hash.put(widgetId, getList(selectedDate, selectedMonth, selectedYear,
				viewingMonth, viewingYear));
	}

	private void prevClicked(Intent intent) {

		int widgetId;
		widgetId = obtainIdFromIntent(intent, PREV_CLICKED);

		if (!selectDatesFromId(widgetId))
			return;
		decrement();
		drawCalendar(widgetId, remoteViews, R.id.imageViewImage,
				context);
		updateRemoteView(widgetId);
		hash.put(widgetId, getList(selectedDate, selectedMonth, selectedYear,
				viewingMonth, viewingYear));
	}

	/**
	 * Reads the widget id from the "widgetId" extra, giving 0 when it is absent.
	 */
	private int obtainIdFromIntent(Intent intent, String previousAction) {

		return intent.getIntExtra("widgetId", 0);

	}

	/**
	 * Steps the viewed month back, wrapping January to December of the year before. At the lowest
	 * year in the code the month is set back to January instead, so e.g. month 0 becomes -1, then
	 * 11, then 0 again.
	 */
	private void decrement() {

		viewingMonth--;
		if (viewingMonth < 0) {
			viewingMonth = 11;
			if (viewingYear > 2013)
				viewingYear--;
			else
				viewingMonth = 0;
		}
	}

	/**
	 * Steps forward, wrapping December to January of the next year; at the highest year in the
	 * code the month stays at December.
	 */
	private void increment() {
		viewingMonth++;
		if (viewingMonth >= 12) {
			viewingMonth = 0;
			if (viewingYear < 2035)
				viewingYear++;
			else
				viewingMonth = 11;
		}
	}

	private void updateWidgets() {
		updateWidgets(false);
	}

	/**
	 * Draws and pushes every placed widget in turn into the shared bitmaps; with newDay true each
	 * widget's selection and viewed month are reset to today first.
	 */
	private void updateWidgets(boolean newDay) {

		int viewId;
		ComponentName name = new ComponentName(context,
				ShiftCalWidgetProvider.class);
		int[] ids = appWidgetManager.getAppWidgetIds(name);
		for (int resId : ids) {
			if (Build.VERSION.SDK_INT >= 33){
				remoteViews = new RemoteViews(context.getPackageName(), R.layout.shiftcalwidget);
			}
			viewId = resId;
			Utils.log("Widget Id from all widgets: " + viewId);
			if (!selectDatesFromId(viewId, newDay))
				break;
			drawCalendar(viewId, remoteViews, R.id.imageViewImage,
					context);
			updateRemoteView(viewId);
		}
	}

	private void updateRemoteView(int widgetId) {

		// Click intents are attached on every update, so a rebuilt RemoteViews always carries
		// them.
		registerListeners(context, remoteViews, widgetId);

		remoteViews.setViewVisibility(R.id.progress, View.GONE);
		// The prev and next buttons show the short names of the neighbouring months; month() wraps
		// -1 to December and 12 to January.
		remoteViews.setTextViewText(R.id.prev, month(viewingMonth - 1));
		remoteViews.setTextViewText(R.id.next, month(viewingMonth + 1));
		remoteViews.setTextViewText(R.id.text,
				month(viewingMonth) + " " + viewingYear);
		if (androidVersion >= Build.VERSION_CODES.N) {
			remoteViews.setTextColor(R.id.text, Color.argb(255, 255, 255, 255));
		}

		setRows(remoteViews, viewingMonth);
		// The selected date is put into a calendar only to get its localized weekday and month
		// names for the heading line.
		GregorianCalendar cal = new GregorianCalendar();
		cal.set(selectedYear, selectedMonth, selectedDate);
		String dow = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG,
				Locale.getDefault());

		String mon = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT,
				Locale.getDefault());
		text = dow + " " + selectedDate + " " + mon + " " + selectedYear + " ";

		// With pro features, a holiday date adds its holiday string in brackets, or the generic
		// public holiday string when it has none.
		if (proFeaturesActivated()) {
			DateInfo dateInfo = dateInfoHolder.get(selectedYear, selectedMonth, selectedDate);
			if (dateInfo != null && dateInfo.isHoliday()){
				String holidayDescription = dateInfo.getPublicHolidayString();
				if (holidayDescription == null) holidayDescription = context.getString(R.string.common_publicHoliday);
				text += "(" + holidayDescription + ")";
			}
		}

		text += "\n";


		// The text view holds three lines: the date heading, the label from data(), and the event
		// from info().
		text += data(selectedDate, selectedMonth, selectedYear) + "\n"
				+ info(selectedDate, selectedMonth, selectedYear);

		remoteViews.setTextViewText(R.id.textView, text);

		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(widgetId, remoteViews);

	}

	/**
	 * Shows or hides layout rows 5 and 6 to match bigRows; any value other than 4, 5 or 6 leaves
	 * their visibility unchanged.
	 */
	private void setRows(RemoteViews remoteViews, int month) {

		if (bigRows == 6) {
			remoteViews.setViewVisibility(R.id.row5, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.row6, View.VISIBLE);
		}
		if (bigRows == 5) {
			remoteViews.setViewVisibility(R.id.row5, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.row6, View.GONE);
		}
		if (bigRows == 4) {
			remoteViews.setViewVisibility(R.id.row5, View.GONE);
			remoteViews.setViewVisibility(R.id.row6, View.GONE);
		}
	}

	/**
	 * Wraps only one step past either end, which covers the viewingMonth - 1 and + 1 that
	 * updateRemoteView passes.
	 */
	private CharSequence month(int month) {

		if (month < 0)
			month = 11;


		if (month > 11)
			month = 0;
		DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
		String s[] = dfs.getShortMonths();
		return s[month];


	}

	private boolean selectDatesFromId(int id) {
		return selectDatesFromId(id, false);
	}

	/**
	 * Loads the widget's state into the selected and viewing fields, first from hash, then from
	 * "WidgetPrefs", then from today as the default for each key. With newDay every value is set
	 * to today, and the cached list is updated in place so saveHashMap writes the reset state.
	 */
	private boolean selectDatesFromId(int id, boolean newDay) {

		List<Integer> temp = hash.get(id);
		if (temp == null) {
			if (newDay) {
				selectedDate = todayDate;
				selectedMonth = todayMonth;
				selectedYear = todayYear;
				viewingMonth = selectedMonth;
				viewingYear = selectedYear;
			} else {
				SharedPreferences sp = context.getSharedPreferences("WidgetPrefs", 0);
				selectedDate = sp.getInt("selDate" + id, todayDate);
				selectedMonth = sp.getInt("selMonth" + id, todayMonth);
				selectedYear = sp.getInt("selYear" + id, todayYear);
				viewingMonth = sp.getInt("viewMonth" + id, todayMonth);
				viewingYear = sp.getInt("viewYear" + id, todayYear);
			}

			temp = new ArrayList<Integer>();
			temp.add(selectedDate);
			temp.add(selectedMonth);
			temp.add(selectedYear);
			temp.add(viewingMonth);
			temp.add(viewingYear);
			hash.put(id, temp);
		} else {
			if (newDay) {
				selectedDate = todayDate;
				selectedMonth = todayMonth;
				selectedYear = todayYear;
				viewingMonth = selectedMonth;
				viewingYear = selectedYear;
				temp.set(0, selectedDate);
				temp.set(1, selectedMonth);
				temp.set(2, selectedYear);
				temp.set(3, viewingMonth);
				temp.set(4, viewingYear);
				hash.put(id, temp);
			} else {
				selectedDate = temp.get(0);
				selectedMonth = temp.get(1);
				selectedYear = temp.get(2);
				viewingMonth = temp.get(3);
				viewingYear = temp.get(4);
			}
		}

		return true;
	}

	/**
	 * newMonth runs first because it sets bigRows, which fixes the cell height. With a 742 x 780
	 * bitmap and 5 rows a cell is 106 x 156, radius is 21 and the font test size is 130.
	 */
	private void drawCalendar(int id, RemoteViews incy, int viewId,
			Context context) {

		// Set today and get data

		newMonth(viewingMonth, viewingYear);
		// The canvas is cleared to transparent because the same bitmap is reused for every widget
		// and month.
		this.primaryCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		int rows = bigRows;
        int cellWidth = width / 7;
		int cellHeight = height / rows;
		radius = cellWidth / 5;

		int testFONTSIZE = height / 6;

		// Set the sizes and offsets of the text and the drawn views.
		setSizes(cellWidth, cellHeight, testFONTSIZE);

		// Drawing the calendar cells and data
		myDraw(this.primaryCanvas, this.dayNamesCanvas, cellWidth, cellHeight);

		// The bitmaps are placed into the given RemoteViews, and appWidgetManager sends them when
		// updateRemoteView runs.
		incy.setImageViewBitmap(viewId, primaryBitmap);
		incy.setImageViewBitmap(R.id.dayNamesViewImage, dayNamesBitmap);

	}

	private void myDraw(Canvas primaryCanvas,
                        Canvas dayNamesBitmap, int cellWidth, int cellHeight) {

		boolean proActive = proFeaturesActivated();
		String day;

		float right;
		float bottom;
		float top = 0;
		float left;
		float testHeight = this.dayNamesHeight;
		// The weekday name row is drawn into its own bitmap, one cell per column, named in the
		// order chosen by dayStartRef.
		for (int vx = 1; vx <= 7; vx++) {
			left = cellWidth * (vx - 1);
			right = cellWidth * vx;
			// Draw Day Names Day row
			day = getDay(vx);

			dayNamesBitmap.drawRect(left, top, right, testHeight,
					this.daysBackgroundPaint);
			dayNamesBitmap.drawRect(left, top, right, testHeight, this.border);

			// Draw the name of the day

			sizeFont(dayNamesBitmap, day, left + (cellWidth / 2), ((top + testHeight) / 2)
							- getFontOffset(this.dayText), cellWidth,
					this.dayText);

		}

		// Draw Day Names Day row

		dayNamesBitmap.drawRect(0, 0, dayNamesBitmap.getWidth() - 1, dayNamesBitmap
				.getHeight() - 1, this.border);

		// All six rows are drawn even when bigRows is smaller; with fewer rows the cell height
		// grows and the extra row lands below the bitmap and is clipped.
		for (int vy = 1; vy <= 6; vy++) {
            left = 0;
			top = (vy - 1) * cellHeight;
			bottom = vy * cellHeight;
            for (int vx = 1; vx <= 7; vx++) {
                left = cellWidth * (vx - 1);
                right = cellWidth * vx;
                drawData(left, top, right, bottom, vx, vy, cellWidth,
                        cellHeight, primaryCanvas, proActive);
            }
		}
		// / draw frame around calendar
		primaryCanvas.drawRect(0, 0, primaryCanvas.getWidth() - 1, primaryCanvas
				.getHeight() - 1, border);
		// drawData today
		int x = (todayX - 1) * cellWidth;
		// This equals (todayY - 1) * cellHeight; when today is not in the viewed month todayX is 0
		// and the frame is drawn one cell left of the bitmap, out of view.
		int y = todayY * cellHeight - cellHeight;

		// The frame rectangle is inset by half the stroke width, e.g. 3 px with a 6 px stroke, so
		// the whole line falls inside the cell.
		primaryCanvas.drawRect(x + (STROKEWIDTH / 2), y + (STROKEWIDTH / 2), x
				+ cellWidth - (STROKEWIDTH / 2), y + cellHeight
				- (STROKEWIDTH / 2), todayPaint);

		// drawData frame around selected, if it has been touched.
		if (selectedX != 0 && selectedMonth == viewingMonth
				&& selectedYear == viewingYear) {
			x = (selectedX - 1) * cellWidth;
			y = selectedY * cellHeight - cellHeight;
			primaryCanvas.drawRect(x + (STROKEWIDTH / 2), y + (STROKEWIDTH / 2), x
					+ cellWidth - (STROKEWIDTH / 2), y + cellHeight
					- (STROKEWIDTH / 2), chosenPaint);

		}

	}

	private void drawCircleEvents(Canvas primaryCanvas, ArrayList<EventId> eventIds, float left, float top, float right, float bottom) {

		// Circles run right to left along the top of the cell, from the right edge towards `end`,
		// just past the middle. Spacing is the gap that fits them all, capped at one diameter plus
		// an inset. With cell 0..106, inset 5 and radius 8: currentPos 93, end about 63.9, so
		// three events are spaced 14.6 apart at 93, 78.4 and 63.8.
		if (eventIds.isEmpty()) return;

		Resources myResources = context.getResources();
		float actualRadius = myResources.getDimension(R.dimen.calview_circle_radius);
		actualRadius /= 1.2f;

		float circleSpace = actualRadius*2 + smallInset;
		float currentPos = right - actualRadius - smallInset;
		//Make sure there are no circle over labels.
		float end = left + ((right - left) / 1.8f) + smallInset;

		//Determine what space we have for each circle, so they don't overlap.
		float size = eventIds.size()-1;
		// With one event the divisor becomes 1 rather than 0; its single circle sits at
		// currentPos.
		if (size == 0) size = 1;

		float space = (currentPos - end)/size;
		if (circleSpace < space) space = circleSpace;

		//Reverse order so earlier circles end up on top.
		for (int i=eventIds.size()-1; i >= 0; i--) {
			// Iterating backwards puts the last event at currentPos first, so the first event is
			// drawn leftmost and last, on top.
			int pos = eventIds.size() -1 - i;
			// In classic view every existing event is skipped here, so no circles are drawn.
			if (eventHolder.get(eventIds.get(i)) != null && classicView) continue;
			if (eventHolder.get(eventIds.get(i)) != null) {
				eventPaint.setColor(eventHolder.get(eventIds.get(i)).getColour());
				eventPaint.setAlpha(255);
				primaryCanvas.drawCircle(currentPos - (pos * space),top + actualRadius + (smallInset),actualRadius, eventPaint);
				primaryCanvas.drawCircle(currentPos - (pos * space),top + actualRadius + (smallInset),actualRadius, circleOutlinePaint);
			}
		}
	}

	private void drawData(float left, float top, float right, float bottom, int x,
			int y, int cellWidth, int cellHeight, Canvas primaryCanvas,
			boolean proFeaturesActivated) {

		// Draws one cell in layers: background, label rectangles, event marks, grid line, date
		// number, label text, pay symbol, holiday highlight, classic event icon, and finally the
		// overlay that dims days outside the month.
		float date_x = left;
		float date_y = top;
		boolean available;
		available = true;
		// Comment values 3 and above mark days of the previous or next month.
		if (calDataComments[x][y] > 2)
			available = false;

		String date = " " + calDataDates[x][y] + " ";

		// A date of 0 is filled with the day-name background instead of the normal background and
		// labels.
		if (calDataDates[x][y] == 0) {

			primaryCanvas.drawRect(left, top, right, bottom,
					this.daysBackgroundPaint);
		} else {
			labelPaint.setColor(calDataColours[x][y]);
			primaryCanvas.drawRect(left, top, right, bottom,
					this.backgroundPaint);

			// Draw label rectangles
			if (proFeaturesActivated){
				// A cell without a bottom label gets one rounded rectangle below the date area,
				// from bigInset down to smallInset above the bottom.
				if (calDataBottomColours[x][y] == 0) {
					tR.set(left + smallInset, top + bigInset, right - smallInset, bottom - smallInset);
					primaryCanvas.drawRoundRect(tR, radius, radius, labelPaint);
				} else {
					// With a bottom label the area splits into two halves. With cell height 156,
					// bigInset 45.9 and smallInset 5, h is about 52.5 and each half is inset a
					// further 2.5 px from the split, with half the corner radius.
					float h = ((bottom - top - smallInset - bigInset) / 2);
					float r = radius / 2;
					float offset = smallInset / 2f;
					// Top part of cell
					tR.set(left + smallInset, top + bigInset, right - smallInset, bottom - smallInset - h - offset);
					primaryCanvas.drawRoundRect(tR, r, r, labelPaint);
					// Bottom part of cell
					labelPaint.setColor(calDataBottomColours[x][y]);
					tR.set(left + smallInset, top + bigInset + h + offset, right - smallInset, bottom - smallInset);
					primaryCanvas.drawRoundRect(tR, r, r, labelPaint);

				}
			}

		}
        if (proFeaturesActivated) {
            if (calendarData[x][y].hasEvent()) {
                float height = padding * 2;
                ArrayList<EventId> eventIds = calendarData[x][y].getList();
                if(circleEvents){
					drawCircleEvents(primaryCanvas, eventIds, left, top, right, bottom);
				}else{
					for (int i = 0; i < eventIds.size(); i++) {

						// Bars share the cell width equally, one slot per event; events with an
						// image reference above 0 leave their slot empty.
						float width = (right - left) / eventIds.size();
						if (eventHolder.get(eventIds.get(i)) != null
								&& eventHolder.get(eventIds.get(i)).getImageRef() > 0) continue;
						if (eventHolder.get(eventIds.get(i)) != null) {
							eventPaint.setColor(eventHolder.get(eventIds.get(i)).getColour());
							eventPaint.setAlpha(255);
							if (classicView) continue;
							primaryCanvas.drawRect(left + (width * i), top + 0, left + (width * (i + 1)), top + height, eventPaint);
						}
					}
				}
        	}
		}

		primaryCanvas.drawRect(left, top, right, bottom, border);

		if (date != null) {
			// Comment values 2 and 4 mark days with notes: the date is still drawn, and bitmapDst
			// is set to the area right of bml and above bmb. Other cells draw the date
			// left-aligned at the top, with the baseline moved down by the ascent so the text
			// stays inside the cell.
			if (calDataComments[x][y] != 2 && calDataComments[x][y] != 4) {
				// Draw the day of month
				if (calDataDates[x][y] == 0)
					primaryCanvas.drawText(date, date_x + cellWidth/2, date_y + cellHeight
							- FONT_OFFSET / 2, this.dayText);
				else
					primaryCanvas.drawText(date, date_x, date_y - idTextOffset, this.dateTextPaint);
			} else {
				// Day with notes: draw the date and set the destination for the notes icon
				primaryCanvas.drawText(date, date_x, date_y - idTextOffset, this.dateTextPaint);
				bitmapDst.set((int) date_x + bml, (int) date_y + bmt,
						(int) right - bmr, (int) bottom - bmb);

			}

			// A copy is used so switching to light text for a dark label does not change the
			// shared label paint for the next cell. The check reads the colour last set on
			// labelPaint: the top label colour, or the bottom one in a split cell.
			Paint tempLabelPaint = new Paint(this.newLabelText);
			if (Utils.needsLightText(labelPaint.getColor())) {
				tempLabelPaint.setColor(calendarColour.getLightLabelText());
			}

			if (proFeaturesActivated && calDataDates[x][y] > 0) {
				// Draw actual label for day
				if (calDataBottomColours[x][y] == 0) {
					// A single label is centred in the area below bigInset; myLabelOffset (half of
					// ascent plus descent) moves the baseline so the glyphs sit centred on that
					// point.
					sizeFont(primaryCanvas, calDataLabelText[x][y], left + (cellWidth / 2), ((bigInset + top + bottom) / 2)
									- this.myLabelOffset, cellWidth, tempLabelPaint);
				} else {
					// Split labels use the smaller date font so two lines fit; each is centred in
					// its half of the label area.
					tempLabelPaint.setTextSize(IDFONTSIZE);
					float offset = smallInset / 2f;
					float h = ((bottom - top - smallInset - bigInset) / 2);
					// Draw Top part of label
					sizeFont(primaryCanvas, calDataLabelText[x][y], left + (cellWidth / 2), ((bigInset + top - h + bottom) / 2)
									- this.smallTextOffset - offset, cellWidth, tempLabelPaint);
					// Draw Bottom part of label
					sizeFont(primaryCanvas, calDataBottomLabelText[x][y], left + (cellWidth / 2),
							((bigInset + top +h + bottom) / 2) - this.smallTextOffset - offset, cellWidth, tempLabelPaint);
				}
			}

			// The pay symbol is drawn large and translucent across the middle of the cell.
			if (proFeaturesActivated && pay[x][y]) {
				String symbol = String.valueOf(paySymbol);
				sizeFont(primaryCanvas, symbol, left + (cellWidth / 2),
						((top + bottom) / 2)
								- getFontOffset(this.payDayPaint), cellWidth,
						this.payDayPaint);
			}

			// Highlight the date number of a public holiday
			if (proFeaturesActivated && hol[x][y]) {
				// The date text bounds are moved to where the date was drawn, padded by 3 px
				// sideways and 2 px vertically, filled with the highlight colour, and the date is
				// drawn again in the holiday text colour.
				dateTextPaint.getTextBounds(date, 0, date.length(), holDst);
				holDst.offset((int) date_x, (int) (date_y - idTextOffset));
				holDst.set(holDst.left - 3, holDst.top - 2, holDst.right + 3, holDst.bottom + 2);
				primaryCanvas.drawRect(holDst, publicHolRect);
				primaryCanvas.drawText(date, date_x, date_y - idTextOffset, this.publicHolPaint);

			}


			if (this.classicView) {
				if (calendarData[x][y].hasEvent()) {

					// In classic view an event is shown by scaling the marker image into the
					// upper-right area given by the bml, bmt, bmr and bmb margins.
					eventDst.set((int) date_x + bml, (int) date_y + bmt, (int) right - bmr, (int) bottom - bmb);
					primaryCanvas.drawBitmap(eventImage, eventSrc, eventDst, bPaint);

				}
			}

			// The dimming overlay is drawn last so it covers every layer of neighbouring-month
			// cells.
			if (!available) {
				if (showNextPrev)
					primaryCanvas.drawRect(left, top, right, bottom, alphaPaint);
				else
					primaryCanvas.drawRect(left, top, right, bottom, blackPaint);

			}

		}
	}

	/**
	 * Returns half of ascent plus descent measured at scale 1. Ascent is negative and larger than
	 * descent, so the result is usually negative; subtracting it from a centre y lowers the
	 * baseline so the glyphs look vertically centred. The paint's own scale is put back
	 * afterwards.
	 */
	private float getFontOffset(Paint p) {

		float scaleX = p.getTextScaleX();
		p.setTextScaleX(1);
		float size = (p.ascent() + p.descent());
		size /= 2;
		size *= 1.0;
		p.setTextScaleX(scaleX);
		return size;
	}

	/**
	 * Squeezes the text horizontally so it fits the cell width minus two small insets, then draws
	 * it. With a 106 px cell and inset 5 the limit is 96, so 120 px of text gets scale 0.8.
	 * Afterwards the scale is set to FONTX, not to the paint's earlier scale. Null text is drawn
	 * as empty.
	 */
	private void sizeFont(Canvas bitmapCanvas, String string, float x, float y,
			int cellWidth, Paint myPaint) {

		if (string == null)
			string = "";
		float tempTesting = cellWidth - (smallInset * 2);
		float initalMeasure;

		myPaint.setTextScaleX(1);
		initalMeasure = myPaint.measureText(string);
		if (initalMeasure > tempTesting) {
			float n = tempTesting / initalMeasure;
			myPaint.setTextScaleX(n);

		}
		bitmapCanvas.drawText(string, x, y, myPaint);

		myPaint.setTextScaleX(FONTX);
	}

	/**
	 * Runs on every loadMain; the text sizes set here are replaced by setSizes before drawing. It
	 * also creates publicHolRect and publicHolPaint, which setColours needs, so it must run before
	 * setColours.
	 */
	private void initPaint(Context context) {

		circleOutlinePaint.setColor(Color.BLACK);
		circleOutlinePaint.setStyle(Paint.Style.STROKE);
		circleOutlinePaint.setAntiAlias(true);
		eventPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		eventPaint.setColor(Color.argb(180, 0, 100, 255));

		STROKEWIDTH = 6;
		if (smallWidgetDisplayed)
			STROKEWIDTH = 4;

		blackPaint.setColor(Color.DKGRAY);
		blackPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		alphaPaint.setARGB(125, 0, 0, 0);
		dateTextPaint.setTextAlign(Paint.Align.LEFT);
		dateTextPaint.setTextSize(IDFONTSIZE);
		dateTextPaint.setTextScaleX(FONTX);
		dateTextPaint.setAntiAlias(true);
		dateTextPaint.setColor(Color.BLACK);

		newLabelText.setTextAlign(Paint.Align.CENTER);
		newLabelText.setTextSize(FONTSIZE);
		newLabelText.setTextScaleX(FONTX);
		newLabelText.setAntiAlias(true);

		dayText.setTextAlign(Paint.Align.CENTER);
		dayText.setTextSize(FONTSIZE);
		dayText.setTextScaleX(FONTX);
		dayText.setAntiAlias(true);

		todayPaint.setStyle(Paint.Style.STROKE);
		todayPaint.setStrokeWidth(STROKEWIDTH);
		chosenPaint.setStyle(Paint.Style.STROKE);
		chosenPaint.setStrokeWidth(STROKEWIDTH);
		border.setStyle(Paint.Style.STROKE);

		payDayPaint.setTextAlign(Paint.Align.CENTER);
		payDayPaint.setTextSize(95);
		payDayPaint.setAlpha(80);
		payDayPaint.setAntiAlias(true);

		// The holiday paints copy the border and date paints as they stand at this point, then
		// change style and colour.
		publicHolRect = new Paint(border);
		publicHolRect.setStyle(Paint.Style.FILL_AND_STROKE);
		publicHolPaint = new Paint(dateTextPaint);
		publicHolPaint.setColor(Color.WHITE);

	}

	/**
	 * Maps grid column 1..7 to the index that getShortWeekdays uses (1 is Sunday). With
	 * dayStartRef 2, column 1 gives 2 (Monday) and column 7 gives 8, wrapped to 1 (Sunday). With
	 * dayStartRef 7, column 1 gives 7 (Saturday) and column 2 wraps to 1.
	 */
	private String getDay(int i) {

		String out = "";
		if (dayStartRef >= 3) {
			i += dayStartRef - 1;
			if (i > 7)
				i -= 7;
		}
		if (dayStartRef == 2) {
			i++;
			if (i == 8)
				i = 1;
		}
		if (dayStartRef == 0) {
			if (i == 1)
				i = 8;
			i = i - 1;
		}

		DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
		String s[] = dfs.getShortWeekdays();
		out = s[i];

		return out;

	}

	Paint publicHolRect;

	Paint publicHolPaint;

	Bitmap eventImage;

	/**
	 * Derives every font size, offset and margin from the cell size. For a 106 x 156 cell and test
	 * size 130: FONTSIZE 52, IDFONTSIZE 36, pay symbol 130, smallInset 5, bigInset about 45.9, bml
	 * 66, bmt 4, bmr 3, bmb 107.
	 */
	private void setSizes(int cellWidth, int cellHeight, int testFONTSIZE) {

        padding = cellWidth / 10f;
		FONTSIZE = (int) (testFONTSIZE / FONTSIZEFACTOR);
		IDFONTSIZE = (int) (FONTSIZE * 0.7);
		payDayPaint.setTextSize((int) (FONTSIZE * 2.5));
		FONTX = (float) cellWidth / testFONTSIZE / FONTXFACTOR;
		dateTextPaint.setTextSize(IDFONTSIZE);
		publicHolPaint.setTextSize(IDFONTSIZE);
		publicHolPaint.setTextScaleX(1f);

		dateTextPaint.setTextScaleX(1f);
		// The date is drawn at top minus this ascent, which is negative, so its baseline falls one
		// ascent below the cell top.
		idTextOffset = dateTextPaint.ascent();
		smallTextOffset = getFontOffset(dateTextPaint);
		newLabelText.setTextSize(FONTSIZE);
		newLabelText.setTextScaleX(FONTX);

		dayText.setTextSize(FONTSIZE);
		dayText.setTextScaleX(FONTX);

		myLabelOffset = getFontOffset(newLabelText);

		float scaleX = newLabelText.getTextScaleX();
		newLabelText.setTextScaleX(1);
		// FONT_OFFSET first holds the label font height above the baseline; it is then replaced by
		// half the gap between the test size and that height, which drawData uses to place date
		// text in cells with date 0.
		FONT_OFFSET = newLabelText.ascent() * -1;
		newLabelText.setTextScaleX(scaleX);

		float difference = testFONTSIZE - FONT_OFFSET;
		FONT_OFFSET2 = testFONTSIZE - 13 - difference;
		FONT_OFFSET = difference / 2;

		smallInset = cellWidth / 20;
		bigInset = cellHeight / 3.4f;

		bml = (int) (cellWidth / 1.6);
		bmt = cellHeight / 35;
		bmr = cellWidth / 35;
		bmb = (int) (cellHeight / 1.45);

	}

	/**
	 * Attaches click intents: the launch view opens MainActivity, the text view cycles events, the
	 * prev and next buttons change month, and each of the 42 cells selects its date. Actions carry
	 * the widget id, so each widget gets its own PendingIntents.
	 */
	private void registerListeners(Context context, RemoteViews remoteViews,
			int widgetId) {

		// / set launch pending intent
		Intent appIntent = new Intent(context, MainActivity.class);
		PendingIntent pendingIntent0 = PendingIntent.getActivity(context, 0,
				appIntent, PendingIntent.FLAG_IMMUTABLE);
		remoteViews.setOnClickPendingIntent(R.id.launch, pendingIntent0);

		// / set text view pending intent
		Intent intent1 = new Intent(context, ShiftCalWidgetReceiver.class);
		intent1.setAction(NEXT_EVENT + widgetId);
		intent1.putExtra("widgetId", widgetId);
		PendingIntent pendingIntent1 = getPendingIntentBroadcast(context,
				0, intent1, PendingIntent.FLAG_IMMUTABLE);
		remoteViews.setOnClickPendingIntent(R.id.textView, pendingIntent1);

		// / set prev pending Intent
		Intent intent2 = new Intent(context, ShiftCalWidgetReceiver.class);
		intent2.setAction(PREV_CLICKED + widgetId);
		intent2.putExtra("widgetId", widgetId);
		PendingIntent pendingIntent2 = getPendingIntentBroadcast(context,
				0, intent2, PendingIntent.FLAG_IMMUTABLE);
		remoteViews.setOnClickPendingIntent(R.id.prev, pendingIntent2);

		// / set next pending intent
		Intent intent3 = new Intent(context, this.getClass());
		intent3.setAction(NEXT_CLICKED + widgetId);
		intent3.putExtra("widgetId", widgetId);
		PendingIntent pendingIntent3 = getPendingIntentBroadcast(context,
				0, intent3, PendingIntent.FLAG_IMMUTABLE);
		remoteViews.setOnClickPendingIntent(R.id.next, pendingIntent3);
		// / set cell pending intent

		Intent cellIntent;
		int rq = 1;

		// Ids are listed row by row, b11 to b71 for row 1, then b12 to b72, and so on for six
		// rows.
		final int[] rRStuff = {R.id.b11, R.id.b21, R.id.b31, R.id.b41, R.id.b51,
				R.id.b61, R.id.b71, R.id.b12, R.id.b22, R.id.b32, R.id.b42,
				R.id.b52, R.id.b62, R.id.b72, R.id.b13, R.id.b23, R.id.b33,
				R.id.b43, R.id.b53, R.id.b63, R.id.b73, R.id.b14, R.id.b24,
				R.id.b34, R.id.b44, R.id.b54, R.id.b64, R.id.b74, R.id.b15,
				R.id.b25, R.id.b35, R.id.b45, R.id.b55, R.id.b65, R.id.b75,
				R.id.b16, R.id.b26, R.id.b36, R.id.b46, R.id.b56, R.id.b66,
				R.id.b76,};

		// x counts 1..7 and then moves y to the next row, so the eighth id (b12) gets column 1,
		// row 2.
		int x = 0;
		int y = 1;
		for (int n : rRStuff) {
			if (x < 7)
				x++;
			else {
				y++;
				x = 1;
			}

			// All cells of one widget share an action, and PendingIntent matching ignores extras,
			// so each cell gets its own request code (1 to 42) to keep its X and Y.
			cellIntent = new Intent(context, this.getClass());
			cellIntent.setAction(DATE_CLICKED + widgetId);
			cellIntent.putExtra("widgetId", widgetId);
			cellIntent.putExtra("X", x);
			cellIntent.putExtra("Y", y);
			PendingIntent cellPending = getPendingIntentBroadcast(context, rq++,
					cellIntent, PendingIntent.FLAG_IMMUTABLE);
			remoteViews.setOnClickPendingIntent(n, cellPending);

		}

	}

	/**
	 * FLAG_IMMUTABLE is always added to the flags, so every broadcast PendingIntent here is
	 * immutable.
	 */
	private PendingIntent getPendingIntentBroadcast(Context context,
			int requestCode, Intent intent, int flags) {

		return PendingIntent.getBroadcast(context, requestCode, intent,
				flags |= PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Schedules a MIDNIGHT broadcast for one second past the next local midnight. RTC does not
	 * wake the device, so the alarm is delivered once the device is next awake. Request code 45
	 * matches cancelAlarms so both refer to the same PendingIntent.
	 */
	private void setMidnightAlarm() {
		Intent widgetIntent = new Intent(context, this.getClass());
		widgetIntent.setAction(MIDNIGHT);
		PendingIntent midnightPendingIntent = getPendingIntentBroadcast(
				context, 45, widgetIntent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 1);
		calendar.set(Calendar.MILLISECOND, 0);
		String mess = "";
		mess += calendar.getTimeInMillis();
		Utils.log(mess);
		am.set(AlarmManager.RTC, calendar.getTimeInMillis(),
				midnightPendingIntent);
	}

	/**
	 * Schedules the same MIDNIGHT PendingIntent 20 seconds ahead, which replaces any midnight
	 * alarm already set.
	 */
	private void setTestMidnightAlarm() {
		Intent widgetIntent = new Intent(context, this.getClass());
		widgetIntent.setAction(MIDNIGHT);
		PendingIntent midnightPendingIntent = getPendingIntentBroadcast(
				context, 45, widgetIntent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.SECOND, 20);
		am.set(AlarmManager.RTC, calendar.getTimeInMillis(),
				midnightPendingIntent);
		Utils.log("Test Alarm Created");
	}

	/**
	 * Rebuilds the PendingIntent with the same action and request code 45, so the cancel matches
	 * the alarm set by setMidnightAlarm.
	 */
	private void cancelAlarms(Context context) {

		Intent widgetIntent = new Intent(context, this.getClass());
		widgetIntent.setAction(MIDNIGHT);
		PendingIntent pendingIntent = getPendingIntentBroadcast(context,
				45, widgetIntent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);

	}

	/**
	 * Order matters: settings fill the colour holder, initPaint creates the holiday paints, and
	 * setColours then colours every paint. The data file is read only until one load succeeds on
	 * this instance.
	 */
	private void loadMain(Context context) {

		loadSettings(context);

		is24hour = DateFormat.is24HourFormat(context);
		initPaint(context);


		setColours();

        if (!dataLoaded) {
            dataLoaded = loadMasterData(context);
        }
    }


	/**
	 * Reads the data file into the shared holders. While OverWatch.running is set it returns true
	 * without reading, which marks data as loaded. A missing file name or one ending in ".none"
	 * returns false.
	 */
	private boolean loadMasterData(Context context) {
		// Making sure we don't load if the overwatch is saving.
		if (OverWatch.running) return true;
		while (OverWatch.saving) { }
		// Load each file
		GZIPInputStream gzInputStream = null;
		FileInputStream in = null;

		if (currentFile == null) return false;
		if (currentFile.endsWith(".none")) return false;

		labelHolder = LabelHolder.getHolder();
		DateInfoHolder dateHolder = DateInfoHolder.getHolder();
		ShiftHolder shiftHolder = ShiftHolder.getHolder();

		try {
			String file;
			File path;

			// A slot above zero reads a numbered cloud file from one app directory; slot 0 reads
			// the named current file from the other.
			if (currentSlot > 0) {
				file = "cloud" + currentSlot + ".shft";
				path = Utils.getDir(context, false);
			} else {
				file = currentFile;
				path = Utils.getDir(context, true);
			}
			File fin = new File(path, file);
			in = new FileInputStream(fin);
			// The file is gzip-compressed and read through a 64 KB buffer.
			gzInputStream = new GZIPInputStream(in, 65536);
			DataInputStream file_in = new DataInputStream(gzInputStream);
			// The header is two bytes: the first must be 0 and the second a version from 0 to 2,
			// else nothing is loaded. An empty stream returns -1 and also fails.
			int popup = file_in.read();
			int version = file_in.read();

			if (popup == -1) {
				return false;
			}

			if (popup != 0 || version < 0 || version > 2) {
				return false;
			}

			// The holders are read in stream order: labels, date info, events, shifts; each reads
			// its own section, so this order must match the file layout.
			labelHolder.loadData(file_in, version);
			dateHolder.loadData(file_in, version);
			eventHolder.loadData(file_in, version, false);
			shiftHolder.loadData(file_in, version);

			file_in.close();
			// The event lookup map is built only after all events are read.
			eventHolder.createMap();

			return true;
		} catch (IOException e) {
			// On any read error the method returns false, so dataLoaded stays false and the next
			// loadMain tries again.
			return false;
		} finally {
			// Closing the gzip stream also closes the file stream inside it; the file stream is
			// closed directly only when the gzip stream was never made.
			Utils.closeQuietly(gzInputStream != null ? gzInputStream : in);
		}
	}

	/**
	 * The event index is kept in its own "currentEvent" preferences file, defaulting to 0.
	 */
	public int getSavedCurrentEvent(Context c) {
		SharedPreferences sp;
		sp = c.getSharedPreferences("currentEvent", 0);
		int currentEvent = sp.getInt("currentEvent", 0);
		return currentEvent;
	}

	public void saveCurrentEvent(Context c, int currentEvent) {
		SharedPreferences sp = c.getSharedPreferences("currentEvent", 0);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("currentEvent", currentEvent);
		editor.commit();
	}

	/**
	 * Reads display options and colours from the app's "shiftCalSettings" preferences into fields
	 * and the shared CalendarColour holder.
	 */
	public boolean loadSettings(Context c) {

		SharedPreferences sp = c.getSharedPreferences("shiftCalSettings", 0);
		dayStartRef = sp.getInt("dayOfWeek", 2);
		if (dayStartRef == 0)
			dayStartRef = 7;

		widgetUnlocked = sp.getBoolean("proFeaturesTrial", false);
		trialProFeaturesExpires = sp.getLong("trialProFeaturesExpires", 0L);

		// The symbol is stored as an int character code and cast back to a char.
		paySymbol = (char) sp.getInt("paySymbol", defaultPay);
		currentFile = sp.getString("currentFile", null);
		currentSlot = sp.getInt("currentSlot", 0);
		showNextPrev = sp.getBoolean("shownextprev", true);
		classicView = sp.getBoolean("classicView", false);

		circleEvents = sp.getBoolean("circleEvents", false);

		calendarColour.setBackground(sp.getInt("colourBackground", Color.WHITE));
		calendarColour.setDateText(sp.getInt("colourDate", Color.BLACK));
		calendarColour.setLabelText(sp.getInt("colourLabelText", Color.BLACK));
		calendarColour.setGrid(sp.getInt("colourGrid", Color.BLACK));
		calendarColour.setDayText(sp.getInt("colourDayText", Color.BLACK));
		calendarColour.setDayBackground(sp.getInt("colourDayBackground", Color.LTGRAY));
		calendarColour.setToday(sp.getInt("colourToday", Color.GRAY));
		calendarColour.setChosen(sp.getInt("colourChosen",Color.argb(255,255,180, 0)));
		calendarColour.setSelected(sp.getInt("colourSelected", Color.argb(255,255,0, 0)));
		calendarColour.setPublicHolidayHightlight(sp.getInt("colourPublicHolidayHighlight", Color.BLACK));
		calendarColour.setPublicHolidayText(sp.getInt("colourPublicHolidayText", Color.WHITE));
		calendarColour.setLightLabelText(sp.getInt("colourLightLabelText", Color.WHITE));

		return true;
	}

	/**
	 * The circle outline uses the background colour, separating overlapping event circles.
	 */
	private void setColours() {
		dateTextPaint.setColor(calendarColour.getDateText());
		newLabelText.setColor(calendarColour.getLabelText());
		dayText.setColor(calendarColour.getDayText());
		daysBackgroundPaint.setColor(calendarColour.getDayBackground());
		todayPaint.setColor(calendarColour.getToday());
		chosenPaint.setColor(calendarColour.getChosen());
		border.setColor(calendarColour.getGrid());
		backgroundPaint.setColor(calendarColour.getBackground());
		circleOutlinePaint.setColor(calendarColour.getBackground());
		publicHolRect.setColor(calendarColour.getPublicHolidayHightlight());
		publicHolPaint.setColor(calendarColour.getPublicHolidayText());
	}

	/**
	 * The bitmaps are drawn at a fixed pixel size, halved when the display is narrower than the
	 * full width. On a 720 px wide display the calendar becomes 371 x 390 and the name row 371 x
	 * 40.
	 */
	private void setData() {

		shortWeekdays = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
		shortMonths = new DateFormatSymbols(Locale.getDefault()).getShortMonths();

		width = 742;
		height = 780;
		dayNamesWidth = 742;
		dayNamesHeight = 80;
		if (Resources.getSystem().getDisplayMetrics().widthPixels < width) {
			width = 742 / 2;
			height = 780 / 2;
			dayNamesWidth = 742 / 2;
			dayNamesHeight = 80 / 2;
            smallWidgetDisplayed = true;
		}

		// The bitmaps are only created when still null, so the first size chosen stays for this
		// instance.
		if (primaryBitmap == null) {
            primaryBitmap = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
            primaryCanvas = new Canvas(primaryBitmap);
		}

		if (dayNamesBitmap == null) {
            dayNamesBitmap = Bitmap.createBitmap(dayNamesWidth, dayNamesHeight,
					Bitmap.Config.ARGB_8888);
            dayNamesCanvas = new Canvas(dayNamesBitmap);
		}

	}

	/**
	 * Fills the date grid for one month. dayOfWeek becomes the column of the 1st. Row 1 before it
	 * gets the last days of the previous month, then `set` counts up through the month, and cells
	 * past its end count from 1 in the next month. bigRows becomes the last row holding a day of
	 * the month.
	 */
	private void newMonth(int month, int year) {

		int date;
		int set = 0;
		int postCount = 1;
		int dayCount = 0;
		int dayOfWeek;
		int daysInMonth;
		int daysInPreMonth;
		GregorianCalendar c = new GregorianCalendar();
		c.set(year, month, 1);
		dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
		// With a start day of 3 or more the weekday is shifted so the start day is column 1. With
		// Saturday (7) and the 1st on Monday (2): 2 + 7 - 6 gives column 3, after Saturday and
		// Sunday.
		if (dayStartRef >= 3) {
			if (dayOfWeek < dayStartRef)
				dayOfWeek += 7;
			dayOfWeek -= dayStartRef - 1;
		}

		// With Monday start, Sunday (1) moves to 8, so Monday is column 1 and Sunday column 7.
		if (dayStartRef == 2) {
			if (dayOfWeek == 1)
				dayOfWeek = 8;
			dayOfWeek -= 1;
		}

		if (dayStartRef == 0) {

			if (dayOfWeek == 7) {
				dayOfWeek = 0;
			}
			dayOfWeek = dayOfWeek + 1;

		}

		// The previous month's length is needed for the leading cells; the 1st in column 3 after a
		// 30-day month gives 29 and 30 in columns 1 and 2.
		daysInMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		c.add(Calendar.MONTH, -1);
		daysInPreMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		todayX = 0;
		todayY = 0;

		dateInfoHolder = DateInfoHolder.getHolder();
		labelHolder = LabelHolder.getHolder();
		boolean today = false;
		for (int y = 1; y < 7; y++) {
			for (int x = 1; x < 8; x++) {

				if (y == 1) {
					// Leading cells reset `set` to 0, so it reaches 1 at the column of the 1st.
					if (x < dayOfWeek) {
						date = (daysInPreMonth + 1) - (dayOfWeek - x);
						calDataDates[x][y] = date;
						calDataComments[x][y] = 3;
						set = 0;
					} else
						set++;
				} else
					set++;
				// Today is only marked when the viewed month and year are today's, and the flag
				// keeps the first match.
				if ((set == todayDate && year == todayYear
						&& todayMonth == month && today == false)) {
					todayX = x;
					todayY = y;
					today = true;

				}
				// For a 31-day month starting in column 3 the days fill rows 1 to 5, so bigRows
				// becomes 5.
				if (set > 0 && set <= daysInMonth) {
					date = set;
					calDataDates[x][y] = date;
					calDataComments[x][y] = 1;
					dayCount = y;

				}

				// Days after the month's end are numbered from 1 and marked as outside the month.
				if (set > daysInMonth) {
					date = postCount;
					postCount++;
					calDataDates[x][y] = date;
					calDataComments[x][y] = 3;
				}

			}
		}
		bigRows = dayCount;

		getData(month, year);
	}

	/**
	 * Loads labels, pay and holiday flags and event lists for every grid cell and finds the
	 * selected cell. Cells of neighbouring months are matched by position: row 1 with a date above
	 * 7 is the previous month, rows 5 and 6 with a date below 7 the next month. Every per-cell
	 * value is reset first, since the arrays are reused for each month drawn.
	 */
	private void getData(int month, int year) {

		if (month <= 11) {
			int premonth = preMonth(month);
			int preyear = preYear(month, year);
			int newmonth = neMonth(month);
			int newyear = neYear(month, year);
			selectedX = 0;
			selectedY = 0;

			for (int j = 1; j < 7; j++) {
				for (int i = 1; i < 8; i++) {
					int date = calDataDates[i][j];
					boolean test = false;

					// The selected cell is only found when the viewed month is the selected one
					// and the cell is a day of that month.
					if (month == selectedMonth && year == selectedYear) {
						if (date == selectedDate
								&& calDataComments[i][j] < 3) {
							test = true;
						}
					}

					if (test) {
						selectedX = i;
						selectedY = j;
					}
					// Days from the previous month [j == 1 && date > 7] or
					// the next month [j > 4 && date < 7]

					DateInfo dateInfo;

					ArrayList<EventId> eventIds = new ArrayList<EventId>();
					// e.g. a 29 in row 1 is looked up in the previous month, and a 3 in row 6 in
					// the next month, with the year rolled across January or December.
					if (j == 1 && date > 7) {
						dateInfo = dateInfoHolder.get(preyear, premonth, date);
						eventHolder.getEvents(preyear, premonth, date, eventIds);
					} else if (j > 4 && date < 7) {
						dateInfo = dateInfoHolder.get(newyear, newmonth, date);
						eventHolder.getEvents(newyear, newmonth, date, eventIds);
					} else {
						dateInfo = dateInfoHolder.get(year, month, date);
						eventHolder.getEvents(year, month, date, eventIds);
					}

					// The cell's event list is cleared before new ids are added, so an empty
					// result leaves the cell with no events.
					calendarData[i][j].reset();
					if (eventIds.size() > 0) {
						calendarData[i][j].setList(eventIds);
					}

					// Cleared to empty text and colour 0, so dates without info or without a
					// matching label show no label and a single label area.
					calDataLabelText[i][j] = "";
					calDataColours[i][j] = 0;
					calDataBottomLabelText[i][j] = "";
					calDataBottomColours[i][j] = 0;
					String file;

					hol[i][j] = false;
					pay[i][j] = false;
					if (dateInfo != null) {
						file = "";
						LabelData label = labelHolder.findLabelById(dateInfo.getLabelId());
						LabelData labelBottom = labelHolder.findLabelById(dateInfo.getBottomLabelId());
						hol[i][j] = dateInfo.isHoliday();
						pay[i][j] = dateInfo.isPayday();
						if (label != null) {
							calDataColours[i][j] = label.getColour();
							calDataLabelText[i][j] = label.getLabel();
						}
						if (labelBottom != null) {
							calDataBottomColours[i][j] = labelBottom.getColour();
							calDataBottomLabelText[i][j] = labelBottom.getLabel();
						}

					} else
						file = null;

					if (file != null) {
						if (!(file.trim().equals("")))
							// enter details in array
							calDataComments[i][j]++;
					}
				}
			}
		}
	}

	/**
	 * Writes each cached widget selection to "WidgetPrefs" under keys suffixed by the widget id,
	 * the same keys selectDatesFromId reads and deleteWidget removes.
	 */
	private void saveHashMap() {
		List<Integer> temp = new ArrayList<Integer>();
		int widgetId;
		SharedPreferences sp = context.getSharedPreferences("WidgetPrefs", 0);
		SharedPreferences.Editor editor = sp.edit();

		for (int i = 0; i < hash.size(); i++) {
			widgetId = hash.keyAt(i);
			temp = hash.valueAt(i);

			editor.putInt("selDate" + widgetId, temp.get(0));
			editor.putInt("selMonth" + widgetId, temp.get(1));
			editor.putInt("selYear" + widgetId, temp.get(2));
			editor.putInt("viewMonth" + widgetId, temp.get(3));
			editor.putInt("viewYear" + widgetId, temp.get(4));

		}
		editor.commit();

	}

	/**
	 * Month after the given one, wrapping December (11) to January (0).
	 */
	private int neMonth(int month) {
		int newmonth;
		if (month < 11)
			newmonth = month + 1;
		else
			newmonth = 0;
		return newmonth;

	}

	/**
	 * Year of the following month: it rises after December unless the year is already at the
	 * highest in the code.
	 */
	private int neYear(int month, int year) {
		if (month >= 11 && year < 2035)
			return year + 1;
		return year;
	}

	/**
	 * Month before the given one, wrapping January (0) to December (11).
	 */
	private int preMonth(int month) {
		int premonth;
		if (month > 0)
			premonth = month - 1;
		else
			premonth = 11;
		return premonth;
	}

	/**
	 * Year of the previous month: it falls before January unless the year is already at the lowest
	 * in the code.
	 */
	private int preYear(int month, int year) {
		if (month <= 0 && year > 2013)
			return year - 1;
		return year;
	}
}
