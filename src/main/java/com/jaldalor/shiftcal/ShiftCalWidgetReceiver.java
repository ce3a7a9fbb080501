/*
 * Draws a month calendar for each home-screen widget instance into two bitmaps, a day-name strip
 * and a 7-by-6 date grid, and pushes them through RemoteViews together with a text panel about the
 * selected date. Each broadcast enters onReceive: startup prepares holders, bitmaps and the grid
 * cells, then startCommand loads settings and the gzip data file and dispatches on the intent
 * action to change month, select a date, cycle events, reset to today at midnight or forget
 * widgets. Per-widget selected date and viewed month sit in the hash map during a broadcast and
 * are written back to the WidgetPrefs preferences at the end. Drawing always runs newMonth (cell
 * numbers), getData (labels, holidays, paydays, events), setSizes and then myDraw, which calls
 * drawData for every cell.
 */
package com.jaldalor.shiftcal;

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
import android.util.SparseIntArray;
import android.view.View;
import android.widget.RemoteViews;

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
 * Most fields are scratch state for the widget currently being drawn; selectDatesFromId loads one
 * widget's dates into them before each draw, so widgets are handled one after another, never
 * interleaved.
 */
public class ShiftCalWidgetReceiver extends BroadcastReceiver {
	final String TAG = "ShiftCalWidget";
	
	private static final String DELETED = "com.jaldalor.shiftcal.DELETED";
	private static final String DISABLED = "com.jaldalor.shiftcal.DISABLED";
	private static final String UPDATE = "com.jaldalor.shiftcal.UPDATE_WIDGET";
		
	/**
	 * Click actions get the widget id appended in registerListeners, so startCommand matches them
	 * with startsWith, while MIDNIGHT, UPDATE, DELETED and DISABLED are matched exactly.
	 */
	private static final String NEXT_CLICKED = "com.jaldalor.shiftcal.ACTION.NEXT";
	private static final String PREV_CLICKED = "com.jaldalor.shiftcal.ACTION.PREV";
	private static final String DATE_CLICKED = "com.jaldalor.shiftcal.ACTION.DATE_CLICKED";
	private static final String MIDNIGHT = "com.jaldalor.shiftcal.ACTION.MIDNIGHT";
	
	/**
	 * Also suffixed with the widget id; a tap on the text panel sends it to step to the next event
	 * of the selected date.
	 */
	private static final String NEXT_EVENT = "com.jaldalor.shiftcal.NEXT_EVENT";
	
	AppWidgetManager appWidgetManager;

	/**
	 * Overwritten from the paySymbol setting in loadSettings, falling back to defaultPay.
	 */
	char paySymbol = '£';
	
	/**
	 * Filled by getToday at the start of every handled command; newMonth compares against them to
	 * place the today box.
	 */
	int todayDate, todayMonth, todayYear;
	
	/**
	 * selectedX and selectedY are the grid column (1..7) and row (1..6) of the selected date, set
	 * by getData and left at 0 when the selected date is not in the viewed month.
	 */
	int viewingMonth, viewingYear, selectedDate, selectedX, selectedY;
	
	/**
	 * Column and row of today in the viewed grid, 0 when today is not shown.
	 */
	int todayX, todayY;
	int selectedMonth, selectedYear;
	
	float radius;
	private Context context;
	RemoteViews remoteViews;
	boolean smallWidgetDisplayed = false;
	
	
	boolean is24hour = true;
	
	Locale locale = Locale.getDefault();
	boolean dataLoaded = false;
	boolean classicView = false;
	Bitmap eventImage;
	Rect eventSrc = new Rect();
	Rect eventDst = new Rect();
	
	/**
	 * Keyed by widget id; each value holds exactly five ints in the order selected date, month,
	 * year, viewed month, viewed year, the same order getList builds and saveHashMap writes.
	 */
	SparseArray<List<Integer>> hash;
	
	int currentSlot = 0;
	String currentFile = null;
	
	String text;
	
	EventHolder eventHolder;
	boolean showMultiEvents = false;
	/**
	 * Index into the selected date's event list; info wraps it to 0 when it runs past the end.
	 */
	int currentEvent = 0;
	/**
	 * Static, so it outlives one receiver instance within the process; it remembers which event
	 * index each widget last showed, and NEXT_EVENT adds one to it.
	 */
	private static final SparseIntArray shownEvent = new SparseIntArray();
	
	/**
	 * Together with trialProFeaturesExpires, passed to Utils.proFeaturesActivated, which gates
	 * labels, pay symbols, holidays, events and the text panel details.
	 */
	boolean widgetUnlocked = true;
	
	long trialProFeaturesExpires = 0;
	
	boolean showNextPrev = true;
	
	Paint blackPaint = new Paint();
	public Paint alphaPaint = new Paint();
	
	DateInfoHolder dateInfoHolder;
	LabelHolder labelHolder;
	CalendarColour calendarColour;
	
	/**
	 * Cell arrays are indexed [x][y] with x the column 1..7 and y the row 1..6; index 0 in either
	 * dimension is never filled by newMonth.
	 */
	public boolean[][] hol = new boolean[8][7], pay = new boolean[8][7];
	public int[][] calDataDates = new int[8][7];
	public int[][] calDataColours = new int[8][7];
	/**
	 * Cell kind code: newMonth writes 1 for a day of the viewed month and 3 for a day of the
	 * previous or next month; code below 3 counts as the viewed month everywhere.
	 */
	public int[][] calDataComments = new int[8][7];

	public String[][] calDataLabelText = new String[8][7];
	/**
	 * One reusable holder per cell, created in startup and reset by getData before each draw.
	 */
	private CalendarData[][] calendarData = new CalendarData[8][7];

	public int dayStartRef = 2; // start of week flag (saturday=0; sunday=1; monday=2)
	public int dayNamesWidth = 0, dayNamesHeight = 0;
	/**
	 * Pixel size of the date-grid bitmap; setData chooses full or half size.
	 */
	public int width = 0, height = 0;
	
	public Bitmap primaryBitmap, dayNamesBitmap;
	Canvas primaryCanvas;
	public Canvas dayNamesCanvas;
		
	/**
	 * Number of grid rows that hold a day of the viewed month (4, 5 or 6), recomputed by newMonth;
	 * the cell height is height divided by this.
	 */
	public int bigRows = 5;
	char defaultPay = (char) 63; // is a question mark
	
	public String[] shortWeekdays, shortMonths;
	String[] myDays = new String[25];
	
	float padding;
	/**
	 * Tuning constants for setSizes: the font size is the day-row height divided by
	 * FONTSIZEFACTOR, and FONTX is the cell aspect ratio divided by FONTXFACTOR.
	 */
	float FONTXFACTOR = 1.116279f;
	float FONTSIZEFACTOR = 2.4971428f;
	float FONT_OFFSET = 0, FONT_OFFSET2 = 0;
	float myLabelOffset;
	int FONTSIZE = 25;
	int IDFONTSIZE = 20;
	float FONTX = 1.0f;
	int STROKEWIDTH = 5;
	
	float smallInset, bigInset; // insets of label box
	float smallInset2, bigInset2; // insets of the pay/data etc. boxes
	
	/**
	 * Set to the date paint's ascent, which is negative, so drawing at bH - idTextOffset puts the
	 * date's top at the cell's top edge.
	 */
	float idTextOffset = 0;
	/**
	 * Left, top, right and bottom margins of the box inside a cell where the classic-view event
	 * marker is drawn; computed in setSizes.
	 */
	int bml, bmt, bmr, bmb;
	
	Rect bitmapDst = new Rect();
	Rect holDst = new Rect();
	RectF tR = new RectF();
	Paint bPaint = new Paint();

	Paint backgroundPaint = new Paint(), border = new Paint(), todayPaint = new Paint(), newLabelText = new Paint(),
			dayText = new Paint(), chosenPaint = new Paint(), dateTextPaint = new Paint(),
			daysBackgroundPaint = new Paint(), payDayPaint = new Paint();
	Paint publicHolPaint, publicHolRect;
	private Paint labelPaint = new Paint();
	private Paint eventPaint = new Paint();

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every helper reads this field rather than taking a parameter, so it has to be set before
		// startup runs.
		this.context = context;
		
		// startup creates calendarColour, the bitmaps and the cell holders that startCommand's
		// loadMain and drawing code rely on, so the order matters.
		startup();
		startCommand(intent);
	}

	/**
	 * Prepares the state shared by the whole broadcast: colour holder, event marker image, cell
	 * holders, an empty per-widget map, a RemoteViews for the widget layout, bitmaps and the event
	 * holder.
	 */
	private void startup() {		
		appWidgetManager = AppWidgetManager.getInstance(context);
		// With no widget placed nothing below is initialised; startCommand repeats this check and
		// stops before touching these fields.
		if(!anyWidgetsActiveOnHomeScreen()) return;
		
		calendarColour = CalendarColour.getColourHolder();

		AssetManager am = context.getAssets();
		InputStream is=null;
		try{
			is = am.open("comments.png");
		} catch(IOException e){
			e.printStackTrace();
		}
		// This image is the event marker drawn in classic view; eventSrc covers the whole image so
		// drawBitmap scales it into each cell's eventDst box.
		eventImage = BitmapFactory.decodeStream(is);
		Utils.closeQuietly(is);
		eventSrc.set(0, 0, eventImage.getWidth(), eventImage.getHeight());
		
		// Fills all 56 slots of the 8-by-7 array, which covers every [x][y] pair drawData and
		// getData use.
		for(int y=0; y<8; y++){
			for(int x=0; x<7; x++){
				calendarData[y][x] = new CalendarData();
				
			}
		}
				
		// Starts empty on each broadcast, so per-widget state carried between broadcasts comes
		// back from WidgetPrefs in selectDatesFromId.
		hash = new SparseArray<List<Integer>>();
		
		remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.shiftcalwidget);
		
		// Read by updateRemoteView to decide whether to set the title text colour.
		androidVersion = Build.VERSION.SDK_INT;

		// Sizes and creates the bitmaps from the screen width before any drawing.
		setData();
		eventHolder = EventHolder.getHolder();
	}

	/**
	 * Reads the device date into the today fields and re-arms the midnight alarm, so every handled
	 * command schedules the next midnight refresh again.
	 */
	private void getToday() {
		GregorianCalendar cal = new GregorianCalendar();
		todayDate=cal.get(Calendar.DAY_OF_MONTH);
		todayMonth=cal.get(Calendar.MONTH);
		todayYear=cal.get(Calendar.YEAR);
		setMidnightAlarm();
	}
	/**
	 * Packs the five per-widget values in the fixed order selectDatesFromId and saveHashMap read
	 * them back by index.
	 */
	private List<Integer> getList(int selectedDate, int selectedMonth, int selectedYear, int viewingMonth, int viewingYear) {
		List<Integer> myList = new ArrayList<Integer>();	
		myList.add(selectedDate);
		myList.add(selectedMonth);
		myList.add(selectedYear);
		myList.add(viewingMonth);
		myList.add(viewingYear);
		
		return myList;
	}

	

	/**
	 * Builds the event part of the text panel for one date, using currentEvent to pick which event
	 * to show and setting showMultiEvents when there are several.
	 */
	private String info(int day, int month, int year){
		showMultiEvents = false;
		// Without pro features the panel shows the activation prompt instead of event data.
		if(!proFeaturesActivated()) return context.getString(R.string.widget_activate);
		ArrayList<EventId> list = new ArrayList<EventId>();
		eventHolder.getEvents(year, month, day, list);
		
		// No events on the date gives an empty line.
		if(list.size()<=0) return "";
		else{
			if(list.size()>1) showMultiEvents=true;
			
			// Wraps the index, so stepping past the last event returns to the first: with three
			// events, index 3 becomes 0.
			if(currentEvent >= list.size()) currentEvent = 0;
			
			// Classic view always shows the first event with no counter.
			if(classicView){
				showMultiEvents = false;
				currentEvent = 0;
			}
			
			Event event = eventHolder.get(list.get(currentEvent));
			if(event==null) return "";
			String data="";

			// Counter prefix for several events, e.g. the second of three gives "(2/3) ".
			if(showMultiEvents) data = "("+(currentEvent+1)+"/"+list.size()+") ";
			data = data + event.getTitle(); 
			data = data + eventDetails(event);
			

			return data;
		}
		
	}
	
	private boolean proFeaturesActivated(){
		return Utils.proFeaturesActivated(widgetUnlocked, trialProFeaturesExpires);
	}
	
	/**
	 * Returns the bracketed time or date range for an event, then the description on a new line;
	 * classic view shows only the title, so this returns an empty string there.
	 */
	private String eventDetails(Event event){
		if(classicView) return "";
		StringBuilder myData = new StringBuilder(" (");
		StringBuilder desc = new StringBuilder();
		
		GregorianCalendar cal = new GregorianCalendar();
		// Same-day events show either the all-day string or start and finish times; others show
		// both dates.
		if(event.isSameDay() == true ){
			
			if(event.isAllDay()){
				myData.append(context.getString(R.string.common_allDay));
			}
			else{
				int hour, mins;
				boolean am = true;
				
				cal.setTimeInMillis(event.getStartTime());
				hour = cal.get(Calendar.HOUR_OF_DAY);
				// In 12-hour mode, hour 0 becomes 12 am, 12 stays 12 pm and 13 becomes 1 pm; the
				// hour is never zero-padded, e.g. "9:05".
				if(is24hour == false){
					if(hour<12) am = true;
					else am = false;
					if(hour>12) hour = hour - 12;
					if(hour==0) hour = 12;
				}
				myData.append(hour);
				myData.append(":");
				mins = cal.get(Calendar.MINUTE);
				// Minutes are padded to two digits, so 7 minutes prints as "07".
				if(mins<10) myData.append("0");
				myData.append(mins);
				if(is24hour==false){
					myData.append(" ");	
					if(am) myData.append(context.getString(R.string.am));
					else myData.append(context.getString(R.string.pm));
				}
				myData.append(" ");
				// The email_to string separates start and finish, giving e.g. " (9:00 <email_to>
				// 17:30)".
				myData.append(context.getString(R.string.email_to));
				myData.append(" ");
				
				// The finish time goes through the same 12-hour conversion, with am reset first so
				// the start's value does not carry over.
				cal.setTimeInMillis(event.getFinishTime());
				am = true;
				hour = cal.get(Calendar.HOUR_OF_DAY);
				if(is24hour == false){
					if(hour<12) am = true;
					else am = false;
					if(hour>12) hour = hour - 12;
					if(hour==0) hour = 12;
				}
				myData.append(hour);
				myData.append(":");
				mins = cal.get(Calendar.MINUTE);
				if(mins<10) myData.append("0");
				myData.append(mins);
				if(is24hour==false){
					myData.append(" ");	
					if(am) myData.append(context.getString(R.string.am));
					else myData.append(context.getString(R.string.pm));
				}
			}
		}// if starttime and finishtime are on the same day
		else{// if startTime and finishTime are on different days
			
			// Multi-day events show day, short month name and year at each end, e.g. "30 Dec 2024"
			// to "2 Jan 2025", with the month name in the receiver's locale.
			cal.setTimeInMillis(event.getStartTime());
			myData.append(cal.get(Calendar.DAY_OF_MONTH));
			myData.append(" ");
			myData.append(cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale));
			myData.append(" ");
			myData.append(cal.get(Calendar.YEAR));
			myData.append(" ");
			myData.append(context.getString(R.string.email_to));
			myData.append(" ");
			cal.setTimeInMillis(event.getFinishTime());
			myData.append(cal.get(Calendar.DAY_OF_MONTH));
			myData.append(" ");
			myData.append(cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale));
			myData.append(" ");
			myData.append(cal.get(Calendar.YEAR));
		}
		
		// A null or empty description adds nothing; otherwise it follows the closing bracket on
		// its own line.
		if(event.getDescription() != null && !event.getDescription().equalsIgnoreCase("")) desc.append(event.getDescription()); 

		
		myData.append(")");
		if(desc.length()>0 ) myData.append("\n").append(desc.toString());		
		return myData.toString();
		
	}
	/**
	 * Returns the description of the label assigned to the date, or an empty string when the date
	 * has no entry or its label id matches no label.
	 */
	private String data(int day, int month, int year) {
		// Without pro features the label line shows the unlock prompt.
		if(!proFeaturesActivated()) return context.getString(R.string.proFeatures_unlock);

		DateInfo dateInfo = dateInfoHolder.get(year, month, day);
		if(dateInfo != null){
			LabelData labelData = labelHolder.findLabelById(dateInfo.getLabelId());
			if(labelData != null){
				String text = labelData.getDescription();
				return text;
			}
		}
		return "";
		
	}

	/**
	 * Loads settings and data, then routes the intent action to its handler and persists all
	 * per-widget state at the end.
	 */
	private void startCommand(Intent intent) {	
		// DISABLED is still handled when no widgets remain, because disableWidgets needs only the
		// context, not the state startup skipped.
		if(!anyWidgetsActiveOnHomeScreen()){
			if(intent != null && DISABLED.equals(intent.getAction())) disableWidgets(intent);
			return;
		}
		if(intent == null) return;
		
		// Settings and data must be loaded before any handler draws, since the paints, colours and
		// holders come from here.
		loadMain(context);
		
		// From API 33 each command starts from a fresh RemoteViews, so this broadcast's updates do
		// not pile onto actions queued on the one made in startup.
		if(Build.VERSION.SDK_INT >= 33) remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.shiftcalwidget);
		// Today must be known before handlers run, because selectDatesFromId uses it as the
		// default and newMonth uses it to place the today box.
		getToday();
		
		// Separate checks rather than else-if; the action strings do not overlap, so at most one
		// handler matches.
		if(intent.getAction().equals(MIDNIGHT)) midnight();
		if(intent.getAction().equals(UPDATE)) updateWidgets();
		if(intent.getAction().equals(DELETED)) deleteWidget(intent);
		if(intent.getAction().equals(DISABLED)) disableWidgets(intent);
		if(intent.getAction().startsWith(PREV_CLICKED)) prevClicked(intent);
		if(intent.getAction().startsWith(NEXT_CLICKED)) nextClicked(intent);	
		if(intent.getAction().startsWith(DATE_CLICKED)){
			// Selecting a new date starts its event list at the first event.
			currentEvent = 0;
			dateClicked(intent);
		}
		
		if(intent.getAction().startsWith(NEXT_EVENT)){
			// The next index is one past what this widget last showed; info wraps it to 0 past the
			// end of the list.
			int wId = obtainIdFromIntent(intent, NEXT_EVENT);
			currentEvent = shownEvent.get(wId, 0) + 1;
			
			selectDatesFromId(wId);
			drawCalendar(wId, remoteViews, R.id.imageViewImage, context);
			updateRemoteView(wId);			
		}
			
		// Runs after every handler so the cached selection of each widget touched here is written
		// to WidgetPrefs.
		saveHashMap();
	}

	/**
	 * Asks AppWidgetManager for the ids of widgets bound to ShiftCalWidgetProvider; a null or
	 * empty array means none are placed.
	 */
	private boolean anyWidgetsActiveOnHomeScreen(){
		ComponentName thisWidget = new ComponentName(context,
				ShiftCalWidgetProvider.class);
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		
		if(allWidgetIds==null || allWidgetIds.length<=0) return false;
		
		return true;
	}
	/**
	 * Redraws every widget with its selection and view reset to today.
	 */
	private void midnight(){
		updateWidgets(true /*resetToToday*/);		
	}
	/**
	 * Wipes all per-widget preferences and cancels the midnight alarm.
	 */
	private void disableWidgets(Intent intent){
		context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE).edit().clear().commit();
		
		cancelAlarms(context);
	}
	/**
	 * Forgets the saved selection of each removed widget id given in the "widgetId" int array
	 * extra.
	 */
	private void deleteWidget(Intent intent) {
		if(!intent.hasExtra("widgetId")) return;
	    int widgetIds[] = intent.getIntArrayExtra("widgetId");
	    
	    
	    SharedPreferences atw = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		editor = atw.edit();
		
		for(int i : widgetIds){
		    // Removing the entry from hash matters as well as removing the preference keys:
		    // saveHashMap runs after this and would otherwise write the keys back.
		    hash.remove(i);
		    editor.remove("selDate"+i);
			editor.remove("selMonth"+i);
			editor.remove("selYear"+i);
			editor.remove("viewMonth"+i);
			editor.remove("viewYear"+i);
		}
		
	    
	    editor.commit();
	}
	/**
	 * Moves the selection to the tapped cell and redraws the widget.
	 */
	private void dateClicked(Intent intent) {
		int widgetId = obtainIdFromIntent(intent, DATE_CLICKED);
		
		if(!selectDatesFromId(widgetId)) return;
		// Rebuilds the cell arrays for the viewed month so the tapped cell's date and kind can be
		// read.
		newMonth(viewingMonth, viewingYear);
		
		// X is the column 1..7 and Y the row 1..6, as put on each cell's intent in
		// registerListeners.
		int x = intent.getIntExtra("X", 0);
		int y = intent.getIntExtra("Y", 0);
		
		// Only cells of the viewed month (code below 3) change the selection; taps on greyed
		// neighbouring-month days do nothing.
		if(calDataComments[x][y] < 3) {
			selectedDate = calDataDates[x][y];
			selectedMonth = viewingMonth;
			selectedYear = viewingYear;
			
			drawCalendar(widgetId, remoteViews, R.id.imageViewImage, context);
			updateRemoteView(widgetId);
			
			// The map is updated only when the selection moved, so saveHashMap persists the new
			// date.
			hash.put(widgetId, getList(selectedDate, selectedMonth, selectedYear, viewingMonth, viewingYear));

		}
		
	}
	/**
	 * Shows the following month while keeping the selected date, then caches the result for
	 * saving.
	 */
	private void nextClicked(Intent intent) {
		int widgetId = obtainIdFromIntent(intent, NEXT_CLICKED);
		
		
		
		if(!selectDatesFromId(widgetId)) return;
		
		// Must run after selectDatesFromId, which loads this widget's viewed month into the fields
		// being incremented.
		increment();
		drawCalendar(widgetId, remoteViews, R.id.imageViewImage, context);
		updateRemoteView(widgetId);
		
		hash.put(widgetId, getList(
				selectedDate, 
				selectedMonth, 
				selectedYear, 
				viewingMonth, 
				viewingYear)
		);
	}
	/**
	 * Mirror of nextClicked, going one month back.
	 */
	private void prevClicked(Intent intent) {
		int widgetId = obtainIdFromIntent(intent, PREV_CLICKED);
		
		
		
		if(!selectDatesFromId(widgetId)) return;
		
		decrement();
		drawCalendar(widgetId, remoteViews, R.id.imageViewImage, context);
		updateRemoteView(widgetId);

		hash.put(widgetId, getList(
				selectedDate, 
				selectedMonth, 
				selectedYear, 
				viewingMonth, 
				viewingYear)
		);
	}
	
	/**
	 * Reads the "widgetId" extra, giving 0 when the intent carries none.
	 */
	private int obtainIdFromIntent(Intent intent, String mode) {
		int widgetId;				
		widgetId = intent.getIntExtra("widgetId", 0);
		return widgetId;
	}
	/**
	 * Steps one month back, wrapping January to December of the previous year; at January 2013 or
	 * earlier the view stays on January of the same year.
	 */
	private void decrement() {
		viewingMonth--;
		if(viewingMonth < 0){
			viewingMonth = 11;
			if(viewingYear>2013) viewingYear--;
			else viewingMonth = 0;
		}
		return;
		
	}
	/**
	 * Steps one month forward, wrapping December to January of the next year; at December 2035 or
	 * later the view stays on December.
	 */
	private void increment() {
		viewingMonth++;
		if(viewingMonth >= 12){
			viewingMonth = 0;
			if(viewingYear<2035) viewingYear++;
			else viewingMonth = 11;
		}
		return;
	}
	
	private void updateWidgets(){
		updateWidgets(false);
	}
	/**
	 * Redraws every placed widget one after another, each time reloading that widget's dates into
	 * the shared fields before drawing.
	 */
	private void updateWidgets(boolean resetToToday) {
		ComponentName thisWidget = new ComponentName(context,
				ShiftCalWidgetProvider.class);
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		
		for(int wId : allWidgetIds ){
			// A fresh RemoteViews per widget on API 33 and later keeps one widget's queued actions
			// out of the next one's update.
			if(Build.VERSION.SDK_INT >= 33) remoteViews = new RemoteViews(context.getPackageName(),
					R.layout.shiftcalwidget);
			Utils.log("Widget Id from all widgets: " +wId);		
		
			// resetToToday true moves both the selection and the viewed month back to today.
			if(!selectDatesFromId(wId, resetToToday)) return;
			drawCalendar(wId, remoteViews, R.id.imageViewImage, context);
			updateRemoteView(wId);
		}
		
	}
	
	/**
	 * Fills in the non-image parts of the layout (click targets, month captions, row visibility,
	 * selected-date text) and hands the RemoteViews to AppWidgetManager.
	 */
	private void updateRemoteView(int widgetId) {
		
		registerListeners(context, remoteViews, widgetId);		
		
		remoteViews.setViewVisibility(R.id.progress, View.GONE);

		// Captions for the previous and next buttons name the neighbouring months; month() wraps
		// -1 to 11 and 12 to 0.
		remoteViews.setTextViewText(R.id.prev, month(viewingMonth - 1));
		remoteViews.setTextViewText(R.id.next, month(viewingMonth + 1));
		
		remoteViews.setTextViewText(R.id.text,
				month(viewingMonth) + " " + viewingYear);
		// The text colour is forced to white only on API 24 and later.
		if(androidVersion>=24)
		remoteViews.setTextColor(R.id.text, Color.argb(255, 255, 255, 255));
		
		// Shows or hides the fifth and sixth click rows to match the rows the drawn month uses.
		setRows(remoteViews, viewingMonth);
		
		GregorianCalendar gc = new GregorianCalendar();
		// Builds the selected date to get its weekday and short month names in the default locale.
		gc.set(selectedYear, selectedMonth, selectedDate);
		String displayDay = gc.getDisplayName(Calendar.DAY_OF_WEEK,
				Calendar.LONG, Locale.getDefault());
		String displayMonth = gc.getDisplayName(Calendar.MONTH,
				Calendar.SHORT, Locale.getDefault());
		
		// The first line reads like "Tuesday 4 Mar 2025 ", with the public holiday name in
		// brackets appended when the date is a holiday.
		text = "";
		text += displayDay;
		text += " ";
		text += selectedDate;
		text += " ";
		text += displayMonth;
		text += " ";
		text += selectedYear;
		text += " ";
		
		if(proFeaturesActivated()){
			DateInfo dInfo = dateInfoHolder.get(selectedYear, selectedMonth, selectedDate);
			if(dInfo != null){
				boolean holiday = dInfo.isHoliday();
					if(holiday){
						String ph = dInfo.getPublicHolidayString();
						// Falls back to the generic public holiday string when the date has no
						// holiday name.
						if(ph == null) ph = context.getString(R.string.common_publicHoliday);
						text +="("+ph+")";
					}
				
			}
		}
		
		// Second and third lines are the label description and the event details for the selected
		// date.
		text +="\n"+ data(selectedDate, selectedMonth, selectedYear) + "\n"
				+ info(selectedDate, selectedMonth, selectedYear);

		remoteViews.setTextViewText(R.id.textView, text);
		// Stores the event index info actually used (after any wrap) so the next tap on the panel
		// advances from it.
		shownEvent.put(widgetId, currentEvent);

		appWidgetManager.updateAppWidget(widgetId, remoteViews);
				
		
		
	}

	/**
	 * Maps bigRows to layout rows: 6 shows row5 and row6, 5 shows only row5, 4 hides both; any
	 * other value leaves their visibility untouched.
	 */
	private void setRows(RemoteViews remoteViews, int viewingMonth) {
		int rows=bigRows;
		if(rows==6){
			remoteViews.setViewVisibility(R.id.row5, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.row6, View.VISIBLE);
		}
		if(rows==5){
			remoteViews.setViewVisibility(R.id.row5, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.row6, View.GONE);
		}
		if(rows==4){
			remoteViews.setViewVisibility(R.id.row5, View.GONE);
			remoteViews.setViewVisibility(R.id.row6, View.GONE);
			
		}
		
	}

	/**
	 * Returns the short month name for a zero-based month, treating any negative value as December
	 * and anything above 11 as January.
	 */
	private CharSequence month(int pos) {
		int thisPos = pos;
		if (pos < 0)
			thisPos = 11;
		if (pos > 11)
			thisPos = 0;
		DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
		String months[] = dfs.getShortMonths();
		return months[thisPos];

	}
	private boolean selectDatesFromId(int widgetId) {
		return selectDatesFromId(widgetId, false);
	}
	/**
	 * Loads one widget's selected date and viewed month into the shared fields, from the hash
	 * cache if present, otherwise from WidgetPrefs with today as default, and caches them; reset
	 * forces today in both cases.
	 */
	private boolean selectDatesFromId(int widgetId, boolean reset) {
		
		List<Integer> thisList = hash.get(widgetId);
		// First use of this widget in the broadcast: read and cache its values.
		if(thisList == null){
			SharedPreferences atw;
			// A reset skips the preferences and uses today for both the selection and the view.
			if(reset)
			{
				selectedDate = todayDate;
				selectedMonth = todayMonth;
				selectedYear = todayYear;
				
				viewingMonth = todayMonth;
				viewingYear = todayYear;
				
			}
			else
			{
				// Keys are the field name with the widget id appended, e.g. "selDate12"; missing
				// keys fall back to today.
				atw =  context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE);  
				selectedDate = atw.getInt("selDate"+widgetId, todayDate);
				selectedMonth = atw.getInt("selMonth"+widgetId, todayMonth);
				selectedYear = atw.getInt("selYear"+widgetId, todayYear);
				
				viewingMonth = atw.getInt("viewMonth"+widgetId, todayMonth);
				viewingYear = atw.getInt("viewYear"+widgetId, todayYear);
			}
			List<Integer> myList = new ArrayList<Integer>();
			myList.add(selectedDate);
			myList.add(selectedMonth);
			myList.add(selectedYear);
			myList.add(viewingMonth);
			myList.add(viewingYear);
			hash.put(widgetId, myList); // always has these 5 elements
		}
		else{
			
			// With a cached entry, a reset writes today into the existing list so saveHashMap
			// persists it.
			if(reset)
			{
				selectedDate = todayDate;
				selectedMonth = todayMonth;
				selectedYear = todayYear;
				
				viewingMonth = todayMonth;
				viewingYear = todayYear;
				
				thisList.set(0, selectedDate);
				thisList.set(1, selectedMonth);
				thisList.set(2, selectedYear);
				thisList.set(3, viewingMonth);
				thisList.set(4, viewingYear);
				
			}
			else{
				selectedDate = thisList.get(0);
				selectedMonth = thisList.get(1);
				selectedYear = thisList.get(2);
				
				viewingMonth = thisList.get(3);
				viewingYear = thisList.get(4);
			}
					
		}
		
		return true;
		
	}

	/**
	 * Returns half of ascent plus descent, the offset of the glyph centre from the baseline,
	 * measured at text scale 1 and restoring the paint's scale afterwards; subtracting it from a
	 * centre y gives the baseline that centres the text, e.g. ascent -40 and descent 10 give -15,
	 * so the baseline lies 15 below the centre.
	 */
	private float getFontOffset(Paint paint) {
		float originalScaleX = paint.getTextScaleX();
		paint.setTextScaleX(1.0f);
		float fontOffset = ((paint.ascent() + paint.descent()) / 2) * 1;
		paint.setTextScaleX(originalScaleX);
		return fontOffset;
	}
	
	/**
	 * Rebuilds the cell arrays for the viewed month, redraws both bitmaps and attaches them to the
	 * given RemoteViews.
	 */
	private void drawCalendar(int widgetId, RemoteViews remoteViews, int image, Context context) {
		newMonth(viewingMonth, viewingYear);
		
		// The bitmap is reused between draws, so it is cleared to transparent first.
		primaryCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		int rows = bigRows;
		// With the full-size 742 by 780 grid and five rows, cells are 106 by 156 pixels (integer
		// division).
		int recWidth = width / 7, recHeight = height / rows;
	
		// The day-row height is always based on six rows, so font sizes do not change with the
		// month's row count; at full size it is 130.
		int dayRowHeight = height/6;
		
		// Corner radius of the label boxes; at 106-pixel cells the integer division gives 21.
		radius = recWidth/5;
		setSizes(recWidth, recHeight, dayRowHeight);
		myDraw(primaryCanvas, dayNamesCanvas, recWidth, recHeight);

		remoteViews.setImageViewBitmap(image, primaryBitmap);
		remoteViews.setImageViewBitmap(R.id.dayNamesViewImage, dayNamesBitmap);
	}
		
/**
 * Paints the day-name strip onto d and the six-row grid onto c, then outlines today's cell and the
 * selected cell.
 */
private void myDraw(Canvas c, Canvas d, int recWidth, int recHeight){
	float bW=0, bWE=0, bH=0, bHE=0;
	
	boolean proFeaturesActive = proFeaturesActivated();
	
	bH = 0;
	bW = 0;
	bWE = recWidth;
	bHE = dayNamesHeight;
	
	// Seven header cells, each naming the weekday for its column according to the week-start
	// setting.
	for(int i=1; i<=7; i++){
		String day = getDay(i);
		d.drawRect(bW, bH, bWE, bHE, daysBackgroundPaint);
		d.drawRect(bW, bH, bWE, bHE, border);		
		sizeFont(d, day, bW + recWidth / 2, ((bHE + bH) / 2)
				- getFontOffset(dayText), recWidth, dayText);
		bW += recWidth;
		bWE += recWidth;
	}
	

	
	// Outer border of the strip, inset by one pixel so the right and bottom edges stay on the
	// bitmap.
	d.drawRect(0, 0, d.getWidth() - 1, d.getHeight() - 1, border);
	
	
	bW = 0;
	bH = 0;
	bWE = recWidth;
	bHE = recHeight;	

	float bHT = recHeight;
	
	// Six rows are always drawn; when bigRows is smaller, the cell height makes the sixth row
	// start at or below the bitmap's bottom edge, so it is clipped.
	for(int y=1; y<=6; y++){	
		for (int x = 1; x <= 7; x++) {
			
			drawData(bW, bH, bWE, bHE, x, y, recWidth, recHeight, c, proFeaturesActive);
			bW += recWidth;
			bWE += recWidth;
		}
		bW = 0;
		bWE = recWidth;
		bH += bHT; // new height
		bHE += bHT;
	}
	c.drawRect(0, 0, c.getWidth() - 1, c.getHeight() - 1,
			border);
	// "today" line
	int offset = STROKEWIDTH/2;
	// When today is not in the grid, todayX and todayY are 0 and this rectangle lands above and to
	// the left of the bitmap, so nothing shows.
	bW = (todayX - 1) * recWidth;
	bH = todayY * recHeight - recHeight;
	bWE = bW + recWidth;
	bHE = bH + recHeight;
	c.drawRect(bW + offset, bH + offset, bWE - offset, bHE - offset,
			todayPaint);
	// "chosen" line
	if (selectedX != 0 && selectedMonth == viewingMonth
			&& selectedYear == viewingYear) {
		// Drawn only when the selected date is in the viewed month, after the today box so it sits
		// on top.
		bW = (selectedX - 1) * recWidth;
		bH = selectedY * recHeight - recHeight;
		bWE = bW + recWidth;
		bHE = bH + recHeight;
		c.drawRect(bW + offset, bH + offset, bWE - offset, bHE - offset,
				chosenPaint);
	}
}

/**
 * Paints one cell: background and label box, event colour bars, grid border, date number, label
 * text, pay symbol, holiday highlight, event marker in classic view, and a dimming overlay for
 * neighbouring-month days.
 */
private void drawData(float bW, float bH, float bWE, float bHE, int x, int y,
		int recWidth, int recHeight, Canvas c, boolean proFeaturesActive) {
	boolean currentMonth = true;
	// Codes above 2 are previous- or next-month days, which get the overlay at the end.
	if(calDataComments[x][y] > 2) currentMonth = false;
	
	String daysData = " " + calDataDates[x][y] + " ";
	// A zero date is drawn as an empty cell with the day-strip background and no label box.
	if(calDataDates[x][y] == 0){
		c.drawRect(bW, bH, bWE, bHE, daysBackgroundPaint);
	}
	else{
		labelPaint.setColor(calDataColours[x][y]);
		c.drawRect(bW, bH, bWE, bHE, backgroundPaint);
		// The label box is inset by smallInset on the left, right and bottom and by the larger
		// bigInset at the top, leaving room for the date number.
		tR.set(bW + smallInset, bH + bigInset, bWE - smallInset, bHE
				- smallInset);
		
		if(proFeaturesActive) c.drawRoundRect(tR, radius, radius, labelPaint);
	}
	// Event bars share the top strip of the cell, two padding units high, each event getting an
	// equal slice of the width.
	if (proFeaturesActive && calendarData[x][y].hasEvent()) {	
		float eventRowHeight = padding * 2;
		ArrayList<EventId> al = calendarData[x][y].getList();
		
		for(int o=0; o<al.size(); o++){
			float eventWidth = (bWE - bW) / al.size();
			
			Paint p = null;
			// Events with an image reference draw no bar, leaving their slice empty.
			if(eventHolder.get(al.get(o)) != null && eventHolder.get(al.get(o)).getImageRef()>0) continue;
			if(eventHolder.get(al.get(o)) != null ) {
				p = eventPaint;
			
				p.setColor(eventHolder.get(al.get(o)).getColour());
				p.setAlpha(255);
				if(!classicView) c.drawRect(bW + eventWidth*o, bH + 0, bW + eventWidth*(o+1), bH + eventRowHeight, p);
			}
				
		}
	}
	// The border goes on after the fills so it is not painted over.
	c.drawRect(bW, bH, bWE, bHE, border);
	if (daysData != null) {
		int comments = calDataComments[x][y];
		// Codes 2 and 4 draw the same top-left date as the default branch and also set bitmapDst
		// to the top-right marker box.
		if((comments == 2 || comments == 4)){
			c.drawText(daysData, bW, bH - idTextOffset, dateTextPaint);
			bitmapDst.set((int)bW+bml, (int)bH+bmt, (int)bWE-bmr, (int)bHE-bmb);
		}
		else if(calDataDates[x][y] == 0)
			c.drawText(daysData, bW + recWidth/2, bHE - FONT_OFFSET/2, dayText);
		else
			c.drawText(daysData, bW, bH - idTextOffset, dateTextPaint);

		// A copy, so switching to light text for a dark label does not change the shared label
		// paint.
		Paint dColour = new Paint(newLabelText);
		if (Utils.needsLightText(labelPaint.getColor())) {
			dColour.setColor(calendarColour.getLightLabelText());
		}
		if(proFeaturesActive){
			// Label text is centred in the space below bigInset, shrunk by sizeFont if wider than
			// the cell.
			if(calDataDates[x][y]>0) {
				sizeFont(c, calDataLabelText[x][y], bW + recWidth / 2, ((bH
						+ bigInset + bHE) / 2)
						- myLabelOffset, recWidth, dColour);
			}
		}
		if(proFeaturesActive){
			// The pay symbol is drawn large and faint across the middle of the cell.
			if (pay[x][y]) {
				sizeFont(c, "" + paySymbol, bW + recWidth / 2, ((bH + bHE) / 2)
						- getFontOffset(payDayPaint), recWidth, payDayPaint);
			}
		}
		if(proFeaturesActive){
			if (hol[x][y]) {
				// highlite days number
				dateTextPaint.getTextBounds(daysData, 0, daysData.length(),
						holDst);
				// Moves the text bounds from baseline-relative to the date's position, then pads
				// them 3 pixels sideways and 2 up and down before filling, so the holiday text is
				// redrawn on a solid highlight.
				holDst.offset((int) bW, (int) (bH - idTextOffset));
				holDst.set(holDst.left - 3, holDst.top - 2, holDst.right + 3,
						holDst.bottom + 2);
				c.drawRect(holDst, publicHolRect);
				c.drawText(daysData, bW, bH - idTextOffset, publicHolPaint);
			}
		}
		
		// In classic view an event is shown as the marker image in the cell's top-right box
		// instead of colour bars.
		if(classicView && calendarData[x][y].hasEvent()){
			eventDst.set((int)bW+bml, (int)bH+bmt, (int)bWE-bmr, (int)bHE-bmb);
			c.drawBitmap(eventImage, eventSrc, eventDst, bPaint);
		}
		// showNextPrev dims neighbouring-month cells with translucent black; otherwise an opaque
		// grey covers them completely.
		if (!currentMonth) {
			if(showNextPrev) c.drawRect(bW, bH, bWE, bHE, alphaPaint);
			else c.drawRect(bW, bH, bWE, bHE, blackPaint);
		}
		
	}
}	
	
	/**
	 * Draws text at the given point, squeezing it horizontally when it is wider than the cell
	 * minus both small insets, then resets the paint's scale to FONTX.
	 */
	private void sizeFont(Canvas c, String daysData, float bW, float bH,
			int recWidth, Paint txtPaint) {
		
		if(daysData == null) daysData = "";
		float scaler;
		String myString = daysData;
		float myWidth = recWidth - (smallInset * 2);
		txtPaint.setTextScaleX(1.0f);
		float actualStringWidth = txtPaint.measureText(myString);

		// Example: a 106-pixel cell leaves 96 pixels; a 120-pixel-wide string gets a scale of 0.8,
		// while shorter text keeps scale 1.
		if (actualStringWidth > myWidth) {
			scaler = myWidth / actualStringWidth;
			txtPaint.setTextScaleX(scaler);
		}
		c.drawText(myString, bW, bH, txtPaint);
		// The paints are shared across cells, so the scale has to be put back for the next caller.
		txtPaint.setTextScaleX(FONTX);
	}	
	
	/**
	 * Sets the fixed style of each paint; colours come later from setColours and sizes from
	 * setSizes on every draw.
	 */
	private void initPaint(Context context) {
		eventPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		eventPaint.setColor(Color.argb(180, 0, 100, 255));
		
		
		// Thinner today and selected outlines on the half-size bitmap.
		STROKEWIDTH = 6;
		if(smallWidgetDisplayed) STROKEWIDTH = 4;
		
		blackPaint.setColor(0xff444444);
		blackPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		// Half-transparent black used to dim neighbouring-month cells.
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
		// Sizes set here are overwritten by setSizes before drawing.
		payDayPaint.setAlpha(80);
		payDayPaint.setAntiAlias(true);
		
		// Created here, so setColours must run after initPaint or these paints would still be
		// null.
		publicHolRect = new Paint(border);
		publicHolRect.setStyle(Paint.Style.FILL_AND_STROKE);
		
		publicHolPaint = new Paint(dateTextPaint);
		publicHolPaint.setColor(Color.WHITE);
		

	}

	/**
	 * Maps header column i (1..7) to the index into DateFormatSymbols' short weekday array, where
	 * 1 is Sunday and 7 is Saturday, so column 1 names the configured first day of the week.
	 */
	private String getDay(int i) {
		int start = dayStartRef;
		int day = i;
		

		// Covers Saturday, stored as 7 by loadSettings: column 1 gives 7 (Saturday) and column 2
		// wraps to 1 (Sunday).
		if (start >= 3) {
			day = i + start - 1;
			if (day > 7)
				day -= 7;
		}
		// start on monday
		else if (start == 2) {
			// Monday start: column 1 gives 2 (Monday) and column 7 wraps to 1 (Sunday).
			day = i + 1;
			if (day == 7 + 1)
				day = 1;
		}
		// start on saturday
		else if (start == 0) {
			if (day == 1)
				day = 8;
			day--;
		}
			
		// With a Sunday start (1), no branch matches and column i maps straight to index i.
		DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
		String days[] = dfs.getShortWeekdays();
		return (String) days[day];
	}
	
	
	int androidVersion;
	
	/**
	 * Derives fonts, insets and marker margins from the cell size; example values below assume 106
	 * by 156 cells and a 130-pixel day row.
	 */
	private void setSizes(int recWidth, int recHeight, int dayRowHeight) {
		// 10.6 in the example; the event bar height is twice this.
		padding = (float) recWidth / 10;
		
		// 130 / 2.4971428 truncates to 52; the date font is 70% of it, 36.
		FONTSIZE = (int) ((float) dayRowHeight / FONTSIZEFACTOR);
		IDFONTSIZE = (int) (FONTSIZE * 0.7);
		payDayPaint.setTextSize((int) (FONTSIZE * 2.5));
		
		// 106 / 130 / 1.116279 is about 0.73, so label and day-name text is narrowed to match the
		// cell's aspect ratio.
		FONTX = (float) recWidth / dayRowHeight / FONTXFACTOR;
		dateTextPaint.setTextSize(IDFONTSIZE);
		
		publicHolPaint.setTextSize(IDFONTSIZE);
		publicHolPaint.setTextScaleX(1.0f);
		
		dateTextPaint.setTextScaleX(1.0f);
		// Measured with scale 1 so drawData's date offset does not depend on FONTX.
		idTextOffset = (float) dateTextPaint.ascent();
		
		newLabelText.setTextSize(FONTSIZE);
		newLabelText.setTextScaleX(FONTX);

		dayText.setTextSize(FONTSIZE);
		dayText.setTextScaleX(FONTX);
		
		// Computed after the label paint has its final size and scale, since drawData subtracts it
		// to centre label text.
		myLabelOffset = getFontOffset(newLabelText);

		float ss = newLabelText.getTextScaleX();
		newLabelText.setTextScaleX(1.0f);
		// Ascent is negative, so this is the label font's height above the baseline.
		FONT_OFFSET = newLabelText.ascent() * -1.0f;
		newLabelText.setTextScaleX(ss);

		// FONT_OFFSET ends as half the gap between the day-row height and that ascent height;
		// drawData uses half of it again as the baseline lift for empty cells.
		float off = (dayRowHeight - FONT_OFFSET);
		FONT_OFFSET2 = dayRowHeight - 13 - off;
		FONT_OFFSET = off/2;


		smallInset2 = (float) (recWidth / 10);
		bigInset2 = (float) (dayRowHeight / 2.5f);
		
		// Integer division first, so 106 gives 5, not 5.3.
		smallInset = recWidth / 20;
		// 156 / 3.4 is about 45.9, the top inset of the label box.
		bigInset = (float) recHeight / 3.4f;
		
		// In the example the marker box runs from 66 pixels in to 3 from the right edge and from 4
		// to 49 pixels down, the cell's top-right corner.
		bml = (int)(recWidth/1.6);
		bmt = (int)(recHeight/35);
		bmr = (int)(recWidth/35);
		bmb = (int)(recHeight/1.45);
	
	}
	/**
	 * Attaches click PendingIntents for the launch view, the text panel, the previous and next
	 * buttons and all 42 date cells, each broadcast back to this receiver with the widget id.
	 */
	private void registerListeners(Context context,
			RemoteViews remoteViews, final int widgetId) {
		
		// start activity or go to next event
		Intent startActivity = new Intent(context, StartActivity.class);
		// Tapping the launch view opens StartActivity with a flag recording that it came from the
		// widget.
		startActivity.putExtra("startedFromWidget", true);
		// pending intent for when the view is clicked
		PendingIntent pendStart = PendingIntent.getActivity(context, 0,
				startActivity, PendingIntent.FLAG_IMMUTABLE);
		// sets the pending intent as an onclick listener
		remoteViews.setOnClickPendingIntent(R.id.launch, pendStart);
		// for onclick text view to the remoteviews
		
		Intent nextEvent = new Intent(context, ShiftCalWidgetReceiver.class);
		// The widget id in the action keeps each widget's intents distinct; prev, next and
		// next-event share request code 0 because their actions already differ.
		nextEvent.setAction(NEXT_EVENT + widgetId);
		nextEvent.putExtra("widgetId", widgetId);
		PendingIntent pendNextEvent = getPendingIntentBroadcast(context, 0,
				nextEvent, PendingIntent.FLAG_IMMUTABLE); // 0 = intent
																// code
		remoteViews.setOnClickPendingIntent(R.id.textView, pendNextEvent);
		

		Intent prevIntent = new Intent(context, ShiftCalWidgetReceiver.class);
		prevIntent.setAction(PREV_CLICKED + widgetId);
		prevIntent.putExtra("widgetId", widgetId);
		PendingIntent pendPrev = getPendingIntentBroadcast(context, 0,
				prevIntent, PendingIntent.FLAG_IMMUTABLE);
		remoteViews.setOnClickPendingIntent(R.id.prev, pendPrev);

		// next intent
		Intent nextIntent = new Intent(context,
				ShiftCalWidgetReceiver.class);
		nextIntent.setAction(NEXT_CLICKED + widgetId);
		nextIntent.putExtra("widgetId", widgetId);
		PendingIntent pendNext = getPendingIntentBroadcast(context, 0,
				nextIntent, PendingIntent.FLAG_IMMUTABLE);
		remoteViews.setOnClickPendingIntent(R.id.next, pendNext);

		// data intent
		// one pending intent per date cell, carrying the clicked cell's X and Y
		
		Intent b11_intent = new Intent(context, ShiftCalWidgetReceiver.class);
		b11_intent.setAction(DATE_CLICKED + widgetId);
		b11_intent.putExtra("widgetId", widgetId);
		b11_intent.putExtra("X", 1);
		b11_intent.putExtra("Y", 1);
		// The 42 cell intents share one action and differ only in extras, which PendingIntent
		// matching ignores, so each cell needs its own request code, here (Y-1)*7+X from 1 to 42,
		// or every cell would receive the first cell's X and Y.
		PendingIntent pendNext3 = getPendingIntentBroadcast(context,
				1, b11_intent, PendingIntent.FLAG_IMMUTABLE);

		remoteViews.setOnClickPendingIntent(R.id.b11, pendNext3);

		Intent b21_intent = new Intent(context, ShiftCalWidgetReceiver.class);
		b21_intent.setAction(DATE_CLICKED + widgetId);
		b21_intent.putExtra("widgetId", widgetId);
		b21_intent.putExtra("X", 2);
		b21_intent.putExtra("Y", 1);
		PendingIntent pendNext5 = getPendingIntentBroadcast(context,
				2, b21_intent, PendingIntent.FLAG_IMMUTABLE);

		remoteViews.setOnClickPendingIntent(R.id.b21, pendNext5);

		Intent b31_intent = new Intent(context, ShiftCalWidgetReceiver.class);
		b31_intent.setAction(DATE_CLICKED + widgetId);
		b31_intent.putExtra("widgetId", widgetId);
		b31_intent.putExtra("X", 3);
		b31_intent.putExtra("Y", 1);
		PendingIntent pendNext7 = getPendingIntentBroadcast(context,
				3, b31_intent, PendingIntent.FLAG_IMMUTABLE);

		remoteViews.setOnClickPendingIntent(R.id.b31, pendNext7);

		Intent b41_intent = new Intent(context, ShiftCalWidgetReceiver.class);
		b41_intent.setAction(DATE_CLICKED + widgetId);
		b41_intent.putExtra("widgetId", widgetId);
		b41_intent.putExtra("X", 4);
		b41_intent.putExtra("Y", 1);
		PendingIntent pendNext8 = getPendingIntentBroadcast(context,
				4, b41_intent, PendingIntent.FLAG_IMMUTABLE);

		remoteViews.setOnClickPendingIntent(R.id.b41, pendNext8);

		Intent b51_intent = new Intent(context, ShiftCalWidgetReceiver.class);
		b51_intent.setAction(DATE_CLICKED + widgetId);
		b51_intent.putExtra("widgetId", widgetId);
		b51_intent.putExtra("X", 5);
		b51_intent.putExtra("Y", 1);
		PendingIntent pendNext9 = getPendingIntentBroadcast(context,
				5, b51_intent, PendingIntent.FLAG_IMMUTABLE);

		remoteViews.setOnClickPendingIntent(R.id.b51, pendNext9);

		Intent b61_intent = new Intent(context, ShiftCalWidgetReceiver.class);
		b61_intent.setAction(DATE_CLICKED + widgetId);
		b61_intent.putExtra("widgetId", widgetId);
		b61_intent.putExtra("X", 6);
		b61_intent.putExtra("Y", 1);
		PendingIntent pendNext10 = getPendingIntentBroadcast(context,
				6, b61_intent, PendingIntent.FLAG_IMMUTABLE);

		remoteViews.setOnClickPendingIntent(R.id.b61, pendNext10);

		Intent b71_intent = new Intent(context, ShiftCalWidgetReceiver.class);
		b71_intent.setAction(DATE_CLICKED + widgetId);
		b71_intent.putExtra("widgetId", widgetId);
		b71_intent.putExtra("X", 7);
		b71_intent.putExtra("Y", 1);
		PendingIntent pendNext11 = getPendingIntentBroadcast(context,
				7, b71_intent, PendingIntent.FLAG_IMMUTABLE);

		remoteViews.setOnClickPendingIntent(R.id.b71, pendNext11);

		// ====Y=2====
		Intent b12_intent = new Intent(context, ShiftCalWidgetReceiver.class);
		b12_intent.setAction(DATE_CLICKED + widgetId);
		b12_intent.putExtra("widgetId", widgetId);
		b12_intent.putExtra("X", 1);
		b12_intent.putExtra("Y", 2);
		// Row 2 continues the request codes at 8, matching (Y-1)*7+X.
		PendingIntent pendNext13 = getPendingIntentBroadcast(context,
				8, b12_intent, PendingIntent.FLAG_IMMUTABLE);

		remoteViews.setOnClickPendingIntent(R.id.b12, pendNext13);

		Intent b22_intent = new Intent(context, ShiftCalWidgetReceiver.class);
		b22_intent.setAction(DATE_CLICKED + widgetId);
		b22_intent.putExtra("widgetId", widgetId);
		b22_intent.putExtra("X", 2);
		b22_intent.putExtra("Y", 2);
		PendingIntent pendNext15 = getPendingIntentBroadcast(context,
				9, b22_intent, PendingIntent.FLAG_IMMUTABLE);

		remoteViews.setOnClickPendingIntent(R.id.b22, pendNext15);

		Intent b32_intent = new Intent(context, ShiftCalWidgetReceiver.class);
		b32_intent.setAction(DATE_CLICKED + widgetId);
		b32_intent.putExtra("widgetId", widgetId);
		b32_intent.putExtra("X", 3);
		b32_intent.putExtra("Y", 2);
		PendingIntent pendNext17 = getPendingIntentBroadcast(context,
				10, b32_intent, PendingIntent.FLAG_IMMUTABLE);

		remoteViews.setOnClickPendingIntent(R.id.b32, pendNext17);

		Intent b42_intent = new Intent(context, ShiftCalWidgetReceiver.class);
		b42_intent.setAction(DATE_CLICKED + widgetId);
		b42_intent.putExtra("widgetId", widgetId);
		b42_intent.putExtra("X", 4);
		b42_intent.putExtra("Y", 2);
		PendingIntent pendNext18 = getPendingIntentBroadcast(context,
				11, b42_intent, PendingIntent.FLAG_IMMUTABLE);

		remoteViews.setOnClickPendingIntent(R.id.b42, pendNext18);

		Intent b52_intent = new Intent(context, ShiftCalWidgetReceiver.class);
		b52_intent.setAction(DATE_CLICKED + widgetId);
		b52_intent.putExtra("widgetId", widgetId);
		b52_intent.putExtra("X", 5);
		b52_intent.putExtra("Y", 2);
		PendingIntent pendNext19 = getPendingIntentBroadcast(context,
				12, b52_intent, PendingIntent.FLAG_IMMUTABLE);

		remoteViews.setOnClickPendingIntent(R.id.b52, pendNext19);

		Intent b62_intent = new Intent(context, ShiftCalWidgetReceiver.class);
		b62_intent.setAction(DATE_CLICKED + widgetId);
		b62_intent.putExtra("widgetId", widgetId);
		b62_intent.putExtra("X", 6);
		b62_intent.putExtra("Y", 2);
		PendingIntent pendNext20 = getPendingIntentBroadcast(context,
				13, b62_intent, PendingIntent.FLAG_IMMUTABLE);

		remoteViews.setOnClickPendingIntent(R.id.b62, pendNext20);

		Intent b72_intent = new Intent(context, ShiftCalWidgetReceiver.class);
		b72_intent.setAction(DATE_CLICKED + widgetId);
		b72_intent.putExtra("widgetId", widgetId);
		b72_intent.putExtra("X", 7);
		b72_intent.putExtra("Y", 2);
		PendingIntent pendNext21 = getPendingIntentBroadcast(context,
				14, b72_intent, PendingIntent.FLAG_IMMUTABLE);

		remoteViews.setOnClickPendingIntent(R.id.b72, pendNext21);

		// ====Y=3====
		Intent b13_intent = new Intent(context, ShiftCalWidgetReceiver.class);
		b13_intent.setAction(DATE_CLICKED + widgetId);
		b13_intent.putExtra("widgetId", widgetId);
		b13_intent.putExtra("X", 1);
		b13_intent.putExtra("Y", 3);
		PendingIntent pendNext23 = getPendingIntentBroadcast(context,
				15, b13_intent, PendingIntent.FLAG_IMMUTABLE);

		remoteViews.setOnClickPendingIntent(R.id.b13, pendNext23);

		Intent b23_intent = new Intent(context, ShiftCalWidgetReceiver.class);
		b23_intent.setAction(DATE_CLICKED + widgetId);
		b23_intent.putExtra("widgetId", widgetId);
		b23_intent.putExtra("X", 2);
		b23_intent.putExtra("Y", 3);
		PendingIntent pendNext25 = getPendingIntentBroadcast(context,
				16, b23_intent, PendingIntent.FLAG_IMMUTABLE);

		remoteViews.setOnClickPendingIntent(R.id.b23, pendNext25);

		Intent b33_intent = new Intent(context, ShiftCalWidgetReceiver.class);
		b33_intent.setAction(DATE_CLICKED + widgetId);
		b33_intent.putExtra("widgetId", widgetId);
		b33_intent.putExtra("X", 3);
		b33_intent.putExtra("Y", 3);
		PendingIntent pendNext27 = getPendingIntentBroadcast(context,
				17, b33_intent, PendingIntent.FLAG_IMMUTABLE);

		remoteViews.setOnClickPendingIntent(R.id.b33, pendNext27);

		Intent b43_intent = new Intent(context, ShiftCalWidgetReceiver.class);
		b43_intent.setAction(DATE_CLICKED + widgetId);
		b43_intent.putExtra("widgetId", widgetId);
		b43_intent.putExtra("X", 4);
		b43_intent.putExtra("Y", 3);
		PendingIntent pendNext28 = getPendingIntentBroadcast(context,
				18, b43_intent, PendingIntent.FLAG_IMMUTABLE);

		remoteViews.setOnClickPendingIntent(R.id.b43, pendNext28);

		Intent b53_intent = new Intent(context, ShiftCalWidgetReceiver.class);
		b53_intent.setAction(DATE_CLICKED + widgetId);
		b53_intent.putExtra("widgetId", widgetId);
		b53_intent.putExtra("X", 5);
		b53_intent.putExtra("Y", 3);
		PendingIntent pendNext29 = getPendingIntentBroadcast(context,
				19, b53_intent, PendingIntent.FLAG_IMMUTABLE);

		remoteViews.setOnClickPendingIntent(R.id.b53, pendNext29);

		Intent b63_intent = new Intent(context, ShiftCalWidgetReceiver.class);
		b63_intent.setAction(DATE_CLICKED + widgetId);
		b63_intent.putExtra("widgetId", widgetId);
		b63_intent.putExtra("X", 6);
		b63_intent.putExtra("Y", 3);
		PendingIntent pendNext30 = getPendingIntentBroadcast(context,
				20, b63_intent, PendingIntent.FLAG_IMMUTABLE);

		remoteViews.setOnClickPendingIntent(R.id.b63, pendNext30);

		Intent b73_intent = new Intent(context, ShiftCalWidgetReceiver.class);
		b73_intent.setAction(DATE_CLICKED + widgetId);
		b73_intent.putExtra("widgetId", widgetId);
		b73_intent.putExtra("X", 7);
		b73_intent.putExtra("Y", 3);
		PendingIntent pendNext31 = getPendingIntentBroadcast(context,
				21, b73_intent, PendingIntent.FLAG_IMMUTABLE);

		remoteViews.setOnClickPendingIntent(R.id.b73, pendNext31);

		// ====Y=4====
		Intent b14_intent = new Intent(context, ShiftCalWidgetReceiver.class);
		b14_intent.setAction(DATE_CLICKED + widgetId);
		b14_intent.putExtra("widgetId", widgetId);
		b14_intent.putExtra("X", 1);
		b14_intent.putExtra("Y", 4);
		PendingIntent pendNext33 = getPendingIntentBroadcast(context,
				22, b14_intent, PendingIntent.FLAG_IMMUTABLE);

		remoteViews.setOnClickPendingIntent(R.id.b14, pendNext33);

		Intent b24_intent = new Intent(context, ShiftCalWidgetReceiver.class);
		b24_intent.setAction(DATE_CLICKED + widgetId);
		b24_intent.putExtra("widgetId", widgetId);
		b24_intent.putExtra("X", 2);
		b24_intent.putExtra("Y", 4);
		PendingIntent pendNext35 = getPendingIntentBroadcast(context,
				23, b24_intent, PendingIntent.FLAG_IMMUTABLE);

		remoteViews.setOnClickPendingIntent(R.id.b24, pendNext35);

		Intent b34_intent = new Intent(context, ShiftCalWidgetReceiver.class);
		b34_intent.setAction(DATE_CLICKED + widgetId);
		b34_intent.putExtra("widgetId", widgetId);
		b34_intent.putExtra("X", 3);
		b34_intent.putExtra("Y", 4);
		PendingIntent pendNext37 = getPendingIntentBroadcast(context,
				24, b34_intent, PendingIntent.FLAG_IMMUTABLE);

		remoteViews.setOnClickPendingIntent(R.id.b34, pendNext37);

		Intent b44_intent = new Intent(context, ShiftCalWidgetReceiver.class);
		b44_intent.setAction(DATE_CLICKED + widgetId);
		b44_intent.putExtra("widgetId", widgetId);
		b44_intent.putExtra("X", 4);
		b44_intent.putExtra("Y", 4);
		PendingIntent pendNext38 = getPendingIntentBroadcast(context,
				25, b44_intent, PendingIntent.FLAG_IMMUTABLE);

		remoteViews.setOnClickPendingIntent(R.id.b44, pendNext38);

		Intent b54_intent = new Intent(context, ShiftCalWidgetReceiver.class);
		b54_intent.setAction(DATE_CLICKED + widgetId);
		b54_intent.putExtra("widgetId", widgetId);
		b54_intent.putExtra("X", 5);
		b54_intent.putExtra("Y", 4);
		PendingIntent pendNext39 = getPendingIntentBroadcast(context,
				26, b54_intent, PendingIntent.FLAG_IMMUTABLE);

		remoteViews.setOnClickPendingIntent(R.id.b54, pendNext39);

		Intent b64_intent = new Intent(context, ShiftCalWidgetReceiver.class);
		b64_intent.setAction(DATE_CLICKED + widgetId);
		b64_intent.putExtra("widgetId", widgetId);
		b64_intent.putExtra("X", 6);
		b64_intent.putExtra("Y", 4);
		PendingIntent pendNext40 = getPendingIntentBroadcast(context,
				27, b64_intent, PendingIntent.FLAG_IMMUTABLE);

		remoteViews.setOnClickPendingIntent(R.id.b64, pendNext40);

		Intent b74_intent = new Intent(context, ShiftCalWidgetReceiver.class);
		b74_intent.setAction(DATE_CLICKED + widgetId);
		b74_intent.putExtra("widgetId", widgetId);
		b74_intent.putExtra("X", 7);
		b74_intent.putExtra("Y", 4);
		PendingIntent pendNext41 = getPendingIntentBroadcast(context,
				28, b74_intent, PendingIntent.FLAG_IMMUTABLE);

		remoteViews.setOnClickPendingIntent(R.id.b74, pendNext41);

		// ====Y=5====
		Intent b15_intent = new Intent(context, ShiftCalWidgetReceiver.class);
		b15_intent.setAction(DATE_CLICKED + widgetId);
		b15_intent.putExtra("widgetId", widgetId);
		b15_intent.putExtra("X", 1);
		b15_intent.putExtra("Y", 5);
		PendingIntent pendNext43 = getPendingIntentBroadcast(context,
				29, b15_intent, PendingIntent.FLAG_IMMUTABLE);

		remoteViews.setOnClickPendingIntent(R.id.b15, pendNext43);

		Intent b25_intent = new Intent(context, ShiftCalWidgetReceiver.class);
		b25_intent.setAction(DATE_CLICKED + widgetId);
		b25_intent.putExtra("widgetId", widgetId);
		b25_intent.putExtra("X", 2);
		b25_intent.putExtra("Y", 5);
		PendingIntent pendNext45 = getPendingIntentBroadcast(context,
				30, b25_intent, PendingIntent.FLAG_IMMUTABLE);

		remoteViews.setOnClickPendingIntent(R.id.b25, pendNext45);

		Intent b35_intent = new Intent(context, ShiftCalWidgetReceiver.class);
		b35_intent.setAction(DATE_CLICKED + widgetId);
		b35_intent.putExtra("widgetId", widgetId);
		b35_intent.putExtra("X", 3);
		b35_intent.putExtra("Y", 5);
		PendingIntent pendNext47 = getPendingIntentBroadcast(context,
				31, b35_intent, PendingIntent.FLAG_IMMUTABLE);

		remoteViews.setOnClickPendingIntent(R.id.b35, pendNext47);

		Intent b45_intent = new Intent(context, ShiftCalWidgetReceiver.class);
		b45_intent.setAction(DATE_CLICKED + widgetId);
		b45_intent.putExtra("widgetId", widgetId);
		b45_intent.putExtra("X", 4);
		b45_intent.putExtra("Y", 5);
		PendingIntent pendNext48 = getPendingIntentBroadcast(context,
				32, b45_intent, PendingIntent.FLAG_IMMUTABLE);

		remoteViews.setOnClickPendingIntent(R.id.b45, pendNext48);

		Intent b55_intent = new Intent(context, ShiftCalWidgetReceiver.class);
		b55_intent.setAction(DATE_CLICKED + widgetId);
		b55_intent.putExtra("widgetId", widgetId);
		b55_intent.putExtra("X", 5);
		b55_intent.putExtra("Y", 5);
		PendingIntent pendNext49 = getPendingIntentBroadcast(context,
				33, b55_intent, PendingIntent.FLAG_IMMUTABLE);

		remoteViews.setOnClickPendingIntent(R.id.b55, pendNext49);

		Intent b65_intent = new Intent(context, ShiftCalWidgetReceiver.class);
		b65_intent.setAction(DATE_CLICKED + widgetId);
		b65_intent.putExtra("widgetId", widgetId);
		b65_intent.putExtra("X", 6);
		b65_intent.putExtra("Y", 5);
		PendingIntent pendNext50 = getPendingIntentBroadcast(context,
				34, b65_intent, PendingIntent.FLAG_IMMUTABLE);

		remoteViews.setOnClickPendingIntent(R.id.b65, pendNext50);

		Intent b75_intent = new Intent(context, ShiftCalWidgetReceiver.class);
		b75_intent.setAction(DATE_CLICKED + widgetId);
		b75_intent.putExtra("widgetId", widgetId);
		b75_intent.putExtra("X", 7);
		b75_intent.putExtra("Y", 5);
		PendingIntent pendNext51 = getPendingIntentBroadcast(context,
				35, b75_intent, PendingIntent.FLAG_IMMUTABLE);

		remoteViews.setOnClickPendingIntent(R.id.b75, pendNext51);

		// ====Y=6====
		Intent b16_intent = new Intent(context, ShiftCalWidgetReceiver.class);
		b16_intent.setAction(DATE_CLICKED + widgetId);
		b16_intent.putExtra("widgetId", widgetId);
		b16_intent.putExtra("X", 1);
		b16_intent.putExtra("Y", 6);
		PendingIntent pendNext53 = getPendingIntentBroadcast(context,
				36, b16_intent, PendingIntent.FLAG_IMMUTABLE);

		remoteViews.setOnClickPendingIntent(R.id.b16, pendNext53);

		Intent b26_intent = new Intent(context, ShiftCalWidgetReceiver.class);
		b26_intent.setAction(DATE_CLICKED + widgetId);
		b26_intent.putExtra("widgetId", widgetId);
		b26_intent.putExtra("X", 2);
		b26_intent.putExtra("Y", 6);
		PendingIntent pendNext55 = getPendingIntentBroadcast(context,
				37, b26_intent, PendingIntent.FLAG_IMMUTABLE);

		remoteViews.setOnClickPendingIntent(R.id.b26, pendNext55);

		Intent b36_intent = new Intent(context, ShiftCalWidgetReceiver.class);
		b36_intent.setAction(DATE_CLICKED + widgetId);
		b36_intent.putExtra("widgetId", widgetId);
		b36_intent.putExtra("X", 3);
		b36_intent.putExtra("Y", 6);
		PendingIntent pendNext57 = getPendingIntentBroadcast(context,
				38, b36_intent, PendingIntent.FLAG_IMMUTABLE);

		remoteViews.setOnClickPendingIntent(R.id.b36, pendNext57);

		Intent b46_intent = new Intent(context, ShiftCalWidgetReceiver.class);
		b46_intent.setAction(DATE_CLICKED + widgetId);
		b46_intent.putExtra("widgetId", widgetId);
		b46_intent.putExtra("X", 4);
		b46_intent.putExtra("Y", 6);
		PendingIntent pendNext58 = getPendingIntentBroadcast(context,
				39, b46_intent, PendingIntent.FLAG_IMMUTABLE);

		remoteViews.setOnClickPendingIntent(R.id.b46, pendNext58);

		Intent b56_intent = new Intent(context, ShiftCalWidgetReceiver.class);
		b56_intent.setAction(DATE_CLICKED + widgetId);
		b56_intent.putExtra("widgetId", widgetId);
		b56_intent.putExtra("X", 5);
		b56_intent.putExtra("Y", 6);
		PendingIntent pendNext59 = getPendingIntentBroadcast(context,
				40, b56_intent, PendingIntent.FLAG_IMMUTABLE);

		remoteViews.setOnClickPendingIntent(R.id.b56, pendNext59);

		Intent b66_intent = new Intent(context, ShiftCalWidgetReceiver.class);
		b66_intent.setAction(DATE_CLICKED + widgetId);
		b66_intent.putExtra("widgetId", widgetId);
		b66_intent.putExtra("X", 6);
		b66_intent.putExtra("Y", 6);
		PendingIntent pendNext60 = getPendingIntentBroadcast(context,
				41, b66_intent, PendingIntent.FLAG_IMMUTABLE);

		remoteViews.setOnClickPendingIntent(R.id.b66, pendNext60);

		Intent b76_intent = new Intent(context, ShiftCalWidgetReceiver.class);
		b76_intent.setAction(DATE_CLICKED + widgetId);
		b76_intent.putExtra("widgetId", widgetId);
		b76_intent.putExtra("X", 7);
		b76_intent.putExtra("Y", 6);
		PendingIntent pendNext61 = getPendingIntentBroadcast(context,
				42, b76_intent, PendingIntent.FLAG_IMMUTABLE);

		// The last cell, X 7 and Y 6, uses request code 42.
		remoteViews.setOnClickPendingIntent(R.id.b76, pendNext61);

	}
	
	/**
	 * ORs in FLAG_IMMUTABLE whatever flags are passed, since Android 12 and later require every
	 * PendingIntent to declare its mutability.
	 */
	private PendingIntent getPendingIntentBroadcast(Context context, int requestCode, Intent intent, int flags){
		return PendingIntent.getBroadcast(context, requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
	}
	
	/**
	 * Schedules a MIDNIGHT broadcast at one second past the coming midnight; request code 45 and
	 * the same action let a later call replace it and cancelAlarms find it.
	 */
	private void setMidnightAlarm() {
		Intent intent = new Intent(context, getClass());
		intent.setAction(MIDNIGHT);
		PendingIntent pend = getPendingIntentBroadcast(context, 45, intent,
				PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmMngr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		
		// Example: at 21:40 on the 4th this moves to 00:00:01 on the 4th and then adds a day,
		// giving 00:00:01 on the 5th.
		Calendar gc = Calendar.getInstance();
		gc.set(Calendar.HOUR_OF_DAY, 0);
		gc.set(Calendar.MINUTE, 0);
		gc.set(Calendar.SECOND, 1);
		gc.set(Calendar.MILLISECOND, 0);
		gc.add(Calendar.DAY_OF_MONTH, 1);
			
		// RTC rather than RTC_WAKEUP, so a sleeping device delivers it when it next wakes.
		alarmMngr.set(AlarmManager.RTC, gc.getTimeInMillis(), pend);
	}
	
	/**
	 * Same action and request code as setMidnightAlarm, so it replaces the midnight alarm with one
	 * firing a minute from now.
	 */
	private void setTestMidnightAlarm() {
		Intent intent = new Intent(context, getClass());
		intent.setAction(MIDNIGHT);
		PendingIntent pend = getPendingIntentBroadcast(context, 45, intent,
				PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmMngr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		
		Calendar gc = Calendar.getInstance();
		gc.add(Calendar.MINUTE, 1);
			
		alarmMngr.set(AlarmManager.RTC, gc.getTimeInMillis(), pend);
	}

	/**
	 * Order matters: loadSettings fills calendarColour, initPaint creates the holiday paints, and
	 * setColours then colours the paints from both.
	 */
	private void loadMain(Context context) {
		loadSettings(context);
		
		// Follows the system 12/24-hour setting used by eventDetails.
		is24hour = DateFormat.is24HourFormat(context);
		
		initPaint(context);
		setColours();

		// Reads the data file only once per receiver instance; a failed load leaves dataLoaded
		// false.
		if (!dataLoaded) {
			dataLoaded = loadMasterData(context);
		}
	}
	
	
	/**
	 * Reads the labels, date info, events and shifts from the current gzip data file into their
	 * shared holders; returns false for no file, a ".none" file, a bad header or any IOException.
	 */
	private boolean loadMasterData(Context context) {
		// When OverWatch.running is set, reports success without reading anything, so the holders
		// are used as they stand.
		if(OverWatch.running) return true;
		while(OverWatch.saving){} // if overwatch is saving, wait until it has finished.
		if(currentFile==null) return false;
		if(currentFile.endsWith(".none")) return false;
		labelHolder = LabelHolder.getHolder();
		DateInfoHolder infoHolder = DateInfoHolder.getHolder();
		ShiftHolder shiftHolder = ShiftHolder.getHolder();
		FileInputStream fis = null;
		DataInputStream in = null;
		
		try {
			String path;
			File myDir;
			// A positive slot reads "cloud<slot>.shft" from one directory; slot 0 reads the named
			// current file from the other.
			if(currentSlot>0) {
				path = "cloud"+currentSlot+".shft";
				myDir = Utils.getDir(context, false);
			}
			else{
				path = currentFile;
				myDir = Utils.getDir(context, true);
			}
			File myFile = new File(myDir, path);
			fis = new FileInputStream(myFile);
			// The GZIPInputStream constructor reads the gzip header, so a non-gzip file throws
			// here and lands in the catch, returning false; the buffer is 64 KiB.
			GZIPInputStream gzis = new GZIPInputStream(fis, 8192*8);
			in = new DataInputStream(gzis);
			
			// The header is a 0 byte then a format version 0 to 2; an empty stream returns -1 and
			// is rejected.
			int on = in.read();
			int version = in.read();
			if(on==-1) {
				return false;
			}
			
			if(on!=0) return false;
			if(version<0 || version >2) return false;
			
			// The holders read consecutive sections, so this order has to match the file's layout.
			labelHolder.loadData(in, version);
			infoHolder.loadData(in, version);
			eventHolder.loadData(in, version);
			shiftHolder.loadData(in, version);
			
			in.close();
			
			// Run after loading so the holder's lookup map reflects the events just read.
			eventHolder.createMap();
			
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			// Closing the DataInputStream closes the gzip and file streams under it; if it was
			// never made, the file stream is closed directly.
			Utils.closeQuietly(in != null ? in : fis);
		}
	}
	/**
	 * Copies the app's settings into fields and the shared colour holder; calendarColour must
	 * already exist, which startup ensures.
	 */
	public boolean loadSettings(Context context) {
		SharedPreferences appSetup;
		appSetup = context.getSharedPreferences("shiftCalSettings", Context.MODE_PRIVATE);
		dayStartRef = appSetup.getInt("dayOfWeek", 2);
		// Saturday (stored as 0) becomes 7, so getDay and newMonth handle it with their general
		// branch for values of 3 and above.
		if(dayStartRef == 0) dayStartRef = 7;
		// The "proFeaturesTrial" flag, default false, feeds widgetUnlocked.
		widgetUnlocked = appSetup.getBoolean("proFeaturesTrial", false);
		trialProFeaturesExpires = appSetup.getLong("trialProFeaturesExpires", 0);
		// The pay symbol is stored as a character code; the default code is defaultPay.
		paySymbol = (char) appSetup.getInt("paySymbol", defaultPay);
		currentFile = appSetup.getString("currentFile", null);
		currentSlot = appSetup.getInt("currentSlot", 0);
		
		showNextPrev = appSetup.getBoolean("shownextprev", true);
		classicView = appSetup.getBoolean("classicView", false);
		
		// Each colour has a default for when the setting was never saved, e.g. white background
		// and black grid.
		calendarColour.setBackground(appSetup.getInt("colourBackground", Color.WHITE));
		calendarColour.setDateText(appSetup.getInt("colourDate", Color.BLACK));
		calendarColour.setLabelText(appSetup.getInt("colourLabelText", Color.BLACK));
		calendarColour.setGrid(appSetup.getInt("colourGrid", Color.BLACK));
		calendarColour.setDayText(appSetup.getInt("colourDayText", Color.BLACK));
		calendarColour.setDayBackground(appSetup.getInt("colourDayBackground",Color.LTGRAY));
		calendarColour.setToday(appSetup.getInt("colourToday", Color.GRAY));
		calendarColour.setChosen(appSetup.getInt("colourChosen", Color.argb(255, 255, 180, 0)));
		calendarColour.setSelected(appSetup.getInt("colourSelected", Color.argb(255, 255, 0, 0)));
		
		calendarColour.setPublicHolidayHightlight(appSetup.getInt("colourPublicHolidayHighlight", Color.BLACK));
		calendarColour.setPublicHolidayText(appSetup.getInt("colourPublicHolidayText", Color.WHITE));
		calendarColour.setLightLabelText(appSetup.getInt("colourLightLabelText", Color.WHITE));
		
		return true;
	}
	/**
	 * Copies the colour holder's values onto the paints; must run after initPaint, which creates
	 * publicHolRect and publicHolPaint.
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
		
		publicHolRect.setColor(calendarColour.getPublicHolidayHightlight());
		publicHolPaint.setColor(calendarColour.getPublicHolidayText());
	
	}
	
	/**
	 * Caches the locale's short weekday and month names and creates the grid and day-name bitmaps,
	 * at half size on screens narrower than the full width.
	 */
	private void setData() {
		DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
		shortWeekdays = dfs.getShortWeekdays();
		shortMonths = dfs.getShortMonths();
		
		width = 742;
		height = 780;
		dayNamesWidth = width;
		dayNamesHeight = 80;


		// Uses the system display width: below 742 pixels the grid becomes 371 by 390 and the
		// strip 40 high, and smallWidgetDisplayed thins the outlines in initPaint.
		int dW = Resources.getSystem().getDisplayMetrics().widthPixels;
		if (dW < width) {
			width = 371;
			height = 390;
			dayNamesWidth = width;
			dayNamesHeight = 40;
			smallWidgetDisplayed  = true;
		}

		// Created only when missing, so the sizes above apply only to the first creation on this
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
	 * Fills calDataDates and calDataComments for all 42 cells of the given month, locates today,
	 * sets bigRows, then calls getData for labels and events.
	 */
	private void newMonth(int month, int year) {
		GregorianCalendar gc=new GregorianCalendar(); // today in current year
		// Moves to the 1st of the month to learn its weekday; Calendar counts Sunday as 1 through
		// Saturday as 7.
		gc.set(year, month, 1); // first of month to check first day

		int firstDay=gc.get(Calendar.DAY_OF_WEEK); // what day first day of this month is
		
		if(dayStartRef>=3){ // shift to when week starts
			// Example with a Saturday start (7): a Sunday 1st (1) becomes 8, minus 6 gives column
			// 2.
			if(firstDay<dayStartRef) firstDay+=7; // if the day number is less than the startDay then add 7
			firstDay-=(dayStartRef-1); 
		}
		// Monday start: a Wednesday 1st (4) lands in column 3 and a Sunday 1st (1) in column 7.
		if(dayStartRef==2){
			if(firstDay == 1) firstDay = 8;
			firstDay--;
		}
		if(dayStartRef==0){
			if(firstDay == 7) firstDay = 0;
			firstDay++;
		}
		int daysInMonth=gc.getActualMaximum(Calendar.DAY_OF_MONTH); // get number of days in month. eg 30
		gc.add(Calendar.MONTH, -1); // go back one month
		// Length of the previous month, used to number the leading cells.
		int lastSeen=gc.getActualMaximum(Calendar.DAY_OF_MONTH); // total days in the previous month
		int daysCounter=0; // counter to keep track of the day number
		int nextMonthCounter = 1; // day number for the following month
		
		
		todayX = 0;todayY = 0; // set as zero until found
		boolean foundToday = false;
		// Reset so it ends as the last row that holds a day of this month.
		bigRows = 0;
		
		dateInfoHolder = DateInfoHolder.getHolder();
		labelHolder = LabelHolder.getHolder();
		for(int y=1; y<7; y++){ // look at all row
			for(int x=1; x<8; x++){ // look at all columns

				if(y == 1){ // days before the first of the month, only on the first week line
					if (x < firstDay) {
						// Leading cells count back from the previous month's end: after a 31-day
						// month with the 1st in column 3, columns 1 and 2 show 30 and 31.
						calDataDates[x][y] = (lastSeen+1)-((firstDay)-x); // date from the previous month
						calDataComments[x][y] = 3;
						daysCounter=0; // set daycounter to 0
					} else
						daysCounter++; // continue incrementing days counter
				} else daysCounter++; // not y=1 so just increment as

				// Today is marked only when the viewed month and year are today's.
				if (daysCounter == todayDate) {
					if (year == todayYear && todayMonth == month) {
						if(!foundToday){ // only the first match counts
							todayX = x;
							todayY = y;
							foundToday = true;
						}
					}
				}				
						
				// Example: a 31-day month starting in column 3 has days 1–5 in row 1 and reaches
				// 31 in row 5, so bigRows is 5.
				if (daysCounter > 0 && daysCounter <= daysInMonth) {
					calDataDates[x][y] = daysCounter; // actual day number
					calDataComments[x][y] = 1;
					bigRows = y; // last row holding a day of this month
				}
				// Trailing cells restart at 1 and count upward through the rest of row 5 or 6.
				if (daysCounter > daysInMonth) {
					calDataDates[x][y] = (nextMonthCounter); // increment from 1 - 7
					nextMonthCounter++;
					calDataComments[x][y] = 3;
				}

			} // end of x
		} // end of y
		
		// Must follow the loops, because getData reads the freshly written dates and kind codes.
		getData(month, year);
	}

	/**
	 * For each cell, works out which month its number belongs to, fetches that date's info and
	 * events, and records label colour and text, holiday and payday flags and the selected cell's
	 * position.
	 */
	private void getData(int month, int year) {
		// Months above 11 leave the arrays as newMonth filled them and selectedX/Y untouched.
		if(month>11) return;
		// Neighbouring months wrap across the year, with years clamped to 2013..2035 as in
		// increment and decrement.
		int previousMonth=preMonth(month);
		int previousYear=preYear(month,year);
		int nextMonth=neMonth(month);
		int nextYear=neYear(month,year);
		
		// Cleared so the selected box is hidden unless the selected date is found below.
		selectedX=0;
		selectedY=0;
		
		
		for (int y = 1; y < 7; y++) {
			for (int x = 1; x < 8; x++) {
				int date = calDataDates[x][y];
				

				// Only a viewed-month cell (code below 3) with the selected day number becomes the
				// selected cell.
				if (month == selectedMonth && year == selectedYear) {
					if(date == selectedDate & calDataComments[x][y] < 3){
						selectedX = x;
						selectedY = y;
					}
				}
				
				ArrayList<EventId> eventList = new ArrayList<EventId>();
				
				DateInfo dateInfo=null;
				
				// A row-1 number above 7 is read as the previous month, e.g. 30 before a 1st; a
				// number below 7 in rows 5–6 as the next month; any other cell as the viewed
				// month.
				if(y == 1 && date > 7){
					dateInfo = dateInfoHolder.get(previousYear, previousMonth, date);
					eventHolder.getEvents(previousYear, previousMonth, date, eventList);
				}
				else if(y>4 && date < 7){
					dateInfo = dateInfoHolder.get(nextYear, nextMonth, date);
					eventHolder.getEvents(nextYear, nextMonth, date, eventList);
				}
				else {
					dateInfo = dateInfoHolder.get(year, month, date);
					eventHolder.getEvents(year, month, date, eventList);

				}
				
				// Cleared before each use, since the holders are reused across draws and widgets.
				calendarData[x][y].reset();
				if(eventList.size()>0) calendarData[x][y].setList(eventList);
				
				// Defaults for a date with no info: no label colour, empty label text, no holiday,
				// no payday.
				calDataColours[x][y] = 0;
				calDataLabelText[x][y] = "";						
				
				hol[x][y]  = false;
				pay[x][y] = false;

				
				String dateString = null;
				// An unknown label id still sets the holiday and payday flags but leaves the
				// colour and text empty.
				if(dateInfo != null){
					LabelData labelData = labelHolder.findLabelById(dateInfo.getLabelId());
					hol[x][y] = dateInfo.isHoliday();
					pay[x][y] = dateInfo.isPayday();
	
					if(labelData != null){
						calDataColours[x][y] = labelData.getColour();
						calDataLabelText[x][y] = labelData.getLabel();
					}
	
					dateString = "";
					
				}

				if(dateString==null || dateString.trim().equals("")) continue;
				calDataComments[x][y]++; 	
				
			} // day
		} // week
	}

	/**
	 * Writes every cached widget's five values to WidgetPrefs under keys suffixed with the widget
	 * id, in one commit.
	 */
	private void saveHashMap() {
		SharedPreferences atw;
		List<Integer> mList = new  ArrayList<Integer>();
		atw = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE );
		SharedPreferences.Editor editor;
		editor = atw.edit();
		for(int i=0; i<hash.size(); i++) {
			int k = hash.keyAt(i);
		    mList = hash.valueAt(i);
		    editor.putInt("selDate"+k, mList.get(0));
			editor.putInt("selMonth"+k, mList.get(1));
			editor.putInt("selYear"+k, mList.get(2));
			editor.putInt("viewMonth"+k, mList.get(3));
			editor.putInt("viewYear"+k, mList.get(4));
		}
		editor.commit();
	}
	/**
	 * Builds the same action and request code as setMidnightAlarm so AlarmManager matches and
	 * cancels that pending alarm.
	 */
	private void cancelAlarms(Context context) {
		Intent intent = new Intent(context, getClass());
		intent.setAction(MIDNIGHT);
		PendingIntent pend = getPendingIntentBroadcast(context, 45, intent,
				PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmMngr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmMngr.cancel(pend);
	}

	/**
	 * Month after the given one, December wrapping to January.
	 */
	private int neMonth(int month){
		if(month<11) return month+1;
		return 0;
	}
	/**
	 * Year of the following month; December moves to the next year only below 2035.
	 */
	private int neYear(int month, int year){
		if(month<11) return year;
		if(year<2035) return year+1;
		return year;
	}
	/**
	 * Month before the given one, January wrapping to December.
	 */
	private int preMonth(int month){
		if(month>0) return month-1; 
		return 11;
	}
	/**
	 * Year of the previous month; January moves back a year only above 2013.
	 */
	private int preYear(int month, int year){
		if(month>0) return year;
		if(year>2013) return year-1;
		return year;
	}
}
