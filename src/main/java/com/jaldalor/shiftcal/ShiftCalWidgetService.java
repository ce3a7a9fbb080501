/*
 * Draws a month calendar into bitmaps and pushes them, with caption text, to every home-screen
 * widget through one shared RemoteViews. onStartCommand reloads settings and the calendar file,
 * refreshes today's date, then dispatches on the intent action: update, midnight, save, delete,
 * disable, previous or next month, a tapped cell, or the next event of the selected day. Each
 * widget's selected and viewed dates live in the hash SparseArray keyed by widget id.
 * selectDatesFromId copies them into shared fields before each draw, and saveHashMap writes them
 * to the "WidgetPrefs" preferences when a save alarm fires. Drawing runs newMonth and getData to
 * fill the grid arrays, then myDraw paints them onto the shared canvases.
 */
package com.jaldalor.shiftcal;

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
 * Runs only as a started service, since onBind returns null; every widget click and every alarm
 * reaches it as an intent whose action selects the work in onStartCommand.
 */
public class ShiftCalWidgetService extends Service {

    final String TAG = "ShiftCalWidget";
    /**
     * The four click actions (NEXT, PREV, DATE_CLICKED, NEXT_EVENT) are sent with the widget id
     * appended, so onStartCommand tests them with contains and obtainIdFromIntent strips the
     * prefix to read the id. No prefix is contained in another, so only one of those branches
     * matches a given action.
     */
    private static final String UPDATE = "com.jaldalor.shiftcal.UPDATE_WIDGET";
    private static final String MIDNIGHT = "com.jaldalor.shiftcal.ACTION.MIDNIGHT";
    private static final String SAVEALARM = "com.jaldalor.shiftcal.SAVEALARM";
    private static final String DELETED = "com.jaldalor.shiftcal.DELETED";
    private static final String DISABLED = "com.jaldalor.shiftcal.DISABLED";
    private static final String NEXT_CLICKED = "com.jaldalor.shiftcal.ACTION.NEXT";
    private static final String PREV_CLICKED = "com.jaldalor.shiftcal.ACTION.PREV";
    private static final String DATE_CLICKED = "com.jaldalor.shiftcal.ACTION.DATE_CLICKED";
    private static final String NEXT_EVENT = "com.jaldalor.shiftcal.NEXT_EVENT";


    /**
     * Indexed [x][y], where x is the column 1 to 7 and y the row 1 to 6; every loop over the grid
     * starts at 1, so index 0 of each dimension is skipped. The same layout holds for the calData
     * arrays and for hol and pay.
     */
    private CalendarData[][] calendarData = new CalendarData[8][7];

    CalendarColour calendarColour;
    EventHolder eventHolder;
    LabelHolder labelHolder;
    DateInfoHolder dateInfoHolder;
    /**
     * Maps a widget id to the five values built by getList: selected date, month and year, then
     * viewed month and year. saveHashMap and selectDatesFromId read them by position 0 to 4, so
     * that order must not change.
     */
    SparseArray<List<Integer>> hash;
    int viewingMonth, viewingYear;
    int selectedDate, selectedMonth, selectedYear;
    int todayDate, todayMonth, todayYear;
    /**
     * Index into the selected day's event list; a date tap resets it to 0, NEXT_EVENT adds one,
     * and info wraps it back to 0 once it passes the last event.
     */
    int currentEvent = 0;
    public int[][] calDataDates = new int[8][7];
    /**
     * Label colour per cell as filled by getData, or 0 when the cell's date has no label.
     */
    public int[][] calDataColours = new int[8][7];
    public int[][] calDataComments = new int[8][7];
    // 1 -> date in the viewed month
    // 2 -> date in the viewed month with a comment
    // 3 -> date from the previous or next month
    // 4 -> date from the previous or next month with a comment
    public String[][] calDataLabelText = new String[8][7];
    /**
     * Holiday and payday flags per cell, copied from the date's DateInfo by getData and read by
     * drawData.
     */
    public boolean[][] hol = new boolean[8][7];
    public boolean[][] pay = new boolean[8][7];
    /**
     * First weekday of the grid as a Calendar weekday constant (1 Sunday, 2 Monday, up to 7
     * Saturday); loadSettings turns a stored 0 into 7. newMonth and getDay both depend on it, so
     * the day-name row and the date columns stay aligned.
     */
    public int dayStartRef = 2;
    public String[] shortWeekdays;
    public String[] shortMonths;
    /**
     * Drawn on payday cells; loadSettings replaces it on each command with the stored "paySymbol"
     * int cast to a char, or defaultPay when none is stored.
     */
    char paySymbol = '£';
    char defaultPay = '?';
    public int dayNamesWidth = 0, dayNamesHeight = 0;
    public int width = 0, height = 0;
    /**
     * Number of grid rows the viewed month needs, taken by newMonth from the last row that holds
     * one of its dates. drawCalendar divides the bitmap height by it and setRows hides layout rows
     * to match.
     */
    public int bigRows = 5;
    int FONTSIZE = 25, IDFONTSIZE = 20;
    /**
     * Insets from a cell's bottom, left, right and top edges for the event image drawn in classic
     * view; setSizes derives them from the cell size.
     */
    int bmb, bml, bmr, bmt;
    boolean widgetUnlocked = true, classicView = false,
            showNextPrev = true;
    /**
     * Expiry passed with widgetUnlocked to Utils.proFeaturesActivated, which gates labels, event
     * text and holiday and payday marks.
     */
    long trialProFeaturesExpires = 0L;
    float smallInset, smallInset2,
            bigInset, bigInset2;
    int androidVersion = 0;
    /**
     * File name and storage slot read from settings; a slot above 0 makes loadMasterData read
     * "cloud<slot>.shft" instead of this name.
     */
    String currentFile = null;
    int currentSlot = 0;
    Locale locale = Locale.getDefault();
    /**
     * The bitmaps and canvases are created once in setData and reused for every widget, so each
     * draw paints over the previous widget's picture before it is sent.
     */
    public Bitmap primaryBitmap;
    Canvas primaryCanvas;
    public Bitmap dayNamesBitmap;
    public Canvas dayNamesCanvas;
    /**
     * One RemoteViews shared by all widgets; on Android 13 and later onStartCommand builds a fresh
     * one for each command before anything is drawn.
     */
    RemoteViews remoteViews;
    AppWidgetManager appWidgetManager;
    /**
     * Set by setData when the screen is narrower than the full bitmap; it halves the bitmaps and
     * makes initPaint use a thinner outline stroke.
     */
    boolean smallWidgetDisplayed = false;
    boolean is24hour = true;
    /**
     * Once loadMasterData succeeds it is not called again for the life of this service instance.
     */
    boolean dataLoaded = false;
    /**
     * Set by setSaveAlarm; the SAVEALARM and UPDATE branches write the per-widget dates to
     * preferences only when it is true.
     */
    boolean changesMade = false;
    /**
     * Set by info when the selected day has more than one event, so the caption is prefixed with a
     * counter such as "(2/3) ".
     */
    boolean showMultiEvents = false;
    String[] myDays = new String[25];

    /**
     * Sets field defaults; loadSettings and onStartCommand overwrite these on each command.
     */
    public ShiftCalWidgetService() {
        paySymbol = '£';
        classicView = false;
        is24hour = true;
        locale = Locale.getDefault();
        dataLoaded = false;

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * On Android 8 and later the service calls startForeground at once, because
     * getPendingIntentService starts it with getForegroundService, which requires that call. With
     * no widgets placed, it returns before hash, remoteViews, eventImage and the bitmaps exist;
     * onStartCommand makes the same check and stops before using them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            callStartForeground();
        }
        appWidgetManager = AppWidgetManager.getInstance(this);
        if (!anyWidgetsActiveOnHomeScreen()) return;
        // Must be assigned before loadSettings runs, since loadSettings writes the stored colours
        // into this object.
        calendarColour = CalendarColour.getColourHolder();
        //----------------------------------------------------------------------
        InputStream is = null;
        // The "comments.png" asset becomes eventImage, which drawData draws in classic view on
        // days that have events. If the asset fails to open, the stream passed to the decoder is
        // null.
        AssetManager assets = this.getAssets();
        try {
            is = assets.open("comments.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        eventImage = BitmapFactory.decodeStream(is);
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The source rectangle covers the whole image, so drawBitmap scales all of it into the
        // cell's destination rectangle.
        eventSrc.set(0, 0, eventImage.getWidth(), eventImage.getHeight());
        //-----------------------------------------------------------------------
        for (int i = 0; i < 8; i++)
            for (int y = 0; y < 7; y++) calendarData[i][y] = new CalendarData();
        hash = new SparseArray<>();
        //------------------------------------------------------------------
        remoteViews = new RemoteViews(getPackageName(), R.layout.shiftcalwidget);
        androidVersion = Build.VERSION.SDK_INT;
        // Sizes and allocates the bitmaps that drawCalendar paints into; it must run before any
        // draw.
        setData();
        eventHolder = EventHolder.getHolder();
    }

    /**
     * Builds the minimal notification that a foreground service must show, on the channel from
     * getChannel, and starts in the foreground with notification id 1.
     */
    private void callStartForeground() {
        String appName = getString(R.string.app_name);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String NOTIFICATION_CHANNEL_ID = getChannel(notificationManager);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        notificationBuilder.setSmallIcon(R.drawable.event_notification);
        notificationBuilder.setContentText(getString(R.string.widgetNotificationText));
        notificationBuilder.setContentTitle(appName);
        startForeground(1, notificationBuilder.build());
    }


    /**
     * Below Android 8 no channel exists and the returned id is empty. The channel is created at
     * default importance, then set to IMPORTANCE_NONE and made silent, with no lights and no
     * vibration.
     */
    private String getChannel(NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return "";
        String channelId = "com.jaldalor.shiftcal.widget";
        CharSequence channelName = getString(R.string.widgetChannelName);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        String description = getString(R.string.widgetChannelDescription);
        notificationChannel.setDescription(description);
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);
        notificationManager.createNotificationChannel(notificationChannel);
        return channelId;

    }


    /**
     * Refreshes today's date from the clock on every command and re-arms the midnight alarm;
     * because that alarm always uses the same request code and intent, each call replaces the
     * previous one.
     */
    private void getToday() {
        GregorianCalendar today = new GregorianCalendar();
        todayDate = today.get(Calendar.DAY_OF_MONTH);
        todayMonth = today.get(Calendar.MONTH);
        todayYear = today.get(Calendar.YEAR);
        setMidnightAlarm();
    }

    /**
     * Packs the five values in the fixed order that hash, selectDatesFromId and saveHashMap rely
     * on: selected date, month, year, then viewed month and year.
     */
    private List<Integer> getList(int selDate, int selMonth, int selYear,
                                  int viewMonth, int viewYear) {
        List<Integer> list = new ArrayList<>();
        list.add(selDate);
        list.add(selMonth);
        list.add(selYear);
        list.add(viewMonth);
        list.add(viewYear);
        return list;
    }

    /**
     * Builds the event caption for a date, or an activation prompt when pro features are off. It
     * takes the event at currentEvent, so with 3 events and currentEvent at 3 it wraps to the
     * first and shows "(1/3) Title (details)". Classic view always shows the first event with no
     * counter and, through eventDetails, no details.
     */
    private String info(int d, int m, int y) {
        showMultiEvents = false;
        if (!proFeaturesActivated()) {
            return (getString(R.string.widget_activate));
        } else {
            ArrayList<EventId> neDay = new ArrayList<>();
            String string = "";

            // getEvents fills neDay with the ids of that day's events; when it stays empty the
            // caption is the empty string.
            eventHolder.getEvents(y, m, d, neDay);
            if (neDay.size() > 0) {
                if (neDay.size() > 1) showMultiEvents = true;
                if (currentEvent >= neDay.size()) currentEvent = 0;
                if (classicView) {
                    showMultiEvents = false;
                    currentEvent = 0;
                }
                // An id can return no event, in which case nothing is appended and the caption
                // stays empty.
                Event myEvent = eventHolder.get(neDay.get(currentEvent));
                if (myEvent != null) {
                    string = string
                            + (showMultiEvents ? "(" + (currentEvent + 1) + "/"
                            + neDay.size() + ") " : "") + myEvent.getTitle()
                            + eventDetails(myEvent);
                }
            }
            return (string);
        }

    }

    private boolean proFeaturesActivated() {
        return Utils.proFeaturesActivated(widgetUnlocked, trialProFeaturesExpires);
    }

    /**
     * Returns " (start to finish)" and, when the event has a description, a newline and that
     * description; classic view returns nothing. Same-day timed events show times. In 12-hour mode
     * 13:05 becomes "1:05" with the pm string, 0:30 becomes "12:30" with am, and 12:00 stays 12
     * with pm. Events spanning several days show "day shortMonth year" for both ends, joined by
     * the email_to string.
     */
    private String eventDetails(Event event) {
        if (classicView) return "";
        StringBuilder details = new StringBuilder(" (");
        StringBuilder description = new StringBuilder();
        GregorianCalendar tmpGreg = new GregorianCalendar();
        if (event.isSameDay()) {
            if (event.isAllDay()) {
                details.append(getString(R.string.common_allDay));
            } else {
                tmpGreg.setTimeInMillis(event.getStartTime());
                int tmpHour = tmpGreg.get(GregorianCalendar.HOUR_OF_DAY);
                boolean isAM = true;
                if (!is24hour) {
                    if (tmpHour >= 12)
                        isAM = false;
                    if (tmpHour > 12)
                        tmpHour -= 12;
                    if (tmpHour == 0)
                        tmpHour = 12;
                }
                details.append(tmpHour);
                details.append(":");
                int tmpMinute = tmpGreg.get(GregorianCalendar.MINUTE);
                // Pads minutes to two digits, so 7 becomes "07".
                if (tmpMinute < 10)
                    details.append("0");
                details.append(tmpMinute);
                if (!is24hour) {
                    details.append(" ");
                    if (isAM)
                        details.append(getString(R.string.am));
                    else
                        details.append(getString(R.string.pm));
                }
                details.append(" ");
                details.append(getString(R.string.email_to));
                details.append(" ");
                tmpGreg.setTimeInMillis(event.getFinishTime());
                tmpHour = tmpGreg.get(GregorianCalendar.HOUR_OF_DAY);
                isAM = true;
                if (!is24hour) {
                    if (tmpHour >= 12)
                        isAM = false;
                    if (tmpHour > 12)
                        tmpHour -= 12;
                    if (tmpHour == 0)
                        tmpHour = 12;
                }
                details.append(tmpHour);
                details.append(":");
                tmpMinute = tmpGreg.get(GregorianCalendar.MINUTE);
                if (tmpMinute < 10)
                    details.append("0");
                details.append(tmpMinute);
                if (!is24hour) {
                    details.append(" ");
                    if (isAM)
                        details.append(getString(R.string.am));
                    else
                        details.append(getString(R.string.pm));
                }
            }
        } else {
            tmpGreg.setTimeInMillis(event.getStartTime());
            details.append(tmpGreg.get(GregorianCalendar.DAY_OF_MONTH));
            details.append(" ");
            details.append(tmpGreg.getDisplayName(GregorianCalendar.MONTH,
                    GregorianCalendar.SHORT, locale));
            details.append(" ");
            details.append(tmpGreg.get(GregorianCalendar.YEAR));
            details.append(" ");
            details.append(getString(R.string.email_to));
            details.append(" ");
            tmpGreg.setTimeInMillis(event.getFinishTime());
            details.append(tmpGreg.get(GregorianCalendar.DAY_OF_MONTH));
            details.append(" ");
            details.append(tmpGreg.getDisplayName(GregorianCalendar.MONTH,
                    GregorianCalendar.SHORT, locale));
            details.append(" ");
            details.append(tmpGreg.get(GregorianCalendar.YEAR));
        }
        // A null or empty description adds no second line.
        if (event.getDescription() != null && !event.getDescription().equalsIgnoreCase(""))
            description.append(event.getDescription());
        details.append(")");
        if (description.length() > 0)
            return details.toString() + "\n" + description.toString();
        else
            return details.toString();
    }

    /**
     * Returns the description of the label attached to the date's DateInfo, an unlock prompt when
     * pro features are off, or "" when the date has no info or the label id matches nothing.
     */
    private String data(int d, int m, int y) {
        String descrip = "";
        if (!proFeaturesActivated()) {
            descrip = getString(R.string.proFeatures_unlock);
        } else {
            DateInfo myInfo = dateInfoHolder.get(y, m, d);
            if (myInfo != null) {
                LabelData label = labelHolder.findLabelById(myInfo.getLabelId());
                if (label != null) descrip = label.getDescription();
            }
        }
        return descrip;

    }


    /**
     * Settings and data are reloaded before today's date is read, and today is read before any
     * action runs, because selectDatesFromId falls back to today's values. The action checks are
     * separate ifs, not else-ifs. After any intent the service is marked as already running, so a
     * later MIDNIGHT in the same instance schedules a save and keeps the service alive instead of
     * stopping it.
     */
    @Override
    public int onStartCommand(Intent intent, int optionFlags, int startID) {
        boolean stopSelf = false;
        // With no widget on the home screen the service stops at once; a DISABLED intent still
        // clears the widget preferences and cancels both alarms first.
        if (!anyWidgetsActiveOnHomeScreen()) {
            if (intent != null && DISABLED.equals(intent.getAction())) disableWidgets(intent);
            stopSelf();
            return START_NOT_STICKY;
        }
        if (intent != null) {
            loadMain(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                remoteViews = new RemoteViews(getPackageName(), R.layout.shiftcalwidget);
            getToday();
            // Every time I react to an intent I get the new values of today
            if (intent.getAction().equals(SAVEALARM)) {
                if (changesMade) saveHashMap();
            }
            // Midnight moves every widget back to today. If this instance started just for the
            // alarm, it saves and stops; otherwise it only schedules a save, which keeps it
            // running for further clicks.
            if (intent.getAction().equals(MIDNIGHT)) {
                midnight();
                if (!widgetWasAlreadyRunningBeforeMidnight) {
                    saveHashMap();
                    stopSelf = true;
                } else setSaveAlarm();
            }

            // Redraws every widget at its remembered month and selection, saves any pending
            // changes, then stops.
            if (intent.getAction().equals(UPDATE)) {
                updateWidgets();
                if (changesMade) saveHashMap();
                stopSelf = true;
            }

            if (intent.getAction().equals(DELETED)) {
                deleteWidget(intent);
                stopSelf = true;
            }
            if (intent.getAction().equals(DISABLED)) {
                disableWidgets(intent);
                stopSelf = true;
            }

            if (intent.getAction().contains(PREV_CLICKED)) {
                prevClicked(intent);
            }

            if (intent.getAction().contains(NEXT_CLICKED)) {
                nextClicked(intent);
            }

            if (intent.getAction().contains(DATE_CLICKED)) {
                currentEvent = 0;
                dateClicked(intent);
            }
            // Shows the next event of the selected day on this widget only; info wraps the
            // counter, so repeated taps cycle through the events.
            if (intent.getAction().contains(NEXT_EVENT)) {
                currentEvent++;
                int thisOne = obtainIdFromIntent(intent, NEXT_EVENT);
                selectDatesFromId(thisOne);
                drawCalendar(thisOne, remoteViews, R.id.imageViewImage, this);
                updateRemoteView(thisOne);
                setSaveAlarm();
            }
            widgetWasAlreadyRunningBeforeMidnight = true;
        }

        // Stops either when a branch asked for it or when the intent carries the "stop" extra set
        // by setSaveAlarm.
        if (stopSelf || (intent != null ? intent.getBooleanExtra("stop", false) : stopSelf))
            stopSelf();
        return START_NOT_STICKY;
    }

    /**
     * Relies on appWidgetManager, so onCreate assigns it before the first call.
     */
    private boolean anyWidgetsActiveOnHomeScreen() {
        ComponentName thisWidget = new ComponentName(this, ShiftCalWidgetProvider.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        return (allWidgetIds != null && allWidgetIds.length > 0);

    }

    /**
     * Forcing today replaces both the cached and the stored positions of every widget with today's
     * date and month.
     */
    private void midnight() {
        updateWidgets(true);
    }

    /**
     * Clears all widget preferences and cancels both alarms; the intent argument is not read.
     */
    private void disableWidgets(Intent intent) {
        SharedPreferences settings = getSharedPreferences("WidgetPrefs", 0);
        settings.edit().clear().commit();
        cancelAlarms(this);
    }

    /**
     * The "widgetId" extra is an int array of removed widget ids; each one is dropped from hash
     * and its five preference keys are removed, so a deleted widget leaves no stored state.
     */
    private void deleteWidget(Intent intent) {
        int[] deleted;
        if (!intent.hasExtra("widgetId")) return;
        deleted = intent.getIntArrayExtra("widgetId");
        SharedPreferences settings = getSharedPreferences("WidgetPrefs", 0);
        SharedPreferences.Editor editor = settings.edit();
        for (int aDeleted : deleted) {
            hash.remove(aDeleted);
            editor.remove("selDate" + aDeleted);
            editor.remove("selMonth" + aDeleted);
            editor.remove("selYear" + aDeleted);
            editor.remove("viewMonth" + aDeleted);
            editor.remove("viewYear" + aDeleted);

        }
        editor.commit();
    }


    /**
     * Rebuilds the grid for the widget's viewed month first, so calDataDates matches what that
     * widget shows before the tapped X and Y are read. Only cells marked below 3, which are days
     * of the viewed month, change the selection; taps on the shaded days of the neighbouring
     * months change nothing.
     */
    private void dateClicked(Intent intent) {
        int thisOne = obtainIdFromIntent(intent, DATE_CLICKED);
        if (!selectDatesFromId(thisOne)) return;
        newMonth(viewingMonth, viewingYear);
        int x = intent.getIntExtra("X", 0);
        int y = intent.getIntExtra("Y", 0);
        if (calDataComments[x][y] < 3) {
            selectedDate = calDataDates[x][y];
            selectedMonth = viewingMonth;
            selectedYear = viewingYear;
            drawCalendar(thisOne, remoteViews, R.id.imageViewImage, this);
            updateRemoteView(thisOne);
            hash.put(thisOne, getList(selectedDate, selectedMonth, selectedYear,
                    viewingMonth, viewingYear));
            setSaveAlarm();
        }
    }

    /**
     * Moves the viewed month forward without touching the selected date, redraws, caches the new
     * position and schedules a save.
     */
    private void nextClicked(Intent intent) {
        int thisOne = obtainIdFromIntent(intent, NEXT_CLICKED);
        if (!selectDatesFromId(thisOne)) return;
        increment();
        drawCalendar(thisOne, remoteViews, R.id.imageViewImage, this);
        updateRemoteView(thisOne);
        hash.put(thisOne, getList(selectedDate, selectedMonth, selectedYear,
                viewingMonth, viewingYear));
        setSaveAlarm();

    }


    private void prevClicked(Intent intent) {
        int thisOne = obtainIdFromIntent(intent, PREV_CLICKED);
        if (!selectDatesFromId(thisOne)) return;
        decrement();
        drawCalendar(thisOne, remoteViews, R.id.imageViewImage, this);
        updateRemoteView(thisOne);
        hash.put(thisOne, getList(selectedDate, selectedMonth, selectedYear, viewingMonth, viewingYear));
        setSaveAlarm();
    }


    /**
     * Strips the action prefix and parses the rest, so "com.jaldalor.shiftcal.ACTION.NEXT42"
     * yields widget id 42.
     */
    private int obtainIdFromIntent(Intent intent, String BroadcastAction) {
        String thisID = intent.getAction().replace(BroadcastAction, "");
        return Integer.parseInt(thisID);
    }

    /**
     * Steps back one month within the years 2013 to 2035; January 2020 becomes December 2019. At
     * January 2013 the month is set to 11 and then back to 0, so the view stays on January 2013.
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
     * Steps forward one month; December 2035 sets the month to 0 and then back to 11, so the view
     * stays on December 2035.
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

    @Override
    public void onDestroy() {
        widgetWasAlreadyRunningBeforeMidnight = false;
        super.onDestroy();
    }

    private void updateWidgets() {
        updateWidgets(false);
    }

    /**
     * Draws every placed widget in turn, each with its own selected and viewed dates loaded into
     * the shared fields just before it is drawn. selectDatesFromId returns true on every path, so
     * no widget is skipped.
     */
    private void updateWidgets(boolean forceToday) {
        ComponentName thisWidget = new ComponentName(this, ShiftCalWidgetProvider.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int widgetId : allWidgetIds) {
            if (!selectDatesFromId(widgetId, forceToday)) return;
            drawCalendar(widgetId, remoteViews, R.id.imageViewImage, this);
            updateRemoteView(widgetId);
        }
    }


    /**
     * Re-registers the click intents, hides the progress view, sets the neighbouring month names
     * and the "Mon yyyy" title, and shows or hides rows. It then builds the caption "Weekday d Mon
     * yyyy (holiday)", a newline, the label description, a newline and the event text, and pushes
     * the whole view to that widget.
     */
    private void updateRemoteView(int aThisOne) {
        registerListeners(this, remoteViews, aThisOne);
        remoteViews.setViewVisibility(R.id.progress, View.GONE);
        remoteViews.setTextViewText(R.id.prev, month(viewingMonth - 1));
        remoteViews.setTextViewText(R.id.next, month(viewingMonth + 1));
        remoteViews.setTextViewText(R.id.text, month(viewingMonth) + ""
                + " " + viewingYear);
        if (androidVersion >= Build.VERSION_CODES.N)
            remoteViews.setTextColor(R.id.text, Color.argb(255, 255, 255, 255));
        setRows(remoteViews, viewingMonth);
        GregorianCalendar myCal = new GregorianCalendar();
        // set replaces only the date parts; the time of day stays that of the clock, which does
        // not affect the weekday and month names read below.
        myCal.set(selectedYear, selectedMonth, selectedDate);
        String message = myCal.getDisplayName(GregorianCalendar.DAY_OF_WEEK,
                GregorianCalendar.LONG, Locale.getDefault())
                + " " + selectedDate
                + " "
                + myCal.getDisplayName(GregorianCalendar.MONTH,
                GregorianCalendar.SHORT, Locale.getDefault())
                + " " + selectedYear + " ";
        if (proFeaturesActivated()) {
            DateInfo info = dateInfoHolder.get(selectedYear, selectedMonth,
                    selectedDate);
            if (info != null && info.isHoliday()) {
                String ph = info.getPublicHolidayString();
                if (ph == null) ph = getString(R.string.common_publicHoliday);
                message = message + "(" + ph + ")";
            }
        }
        message = message + "\n";
        message = message
                + data(selectedDate, selectedMonth, selectedYear)
                + "\n" + info(selectedDate, selectedMonth, selectedYear);
        remoteViews.setTextViewText(R.id.textView, message);
        appWidgetManager.updateAppWidget(aThisOne, remoteViews);

    }

    /**
     * Shows both extra rows for 6, row 5 only for 5 and neither for 4; any other count leaves
     * visibility as it was. The month argument is not read.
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
     * Wraps -1 to 11 and 12 to 0, so the previous label on a January view reads as the short name
     * of December.
     */
    private CharSequence month(int inMonth) {
        int m = inMonth;
        if (m < 0)
            m = 11;
        if (m > 11)
            m = 0;
        DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
        return (dfs.getShortMonths()[m]);
    }

    private boolean selectDatesFromId(int id) {
        return selectDatesFromId(id, false);
    }

    /**
     * Takes the widget's dates from the hash cache, or else from preferences with today as the
     * default for missing keys, and caches that result. forceToday overrides both sources and
     * updates the cached list in place, so a later saveHashMap stores today.
     */
    private boolean selectDatesFromId(int id, boolean forceToday) {
        List<Integer> myHash = hash.get(id);
        if (myHash == null) {
            if (forceToday) {
                selectedDate = todayDate;
                selectedMonth = todayMonth;
                selectedYear = todayYear;
                viewingMonth = todayMonth;
                viewingYear = todayYear;
            } else {
                SharedPreferences settings = getSharedPreferences("WidgetPrefs", 0);
                selectedDate = settings.getInt("selDate" + id, todayDate);
                selectedMonth = settings.getInt("selMonth" + id, todayMonth);
                selectedYear = settings.getInt("selYear" + id, todayYear);
                viewingMonth = settings.getInt("viewMonth" + id, todayMonth);
                viewingYear = settings.getInt("viewYear" + id, todayYear);
            }
            List<Integer> list = getList(selectedDate, selectedMonth, selectedYear, viewingMonth, viewingYear);


            hash.put(id, list);
        } else {
            if (forceToday) {
                selectedDate = todayDate;
                selectedMonth = todayMonth;
                selectedYear = todayYear;
                viewingMonth = todayMonth;
                viewingYear = todayYear;
                myHash.set(0, selectedDate);
                myHash.set(1, selectedMonth);
                myHash.set(2, selectedYear);
                myHash.set(3, viewingMonth);
                myHash.set(4, viewingYear);
            } else {
                selectedDate = myHash.get(0);
                selectedMonth = myHash.get(1);
                selectedYear = myHash.get(2);
                viewingMonth = myHash.get(3);
                viewingYear = myHash.get(4);
            }
        }
        return true;
    }


    /**
     * Stays false in a freshly created instance until its first intent is handled; the MIDNIGHT
     * branch uses it to tell a service woken only by the alarm from one already in use.
     */
    boolean widgetWasAlreadyRunningBeforeMidnight = false;

    /**
     * newMonth must run first because it sets bigRows, which fixes the row height. With the full
     * 742 by 780 bitmap and 5 rows, cells are 106 by 156, the corner radius is 106/5 = 21, and
     * setSizes receives 780/6 = 130 as the outer height whatever the row count, so font sizes stay
     * the same.
     */
    private void drawCalendar(int thisOne, RemoteViews aRemoteViews,
                              int imageViewId, Context context) {
        newMonth(viewingMonth, viewingYear);
        primaryCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        int widthInterval = width / 7;
        int heightInterval = height / bigRows;
        radius = widthInterval / 5; // for rounding coloured rectangles
        setSizes(widthInterval, heightInterval, height / 6);
        myDraw(primaryCanvas, dayNamesCanvas, widthInterval, heightInterval);
        aRemoteViews.setImageViewBitmap(imageViewId, primaryBitmap);
        aRemoteViews.setImageViewBitmap(R.id.dayNamesViewImage, dayNamesBitmap);
    }

    /**
     * Paints seven day-name cells across the day-names canvas, then a 6 by 7 grid on the main
     * canvas. Rows past bigRows begin at or below the bitmap's bottom edge and are clipped; with 5
     * rows of 156 the sixth starts at 780.
     */
    private void myDraw(Canvas canvas, Canvas dayNamesCanvas, int widthInterval,
                        int heightInterval) {
        float left = 0, top = 0;
        float right, bottom;
        boolean UserHasPrivileges = proFeaturesActivated();
        for (int i = 1; i <= 7; i++) {
            right = left + widthInterval;
            bottom = dayNamesHeight;
            String dayName = getDay(i);
            dayNamesCanvas
                    .drawRect(left, top, right, bottom, daysBackgroundPaint);
            dayNamesCanvas.drawRect(left, top, right, bottom, border);
            sizeFont(dayNamesCanvas, dayName, left + (widthInterval / 2),
                    top + ((bottom - top) / 2) - getFontOffset(dayText), widthInterval,
                    dayText);
            left = right;
        }
        dayNamesCanvas.drawRect(0, 0, dayNamesCanvas.getWidth() - 1, dayNamesCanvas.getHeight() - 1, border);
        left = 0;
        top = 0;
        int chosenX, chosenY;

        for (int y = 1; y <= 6; y++) {
            bottom = top + heightInterval;
            left = 0;
            for (int x = 1; x <= 7; x++) {
                right = left + widthInterval;
                drawData(left, top, right, bottom, x, y, widthInterval,
                        heightInterval, canvas, UserHasPrivileges);
                left = right;
            }
            top = bottom;
        }
        canvas.drawRect(0, 0, canvas.getWidth() - 1, canvas.getHeight() - 1,
                border);
        // When today is not in the viewed month, todayX and todayY are 0, so the outline starts
        // one cell above and left of the canvas and is drawn entirely off it.
        top = (todayY * heightInterval - heightInterval);
        left = (todayX - 1) * widthInterval;
        bottom = top + heightInterval;
        right = left + widthInterval;
        // Insetting by half the stroke width keeps the whole outline stroke inside the cell.
        canvas.drawRect(left + (STROKEWIDTH / 2), top + (STROKEWIDTH / 2),
                right - (STROKEWIDTH / 2), bottom - (STROKEWIDTH / 2),
                todayPaint);
        // selectedX keeps its last found value, so the month and year check stops a selection from
        // another month being outlined.
        if (selectedX != 0
                && (selectedMonth == viewingMonth && selectedYear == viewingYear)) {
            chosenX = selectedX - 1;
            chosenY = selectedY;
            top = (chosenY * heightInterval - heightInterval);
            left = (chosenX) * widthInterval;
            bottom = top + heightInterval;
            right = left + widthInterval;
            canvas.drawRect(left + (STROKEWIDTH / 2), top + (STROKEWIDTH / 2),
                    right - (STROKEWIDTH / 2), bottom - (STROKEWIDTH / 2),
                    chosenPaint);
        }
    }

    /**
     * Paints one cell in layers: background, rounded label block, event bars along the top, grid
     * border, date number, label text, pay symbol, holiday highlight, classic event image, and
     * finally shading for days outside the viewed month. Label, event, pay and holiday layers
     * appear only with pro features.
     */
    private void drawData(float left, float top, float right, float bottom,
                          int x, int y, int widthInterval, int heightInterval, Canvas canvas,
                          boolean UserHasPrivileges) {
        // True for cells marked 1 or 2, the days of the viewed month; cells marked 3 or 4 get
        // shaded at the end.
        boolean canDraw = calDataComments[x][y] <= 2;
        String comment = " " + calDataDates[x][y] + " ";
        if (calDataDates[x][y] == 0) {
            canvas.drawRect(left, top, right, bottom, daysBackgroundPaint);
        } else {
            labelPaint.setColor(calDataColours[x][y]);
            canvas.drawRect(left, top, right, bottom, backgroundPaint);
            // The label block is inset by smallInset at the sides and bottom and by the larger
            // bigInset at the top, leaving room for the date number.
            tR.set(left + smallInset, top + bigInset, right - smallInset,
                    bottom - smallInset);
            if (UserHasPrivileges)
                canvas.drawRoundRect(tR, radius, radius, labelPaint);

        }

        if (UserHasPrivileges) {
            // The top strip, padding * 2 high, is split evenly between the day's events, so 3
            // events in a 106-pixel cell get bars about 35 pixels wide. An event whose image ref
            // is above 0 gets no bar, and classic view draws none.
            if (calendarData[x][y].hasEvent()) {
                int max = 2;
                float offSet = (float) (padding * max);
                ArrayList<EventId> dayList = calendarData[x][y].getList();
                for (int i = 0; i < dayList.size(); i++) {
                    float wdth = (right - left) / dayList.size();
                    if (eventHolder.get(dayList.get(i)) != null
                            && eventHolder.get(dayList.get(i)).getImageRef() > 0) {
                    } else if (eventHolder.get(dayList.get(i)) != null) {
                        eventPaint.setColor(eventHolder.get(dayList.get(i))
                                .getColour());
                        eventPaint.setAlpha(255);
                        if (!classicView)
                            canvas.drawRect(left + (i * wdth), top, left
                                            + (wdth * (i + 1)),
                                    (float) (top + offSet), eventPaint);
                    }
                }
            }
        }
        canvas.drawRect(left, top, right, bottom, border);
        if (!(comment == null)) {

            if ((calDataComments[x][y] == 2 || calDataComments[x][y] == 4)) {
                // idTextOffset is the paint's ascent, a negative number, so the baseline sits one
                // ascent below the cell top and the number touches the top edge.
                canvas.drawText(comment, left, top - idTextOffset,
                        dateTextPaint);
                bitmapDst.set((int) left + bml, (int) top + bmt,
                        (int) right - bmr, (int) bottom - bmb);
            } else {
                if (calDataDates[x][y] == 0) {
                    canvas.drawText(comment, left + (widthInterval / 2), bottom
                            - (FONT_OFFSET / 2), dayText);
                } else
                    canvas.drawText(comment, left, top - idTextOffset,
                            dateTextPaint);
            }

            // A copy is used so that switching to the light text colour for dark labels does not
            // change the shared newLabelText paint for the next cell.
            Paint newtext = new Paint(newLabelText);
            if (Utils.needsLightText(labelPaint.getColor()))
                newtext.setColor(calendarColour.getLightLabelText());
            // Centres the label text in the area below bigInset; subtracting myLabelOffset, half
            // of ascent plus descent, moves the baseline so the glyphs, not the baseline, sit on
            // that centre.
            if (UserHasPrivileges && calDataDates[x][y] > 0)
                sizeFont(canvas, calDataLabelText[x][y], left
                                + (widthInterval / 2),
                        top + bigInset + (bottom - top - bigInset) / 2 - myLabelOffset, widthInterval,
                        newtext);
            if (UserHasPrivileges && pay[x][y])
                sizeFont(canvas, paySymbol + "", left
                                + (widthInterval / 2),
                        top + ((bottom - top) / 2) - getFontOffset(payDayPaint), widthInterval,
                        payDayPaint);
            if (UserHasPrivileges && hol[x][y]) {
                // Measures the date string, moves its bounds to where the number is drawn, widens
                // them by 3 pixels each side and 2 above and below, fills that box and redraws the
                // number in the holiday text colour on top.
                dateTextPaint.getTextBounds(comment, 0, comment.length(), holDst);
                holDst.offset((int) left, (int) (top - idTextOffset));
                holDst.set(holDst.left - 3, holDst.top - 2, holDst.right + 3, holDst.bottom + 2);
                canvas.drawRect(holDst, publicHolRect);
                canvas.drawText(comment, left, top - idTextOffset, publicHolPaint);
            }

            if (classicView && calendarData[x][y].hasEvent()
                ) {
                eventDst.set((int) left + bml, (int) top + bmt, (int) right
                        - bmr, (int) bottom - bmb);
                canvas.drawBitmap(eventImage, eventSrc, eventDst, bPaint);
            }

            // dates outside the viewed month are shaded
            if (!canDraw)
            {
                // With showNextPrev the days of the other months stay visible under a black
                // overlay at alpha 125; otherwise they are covered with solid dark grey.
                if (showNextPrev)
                    canvas.drawRect(left, top, right, bottom, alphaPaint);
                else
                    canvas.drawRect(left, top, right, bottom, blackPaint);
            }

        }

    }

    /**
     * Returns half of ascent plus descent measured at scale 1, then restores the paint's scale.
     * With ascent -20 and descent 5 it returns -7.5, and a baseline at centre minus that value
     * puts the text's middle on the centre.
     */
    private float getFontOffset(Paint font) {
        float size = font.getTextScaleX();
        font.setTextScaleX(1.0f);
        float newSize = (1f / 2f)
                * (font.ascent() + font.descent());
        font.setTextScaleX(size);
        return newSize;
    }

    /**
     * Measures at scale 1 and compresses the text horizontally only when it is wider than the cell
     * less two small insets: with 96 pixels allowed and a 120-pixel label, the scale becomes 0.8.
     * Afterwards the paint is left at FONTX, not at its earlier scale.
     */
    private void sizeFont(Canvas canvas, String label, float left, float top,
                          int width, Paint theFont) {
        if (label == null)
            label = "";
        float allowedWidth = width - (smallInset * 2);
        float length;
        theFont.setTextScaleX(1.0f);// temp since measureText is affected by
        // scaleX
        length = theFont.measureText(label);
        if (length > allowedWidth) {
            theFont.setTextScaleX(allowedWidth / length);
        }
        canvas.drawText(label, left, top, theFont);
        theFont.setTextScaleX(FONTX);

    }

    /**
     * Shared paints, reconfigured by initPaint, setColours and setSizes on each command; the
     * public-holiday paints stay null until initPaint copies them from border and dateTextPaint.
     */
    Paint blackPaint = new Paint();
    public Paint alphaPaint = new Paint();
    Paint publicHolPaint;
    Paint publicHolRect;
    Paint payDayPaint = new Paint();
    private Paint eventPaint = new Paint();
    private Paint labelPaint = new Paint();
    Paint backgroundPaint = new Paint();
    Paint border = new Paint();
    Paint todayPaint = new Paint();
    Paint newLabelText = new Paint();
    Paint dayText = new Paint();
    Paint dateTextPaint = new Paint();
    Paint chosenPaint = new Paint();
    Paint daysBackgroundPaint = new Paint();
    Rect holDst = new Rect();
    Rect bitmapDst = new Rect();
    RectF tR = new RectF();
    float FONTX = 1.0f;
    /**
     * Outline width for the today and selection rectangles; initPaint resets it to 6, or to 4 for
     * the small bitmaps.
     */
    int STROKEWIDTH = 5;
    float radius;
    float myLabelOffset;
    float idTextOffset = 0f;
    float FONT_OFFSET = 0f;
    float FONT_OFFSET2 = 0f;
    /**
     * Grid cell, 1-based, of the selected date and of today as found by getData and newMonth; 0
     * means not found.
     */
    int selectedX = 0, selectedY = 0;
    int todayX = 0, todayY = 0;

    /**
     * Runs on every command through loadMain. It must precede setColours and setSizes, which use
     * publicHolRect and publicHolPaint, created only here. Text sizes and scales set here are
     * replaced by setSizes at draw time.
     */
    private void initPaint(Context context) {
        eventPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        eventPaint.setColor(Color.argb(180, 0, 100, 255));
        STROKEWIDTH = (int) (6);
        if (smallWidgetDisplayed)
            STROKEWIDTH = (int) (4);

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
        publicHolRect = new Paint(border);
        publicHolRect.setStyle(Paint.Style.FILL_AND_STROKE);
        publicHolPaint = new Paint(dateTextPaint);
        publicHolPaint.setColor(Color.WHITE);

    }

    /**
     * Maps a column from 1 to 7 to an index into getShortWeekdays, where 1 is Sunday. With a
     * Wednesday start (4), column 1 gives 1 + 3 = 4, Wednesday, and column 5 gives 8 - 7 = 1,
     * Sunday. With a Monday start, column 7 gives 8, which becomes Sunday; with a Sunday start, no
     * branch changes the index.
     */
    private String getDay(int i) {
        int weekNumber = i;
        if (dayStartRef >= Calendar.TUESDAY) {
            weekNumber = weekNumber + (dayStartRef - 1);
            if (weekNumber > Calendar.SATURDAY) {
                weekNumber = weekNumber - 7;
            }
        }
        if (dayStartRef == Calendar.MONDAY) {
            // sunday moves to the last column
            weekNumber += 1;
            if (weekNumber == 8)
                weekNumber = Calendar.SUNDAY;
        }
        if (dayStartRef == 0) {
            if (weekNumber == Calendar.SUNDAY)
                weekNumber = 8;
            weekNumber -= 1;
        }
        DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
        String days[] = symbols.getShortWeekdays();
        return days[weekNumber];
    }


    float padding;
    float FONTXFACTOR = 1.116279f;
    float FONTSIZEFACTOR = 2.4971428f;

    /**
     * inner_width and inner_height are one cell; outer_height is a sixth of the bitmap, so fonts
     * do not change with the row count. For a 106 by 156 cell with outer 130: FONTSIZE = (int)(130
     * / 2.4971428) = 52, IDFONTSIZE = 36, the pay symbol size is 130, and FONTX = (106 / 130) /
     * 1.116279, about 0.73.
     */
    private void setSizes(int inner_width, int inner_height, int outer_height) {
        // set the padding for the little rectangle that represents multiple
        // events. (obviously at top of square)
        padding = inner_width / 10f;
        FONTSIZE = (int) ((float) outer_height / FONTSIZEFACTOR);
        IDFONTSIZE = (int) (FONTSIZE * 0.7);
        float f = 2.5f;
        payDayPaint.setTextSize((int) (FONTSIZE * f));

        FONTX = ((float) inner_width / outer_height) / FONTXFACTOR;
        dateTextPaint.setTextSize(IDFONTSIZE);
        publicHolPaint.setTextSize(IDFONTSIZE);
        publicHolPaint.setTextScaleX(1);
        dateTextPaint.setTextScaleX(1);
        // The date paint is measured at scale 1 so its ascent does not depend on any scale left
        // from earlier drawing.
        idTextOffset = dateTextPaint.ascent();
        newLabelText.setTextSize(FONTSIZE);
        newLabelText.setTextScaleX(FONTX);

        dayText.setTextSize(FONTSIZE);
        dayText.setTextScaleX(FONTX);
        myLabelOffset = getFontOffset(newLabelText);
        float scaleX = newLabelText.getTextScaleX();
        newLabelText.setTextScaleX(1.0f);
        // FONT_OFFSET is first the label font's ascent height at scale 1, then is replaced by half
        // the space left in the outer height; FONT_OFFSET2 is derived from the same space.
        FONT_OFFSET = (newLabelText.ascent() * -1);
        newLabelText.setTextScaleX(scaleX);

        float textSpace = (float) outer_height - FONT_OFFSET;
        FONT_OFFSET2 = (float) outer_height - 13 - textSpace;
        FONT_OFFSET = textSpace / 2;
        smallInset = (inner_width / 20);
        smallInset2 = (inner_width / 10);
        bigInset = (inner_height / 3.4f);
        bigInset2 = (float) (outer_height / 2.5f);

        // Puts the event image in the cell's top-right corner. For a 106 by 156 cell, bml = 66,
        // bmr = 3, bmt = 4 and bmb = 107, so the image fills x 66 to 103 and y 4 to 49 within the
        // cell.
        bml = (int) (inner_width / 1.6);
        bmt = (int) (inner_height / 35);
        bmr = (int) (inner_width / 35);
        bmb = (int) (inner_height / 1.45);
    }


    /**
     * Attaches click intents for one widget: launching the app, cycling events on the caption,
     * previous and next month, and each of the 42 cells. Actions carry the widget id, so each
     * widget gets its own intents. The cells use request codes 1 to 42 because extras do not make
     * PendingIntents distinct; codes 45 and 46 stay for the alarms.
     */
    private void registerListeners(Context context, RemoteViews views, int mId) {
        Intent i = new Intent(context, StartActivity.class);
        i.putExtra("startedFromWidget", true);
        PendingIntent startAppPendingIntent = PendingIntent
                .getActivity(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.launch, startAppPendingIntent);
        Intent nextEvent = new Intent(context, ShiftCalWidgetService.class);
        nextEvent.setAction(NEXT_EVENT + mId);
        views.setOnClickPendingIntent(R.id.textView, getPendingIntentService(context, 0, nextEvent, PendingIntent.FLAG_IMMUTABLE));
        Intent changeDate = new Intent(context, ShiftCalWidgetService.class);
        changeDate.setAction(PREV_CLICKED + mId);
        views.setOnClickPendingIntent(R.id.prev, getPendingIntentService(context, 0, changeDate, PendingIntent.FLAG_IMMUTABLE));
        // getClass() is this service class, so these intents reach the same service as the
        // explicit ShiftCalWidgetService.class intents above.
        changeDate = new Intent(context, getClass());
        changeDate.setAction(NEXT_CLICKED + mId);
        views.setOnClickPendingIntent(R.id.next, getPendingIntentService(context, 0, changeDate, PendingIntent.FLAG_IMMUTABLE));

        // one pending intent per date cell, X is the column and Y the row
        Intent b11 = new Intent(context, getClass());
        b11.setAction(DATE_CLICKED + mId);
        b11.putExtra("X", 1);
        b11.putExtra("Y", 1);
        views.setOnClickPendingIntent(R.id.b11,
                getPendingIntentService(context, 1, b11, PendingIntent.FLAG_IMMUTABLE));
        Intent b21 = new Intent(context, getClass());
        b21.setAction(DATE_CLICKED + mId);
        b21.putExtra("X", 2);
        b21.putExtra("Y", 1);
        views.setOnClickPendingIntent(R.id.b21,
                getPendingIntentService(context, 2, b21, PendingIntent.FLAG_IMMUTABLE));
        Intent b31 = new Intent(context, getClass());
        b31.setAction(DATE_CLICKED + mId);
        b31.putExtra("X", 3);
        b31.putExtra("Y", 1);
        views.setOnClickPendingIntent(R.id.b31,
                getPendingIntentService(context, 3, b31, PendingIntent.FLAG_IMMUTABLE));
        Intent b41 = new Intent(context, getClass());
        b41.setAction(DATE_CLICKED + mId);
        b41.putExtra("X", 4);
        b41.putExtra("Y", 1);
        views.setOnClickPendingIntent(R.id.b41,
                getPendingIntentService(context, 4, b41, PendingIntent.FLAG_IMMUTABLE));
        Intent b51 = new Intent(context, getClass());
        b51.setAction(DATE_CLICKED + mId);
        b51.putExtra("X", 5);
        b51.putExtra("Y", 1);
        views.setOnClickPendingIntent(R.id.b51,
                getPendingIntentService(context, 5, b51, PendingIntent.FLAG_IMMUTABLE));
        Intent b61 = new Intent(context, getClass());
        b61.setAction(DATE_CLICKED + mId);
        b61.putExtra("X", 6);
        b61.putExtra("Y", 1);
        views.setOnClickPendingIntent(R.id.b61,
                getPendingIntentService(context, 6, b61, PendingIntent.FLAG_IMMUTABLE));
        Intent b71 = new Intent(context, getClass());
        b71.setAction(DATE_CLICKED + mId);
        b71.putExtra("X", 7);
        b71.putExtra("Y", 1);
        views.setOnClickPendingIntent(R.id.b71,
                getPendingIntentService(context, 7, b71, PendingIntent.FLAG_IMMUTABLE));
        Intent b12 = new Intent(context, getClass());
        b12.setAction(DATE_CLICKED + mId);
        b12.putExtra("X", 1);
        b12.putExtra("Y", 2);
        views.setOnClickPendingIntent(R.id.b12,
                getPendingIntentService(context, 8, b12, PendingIntent.FLAG_IMMUTABLE));
        Intent b22 = new Intent(context, getClass());
        b22.setAction(DATE_CLICKED + mId);
        b22.putExtra("X", 2);
        b22.putExtra("Y", 2);
        views.setOnClickPendingIntent(R.id.b22,
                getPendingIntentService(context, 9, b22, PendingIntent.FLAG_IMMUTABLE));
        Intent b32 = new Intent(context, getClass());
        b32.setAction(DATE_CLICKED + mId);
        b32.putExtra("X", 3);
        b32.putExtra("Y", 2);
        views.setOnClickPendingIntent(R.id.b32,
                getPendingIntentService(context, 10, b32, PendingIntent.FLAG_IMMUTABLE));
        Intent b42 = new Intent(context, getClass());
        b42.setAction(DATE_CLICKED + mId);
        b42.putExtra("X", 4);
        b42.putExtra("Y", 2);
        views.setOnClickPendingIntent(R.id.b42,
                getPendingIntentService(context, 11, b42, PendingIntent.FLAG_IMMUTABLE));
        Intent b52 = new Intent(context, getClass());
        b52.setAction(DATE_CLICKED + mId);
        b52.putExtra("X", 5);
        b52.putExtra("Y", 2);
        views.setOnClickPendingIntent(R.id.b52,
                getPendingIntentService(context, 12, b52, PendingIntent.FLAG_IMMUTABLE));
        Intent b62 = new Intent(context, getClass());
        b62.setAction(DATE_CLICKED + mId);
        b62.putExtra("X", 6);
        b62.putExtra("Y", 2);
        views.setOnClickPendingIntent(R.id.b62,
                getPendingIntentService(context, 13, b62, PendingIntent.FLAG_IMMUTABLE));
        Intent b72 = new Intent(context, getClass());
        b72.setAction(DATE_CLICKED + mId);
        b72.putExtra("X", 7);
        b72.putExtra("Y", 2);
        views.setOnClickPendingIntent(R.id.b72,
                getPendingIntentService(context, 14, b72, PendingIntent.FLAG_IMMUTABLE));
        Intent b13 = new Intent(context, getClass());
        b13.setAction(DATE_CLICKED + mId);
        b13.putExtra("X", 1);
        b13.putExtra("Y", 3);
        views.setOnClickPendingIntent(R.id.b13,
                getPendingIntentService(context, 15, b13, PendingIntent.FLAG_IMMUTABLE));
        Intent b23 = new Intent(context, getClass());
        b23.setAction(DATE_CLICKED + mId);
        b23.putExtra("X", 2);
        b23.putExtra("Y", 3);
        views.setOnClickPendingIntent(R.id.b23,
                getPendingIntentService(context, 16, b23, PendingIntent.FLAG_IMMUTABLE));
        Intent b33 = new Intent(context, getClass());
        b33.setAction(DATE_CLICKED + mId);
        b33.putExtra("X", 3);
        b33.putExtra("Y", 3);
        views.setOnClickPendingIntent(R.id.b33,
                getPendingIntentService(context, 17, b33, PendingIntent.FLAG_IMMUTABLE));
        Intent b43 = new Intent(context, getClass());
        b43.setAction(DATE_CLICKED + mId);
        b43.putExtra("X", 4);
        b43.putExtra("Y", 3);
        views.setOnClickPendingIntent(R.id.b43,
                getPendingIntentService(context, 18, b43, PendingIntent.FLAG_IMMUTABLE));
        Intent b53 = new Intent(context, getClass());
        b53.setAction(DATE_CLICKED + mId);
        b53.putExtra("X", 5);
        b53.putExtra("Y", 3);
        views.setOnClickPendingIntent(R.id.b53,
                getPendingIntentService(context, 19, b53, PendingIntent.FLAG_IMMUTABLE));
        Intent b63 = new Intent(context, getClass());
        b63.setAction(DATE_CLICKED + mId);
        b63.putExtra("X", 6);
        b63.putExtra("Y", 3);
        views.setOnClickPendingIntent(R.id.b63,
                getPendingIntentService(context, 20, b63, PendingIntent.FLAG_IMMUTABLE));
        Intent b73 = new Intent(context, getClass());
        b73.setAction(DATE_CLICKED + mId);
        b73.putExtra("X", 7);
        b73.putExtra("Y", 3);
        views.setOnClickPendingIntent(R.id.b73,
                getPendingIntentService(context, 21, b73, PendingIntent.FLAG_IMMUTABLE));
        Intent b14 = new Intent(context, getClass());
        b14.setAction(DATE_CLICKED + mId);
        b14.putExtra("X", 1);
        b14.putExtra("Y", 4);
        views.setOnClickPendingIntent(R.id.b14,
                getPendingIntentService(context, 22, b14, PendingIntent.FLAG_IMMUTABLE));
        Intent b24 = new Intent(context, getClass());
        b24.setAction(DATE_CLICKED + mId);
        b24.putExtra("X", 2);
        b24.putExtra("Y", 4);
        views.setOnClickPendingIntent(R.id.b24,
                getPendingIntentService(context, 23, b24, PendingIntent.FLAG_IMMUTABLE));
        Intent b34 = new Intent(context, getClass());
        b34.setAction(DATE_CLICKED + mId);
        b34.putExtra("X", 3);
        b34.putExtra("Y", 4);
        views.setOnClickPendingIntent(R.id.b34,
                getPendingIntentService(context, 24, b34, PendingIntent.FLAG_IMMUTABLE));
        Intent b44 = new Intent(context, getClass());
        b44.setAction(DATE_CLICKED + mId);
        b44.putExtra("X", 4);
        b44.putExtra("Y", 4);
        views.setOnClickPendingIntent(R.id.b44,
                getPendingIntentService(context, 25, b44, PendingIntent.FLAG_IMMUTABLE));
        Intent b54 = new Intent(context, getClass());
        b54.setAction(DATE_CLICKED + mId);
        b54.putExtra("X", 5);
        b54.putExtra("Y", 4);
        views.setOnClickPendingIntent(R.id.b54,
                getPendingIntentService(context, 26, b54, PendingIntent.FLAG_IMMUTABLE));
        Intent b64 = new Intent(context, getClass());
        b64.setAction(DATE_CLICKED + mId);
        b64.putExtra("X", 6);
        b64.putExtra("Y", 4);
        views.setOnClickPendingIntent(R.id.b64,
                getPendingIntentService(context, 27, b64, PendingIntent.FLAG_IMMUTABLE));
        Intent b74 = new Intent(context, getClass());
        b74.setAction(DATE_CLICKED + mId);
        b74.putExtra("X", 7);
        b74.putExtra("Y", 4);
        views.setOnClickPendingIntent(R.id.b74,
                getPendingIntentService(context, 28, b74, PendingIntent.FLAG_IMMUTABLE));
        Intent b15 = new Intent(context, getClass());
        b15.setAction(DATE_CLICKED + mId);
        b15.putExtra("X", 1);
        b15.putExtra("Y", 5);
        views.setOnClickPendingIntent(R.id.b15,
                getPendingIntentService(context, 29, b15, PendingIntent.FLAG_IMMUTABLE));
        Intent b25 = new Intent(context, getClass());
        b25.setAction(DATE_CLICKED + mId);
        b25.putExtra("X", 2);
        b25.putExtra("Y", 5);
        views.setOnClickPendingIntent(R.id.b25,
                getPendingIntentService(context, 30, b25, PendingIntent.FLAG_IMMUTABLE));
        Intent b35 = new Intent(context, getClass());
        b35.setAction(DATE_CLICKED + mId);
        b35.putExtra("X", 3);
        b35.putExtra("Y", 5);
        views.setOnClickPendingIntent(R.id.b35,
                getPendingIntentService(context, 31, b35, PendingIntent.FLAG_IMMUTABLE));
        Intent b45 = new Intent(context, getClass());
        b45.setAction(DATE_CLICKED + mId);
        b45.putExtra("X", 4);
        b45.putExtra("Y", 5);
        views.setOnClickPendingIntent(R.id.b45,
                getPendingIntentService(context, 32, b45, PendingIntent.FLAG_IMMUTABLE));
        Intent b55 = new Intent(context, getClass());
        b55.setAction(DATE_CLICKED + mId);
        b55.putExtra("X", 5);
        b55.putExtra("Y", 5);
        views.setOnClickPendingIntent(R.id.b55,
                getPendingIntentService(context, 33, b55, PendingIntent.FLAG_IMMUTABLE));
        Intent b65 = new Intent(context, getClass());
        b65.setAction(DATE_CLICKED + mId);
        b65.putExtra("X", 6);
        b65.putExtra("Y", 5);
        views.setOnClickPendingIntent(R.id.b65,
                getPendingIntentService(context, 34, b65, PendingIntent.FLAG_IMMUTABLE));
        Intent b75 = new Intent(context, getClass());
        b75.setAction(DATE_CLICKED + mId);
        b75.putExtra("X", 7);
        b75.putExtra("Y", 5);
        views.setOnClickPendingIntent(R.id.b75,
                getPendingIntentService(context, 35, b75, PendingIntent.FLAG_IMMUTABLE));
        Intent b16 = new Intent(context, getClass());
        b16.setAction(DATE_CLICKED + mId);
        b16.putExtra("X", 1);
        b16.putExtra("Y", 6);
        views.setOnClickPendingIntent(R.id.b16,
                getPendingIntentService(context, 36, b16, PendingIntent.FLAG_IMMUTABLE));
        Intent b26 = new Intent(context, getClass());
        b26.setAction(DATE_CLICKED + mId);
        b26.putExtra("X", 2);
        b26.putExtra("Y", 6);
        views.setOnClickPendingIntent(R.id.b26,
                getPendingIntentService(context, 37, b26, PendingIntent.FLAG_IMMUTABLE));
        Intent b36 = new Intent(context, getClass());
        b36.setAction(DATE_CLICKED + mId);
        b36.putExtra("X", 3);
        b36.putExtra("Y", 6);
        views.setOnClickPendingIntent(R.id.b36,
                getPendingIntentService(context, 38, b36, PendingIntent.FLAG_IMMUTABLE));
        Intent b46 = new Intent(context, getClass());
        b46.setAction(DATE_CLICKED + mId);
        b46.putExtra("X", 4);
        b46.putExtra("Y", 6);
        views.setOnClickPendingIntent(R.id.b46,
                getPendingIntentService(context, 39, b46, PendingIntent.FLAG_IMMUTABLE));
        Intent b56 = new Intent(context, getClass());
        b56.setAction(DATE_CLICKED + mId);
        b56.putExtra("X", 5);
        b56.putExtra("Y", 6);
        views.setOnClickPendingIntent(R.id.b56,
                getPendingIntentService(context, 40, b56, PendingIntent.FLAG_IMMUTABLE));
        Intent b66 = new Intent(context, getClass());
        b66.setAction(DATE_CLICKED + mId);
        b66.putExtra("X", 6);
        b66.putExtra("Y", 6);
        views.setOnClickPendingIntent(R.id.b66,
                getPendingIntentService(context, 41, b66, PendingIntent.FLAG_IMMUTABLE));
        Intent b76 = new Intent(context, getClass());
        b76.setAction(DATE_CLICKED + mId);
        b76.putExtra("X", 7);
        b76.putExtra("Y", 6);
        views.setOnClickPendingIntent(R.id.b76,
                getPendingIntentService(context, 42, b76, PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * From Android 8 the service is started with getForegroundService, so it can start from the
     * background and must then call startForeground, which onCreate does. FLAG_IMMUTABLE is always
     * added.
     */
    private PendingIntent getPendingIntentService(Context context, int i, Intent b11, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return PendingIntent.getForegroundService(context, i, b11, flags | PendingIntent.FLAG_IMMUTABLE);
        else
            return PendingIntent.getService(context, i, b11, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Schedules the MIDNIGHT action for 00:00:01 of the next day in the local time zone; called at
     * 15:30, it fires one second after the coming midnight. RTC does not wake the device, so the
     * redraw can come later, and reusing request code 45 replaces any earlier midnight alarm.
     */
    private void setMidnightAlarm() {
        Intent midnightIntent = new Intent(this, getClass());
        midnightIntent.setAction(MIDNIGHT);
        PendingIntent midnightPIntent = getPendingIntentService(this, 45, midnightIntent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        GregorianCalendar midnight = new GregorianCalendar();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 1);
        midnight.set(Calendar.MILLISECOND, 0);
        midnight.add(Calendar.DAY_OF_YEAR, 1);
        alarmManager.set(AlarmManager.RTC, midnight.getTimeInMillis(), midnightPIntent);
    }

    /**
     * Fires the MIDNIGHT action one minute from now with the same pending intent, so it replaces
     * the real midnight alarm.
     */
    @SuppressWarnings("unused")
    private void setTestMidnightAlarm() {
        Intent midnightIntent = new Intent(this, getClass());
        midnightIntent.setAction(MIDNIGHT);
        PendingIntent midnightPIntent = getPendingIntentService(this, 45, midnightIntent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        GregorianCalendar thisTime = new GregorianCalendar();
        thisTime.add(Calendar.MINUTE, 1);
        alarmManager.set(AlarmManager.RTC, thisTime.getTimeInMillis(),
                midnightPIntent);
    }

    /**
     * Marks that changes exist and pushes the save alarm back to 10 seconds from now on Android 8
     * and later, or 1 minute before that. Reusing request code 46 replaces the pending alarm, so a
     * run of clicks gives a single save once they stop.
     */
    private void setSaveAlarm() {
        changesMade = true;
        Intent saveIntent = new Intent(this, getClass());
        saveIntent.setAction(SAVEALARM);
        saveIntent.putExtra("stop", true);
        PendingIntent savePIntent = getPendingIntentService(this, 46, saveIntent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        GregorianCalendar thisTime = new GregorianCalendar();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            thisTime.add(Calendar.SECOND, 10);
        } else {
            thisTime.add(Calendar.MINUTE, 1);
        }
        alarmManager.set(AlarmManager.RTC, thisTime.getTimeInMillis(),
                savePIntent);
    }


    /**
     * Settings first, so calendarColour holds the stored colours; initPaint next, so the holiday
     * paints exist; then setColours copies the colours into the paints. Master data is read until
     * one load succeeds.
     */
    private void loadMain(Context context) {
        loadSettings(context);
        // DBs need loading in this order: labels, data, events, shifts
        is24hour = DateFormat.is24HourFormat(this);
        initPaint(context);
        setColours();
        if (!dataLoaded)
            dataLoaded = loadMasterData(context);
    }

    @SuppressWarnings("deprecation")
    private void closeFile(Context context, FileInputStream fis) {
        try {
            fis.close();
        } catch (IOException e) {
            Toast.makeText(context, "Problem closing file!", Toast.LENGTH_SHORT)
                    .show();
        }

    }

    @SuppressWarnings("deprecation")
    private boolean loadMasterData(Context context) {

        if (OverWatch.running)
            return true;
        // wait until any save in progress has finished
        while (OverWatch.saving) {
        }

        File myFile;
        FileInputStream fis = null;
        if (currentFile == null)
            return false;
        if (currentFile.endsWith(".none"))
            return false;
        labelHolder = LabelHolder.getHolder();
        DateInfoHolder infoHolder = DateInfoHolder.getHolder();
        ShiftHolder shiftHolder = ShiftHolder.getHolder();

        try {
            String fileName;
            File directory;
            if (currentSlot > 0) // slots above 0 are cloud files, slot 0 is local
            {
                // For slot 2 the file read is "cloud2.shft" in the directory from Utils.getDir
                // with false; slot 0 uses the stored file name and Utils.getDir with true.
                fileName = "cloud" + currentSlot + ".shft";
                directory = Utils.getDir(this, false);
            } else {
                fileName = currentFile;
                directory = Utils.getDir(this, true);
            }
            myFile = new File(directory, fileName);
            fis = new FileInputStream(myFile);

            // the file is GZIP compressed
            GZIPInputStream gos = new GZIPInputStream(fis, 65536);
            int i;
            DataInputStream pstm = new DataInputStream(gos);
            i = pstm.read();
            int v = pstm.read();
            if (i == -1)// file completely empty (no version number saved)
                return false;
            // The first byte must be 0 and the second, the format version, 0 to 2; each holder is
            // given the version so it can read that layout.
            if (i == 0 && (v >= 0 && v <= 2)) {
                labelHolder.loadData(pstm, v);
                infoHolder.loadData(pstm, v);
                eventHolder.loadData(pstm, v);
                shiftHolder.loadData(pstm, v);
                pstm.close();
                eventHolder.createMap();
                return true;
            }
        } catch (IOException e) {
        } finally {
            if (fis != null) closeFile(context, fis);
        }
        return false;
    }

    /**
     * Reads the "shiftCalSettings" preferences and returns true in every case. A stored week start
     * of 0 becomes 7, Saturday. Pro access comes from the "proFeaturesTrial" flag and its expiry
     * time, and each calendar colour falls back to its default when missing.
     */
    public boolean loadSettings(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("shiftCalSettings", Context.MODE_PRIVATE);
        dayStartRef = prefs.getInt("dayOfWeek", 2);
        if (dayStartRef == 0)
            dayStartRef = 7;
        widgetUnlocked = prefs.getBoolean("proFeaturesTrial", false);
        trialProFeaturesExpires = prefs.getLong("trialProFeaturesExpires", 0L);
        paySymbol = (char) prefs.getInt("paySymbol", defaultPay);
        currentFile = prefs.getString("currentFile", null);
        currentSlot = prefs.getInt("currentSlot", 0);
        showNextPrev = prefs.getBoolean("shownextprev", true);
        classicView = prefs.getBoolean("classicView", false);
        calendarColour.setBackground(prefs.getInt("colourBackground", Color.WHITE));
        calendarColour.setDateText(prefs.getInt("colourDate", Color.BLACK));
        calendarColour.setLabelText(prefs.getInt("colourLabelText", Color.BLACK));
        calendarColour.setGrid(prefs.getInt("colourGrid", Color.BLACK));
        calendarColour.setDayText(prefs.getInt("colourDayText", Color.BLACK));
        calendarColour.setDayBackground(prefs.getInt("colourDayBackground", Color.LTGRAY));
        calendarColour.setToday(prefs.getInt("colourToday", Color.GRAY));
        calendarColour.setChosen(prefs.getInt("colourChosen", Color.argb(255, 255, 180, 0)));
        calendarColour.setSelected(prefs.getInt("colourSelected", Color.argb(255, 255, 0, 0)));
        calendarColour.setPublicHolidayHightlight(prefs.getInt("colourPublicHolidayHighlight", Color.BLACK));
        calendarColour.setPublicHolidayText(prefs.getInt("colourPublicHolidayText", Color.WHITE));
        calendarColour.setLightLabelText(prefs.getInt("colourLightLabelText", Color.WHITE));
        return true;
    }

    /**
     * Gives the main paints fixed colours: grey day names, grey today outline, amber selection,
     * black grid and white background. setColours sets the same paints from calendarColour.
     */
    private void setDefaultCols() {
        daysBackgroundPaint.setColor(Color.rgb(193, 193, 193));
        todayPaint.setColor(Color.rgb(150, 150, 150));
        chosenPaint.setColor(Color.rgb(255, 185, 15));
        border.setColor(Color.rgb(0, 0, 0));
        backgroundPaint.setColor(Color.rgb(255, 255, 255));
    }

    /**
     * Copies the colours loaded into calendarColour onto the paints; publicHolRect and
     * publicHolPaint must already exist, so initPaint has to run first.
     */
    private void setColours() {
        // date text
        dateTextPaint.setColor(calendarColour.getDateText());
        // labelText
        newLabelText.setColor(calendarColour.getLabelText());
        // dayName text
        dayText.setColor(calendarColour.getDayText());
        // dayName background
        daysBackgroundPaint.setColor(calendarColour.getDayBackground());
        // Today rectangle
        todayPaint.setColor(calendarColour.getToday());
        // Selected Rectangle
        chosenPaint.setColor(calendarColour.getChosen());

        // Grid colour settings
        border.setColor(calendarColour.getGrid());
        backgroundPaint.setColor(calendarColour.getBackground());


        // Pub hol settings
        publicHolRect.setColor(calendarColour.getPublicHolidayHightlight());
        // this just sets the text inside the pub hol. rectangle
        publicHolPaint.setColor(calendarColour.getPublicHolidayText());
    }

    /**
     * Decoded from the "comments.png" asset in onCreate, with eventSrc set to its full bounds.
     */
    Bitmap eventImage;
    Paint bPaint = new Paint();
    Rect eventSrc = new Rect();
    Rect eventDst = new Rect();

    /**
     * Uses a 742 by 780 calendar bitmap and a 742 by 80 day-name strip. When the screen is
     * narrower than 742 pixels, for example 720, every size is halved to 371 by 390 and 371 by 40.
     * Bitmaps are created only when null, so later calls keep the first sizes.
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
        // halve the bitmaps on narrow screens
        if (Resources.getSystem().getDisplayMetrics().widthPixels < width) {
            width = 371;
            height = 390;
            dayNamesWidth = 371;
            dayNamesHeight = 40;
            smallWidgetDisplayed = true;
        }

        if (primaryBitmap == null) {
            primaryBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            primaryCanvas = new Canvas(primaryBitmap);
        }

        if (dayNamesBitmap == null) {
            dayNamesBitmap = Bitmap.createBitmap(dayNamesWidth, dayNamesHeight, Bitmap.Config.ARGB_8888);
            dayNamesCanvas = new Canvas(dayNamesBitmap);
        }

    }

    /**
     * Finds the column of the month's first day for the chosen week start, then fills all 42
     * cells. Leading cells get the previous month's last days: first day in column 3 after a
     * 31-day month gives 30 and 31. Then come this month's days, marked 1, and the next month's 1,
     * 2, … marked 3. With a Wednesday start and the 1st on a Monday, DAY_OF_WEEK 2 becomes 2 + 7 -
     * 3 = 6.
     */
    private void newMonth(int month, int year) {
        GregorianCalendar cal = new GregorianCalendar();
        boolean todayFound = false;
        cal.set(year, month, 1);
        // column of the first day of the month
        int vDayOfWeek = cal.get(GregorianCalendar.DAY_OF_WEEK);
        if (dayStartRef >= Calendar.TUESDAY) {
            if (vDayOfWeek < dayStartRef)
                vDayOfWeek += 7;
            vDayOfWeek -= (dayStartRef - 1);
        }
        if (dayStartRef == Calendar.MONDAY)
            // sunday is last day => -1
        {
            // With a Monday start, Sunday is moved to 8 so the subtraction below puts it in column
            // 7 and Monday in column 1.
            if (vDayOfWeek == Calendar.SUNDAY)//1
                vDayOfWeek = Calendar.SATURDAY + 1; // set sunday to last day
            // (+ reduce others by 1 below)
            vDayOfWeek -= 1;
        }
        if (dayStartRef == 0)
        {
            if (vDayOfWeek == Calendar.SATURDAY)
                vDayOfWeek = Calendar.SUNDAY - 1;
            vDayOfWeek += 1;
        }

        int numDaysThisMonth = cal.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);

        cal.add(GregorianCalendar.MONTH, -1);
        int numDaysLastMonth = cal.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);

        todayX = 0;
        int x = 0, y1 = 0, dayCount = 0, dayOfNextMonth = 1;
        todayY = y1;
        dateInfoHolder = DateInfoHolder.getHolder();
        labelHolder = LabelHolder.getHolder();
        for (int y = 1; y < 7; y++) {
            for (x = 1; x < 8; x++) {
                // columns of the first row before the first day
                // belong to last month
                if ((y == 1) && (x < vDayOfWeek)) {
                    // Column x before the first-day column shows numDaysLastMonth + 1 -
                    // (vDayOfWeek - x); dayCount stays 0 so counting begins at the first-day
                    // column.
                    calDataDates[x][y] = numDaysLastMonth + 1 - (vDayOfWeek - x);
                    calDataComments[x][y] = 3;
                    dayCount = 0;
                } else
                    dayCount++;
                // Records only the first cell matching today's day of month in the viewed month
                // and year, so a wrapped next-month date with the same number is not taken.
                if (dayCount == todayDate && year == todayYear
                        && todayMonth == month && !todayFound) {
                    todayX = x;
                    todayY = y;
                    todayFound = true;
                }
                if (dayCount > 0 && dayCount <= numDaysThisMonth) {
                    calDataDates[x][y] = dayCount;
                    calDataComments[x][y] = 1;
                    y1 = y;
                }
                if (dayCount > numDaysThisMonth) {
                    calDataDates[x][y] = dayOfNextMonth;
                    dayOfNextMonth += 1;
                    calDataComments[x][y] = 3;
                }
            }
        }
        // The last row holding a date of this month becomes the row count: February 2021, with 28
        // days and a Monday start, fills exactly rows 1 to 4, giving 4.
        bigRows = y1;
        getData(month, year);
    }

    /**
     * For each cell, picks which month the shown date belongs to, loads its DateInfo and events,
     * and fills the event list, label colour, label text and holiday and payday flags. It also
     * finds the selected cell. A row-1 date above 7 is read from the previous month and a date
     * below 7 in row 5 or 6 from the next, so 30 in row 1 or 3 in row 6 is looked up in the
     * neighbouring month.
     */
    private void getData(int month, int year) {
        if (month > 11)
            return;
        int preM = preMonth(month);
        int preY = preYear(month, year);
        int neM = neMonth(month);
        int neY = neYear(month, year);
        for (int y = 1; y < 7; y++)
            for (int x = 1; x < 8; x++) {
                int dd = calDataDates[x][y];
                if (month == selectedMonth && year == selectedYear
                        & (dd == selectedDate & calDataComments[x][y] < 3)) {
                    selectedX = x;
                    selectedY = y;
                }
                ArrayList<EventId> dayList = new ArrayList<>();
                DateInfo info;
                if ((y == 1) && (dd > 7))
                {
                    info = dateInfoHolder.get(preY, preM, dd);
                    eventHolder.getEvents(preY, preM, dd, dayList);
                }
                else if ((y > 4) && (dd < 7))
                {
                    info = dateInfoHolder.get(neY, neM, dd);
                    eventHolder.getEvents(neY, neM, dd, dayList);
                } else
                {
                    info = dateInfoHolder.get(year, month, dd);
                    eventHolder.getEvents(year, month, dd, dayList);
                }
                // Each cell is reset first, so events from the previously drawn month or widget
                // never remain.
                calendarData[x][y].reset();
                if (dayList.size() > 0) calendarData[x][y].setList(dayList);

                int colour = 0;
                String labelText = "", comment = "";

                hol[x][y] = false;
                pay[x][y] = false;
                // Holiday and payday flags come from DateInfo even when its label id matches no
                // label; colour and label text need a matching label.
                if (info != null) {
                    LabelData info2 = labelHolder.findLabelById(info.getLabelId());
                    hol[x][y] = info.isHoliday();
                    pay[x][y] = info.isPayday();
                    if (info2 != null) {
                        comment = "";
                        colour = info2.getColour();
                        labelText = info2.getLabel();
                    } else comment = null;
                }
                calDataColours[x][y] = colour;
                calDataLabelText[x][y] = labelText;
                if ((!(comment == null)) && (!comment.trim().equals("")))
                    calDataComments[x][y]++;
            }
    }

    /**
     * Writes five keys per cached widget, so widget 17 is stored under "selDate17", "selMonth17",
     * "selYear17", "viewMonth17" and "viewYear17"; selectDatesFromId reads the same keys.
     */
    private void saveHashMap() {
        SharedPreferences settings = getSharedPreferences("WidgetPrefs", 0);
        SharedPreferences.Editor editor = settings.edit();
        List<Integer> values;
        int key;
        for (int i = 0; i < hash.size(); i++) {
            // hash.keyAt(i) is the widgetID
            key = hash.keyAt(i);
            values = hash.valueAt(i);
            editor.putInt("selDate" + key, values.get(0));
            editor.putInt("selMonth" + key, values.get(1));
            editor.putInt("selYear" + key, values.get(2));
            editor.putInt("viewMonth" + key, values.get(3));
            editor.putInt("viewYear" + key, values.get(4));
        }
        editor.commit();
    }


    /**
     * Rebuilds pending intents with the same component, action and request codes 45 and 46 used
     * when the alarms were set; extras are not part of PendingIntent matching, so these cancel the
     * alarms that were scheduled.
     */
    private void cancelAlarms(Context context) {
        Intent midnightIntent = new Intent(context, getClass());
        midnightIntent.setAction(MIDNIGHT);
        PendingIntent midnightPIntent = getPendingIntentService(context, 45, midnightIntent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(midnightPIntent);
        Intent saveIntent = new Intent(this, getClass());
        saveIntent.setAction(SAVEALARM);
        saveIntent.putExtra("stop", true);
        PendingIntent savePIntent = getPendingIntentService(this, 46, saveIntent, PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(savePIntent);
    }

    /**
     * The next month after December is January; neYear adds a year only for December and not
     * beyond 2035, so neYear(11, 2035) stays 2035.
     */
    private int neMonth(int month) {
        return month < 11 ? month + 1 : 0;
    }

    private int neYear(int month, int year) {
        return month < 11 ? year : year < 2035 ? year + 1 : year;
    }

    /**
     * The month before January is December; preYear takes off a year only for January and not
     * below 2013, matching the range used by decrement.
     */
    private int preMonth(int month) {
        return month > 0 ? month - 1 : 11;
    }

    private int preYear(int month, int year) {
        return month > 0 ? year : year > 2013 ? year - 1 : year;
    }
}
