/*
 * Draws a month calendar for each home-screen widget into two reused bitmaps (a day-name strip and
 * a date grid) and pushes them, with caption text and click handlers, through RemoteViews. Every
 * command arrives in onStartCommand as an action string, and the widget-specific actions carry the
 * widget id appended to that string. Each widget's selected and viewed dates are cached in the
 * SparseArray hash and written to the "WidgetPrefs" preferences by a delayed save alarm, at
 * midnight or on UPDATE. Drawing one widget always runs selectDatesFromId, then drawCalendar
 * (newMonth and getData fill the grid arrays, myDraw paints them), then updateRemoteView. The
 * grid, paint and date fields are shared, so widgets are handled one after another, each widget's
 * state being copied into those fields before it is drawn.
 */
package com.jaldalor.shiftcal.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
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
import android.os.IBinder;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.jaldalor.shiftcal.Constants;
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

/**
 * One set of grid arrays, paints and date fields serves every widget; at any moment they hold
 * whichever widget selectDatesFromId loaded last.
 */
public class ShiftCalWidgetService extends Service {

	/**
	 * PREV_CLICKED, NEXT_CLICKED, DATE_CLICKED and NEXT_EVENT are prefixes: registerListeners
	 * appends the widget id, so onStartCommand matches them with contains and obtainIdFromIntent
	 * strips them. The other actions are matched with equals.
	 */
	private static final String PREV_CLICKED = "com.jaldalor.shiftcal.ACTION.PREV";
	private static final String NEXT_CLICKED = "com.jaldalor.shiftcal.ACTION.NEXT";
	private static final String DATE_CLICKED = "com.jaldalor.shiftcal.ACTION.DATE_CLICKED";
	private static final String NEXT_EVENT = "com.jaldalor.shiftcal.NEXT_EVENT";
	private static final String MIDNIGHT = "com.jaldalor.shiftcal.ACTION.MIDNIGHT";
	private static final String DISABLED = "com.jaldalor.shiftcal.DISABLED";
	private static final String DELETED = "com.jaldalor.shiftcal.DELETED";
	private static final String UPDATE = "com.jaldalor.shiftcal.UPDATE_WIDGET";
	private static final String SAVEALARM = "com.jaldalor.shiftcal.SAVEALARM";
	public Bitmap dayNamesBitmap;
	public Canvas dayNamesCanvas;
	public String shortWeekdays[];
	public String shortMonths[];
	/**
	 * Semi-transparent black overlay, set in initPaint, that dims cells outside the viewed month
	 * when showNextPrev is on.
	 */
	public Paint alphaPaint = new Paint();

	String text;

	/**
	 * Character drawn on paydays; loadSettings replaces it from the "paySymbol" setting, falling
	 * back to defaultPay.
	 */
	char paySymbol = 0x00A3;

	/**
	 * Set by setData when the screen is narrower than 742 px; initPaint then uses thinner outline
	 * strokes.
	 */
	boolean smallWidgetDisplayed = false;

	boolean is24hour = true;

	/**
	 * Month shown in the grid, 0-11 as in Calendar.MONTH; increment and decrement keep the year
	 * between 2013 and 2035.
	 */
	int viewingMonth, viewingYear;

	Locale locale = Locale.getDefault();

	/**
	 * Becomes true once loadMasterData succeeds; while it is false, every command retries the
	 * load.
	 */
	boolean dataLoaded = false;
	boolean classicView = false;

	/**
	 * Set by setSaveAlarm; SAVEALARM and UPDATE write the hash to preferences only when it is
	 * true.
	 */
	boolean changesMade = false;

	Bitmap eventImage;

	/**
	 * Covers the whole event image; set in onCreate and used as the source rect when the image is
	 * drawn in classic view.
	 */
	Rect eventSrc = new Rect();
	Rect eventDst = new Rect();

	/**
	 * From settings: a slot above 0 selects a "cloud<slot>.shft" file, otherwise currentFile is
	 * opened.
	 */
	int currentSlot = 0;
	String currentFile = null;
	/**
	 * True when the selected day has more than one event, which adds an "(n/total)" counter to the
	 * caption.
	 */
	boolean showMultiEvents = false;
	/**
	 * Index of the event shown for the selected day; NEXT_EVENT taps advance it and info wraps it
	 * back to 0.
	 */
	int currentEvent = 0;

	/**
	 * True once this service instance has handled any intent, and reset in onDestroy; it decides
	 * whether the MIDNIGHT command stops the service.
	 */
	boolean widgetWasAlreadyRunningBeforeMidnight = false;

	/**
	 * Both values are read in loadSettings and passed to Utils.proFeaturesActivated to decide
	 * whether labels, events and paydays are shown.
	 */
	boolean widgetUnlocked = true;
	long trialProFeaturesExpires = 0;
	/**
	 * Chooses the fade for cells outside the month: the translucent alphaPaint when true, solid
	 * blackPaint when false.
	 */
	boolean showNextPrev = true;

	AppWidgetManager appWidgetManager;

	/**
	 * Shared by all widgets; on API 33 and above onStartCommand builds a new instance for each
	 * command.
	 */
	RemoteViews remoteViews;

	public Bitmap primaryBitmap;
	Canvas primaryCanvas;

	/**
	 * Weekday of the first grid column in Calendar.DAY_OF_WEEK numbering (1 = Sunday, 2 = Monday,
	 * ... 7 = Saturday); getDay and newMonth also accept 0, which puts Saturday first.
	 */
	public int dayStartRef = 2;
	public int dayNamesWidth, dayNamesHeight;
	public int width = 0;
	public int height = 0;
	/**
	 * Number of grid rows holding dates of the viewed month (4 to 6), set by newMonth; it sets the
	 * cell height and which rows the layout shows.
	 */
	public int bigRows = 5;
	int todayDate;
	int todayMonth;
	int todayYear;
	/**
	 * Selected day for the widget being drawn; selectDatesFromId loads it and the hash stores it.
	 */
	int selectedDate;
	int selectedMonth;
	int selectedYear;

	/**
	 * Grid arrays are indexed [column][row], both starting at 1 (columns 1-7, rows 1-6); index 0
	 * is never filled.
	 */
	public boolean[][] hol = new boolean[8][7];
	public boolean[][] pay = new boolean[8][7];

	/**
	 * calDataComments holds a cell code: 1 for a date in the viewed month, 3 for a spill-over date
	 * from a neighbouring month, plus 1 when the cell's comment text is non-blank. Codes below 3
	 * can be selected and are not faded.
	 */
	public int[][] calDataDates = new int[8][7];
	public int[][] calDataColours = new int[8][7];
	public int[][] calDataComments = new int[8][7];
	public String[][] calDataLabelText = new String[8][7];
	/**
	 * Holds the event list for each cell; all cells are allocated in onCreate and reset by getData
	 * before each fill.
	 */
	private CalendarData calendarData[][] = new CalendarData[8][7];
	/**
	 * Maps a widget id to five integers in the order selDate, selMonth, selYear, viewMonth,
	 * viewYear, the same order getList builds and saveHashMap writes.
	 */
	SparseArray<List<Integer>> hash;

	char defaultPay = '?';

	DateInfoHolder dateInfoHolder;
	LabelHolder labelHolder;
	EventHolder eventHolder;
	CalendarColour calendarColour;

	/**
	 * Grid column and row of the selected and today cells; todayX and todayY stay 0 when today is
	 * not in the viewed month.
	 */
	int selectedX = 0, selectedY = 0;
	int todayX = 0, todayY = 0;

	Paint publicHolRect;
	Paint publicHolPaint;

	Rect bitmapDst = new Rect();

	final String TAG = "ShiftCalWidget";

	float FONTXFACTOR = 1.116279f, FONTSIZEFACTOR = 2.4971428f,
			FONT_OFFSET = 0, idTextOffset, myLabelOffset;

	float FONT_OFFSET2 = 0;
	Paint bPaint = new Paint();
	float smallInset, bigInset, smallInset2, bigInset2;

	/**
	 * Left, top, right and bottom insets of the event image inside a cell, computed in setSizes
	 * from the cell size.
	 */
	int bml, bmt, bmr, bmb;

	Rect holDst = new Rect();

	String[] myDays = new String[25];

	int FONTSIZE = 25, IDFONTSIZE = 20;
	float FONTX = 1f;
	int STROKEWIDTH = 5;

	RectF tR = new RectF();
	Paint payDayPaint = new Paint();

	private Paint eventPaint = new Paint();
	private Paint labelPaint = new Paint();
	float radius, padding;

	int androidVersion;

	Paint backgroundPaint = new Paint(), border = new Paint(), todayPaint = new Paint();
	Paint blackPaint = new Paint();
	Paint newLabelText = new Paint(), dayText = new Paint(), dateTextPaint = new Paint(),
			chosenPaint = new Paint(), daysBackgroundPaint = new Paint(),
			circleOutlinePaint = new Paint();

	boolean circleEvents = false;

	@Override
	public void onCreate() {
		super.onCreate();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// On API 26+ the service is started through PendingIntent.getForegroundService, and
			// the platform requires startForeground to be called soon afterwards.
			callStartForeground();
		}
		appWidgetManager = AppWidgetManager.getInstance(this);
		boolean running = anyWidgetsActiveOnHomeScreen();
		if (!running) {
			return;
		}

		calendarColour = CalendarColour.getColourHolder();

		InputStream inputStream = null;
		AssetManager assetManager = getAssets();
		try {
			// This asset is the marker drawn on days with events in classic view.
			inputStream = assetManager.open("comments.png");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		eventImage = BitmapFactory.decodeStream(inputStream);
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		eventSrc.set(0, 0, eventImage.getWidth(), eventImage.getHeight());

		for (int g = 0; g < 8; g++) {
			for (int h = 0; h < 7; h++) {
				calendarData[g][h] = new CalendarData();
			}
		}

		hash = new SparseArray<List<Integer>>();

		remoteViews = new RemoteViews(this.getPackageName(),
				R.layout.shiftcalwidget);
		androidVersion = Build.VERSION.SDK_INT;
		// setData sizes and allocates the bitmaps before the first draw needs them.
		setData();
		eventHolder = EventHolder.getHolder();

	}

	@Override
	public IBinder onBind(Intent arg0) {
		// The service cannot be bound; it runs only through start commands.
		return null;
	}

	// runs the service in the foreground with a silent notification
	private void callStartForeground() {
		// Only called on API 26+, so getChannel always returns a real channel id here.
		String channelName = getString(R.string.app_name);
		String channelId = getChannel(
				(NotificationManager) getSystemService(NOTIFICATION_SERVICE));
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
				this, channelId);
		Notification notification = notificationBuilder
				.setSmallIcon(R.drawable.event_notification)
				.setContentText(getString(R.string.widgetNotificationText))
				.setContentTitle(channelName).build();
		startForeground(Constants.NOTIFICATION_ID_WIDGET, notification);
	}

	private String getChannel(NotificationManager notificationManager) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "com.jaldalor.shiftcal.widget";
			String channelName = getString(R.string.widgetChannelName);
			// The channel is created at default importance and then lowered to IMPORTANCE_NONE, so
			// the foreground notification makes no sound, light or vibration.
			NotificationChannel channel = new NotificationChannel(channelId,
					channelName, NotificationManager.IMPORTANCE_DEFAULT);
			channel.setImportance(NotificationManager.IMPORTANCE_NONE);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			channel.setDescription(getString(R.string.widgetChannelDescription));
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
			return channelId;
		}
		return "";
	}

	// stores today's date and schedules the midnight alarm
	private void getToday() {
		// Runs on every command so todayDate stays current, and re-arms the midnight alarm each
		// time; reusing request code 45 replaces the pending alarm instead of adding another.
		GregorianCalendar gc = new GregorianCalendar();
		todayDate = gc.get(Calendar.DAY_OF_MONTH);
		todayMonth = gc.get(Calendar.MONTH);
		todayYear = gc.get(Calendar.YEAR);
		setMidnightAlarm();
	}

	// creates and returns a temp array filled with params
	private List<Integer> getList(int selDate, int selMonth, int selYear,
			int viewMonth, int viewYear) {
		List<Integer> myList = new ArrayList<Integer>();
		myList.add(selDate);
		myList.add(selMonth);
		myList.add(selYear);
		myList.add(viewMonth);
		myList.add(viewYear);
		return myList;
	}

	/**
	 * Returns the text of the current event on the given day.
	 * 
	 * @param d
	 * @param m
	 * @param y
	 */
	private String info(int d, int m, int y) {
		// Reset first so a locked build or a day with no events never shows the counter left over
		// from an earlier call.
		showMultiEvents = false;
		if (!proFeaturesActivated())
			return getString(R.string.widget_activate);
		StringBuilder sb = new StringBuilder();

		ArrayList<EventId> eventList = new ArrayList<EventId>();
		eventHolder.getEvents(y, m, d, eventList);
		if (eventList.size() > 0) {
			if (eventList.size() > 1)
				showMultiEvents = true;

			// currentEvent can run past the list after repeated NEXT_EVENT taps; with 3 events,
			// index 3 wraps to 0 and shows the first event again.
			if (currentEvent >= eventList.size()) {
				currentEvent = 0;
			}
			// Classic view always shows the first event and no counter.
			if (classicView) {
				showMultiEvents = false;
				currentEvent = 0;
			}

			Event myEvent = eventHolder.get(eventList.get(currentEvent));

			if (myEvent != null) {
				// With the second of three events this produces a prefix such as "(2/3) " before
				// the title.
				if (showMultiEvents)
					sb.append("(" + (currentEvent + 1) + "/"
							+ (eventList.size()) + ") "); // show number of
															// events and current
															// #.
				sb.append(myEvent.getTitle());
				sb.append(eventDetails(myEvent));

			}
		}
		return sb.toString();
	}

	private boolean proFeaturesActivated() {
		return Utils.proFeaturesActivated(widgetUnlocked,trialProFeaturesExpires);
	}

	/**
	 * Builds " (start to end)" with the email_to string as the joiner, then a line break and the
	 * description when there is one; classic view shows the title only.
	 */
	private String eventDetails(Event myEvent) {
		if (classicView)
			return "";
		StringBuilder sbDetails = new StringBuilder(" (");
		StringBuilder sbTimes = new StringBuilder();
		GregorianCalendar gc = new GregorianCalendar();
		// Same-day events show times, or the all-day string; multi-day events show start and end
		// dates instead.
		if (myEvent.isSameDay()) {
			if (myEvent.isAllDay()) {
				sbDetails.append(getString(R.string.common_allDay));
			} else {
				gc.setTimeInMillis(myEvent.getStartTime());
				int hour = gc.get(Calendar.HOUR_OF_DAY);
				boolean isAM = true;
				// 12-hour conversion: hour 0 becomes 12 AM, 12 stays 12 PM and 13 becomes 1 PM.
				if (!is24hour) {
					if (hour >= 12) {
						isAM = false;
					}
					if (hour > 12)
						hour -= 12;
					if (hour == 0)
						hour = 12;

				}

				sbDetails.append(hour);
				sbDetails.append(":");
				int minute = gc.get(Calendar.MINUTE);
				// Pads minutes to two digits, so 5 minutes prints as "05".
				if (minute < 10) {
					sbDetails.append("0");
				}
				sbDetails.append(minute);
				if (!is24hour) {
					sbDetails.append(" ");
					if (isAM) {
						sbDetails.append(getString(R.string.am));
					} else
						sbDetails.append(getString(R.string.pm));

				}
				sbDetails.append(" ");
				sbDetails.append(getString(R.string.email_to));
				sbDetails.append(" ");
				gc.setTimeInMillis(myEvent.getFinishTime());
				hour = gc.get(Calendar.HOUR_OF_DAY);
				isAM = true;
				if (!is24hour) {
					if (hour >= 12) {
						isAM = false;
					}
					if (hour > 12)
						hour -= 12;
					if (hour == 0)
						hour = 12;

				}

				sbDetails.append(hour);
				sbDetails.append(":");
				minute = gc.get(Calendar.MINUTE);
				if (minute < 10) {
					sbDetails.append("0");
				}
				sbDetails.append(minute);
				if (!is24hour) {
					sbDetails.append(" ");
					if (isAM) {
						sbDetails.append(getString(R.string.am));
					} else
						sbDetails.append(getString(R.string.pm));

				}

			}

		} else {
			// Multi-day events print day, short month name and year for both ends, for example "3
			// <month> <year> <to> 7 <month> <year>".
			gc.setTimeInMillis(myEvent.getStartTime());
			sbDetails.append(gc.get(Calendar.DAY_OF_MONTH));
			sbDetails.append(" ");
			sbDetails.append(gc.getDisplayName(Calendar.MONTH, Calendar.SHORT,
					locale));
			sbDetails.append(" ");
			sbDetails.append(gc.get(Calendar.YEAR));
			sbDetails.append(" ");
			sbDetails.append(getString(R.string.email_to));
			sbDetails.append(" ");
			gc.setTimeInMillis(myEvent.getFinishTime());
			sbDetails.append(gc.get(Calendar.DAY_OF_MONTH));
			sbDetails.append(" ");
			sbDetails.append(gc.getDisplayName(Calendar.MONTH, Calendar.SHORT,
					locale));
			sbDetails.append(" ");
			sbDetails.append(gc.get(Calendar.YEAR));
		}
		// An empty or null description adds nothing, so no trailing line break appears.
		if (myEvent.getDescription() != null
				&& !myEvent.getDescription().equalsIgnoreCase("")) {
			sbTimes.append(myEvent.getDescription());
		}
		sbDetails.append(")");
		if (sbTimes.length() > 0) {
			sbDetails.append("\n");
			sbDetails.append(sbTimes.toString());
		}
		return sbDetails.toString();
	}

	// returns the description of the label on the given day
	private String data(int d, int m, int y) {
		if (!proFeaturesActivated())
			return getString(R.string.proFeatures_unlock);
		DateInfo dInfo = dateInfoHolder.get(y, m, d);
		if (dInfo != null) {
			LabelData label = labelHolder.findLabelById(dInfo.getLabelId());
			if (label != null)
				return label.getDescription();
		}
		return "";

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With no widgets placed, only DISABLED is acted on (clearing prefs and cancelling alarms)
		// before the service stops.
		boolean running = anyWidgetsActiveOnHomeScreen();
		if (!running) {
			if (intent != null && DISABLED.equals(intent.getAction()))
				disableWidgets(intent);
			stopSelf();
			return Service.START_NOT_STICKY;
		}
		boolean stopIt = false;
		if (intent != null) {

			// Settings, paints and colours are reloaded on every command so changes made in the
			// main app show on the next redraw.
			loadMain(this);

			// RemoteViews records every call made on it, so a new one per command keeps earlier
			// calls from being sent again.
			if (Build.VERSION.SDK_INT >= 33) {
				remoteViews = new RemoteViews(this.getPackageName(),
						R.layout.shiftcalwidget);
			}

			getToday();

			if (intent.getAction().equals(SAVEALARM)) {
				if (changesMade) {
					saveHashMap();
				}
			}

			// MIDNIGHT moves every widget back to today. If this instance had handled no command
			// before, it saves at once and stops; otherwise it defers the save to the save alarm.
			if (intent.getAction().equals(MIDNIGHT)) {
				midnight();
				if (!widgetWasAlreadyRunningBeforeMidnight) {
					saveHashMap();
					stopIt = true;
				} else
					setSaveAlarm();
			}

			// A full redraw of all widgets; the service stops afterwards and saves first only when
			// there are unsaved changes.
			if (intent.getAction().equals(UPDATE)) {
				updateWidgets();
				if (changesMade)
					saveHashMap();
				stopIt = true;
			}

			if (intent.getAction().equals(DELETED)) {
				deleteWidget(intent);
				stopIt = true;
			}

			if (intent.getAction().equals(DISABLED)) {
				disableWidgets(intent);
				stopIt = true;
			}

			// contains is used because the widget id follows the action prefix.
			if (intent.getAction().contains(PREV_CLICKED)) {
				prevClicked(intent);
			}

			if (intent.getAction().contains(NEXT_CLICKED)) {
				nextClicked(intent);
			}

			if (intent.getAction().contains(DATE_CLICKED)) {
				// A newly chosen day always starts at its first event.
				currentEvent = 0;
				dateClicked(intent);
			}

			// Advances to the next event of the selected day; info wraps the index when it passes
			// the last event.
			if (intent.getAction().contains(NEXT_EVENT)) {
				currentEvent++;
				int widget = obtainIdFromIntent(intent, NEXT_EVENT);
				selectDatesFromId(widget);
				drawCalendar(widget, remoteViews, R.id.imageViewImage, this);
				updateRemoteView(widget);
				setSaveAlarm();
			}
			// Lets a later MIDNIGHT in this instance keep the service running instead of stopping
			// it.
			widgetWasAlreadyRunningBeforeMidnight = true;
		}

		boolean stop = stopIt;

		// Save-alarm intents carry "stop" = true, so the service stops once the delayed save has
		// run.
		if (!stopIt)
			if (intent != null)
				stop = intent.getBooleanExtra("stop", false);
		if (stop) {
			stopSelf();
		}

		return Service.START_NOT_STICKY;
	}

	/**
	 * Asks the widget manager for the ids of every placed instance of ShiftCalWidgetProvider; an
	 * empty or null result means none are on screen.
	 */
	private boolean anyWidgetsActiveOnHomeScreen() {
		ComponentName thisWidget = new ComponentName(this,
				ShiftCalWidgetProvider.class);
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		return allWidgetIds != null && allWidgetIds.length > 0;
	}

	private void midnight() {
		updateWidgets(true);
	}

	/**
	 * Clears every stored widget position in "WidgetPrefs" and cancels both the midnight and save
	 * alarms.
	 */
	private void disableWidgets(Intent intent) {
		SharedPreferences settings = getSharedPreferences("WidgetPrefs", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear().commit();
		cancelAlarms(this);
	}

	/**
	 * The "widgetId" extra is an int array; each id is dropped from the in-memory cache and its
	 * five preference keys are removed, so a widget later given the same id starts at today.
	 */
	private void deleteWidget(Intent intent) {
		if (!intent.hasExtra("widgetId"))
			return;
		int[] widBuff = intent.getIntArrayExtra("widgetId");
		SharedPreferences settings = null;
		SharedPreferences.Editor editor = null;
		settings = getSharedPreferences("WidgetPrefs", 0);
		editor = settings.edit();
		for (int i : widBuff) {
			hash.remove(i);
			editor.remove("selDate" + i);
			editor.remove("selMonth" + i);
			editor.remove("selYear" + i);
			editor.remove("viewMonth" + i);
			editor.remove("viewYear" + i);
		}
		editor.commit();
	}

	/**
	 * X is the column (1-7) and Y the row (1-6) put on the cell's PendingIntent by
	 * registerListeners.
	 */
	private void dateClicked(Intent intent) {
		int widgetId = obtainIdFromIntent(intent, DATE_CLICKED);
		boolean success = selectDatesFromId(widgetId);

		if (success) {
			// The grid is rebuilt for the viewed month so X and Y index the same dates the user
			// saw.
			newMonth(viewingMonth, viewingYear);
			int x = intent.getIntExtra("X", 0);
			int y = intent.getIntExtra("Y", 0);

			// Only cells with code below 3 (dates in the viewed month) can be selected; tapping a
			// spill-over date does nothing.
			if (calDataComments[x][y] < 3) {
				selectedDate = calDataDates[x][y];
				selectedMonth = viewingMonth;
				selectedYear = viewingYear;
				drawCalendar(widgetId, remoteViews, R.id.imageViewImage, this);
				updateRemoteView(widgetId);
				hash.put(widgetId,
						getList(selectedDate, selectedMonth, selectedYear,
								viewingMonth, viewingYear));
				setSaveAlarm();
			}
		}

	}

	/**
	 * Moves the viewed month forward (December 2020 becomes January 2021), redraws, caches the new
	 * position and schedules a delayed save; the selected date does not change.
	 */
	private void nextClicked(Intent intent) {
		int widgetId = obtainIdFromIntent(intent, NEXT_CLICKED);
		boolean success = selectDatesFromId(widgetId);

		if (!success)
			return;
		increment();
		drawCalendar(widgetId, remoteViews, R.id.imageViewImage, this);
		updateRemoteView(widgetId);
		hash.put(widgetId,
				getList(selectedDate, selectedMonth, selectedYear, viewingMonth,
						viewingYear));
		setSaveAlarm();
	}

	/**
	 * Mirror of nextClicked, moving one month back.
	 */
	private void prevClicked(Intent intent) {
		int widgetId = obtainIdFromIntent(intent, PREV_CLICKED);
		boolean success = selectDatesFromId(widgetId);

		if (!success)
			return;
		decrement();
		drawCalendar(widgetId, remoteViews, R.id.imageViewImage, this);
		updateRemoteView(widgetId);
		hash.put(widgetId,
				getList(selectedDate, selectedMonth, selectedYear, viewingMonth,
						viewingYear));
		setSaveAlarm();
	}

	// returns the widget id. intent is the intent that received the click,
	// varName is the name of the action that was clicked.
	private int obtainIdFromIntent(Intent intent, String varName) {
		// For an action NEXT_CLICKED + "42", removing the prefix leaves "42", which parses to 42.
		String action = intent.getAction();
		String idString = action.replace(varName, "");
		return Integer.parseInt(idString);
	}

	/**
	 * Steps back one month; January of a year after 2013 becomes December of the previous year,
	 * while January 2013 stays where it is.
	 */
	private void decrement() {

		viewingMonth--;
		if (viewingMonth < 0) {
			viewingMonth = 11;
			if (viewingYear > 2013) {
				viewingYear--;
			} else {
				viewingMonth = 0;
			}
		}
	}

	/**
	 * Steps forward one month; December of a year before 2035 becomes January of the next year,
	 * while December 2035 stays where it is.
	 */
	private void increment() {
		viewingMonth++;
		if (viewingMonth >= 12) {
			viewingMonth = 0;
			if (viewingYear < 2035) {
				viewingYear++;
			} else {
				viewingMonth = 11;
			}
		}
	}

	@Override
	public void onDestroy() {
		widgetWasAlreadyRunningBeforeMidnight = false;
		super.onDestroy();
	}

	private void updateWidgets() {
		updateWidgets(false);
	}

	// update the calendar for all the widgets.
	private void updateWidgets(boolean midnight) {
		boolean success;
		ComponentName thisWidget = new ComponentName(this,
				ShiftCalWidgetProvider.class);
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		int w;

		for (int i : allWidgetIds) {
			w = i;
			success = selectDatesFromId(w, midnight);

			if (!success)
				break;

			drawCalendar(w, remoteViews, R.id.imageViewImage, this);
			updateRemoteView(w);

		}
	}

	// update the widget remote view that the launcher is actually seeing.
	private void updateRemoteView(int widgetId) {

		registerListeners(this, remoteViews, widgetId);

		remoteViews.setViewVisibility(R.id.progress, View.GONE);
		// month wraps -1 to 11 and 12 to 0, so the buttons name the adjacent months across a year
		// boundary.
		remoteViews.setTextViewText(R.id.prev, month(viewingMonth - 1));
		remoteViews.setTextViewText(R.id.next, month(viewingMonth + 1));
		remoteViews.setTextViewText(R.id.text,
				month(viewingMonth) + " " + viewingYear);
		if (androidVersion >= Build.VERSION_CODES.N) {
			remoteViews.setTextColor(R.id.text, Color.argb(255, 255, 255, 255));
		}

		// Must follow drawCalendar, which sets bigRows for this month.
		setRows(remoteViews, viewingMonth);

		GregorianCalendar myCal = new GregorianCalendar();
		myCal.set(selectedYear, selectedMonth, selectedDate);
		// The caption reads weekday, date, short month and year, an optional "(holiday)" part,
		// then the label description and the event text on following lines.
		text = myCal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG,
				Locale.getDefault());
		text += " " + selectedDate;
		String monthName = myCal.getDisplayName(Calendar.MONTH, Calendar.SHORT,
				Locale.getDefault());
		text += " " + monthName + " " + selectedYear + " ";

		if (proFeaturesActivated()) {
			DateInfo dInfo = dateInfoHolder.get(selectedYear, selectedMonth,
					selectedDate);
			if (dInfo != null && dInfo.isHoliday()) {
				String holText = dInfo.getPublicHolidayString();
				// A holiday with no name of its own falls back to the generic public holiday
				// string.
				if (holText == null)
					holText = getString(R.string.common_publicHoliday);
				text += "(" + holText + ")";
			}
		}
		text += "\n";

		text += data(selectedDate, selectedMonth, selectedYear);

		text += "\n" + info(selectedDate, selectedMonth, selectedYear);
		remoteViews.setTextViewText(R.id.textView, text);

		appWidgetManager.updateAppWidget(widgetId, remoteViews);

	}

	// set# of rows depending on calendar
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

	// figures out previous, next months.
	private CharSequence month(int month) {
		if (month < 0)
			month = 11;
		if (month > 11)
			month = 0;
		return new DateFormatSymbols(Locale.getDefault()).getShortMonths()[month];

	}

	// attempt to load all the required info for the widget and update its data.
	private boolean selectDatesFromId(int widgetId) {
		return selectDatesFromId(widgetId, false);
	}

	// retrieve dates from a hashmap if possible, else from the saved preferences.
	private boolean selectDatesFromId(int widgetId, boolean midnight) {
		List<Integer> myList = hash.get(widgetId);

		if (myList == null) {
			if (midnight) {
				selectedDate = todayDate;
				selectedMonth = todayMonth;
				selectedYear = todayYear;
				viewingMonth = todayMonth;
				viewingYear = todayYear;
			} else {
				SharedPreferences settings = getSharedPreferences("WidgetPrefs",
						0);
				selectedDate = settings.getInt("selDate" + widgetId, todayDate);
				selectedMonth = settings
						.getInt("selMonth" + widgetId, todayMonth);
				selectedYear = settings.getInt("selYear" + widgetId, todayYear);
				viewingMonth = settings.getInt("viewMonth" + widgetId,
						todayMonth);
				viewingYear = settings.getInt("viewYear" + widgetId, todayYear);
			}

			myList = new ArrayList<Integer>();
			myList.add(selectedDate);
			myList.add(selectedMonth);
			myList.add(selectedYear);
			myList.add(viewingMonth);
			myList.add(viewingYear);
			hash.put(widgetId, myList);
			return true;
		}

		if (!midnight) {
			selectedDate = myList.get(0);
			selectedMonth = myList.get(1);
			selectedYear = myList.get(2);
			viewingMonth = myList.get(3);
			viewingYear = myList.get(4);
		} else {
			// save todays date info so next/prev works from here.
			selectedDate = todayDate;
			selectedMonth = todayMonth;
			selectedYear = todayYear;
			viewingMonth = todayMonth;
			viewingYear = todayYear;

			myList.set(0, selectedDate);
			myList.set(1, selectedMonth);
			myList.set(2, selectedYear);
			myList.set(3, viewingMonth);
			myList.set(4, viewingYear);
		}

		return true;

	}

	// update the layout file that it will display
	private void drawCalendar(int appWidgetId, RemoteViews remoteViews,
			int viewId, Context context) {

		// newMonth runs first because it sets bigRows, which sets the cell height below, and fills
		// the arrays myDraw reads.
		newMonth(viewingMonth, viewingYear);
		// The bitmap is reused across widgets and months, so it is cleared to transparent before
		// redrawing.
		primaryCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		int rows = bigRows;
		// Cell size in whole pixels: the large 742x780 bitmap with 5 rows gives 106x156 cells; the
		// small 371x390 one gives 53x78.
		int tempX = (width / 7);
		int tempY = height / rows;
		radius = tempX / 5;
		// The day-name height is always height / 6 (130 for the large bitmap), so font sizes do
		// not change with the row count.
		setSizes(tempX, tempY, height / 6);

		myDraw(primaryCanvas, dayNamesCanvas, tempX, tempY);
		remoteViews.setImageViewBitmap(viewId, primaryBitmap);
		remoteViews.setImageViewBitmap(R.id.dayNamesViewImage, dayNamesBitmap);
	}

	// the actual drawing subroutine.
	private void myDraw(Canvas canvas, Canvas dayCanvas, int w, int h) {
		int i, x, y;
		int gridW = STROKEWIDTH;
		String myDay;
		y = 0;
		boolean proActive = proFeaturesActivated();
		float x1, y1, x2, y2;

		// draw the day names and vertical lines
		x = 0;
		y2 = dayNamesHeight;

		for (i = 1; i <= 7; i++) {

			myDay = getDay(i);
			x1 = x;
			y1 = y;
			x2 = x1 + w;
			y2 = dayNamesHeight;
			dayCanvas.drawRect(x1, y1, x2, y2, daysBackgroundPaint);
			dayCanvas.drawRect(x1, y1, x2, y2, border);

			// getFontOffset subtracts half of ascent plus descent, which centres the name
			// vertically in the strip.
			sizeFont(dayCanvas, myDay, x1 + (w / 2), ((y1 + y2) / 2)
					- getFontOffset(dayText), w, dayText);

			x += w;
		}
		dayCanvas.drawRect(0, 0, dayCanvas.getWidth() - 1,
				dayCanvas.getHeight() - 1, border);

		// draw the data, day numbers, lines, etc

		y = 0;

		for (int m = 1; m <= 6; m++) {

			y1 = y;
			y2 = y1 + h;
			x = 0;
			for (int n = 1; n <= 7; n++) {
				x1 = x;
				x2 = x1 + w;
				drawData(x1, y1, x2, y2, n, m, w, h, canvas, proActive);
				x += w;
			}
			y += h;
		}

		canvas.drawRect(0, 0, canvas.getWidth() - 1, canvas.getHeight() - 1,
				border);

		// draw todays border
		Paint tPaint = todayPaint;
		// When today is not in the viewed month, todayX and todayY are 0, so this rectangle lies
		// at negative coordinates and nothing shows.
		int xs = (todayX - 1) * w;
		int ys = todayY * h - h;
		// Insetting by half the stroke width keeps the whole outline inside the cell.
		x1 = xs + gridW / 2;
		x2 = xs + w - gridW / 2;
		y1 = ys + gridW / 2;
		y2 = ys + h - gridW / 2;
		canvas.drawRect(x1, y1, x2, y2, tPaint);

		// draw chosen date if in appropriate yr&mth
		if (selectedX != 0 && selectedMonth == viewingMonth
				&& selectedYear == viewingYear) {
			xs = (selectedX - 1) * w;
			ys = selectedY * h - h;
			x1 = xs + gridW / 2;
			x2 = xs + w - gridW / 2;
			y1 = ys + gridW / 2;
			y2 = ys + h - gridW / 2;
			canvas.drawRect(x1, y1, x2, y2, chosenPaint);
		}

	}

	/**
	 * Draws one circle per event along the cell's top edge, starting at the top-right corner and
	 * moving left, with the last event in the list rightmost.
	 */
	private void drawCircleEvents(Canvas canvas, ArrayList<EventId> myList, float x1, float y1, float x2, float y2) {

		if (myList.isEmpty())
			return;
		float radius = getResources()
				.getDimension(R.dimen.calview_circle_radius) / 1.2f;

		float x = x2 - radius - smallInset / 2;
		float y = y1 + radius + smallInset / 2;

		// count is the number of gaps between circles, kept at least 1 so the division below stays
		// defined for a single event.
		int count = myList.size() - 1;
		if (count == 0)
			count = 1;
		float dx = 2 * radius + smallInset / 2;
		// The gap shrinks when needed so all circles stay right of a point at 1/1.8 of the cell
		// width.
		if (!(dx < (x - (x1 + ((x2 - x1) / 1.8f) + smallInset / 2)) / count))
			dx = (x - (x1 + ((x2 - x1) / 1.8f) + smallInset / 2)) / count;
		for (int g = myList.size()-1; g >= 0; g--) {

			// Circles are drawn only for events found in eventHolder and only when classic view is
			// off.
			if (eventHolder.get(myList.get(g)) == null || !classicView) {
				if (eventHolder.get(myList.get(g)) != null) {
					eventPaint.setColor(eventHolder.get(myList.get(g))
							.getColour());
					eventPaint.setAlpha(255);

					int a = g;
					a = myList.size() - 1 - a;

					canvas.drawCircle(x - a * dx, y, radius, eventPaint);

					canvas.drawCircle(x - a * dx, y, radius, circleOutlinePaint);
				}
			}

		}
	}

	/**
	 * n is the column and m the row into the grid arrays; x1,y1,x2,y2 are the cell's pixel bounds,
	 * and w,h the cell size.
	 */
	private void drawData(float x1, float y1, float x2, float y2, int n, int m,
			int w, int h, Canvas canvas, boolean proActive) {

		boolean fadeIt = false;
		if (calDataComments[n][m] <= 2) {
			fadeIt = false;
		} else
			fadeIt = true;
		
		String cDate = " " + calDataDates[n][m] + " ";

		// An empty cell gets the day-name background; otherwise the cell background and, for pro
		// users, an inset rounded rectangle in the label colour.
		if (calDataDates[n][m] == 0) {
			canvas.drawRect(x1, y1, x2, y2, daysBackgroundPaint);

		} else {
			labelPaint.setColor(calDataColours[n][m]);
			canvas.drawRect(x1, y1, x2, y2, backgroundPaint);
			tR.set(x1 + smallInset, y1 + bigInset, x2 - smallInset, y2
					- smallInset);
			if (proActive)
				canvas.drawRoundRect(tR, radius, radius, labelPaint);
		
		}

		if (proActive && calendarData[n][m].hasEvent()) {
			float sidth = padding * 2;

			ArrayList<EventId> myList = calendarData[n][m].getList();
			if (circleEvents)
				drawCircleEvents(canvas, myList, x1, y1, x2, y2);
			else {
				// Without circles, a bar of height padding*2 across the top is split equally among
				// the events; events with an image reference above 0 are skipped but keep their
				// slot.
				for (int g = 0; g < myList.size(); g++) {

					float sections = (x2 - x1) / myList.size();

					if (eventHolder.get(myList.get(g)) == null
							|| eventHolder.get(myList.get(g)).getImageRef() > 0
							|| eventHolder.get(myList.get(g)) == null)
						continue;

					eventPaint.setColor(eventHolder.get(myList.get(g))
							.getColour());
					eventPaint.setAlpha(255);
					if (!classicView)
						canvas.drawRect(x1 + g * sections, y1 + 0, x1 + sections
								* (g + 1), y1 + sidth, eventPaint);
				}
			}
		}

		canvas.drawRect(x1, y1, x2, y2, border);

		if (cDate != null)

		{
			if (calDataComments[n][m] == 2 || calDataComments[n][m] == 4) {
				// idTextOffset is the negative ascent, so subtracting it puts the baseline one
				// ascent below the cell top.
				canvas.drawText(cDate, x1, y1 - idTextOffset, dateTextPaint);
				bitmapDst.set((int) x1 + bml, (int) y1 + bmt, (int) x2 - bmr,
						(int) y2 - bmb);
			} else if (calDataDates[n][m] == 0) {
				canvas.drawText(cDate, x1 + (w / 2), y2 - FONT_OFFSET / 2,
						dayText);
			} else {

				canvas.drawText(cDate, x1, y1 - idTextOffset, dateTextPaint);

			}

			Paint someText = new Paint(newLabelText);

			// Dark label colours switch the label text to the light text colour; the paint is
			// copied so the shared newLabelText keeps its colour.
			if (Utils.needsLightText(labelPaint.getColor())) {
				someText.setColor(calendarColour.getLightLabelText());
			}

			if (proActive) {
				if (calDataDates[n][m] > 0)
					sizeFont(canvas, calDataLabelText[n][m], x1 + (w / 2),
							(bigInset + y1 + y2) / 2 - myLabelOffset, w,
							someText);
			}

			if (proActive && pay[n][m]) {
				sizeFont(canvas, "" + paySymbol, x1 + (w / 2), y1
						+ (y2 - y1) / 2 - getFontOffset(payDayPaint), w,
						payDayPaint);
			}

			if (proActive && hol[n][m]) {
				// The date's text bounds, moved to where the date is drawn and grown by 3 px
				// sideways and 2 px vertically, form the holiday box; the date is then redrawn
				// over it in the holiday text colour.
				dateTextPaint.getTextBounds(cDate, 0, cDate.length(), holDst);
				holDst.offset((int) x1, (int) (y1 - idTextOffset));
				holDst.set(holDst.left - 3, holDst.top - 2, holDst.right + 3,
						holDst.bottom + 2);
				canvas.drawRect(holDst, publicHolRect);
				canvas.drawText(cDate, x1, y1 - idTextOffset, publicHolPaint);
			}

			if (classicView)
				if (calendarData[n][m].hasEvent())
				{
					eventDst.set((int) x1 + bml, (int) y1 + bmt, (int) x2 - bmr,
							(int) y2 - bmb);
					canvas.drawBitmap(eventImage, eventSrc, eventDst, bPaint);
				}

			// The fade is drawn last so it covers everything else in a spill-over cell.
			if (fadeIt) {
				if (showNextPrev)
					canvas.drawRect(x1, y1, x2, y2, alphaPaint);
				else
					canvas.drawRect(x1, y1, x2, y2, blackPaint);
			}

		}

	}

	/**
	 * ascent is negative and descent positive, so half their sum is the shift that centres text on
	 * a y value; it is measured at scale 1 and the old scale is restored.
	 */
	private float getFontOffset(Paint p) {
		float oldX = p.getTextScaleX();
		p.setTextScaleX(1);
		float f = ((p.ascent() + p.descent()) / 2) * 1; // f is now the offset.
		// Use this to help
		// center text.
		p.setTextScaleX(oldX);
		return f;
	}

	// resizes font automatically to get it to fit the cell.
	private void sizeFont(Canvas canvas, String text, float x, float y,
			int width, Paint paint) {
		if (text == null)
			text = "";
		float width1 = width - 2 * smallInset;
		paint.setTextScaleX(1);
		float width2 = paint.measureText(text);
		if (width2 > width1)
			paint.setTextScaleX(width1 / width2);
		canvas.drawText(text, x, y, paint);
		paint.setTextScaleX(FONTX);
	}

	/**
	 * Runs on every command; publicHolRect and publicHolPaint are created here, so this must run
	 * before setColours uses them.
	 */
	private void initPaint(Context context) {

		circleOutlinePaint.setColor(Color.BLACK);
		circleOutlinePaint.setStyle(Paint.Style.STROKE);
		circleOutlinePaint.setAntiAlias(true);

		eventPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		eventPaint.setColor(Color.argb(180, 0, 100, 255));

		// Outline width is 6 px, or 4 px on the small bitmap.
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

		// The holiday box copies the grid border paint but is filled as well as stroked.
		publicHolRect = new Paint(border);
		publicHolRect.setStyle(Paint.Style.FILL_AND_STROKE);

		publicHolPaint = new Paint(dateTextPaint);
		publicHolPaint.setColor(Color.WHITE);

	}

	/**
	 * Converts a column number 1-7 to a weekday index for getShortWeekdays, which uses Calendar
	 * numbering (1 = Sunday). With dayStartRef 4, column 1 gives 4 and column 5 gives 8, which
	 * wraps to 1; with dayStartRef 1 no branch applies and column 1 stays Sunday.
	 */
	private String getDay(int i) {

		if (dayStartRef >= 3) {
			int i0 = i + dayStartRef - 1;
			if (i0 > 7)
				i0 -= 7;
			i = i0;
		}

		if (dayStartRef == 2) {
			i++;
			int i0 = i;
			if (i0 == 8)
				i0 = 1;
			i = i0;
		}

		if (dayStartRef == 0) {
			int i0 = i;
			if (i0 == 1)
				i0 = 8;
			i = i0 - 1;
		}

		return new DateFormatSymbols(Locale.getDefault()).getShortWeekdays()[i];
	}

	/**
	 * For the large bitmap, dayNameHeight 130 gives FONTSIZE 52 and IDFONTSIZE 36, and a 106 px
	 * width gives FONTX = (106 / 130) / 1.116279, about 0.73.
	 */
	private void setSizes(int width, int height, int dayNameHeight) {

		padding = width / 10f;

		FONTSIZE = (int) ((float) dayNameHeight / FONTSIZEFACTOR);
		IDFONTSIZE = (int) (FONTSIZE * 0.7);
		payDayPaint.setTextSize((int) (FONTSIZE * 2.5));

		FONTX = (float) width / dayNameHeight;
		FONTX = FONTX / FONTXFACTOR;

		dateTextPaint.setTextSize(IDFONTSIZE);
		publicHolPaint.setTextSize(IDFONTSIZE);

		// remove any scaling
		publicHolPaint.setTextScaleX(1);
		dateTextPaint.setTextScaleX(1);
		// Measured at scale 1 so the date baseline offset does not depend on the horizontal
		// squeeze.
		idTextOffset = dateTextPaint.ascent();

		newLabelText.setTextSize(FONTSIZE);
		newLabelText.setTextScaleX(FONTX);

		dayText.setTextSize(FONTSIZE);
		dayText.setTextScaleX(FONTX);

		myLabelOffset = getFontOffset(newLabelText);

		float oldX = newLabelText.getTextScaleX();
		newLabelText.setTextScaleX(1);
		// FONT_OFFSET briefly holds the label font's ascent height at scale 1, and is then
		// replaced by half the space left above it.
		FONT_OFFSET = -1 * newLabelText.ascent();
		newLabelText.setTextScaleX(oldX);

		int k = 13;
		FONT_OFFSET2 = dayNameHeight - k - (dayNameHeight - FONT_OFFSET);
		FONT_OFFSET = (dayNameHeight - FONT_OFFSET) / 2;

		// Integer division here: a 106 px cell gives smallInset 5 and smallInset2 10.
		smallInset2 = width / 10;
		bigInset2 = dayNameHeight / 2.5f;
		smallInset = width / 20;
		bigInset = height / 3.4f;
		bml = (int) (width / 1.6);
		bmt = height / 35;
		bmr = width / 35;
		bmb = (int) (height / 1.45);
	}

	/**
	 * Actions include the widget id so each widget's PendingIntents are distinct. The 42 cell
	 * intents share one action and differ only in extras, which do not make PendingIntents
	 * distinct, so each needs its own request code: column + 7 * (row - 1), for example 10 for
	 * column 3, row 2.
	 */
	private void registerListeners(Context context, RemoteViews remoteViews,
			int widgetId) {

		Intent intent = new Intent(context, MainActivity.class);
		PendingIntent pI = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_IMMUTABLE);
		remoteViews.setOnClickPendingIntent(R.id.launch, pI);

		intent = new Intent(context, ShiftCalWidgetService.class);
		intent.setAction(NEXT_EVENT + widgetId);
		pI = getPendingIntentService(context, 0, intent,
				PendingIntent.FLAG_IMMUTABLE);
		remoteViews.setOnClickPendingIntent(R.id.textView, pI); // event window

		intent = new Intent(context, ShiftCalWidgetService.class);
		intent.setAction(PREV_CLICKED + widgetId);
		pI = getPendingIntentService(context, 0, intent,
				PendingIntent.FLAG_IMMUTABLE);
		remoteViews.setOnClickPendingIntent(R.id.prev, pI);

		intent = new Intent(context, getClass());
		intent.setAction(NEXT_CLICKED + widgetId);
		pI = getPendingIntentService(context, 0, intent,
				PendingIntent.FLAG_IMMUTABLE);
		remoteViews.setOnClickPendingIntent(R.id.next, pI);

		// date cell buttons, indexed by column then row
		int[][] dateButtons = {
				{ R.id.b11, R.id.b12, R.id.b13, R.id.b14, R.id.b15, R.id.b16 },
				{ R.id.b21, R.id.b22, R.id.b23, R.id.b24, R.id.b25, R.id.b26 },
				{ R.id.b31, R.id.b32, R.id.b33, R.id.b34, R.id.b35, R.id.b36 },
				{ R.id.b41, R.id.b42, R.id.b43, R.id.b44, R.id.b45, R.id.b46 },
				{ R.id.b51, R.id.b52, R.id.b53, R.id.b54, R.id.b55, R.id.b56 },
				{ R.id.b61, R.id.b62, R.id.b63, R.id.b64, R.id.b65, R.id.b66 },
				{ R.id.b71, R.id.b72, R.id.b73, R.id.b74, R.id.b75, R.id.b76 } };

		for (int g = 0; g < 7; g++) {
			String varName = DATE_CLICKED + widgetId;
			intent = new Intent(context, getClass());
			intent.setAction(varName);

			intent.putExtra("X", g + 1);
			intent.putExtra("Y", 1);

			int bId = dateButtons[g][0];
			int rCode = (g + 1);
			pI = getPendingIntentService(context, rCode, intent,
					PendingIntent.FLAG_IMMUTABLE);
			remoteViews.setOnClickPendingIntent(bId, pI);

			varName = DATE_CLICKED + widgetId;
			intent = new Intent(context, getClass());
			intent.setAction(varName);

			intent.putExtra("X", g + 1);
			intent.putExtra("Y", 2);

			bId = dateButtons[g][1];
			rCode = (g + 8);
			pI = getPendingIntentService(context, rCode, intent,
					PendingIntent.FLAG_IMMUTABLE);
			remoteViews.setOnClickPendingIntent(bId, pI);

			varName = DATE_CLICKED + widgetId;
			intent = new Intent(context, getClass());
			intent.setAction(varName);

			intent.putExtra("X", g + 1);
			intent.putExtra("Y", 3);

			bId = dateButtons[g][2];
			rCode = (g + 15);
			pI = getPendingIntentService(context, rCode, intent,
					PendingIntent.FLAG_IMMUTABLE);
			remoteViews.setOnClickPendingIntent(bId, pI);

			varName = DATE_CLICKED + widgetId;
			intent = new Intent(context, getClass());
			intent.setAction(varName);

			intent.putExtra("X", g + 1);
			intent.putExtra("Y", 4);

			bId = dateButtons[g][3];
			rCode = (g + 22);
			pI = getPendingIntentService(context, rCode, intent,
					PendingIntent.FLAG_IMMUTABLE);
			remoteViews.setOnClickPendingIntent(bId, pI);

			varName = DATE_CLICKED + widgetId;
			intent = new Intent(context, getClass());
			intent.setAction(varName);

			intent.putExtra("X", g + 1);
			intent.putExtra("Y", 5);

			bId = dateButtons[g][4];
			rCode = (g + 29);
			pI = getPendingIntentService(context, rCode, intent,
					PendingIntent.FLAG_IMMUTABLE);
			remoteViews.setOnClickPendingIntent(bId, pI);

			varName = DATE_CLICKED + widgetId;
			intent = new Intent(context, getClass());
			intent.setAction(varName);

			intent.putExtra("X", g + 1);
			intent.putExtra("Y", 6);

			bId = dateButtons[g][5];
			rCode = (g + 36);
			pI = getPendingIntentService(context, rCode, intent,
					PendingIntent.FLAG_IMMUTABLE);
			remoteViews.setOnClickPendingIntent(bId, pI);
		}

	}

	/**
	 * On API 26+ a foreground-service PendingIntent is used, matching the startForeground call in
	 * onCreate.
	 */
	private PendingIntent getPendingIntentService(Context context,
			int requestCode, Intent intent, int flags) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return PendingIntent.getForegroundService(context, requestCode, intent,
					PendingIntent.FLAG_IMMUTABLE | flags);
		} else {
			return PendingIntent.getService(context, requestCode, intent,
					PendingIntent.FLAG_IMMUTABLE | flags);
		}
	}

	/**
	 * Fires at 00:00:01 of the next day. RTC does not wake the device, so the alarm is delivered
	 * when it next wakes. Request code 45 must match cancelAlarms.
	 */
	private void setMidnightAlarm() {
		Intent intent = new Intent(this, getClass());
		intent.setAction(MIDNIGHT);

		final PendingIntent pendingIntent = getPendingIntentService(this, 45,
				intent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();

		calendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
		calendar.set(java.util.Calendar.MINUTE, 0);
		calendar.set(java.util.Calendar.SECOND, 1);
		calendar.set(java.util.Calendar.MILLISECOND, 0);
		calendar.add(java.util.Calendar.DAY_OF_MONTH, 1);

		alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(),
				pendingIntent);
	}

	/**
	 * Uses the same request code and action as setMidnightAlarm, so it replaces the midnight alarm
	 * with one firing a minute from now.
	 */
	private void setTestMidnightAlarm() {
		Intent intent = new Intent(this, getClass());
		intent.setAction(MIDNIGHT);

		final PendingIntent pendingIntent = getPendingIntentService(this, 45,
				intent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();

		calendar.add(java.util.Calendar.MINUTE, 1);

		alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(),
				pendingIntent);
	}

	/**
	 * Each call replaces the pending save alarm (request code 46), so the save runs 10 seconds
	 * (API 26+) or a minute after the last change.
	 */
	private void setSaveAlarm() {
		changesMade = true;
		Intent intent = new Intent(this, getClass());
		intent.setAction(SAVEALARM);

		intent.putExtra("stop", true);

		final PendingIntent pendingIntent = getPendingIntentService(this, 46,
				intent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			calendar.add(java.util.Calendar.SECOND, 10);
		else
			calendar.add(java.util.Calendar.MINUTE, 1);

		alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(),
				pendingIntent);
	}

	/**
	 * Settings come first because they fill calendarColour, which setColours copies into the
	 * paints after initPaint has set them up.
	 */
	private void loadMain(Context context) {

		loadSettings(context);

		is24hour = DateFormat.is24HourFormat(this);

		initPaint(context);

		setColours();
		if (!dataLoaded)
			dataLoaded = loadMasterData(context);

	}

	// handy method to close a file
	private void closeFile(Context context, FileInputStream fileInputStream) {
		try {
			fileInputStream.close();
		} catch (IOException e) {
			Toast.makeText(context, "Problem closing file!", Toast.LENGTH_SHORT)
					.show();
		}

	}

	/**
	 * Returns true without reading when OverWatch.running is set, and otherwise spins until
	 * OverWatch.saving clears before opening the file.
	 */
	private boolean loadMasterData(Context context) {
		if (OverWatch.running)
			return true;
		// wait until the main app has finished saving
		while (OverWatch.saving) {

		}
		DataInputStream dataInputStream = null;
		FileInputStream fIS = null;
		GZIPInputStream gZIS = null;

		if (currentFile == null)
			return false;

		// A current file name ending in ".none" means there is nothing to load.
		if (currentFile.endsWith(".none")) {
			return false;
		}

		labelHolder = LabelHolder.getHolder();
		DateInfoHolder dataHolder = DateInfoHolder.getHolder();
		ShiftHolder shiftHolder = ShiftHolder.getHolder();

		int firstByte;
		String fileName;

		try {

			File aFile = null;
			// A slot above 0 reads "cloud<slot>.shft" from one directory; slot 0 reads currentFile
			// from the other, as chosen by Utils.getDir's boolean.
			if (currentSlot > 0) {
				fileName = "cloud" + currentSlot + ".shft";
				aFile = Utils.getDir(this,false);
			} else {
				fileName = currentFile;
				aFile = Utils.getDir(this,true);
			}
			File myFile = new File(aFile, fileName);

			fIS = new FileInputStream(myFile);
			gZIS = new GZIPInputStream(fIS, 65536);
			dataInputStream = new DataInputStream(gZIS);
			firstByte = dataInputStream.read();

			int version = dataInputStream.read();

			// read returns -1 at the end of the stream, which here means an empty file.
			if (firstByte == -1) { // file empty
				return false;
			}

			// The header must be a zero byte followed by a version from 0 to 2.
			if (firstByte != 0 || version < 0 || version > 2)
				return false;
			// The holders read in this order from one stream, so the order must match the file
			// layout.
			labelHolder.loadData(dataInputStream, version);
			dataHolder.loadData(dataInputStream, version);
			eventHolder.loadData(dataInputStream, version, false);
			shiftHolder.loadData(dataInputStream, version);
			dataInputStream.close();
			// Called only after every event is loaded.
			eventHolder.createMap();

			return true;

		} catch (IOException e) {
			// A failed read leaves dataLoaded false, so the next command tries again.
			return false;
		} finally {
			try {
				// Closing the DataInputStream also closes the gzip and file streams it wraps;
				// otherwise only the file stream may be open.
				if (dataInputStream != null)
					dataInputStream.close();
				else if (fIS != null)
					fIS.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	public boolean loadSettings(Context context) {
		boolean success = false;
		SharedPreferences settings = context.getSharedPreferences(
				"shiftCalSettings", 0);
		// A stored 0 is mapped to 7, so after loading dayStartRef is 1-7.
		int dayofweek = settings.getInt("dayOfWeek", 2);
		if (dayofweek == 0)
			dayofweek = 7;
		dayStartRef = dayofweek;

		widgetUnlocked = settings.getBoolean("proFeaturesTrial", false);
		trialProFeaturesExpires = settings.getLong("trialProFeaturesExpires",
				0);
		// The stored int is cast to the char drawn on paydays.
		paySymbol = (char) settings.getInt("paySymbol", defaultPay);

		currentFile = settings.getString("currentFile", null);
		currentSlot = settings.getInt("currentSlot", 0);
		showNextPrev = settings.getBoolean("shownextprev", true);
		classicView = settings.getBoolean("classicView", false);
		circleEvents = settings.getBoolean("circleEvents", false);
		calendarColour.setBackground(settings.getInt("colourBackground",
				Color.WHITE));
		calendarColour.setDateText(settings.getInt("colourDate", Color.BLACK));
		calendarColour.setLabelText(settings.getInt("colourLabelText",
				Color.BLACK));
		calendarColour.setGrid(settings.getInt("colourGrid", Color.BLACK));
		calendarColour.setDayText(settings.getInt("colourDayText", Color.BLACK));
		calendarColour.setDayBackground(settings.getInt("colourDayBackground",
				Color.LTGRAY));

		calendarColour.setToday(settings
				.getInt("colourToday", Color.GRAY));
		calendarColour.setChosen(settings
				.getInt("colourChosen", Color.argb(255, 255, 180, 0)));
		calendarColour.setSelected(settings.getInt("colourSelected",
				Color.argb(255, 255, 0, 0)));

		calendarColour.setPublicHolidayHightlight(settings.getInt(
				"colourPublicHolidayHighlight", Color.BLACK));
		calendarColour.setPublicHolidayText(settings.getInt(
				"colourPublicHolidayText", Color.WHITE));

		calendarColour.setLightLabelText(settings.getInt(
				"colourLightLabelText", Color.WHITE));

		success = true;
		return success;
	}

	/**
	 * Sets fixed colours on five paints; setColours sets the same paints from calendarColour.
	 */
	private void setDefaultCols() {

		daysBackgroundPaint.setColor(Color.rgb(193, 193, 193));

		todayPaint.setColor(Color.rgb(150, 150, 150));
		chosenPaint.setColor(Color.rgb(255, 185, 15));

		border.setColor(Color.rgb(0, 0, 0));
		backgroundPaint.setColor(Color.rgb(255, 255, 255));

	}

	private void setColours() {
		dateTextPaint.setColor(calendarColour.getDateText());
		newLabelText.setColor(calendarColour.getLabelText());
		dayText.setColor(calendarColour.getDayText());

		daysBackgroundPaint.setColor(calendarColour.getDayBackground());

		todayPaint.setColor(calendarColour.getToday());
		chosenPaint.setColor(calendarColour.getChosen());

		border.setColor(calendarColour.getGrid());
		backgroundPaint.setColor(calendarColour.getBackground());
		// Circle outlines use the background colour, so overlapping event circles stay visually
		// separate.
		circleOutlinePaint.setColor(calendarColour.getBackground());

		publicHolRect.setColor(calendarColour
				.getPublicHolidayHightlight());

		publicHolPaint.setColor(calendarColour
				.getPublicHolidayText());

	}

	/**
	 * The grid bitmap is 742x780 with a 742x80 day-name strip, halved on screens narrower than 742
	 * px; both bitmaps are created once and reused.
	 */
	private void setData() {
		shortWeekdays = new DateFormatSymbols(Locale.getDefault())
				.getShortWeekdays();
		shortMonths = new DateFormatSymbols(Locale.getDefault())
				.getShortMonths();
		width = 742;
		height = 780;
		dayNamesWidth = 742;
		dayNamesHeight = 80;
		if (Resources.getSystem().getDisplayMetrics().widthPixels < width) {
			width = 371;
			height = 390;
			dayNamesWidth = 371;
			dayNamesHeight = 40;
			smallWidgetDisplayed = true;
		}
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

	private void newMonth(int month, int year) {
		int lastMonthsDays, daysInThisMonth, firstDayOfMonth, row;
		boolean todaysDateFound;
		int dr = 1;
		int lastRow = 0;
		int gridDate;

		GregorianCalendar gc = new GregorianCalendar();
		gc.set(year, month, 1);

		firstDayOfMonth = gc.get(Calendar.DAY_OF_WEEK);
		int firstDayOfMonth2 = firstDayOfMonth;

		// Turns DAY_OF_WEEK of the 1st into its 1-based column. With dayStartRef 3, a Sunday (1)
		// becomes 8 - 2 = 6. With 2, a Sunday goes to column 7 and a Wednesday (4) to column 3.
		// With 1, no branch applies and the value is already the column.
		if (dayStartRef >= 3) {
			if (firstDayOfMonth < dayStartRef)
				firstDayOfMonth += 7;

			firstDayOfMonth -= dayStartRef - 1;
		}

		if (dayStartRef == 2) {
			int i0 = firstDayOfMonth;
			if (firstDayOfMonth2 == 1)
				i0 = 8;
			firstDayOfMonth = i0 - 1;
		}

		// With 0, Saturday goes to column 1 and every other day moves one column right, so Sunday
		// is column 2.
		if (dayStartRef == 0) {

			int i0 = 0;
			if (firstDayOfMonth2 == 7)
				i0 = 0;
			else
				i0 = firstDayOfMonth;

			firstDayOfMonth = i0 + 1;
		}

		daysInThisMonth = gc.getActualMaximum(Calendar.DATE);
		gc.add(Calendar.MONTH, -1);
		lastMonthsDays = gc.getActualMaximum(Calendar.DATE);
		todaysDateFound = false;
		todayX = 0;
		todayY = 0;
		dateInfoHolder = DateInfoHolder.getHolder();
		labelHolder = LabelHolder.getHolder();
		int gridDate2 = 0;
		for (row = 1; row < 7; row++) {

			for (int col = 1; col < 8; col++) {

				// gridDate2 counts days from 1 starting at the cell of the 1st.
				if (!(row == 1 && col < firstDayOfMonth)) {
					gridDate2++;
				}
				if (row == 1 && col < firstDayOfMonth) {
					// Leading cells show the previous month's last days: with a 31-day previous
					// month and the 1st in column 3, columns 1 and 2 show 30 and 31.
					calDataDates[col][row] = lastMonthsDays + 1
							- (firstDayOfMonth - col);
					calDataComments[col][row] = 3; // date outside this month
				}
				gridDate = gridDate2;
				if (gridDate == todayDate && year == todayYear
						&& todayMonth == month) {

					if (!todaysDateFound) {
						todaysDateFound = true;
						todayX = col;
						todayY = row;
					}
				}
				if (gridDate > 0) {
					if (gridDate <= daysInThisMonth) {
						calDataDates[col][row] = gridDate;
						calDataComments[col][row] = 1;
						lastRow = row;
					}
				}
				// Cells after the last day are numbered 1, 2, ... again and marked as spill-over.
				if (gridDate > daysInThisMonth) {
					calDataDates[col][row] = dr;
					dr++;
					calDataComments[col][row] = 3; // date outside this month
				}
			}

		}
		// The last row holding a date of this month; for example, a 28-day month starting in
		// column 1 ends in row 4.
		bigRows = lastRow;

		getData(month, year);
	}

	private void getData(int month, int year) {

		int day, g, h;
		int mNum, lastMonths, lastYears, nextMonths, nextYears;

		mNum = month;

		// Looks up the label, holiday, payday and events for every cell, deciding which month each
		// cell's date belongs to from its row and day number.
		if (month > 11)
			return;
		lastMonths = preMonth(mNum);
		lastYears = preYear(month, year);
		nextMonths = neMonth(mNum);
		nextYears = neYear(month, year);

		for (h = 1; h < 7; h++) {

			for (g = 1; g < 8; g++) {
				day = calDataDates[g][h];

				// Records the selected cell only when it is a date of the viewed month, not a
				// spill-over copy of the same number.
				if (month == selectedMonth && year == selectedYear) {
					if (day == selectedDate
							&& calDataComments[g][h] < 3) {
						selectedX = g;
						selectedY = h;
					}

				}

				String comment;
				DateInfo dInfo;

				ArrayList<EventId> events = new ArrayList<EventId>();
				// A day above 7 in row 1 can only come from the previous month, and a day below 7
				// in rows 5-6 from the next one; for example, row 1 showing 30 is looked up in the
				// previous month.
				if (h == 1 && day > 7) {
					// date belongs to the previous month
					dInfo = dateInfoHolder.get(lastYears, lastMonths, day);
					comment = "";

					eventHolder.getEvents(lastYears, lastMonths, day, events);
				} else if (h > 4 && day < 7) {
					// date belongs to the next month
					dInfo = dateInfoHolder.get(nextYears, nextMonths, day);
					comment = "";

					eventHolder.getEvents(nextYears, nextMonths, day, events);
				} else {
					dInfo = dateInfoHolder.get(year, month, day);
					comment = "";

					eventHolder.getEvents(year, month, day, events);

				}

				// Every cell is cleared before refilling so data from the previously drawn month
				// or widget does not remain.
				calendarData[g][h].reset();
				if (events.size() > 0) {
					calendarData[g][h].setList(events);
				}
				calDataColours[g][h] = 0;
				calDataLabelText[g][h] = "";
				hol[g][h] = false;
				pay[g][h] = false;

				if (dInfo != null) {
					LabelData label = labelHolder.findLabelById(dInfo
							.getLabelId());

					hol[g][h] = dInfo.isHoliday();
					pay[g][h] = dInfo.isPayday();
					if (label != null) {
						calDataColours[g][h] = label.getColour();
						calDataLabelText[g][h] = label.getLabel();
					}

				}

				if (comment != null) {
					if (!comment.trim().equals("")) {
						calDataComments[g][h] = calDataComments[g][h] + 1;
					}
				}

			}
		}

	}

	/**
	 * Month after the given one, wrapping December (11) to January (0).
	 */
	private int neMonth(int month) {
		int nextMonths;
		if (month < 11)
			nextMonths = month + 1;
		else
			nextMonths = 0;
		return nextMonths;
	}

	/**
	 * Year of the following month: the year after December, up to 2035, which is the same limit
	 * increment uses.
	 */
	private int neYear(int month, int year) {
		int nextYears;
		if (month >= 11 && year < 2035)
			nextYears = year + 1;
		else
			nextYears = year;
		return nextYears;
	}

	/**
	 * Month before the given one, wrapping January (0) to December (11).
	 */
	private int preMonth(int month) {
		int lastMonths;
		if (month > 0) {
			lastMonths = month - 1;
		} else {
			lastMonths = 11;
		}
		return lastMonths;
	}

	/**
	 * Year of the previous month: the year before January, down to 2013, which is the same limit
	 * decrement uses.
	 */
	private int preYear(int month, int year) {
		int lastYears;
		if (month <= 0 && year > 2013) {
			lastYears = year - 1;
		} else {
			lastYears = year;
		}
		return lastYears;
	}

	/**
	 * Writes every cached widget's five values under keys suffixed with its id, the same keys
	 * selectDatesFromId reads and deleteWidget removes.
	 */
	private void saveHashMap() {
		int id;
		SharedPreferences settings;
		SharedPreferences.Editor editor;
		List<Integer> currentList = new ArrayList<Integer>();
		settings = getSharedPreferences("WidgetPrefs", 0);
		editor = settings.edit();
		for (int g = 0; g < hash.size(); g++) {
			id = hash.keyAt(g);
			currentList = hash.valueAt(g);

			editor.putInt("selDate" + id, currentList.get(0));
			editor.putInt("selMonth" + id, currentList.get(1));
			editor.putInt("selYear" + id, currentList.get(2));
			editor.putInt("viewMonth" + id, currentList.get(3));
			editor.putInt("viewYear" + id, currentList.get(4));
		}

		editor.commit();
	}

	/**
	 * Rebuilds PendingIntents with the same class, action and request codes (45 and 46) as
	 * setMidnightAlarm and setSaveAlarm so the alarm manager matches and cancels them.
	 */
	private void cancelAlarms(Context thisContext) {

		Intent intent = new Intent(thisContext, getClass());
		intent.setAction(MIDNIGHT);

		PendingIntent pendingIntent = getPendingIntentService(thisContext, 45,
				intent,
				PendingIntent.FLAG_IMMUTABLE);

		AlarmManager alarmManager = (AlarmManager) thisContext
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);

		Intent intentB = new Intent(this, getClass());
		intentB.setAction(SAVEALARM);
		intentB.putExtra("stop", true);

		final PendingIntent pendingIntentB = getPendingIntentService(this, 46,
				intentB,
				PendingIntent.FLAG_IMMUTABLE);

		alarmManager.cancel(pendingIntentB);

	}
}
