/*
 * Drives the main shift-calendar screen. It wires the month grid, label picker, event bar and
 * menus, applies labels or shift patterns to dates with an undo stack, and hands detail editing to
 * other activities whose results return through onActivityResult. Calendar data lives in shared
 * holder objects: the inner Loader fills them from a gzip data file, Saver writes them back
 * through a temp file and uploads cloud slots, and GetCalendar downloads a cloud copy and then
 * runs Loader again. Saves and loads coordinate through the saving flag and OverWatch.saving, on
 * which loaders and onDestroy spin. Settings persist in the shiftCalSettings preferences, and
 * after loads or edits the next label and event alarms are recomputed, scheduled with AlarmManager
 * and recorded in the alarms preferences.
 */
package com.jaldalor.shiftcal;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jaldalor.shiftcal.data.AlarmHolder;
import com.jaldalor.shiftcal.data.CalendarColour;
import com.jaldalor.shiftcal.data.CloudInfo;
import com.jaldalor.shiftcal.data.CloudResponse;
import com.jaldalor.shiftcal.data.DateInfo;
import com.jaldalor.shiftcal.data.DateInfoHolder;
import com.jaldalor.shiftcal.data.Event;
import com.jaldalor.shiftcal.data.EventHolder;
import com.jaldalor.shiftcal.data.EventId;
import com.jaldalor.shiftcal.data.LabelData;
import com.jaldalor.shiftcal.data.LabelHolder;
import com.jaldalor.shiftcal.data.QueryData;
import com.jaldalor.shiftcal.data.Shift;
import com.jaldalor.shiftcal.data.ShiftHolder;
import com.jaldalor.shiftcal.data.TokenHolder;
import com.jaldalor.shiftcal.data.UndoItem;
import com.jaldalor.shiftcal.utils.Utils;
import com.jaldalor.shiftcal.views.CalendarView;
import com.jaldalor.shiftcal.views.EventDataBar;
import com.jaldalor.shiftcal.views.LabelPickerHorizontal;
import com.jaldalor.shiftcal.views.NameBar;
import com.jaldalor.shiftcal.views.Unlock;
import com.jaldalor.shiftcal.views.WeekNumber;
import com.jaldalor.shiftcal.views.WeekNumberTopView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;


/**
 * Acts as listener for its own buttons, the calendar grid, the label picker, the unlock control,
 * the events fragment and the billing client, so all user input from the main screen funnels into
 * methods of this one activity and its shared fields.
 */
public class MainActivityO extends AppCompatActivity
        implements
        View.OnClickListener,
        EventsFragment.FragmentEventPicked,
        CalendarView.CalendarEventListener,
        LabelPickerHorizontal.LabelEventListener,
        Unlock.UnlockListener,
        View.OnLongClickListener,
        PurchasesUpdatedListener {

    /**
     * Action string put on the intent sent to ShiftCalWidgetService by updateWidget, so the
     * service can tell a refresh request apart from other starts.
     */
    private static final String UPDATE_WIDGET = "com.jaldalor.shiftcal.UPDATE_WIDGET";
    AppWidgetManager appWidgetManager;
    ProgressBar progressBar;
    CoordinatorLayout coord;

    private FirebaseCrashlytics crashlytics;
    /**
     * Set in onCreate for API level Q and above; later used as the fallback for notifyEvent when
     * the settings screen returns no value.
     */
    boolean isAboveAndroid10 = false;
    /**
     * Passed to Utils.setAlarm when scheduling label alarms, and for event alarms only when
     * notifyEvent is false; changed from the alarm settings screen on Q and above.
     */
    boolean useSetAlarmClock = true;
    /**
     * Once true, tapping the alarm icon opens the notification settings dialog instead of the
     * warning activity, and android10AlarmNotificationsSetCorrect stops failing on this check
     * alone.
     */
    boolean hasSeenAndroid10AlarmWarning = false;

    boolean correctOrientation;
    boolean saveAsV2 = false;
    boolean analyticsEnabled = true;
    AlarmHolder alarmHolder = AlarmHolder.getHolder();
    BillingClient billingClient;
    TokenHolder tokenHolder = TokenHolder.getHolder();
    boolean masterAlarmActive = true;
    boolean notifyEvent = true;
    boolean tempUnlock = false;

    boolean showLabels = false;
    boolean firstStart = false;
    boolean is24hour = true;
    boolean showInfo = true;
    boolean saveSettingsRequired = false;
    boolean classicView = false;
    boolean showWeekNumbers = false;
    boolean autoCloud = true;
    boolean memoryCritical = false;
    /**
     * Volatile because GetCalendar background work spins on it and sets it, while onPostExecute
     * clears it on the main thread; it lets only one download proceed past the wait at a time.
     */
    volatile boolean cloudBusy = false;
    boolean disableChanges = false;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Only a fallback for the pay symbol when no paySymbol preference is stored; onCreate may
     * replace it from the device country before loadSettings reads it.
     */
    char defaultPay = '€';
    char payDaySymbol = '!';
    boolean cloudDownloadFailed = false;

    boolean matchShown = false;
    boolean showNextPrev = true;
    boolean proFeaturesPurchased = false;
    /**
     * Epoch milliseconds written by unlockProFeatures(false) as now plus five minutes, persisted
     * by saveSettings and restored by loadSettings.
     */
    long trialProFeaturesExpires = 0;
    /**
     * Set by onBackPressed when a save is still running, so Saver.onPostExecute finishes the
     * activity after the file is written instead of leaving mid-save.
     */
    boolean finishRequired = false;
    private LinearLayout adLayout;
    private AdView adView;
    int loadStatus = 0; //0 = unknown, 1 = not found, 2 = IO problem, 3 = no calendar chosen
    Activity activity = this;
    String currentUser = null;
    Button next, prev;
    /**
     * Scratch calendars reused by many methods for date walking; a method that walks dates with
     * workCal must not call another that resets workCal mid-loop, or its iteration position is
     * lost.
     */
    Calendar compCal, workCal, todayCal;
    ImageButton copyButton, undoButton, menuButton, masterAlarm, matchNext, matchPrev, matchAccept, showHideLabels, editDate, cloudInfo;
    Unlock unlocker;
    ImageButton shiftButton;
    TextView monthYearTextView;
    /**
     * Volatile because Saver changes it on its background thread while onDestroy spins on it and
     * onBackPressed reads it right after saveData.
     */
    volatile boolean saving = false;
    /**
     * Holds the month shown in the grid; setTitleButtons reads it for the title and next/prev
     * labels, and navigation methods move it by whole months.
     */
    Calendar currentCal;
    Animation animPulse, errorPulse, animButtonAppear, animButtonDisappear, animDepart, animArrive, animContract, animRotateDown, animRotateUp, animExpand;
    String currentFile;
    String compareFile;
    NameBar nameBar;
    LinearLayout layout, mainLayout;
    LabelPickerHorizontal labelPicker;
    CalendarView calView;
    DateInfoHolder dateHolder;
    LabelHolder labelHolder;
    EventHolder eventHolder;
    ShiftHolder shiftHolder;
    NotificationManager notificationManager;
    int lastEventColour;

    WeekNumberTopView weekNumberTopView;
    WeekNumber weekNumberView;
    float animLayoutHeight, weekNumberWidth;
    Context context;
    boolean external = true;
    boolean loadSingle = true;
    boolean cloudReloadProblem = false;
    boolean cloudUploadFailed = false;
    /**
     * A currentFile ending in this suffix means no calendar has been chosen; Loader then sets
     * loadStatus 3, which makes loadComplete open the calendar chooser instead of showing a load
     * error.
     */
    final String defaultFile = ".none";
    /**
     * Slot numbers above zero mean the calendar is a cloud copy stored as compN.shft or
     * cloudN.shft; zero means a local file named by compareFile or currentFile.
     */
    int compareSlot = 0;
    int currentSlot = 0;
    /**
     * Non-null when the current calendar belongs to another account; edits, saving, uploads and
     * alarms are all refused while it is set.
     */
    String currentOwner = null;
    String compareOwner = null;
    /**
     * Stack of label changes; each UndoItem holds a start date, a type and the label ids that were
     * on consecutive days before the change, popped by undo.
     */
    ArrayList<UndoItem> undoList = new ArrayList<>();
    CloudInfo currentCloudInfo = new CloudInfo();
    CloudInfo compareCloudInfo = new CloudInfo();
    final int versionRequired = 0;
    /**
     * Request codes handed to startActivityForResult; each must stay distinct because
     * onActivityResult dispatches solely on them.
     */
    final int requestCodeShiftSelectActivity = 200;
    final int requestCodeLabelActivity = 201;
    final int requestCodeDateDetailActivity = 202;
    final int requestCodeEventsActivity = 203;
    final int requestCodeChooseCalendarActivity = 204;
    final int requestCodeShifts = 205;
    final int requestCodeSettingsActivity = 206;
    final int requestCodeMatchActivity = 207;
    final int requestCodeCloudAccountActivity = 208;
    final int requestCodePaydayActivity = 210;
    final int requestCodeProFeatures = 211;
    final int requestCodeAlarmAndroid10Warning = 212;
    final int requestCodeAlarmSettingsActivity = 213;
    /**
     * Date currently chosen in the grid; a chosenYear of zero means nothing has been chosen yet,
     * and loadComplete then falls back to the displayed date.
     */
    int chosenYear, chosenMonth, chosenDate;

    /**
     * Inclusive range of a drag selection; only meaningful while selected is true, which
     * endSelection sets only when the start is before the end.
     */
    int selStartYear, selStartMonth, selStartDate, selEndYear, selEndMonth, selEndDate;

    EventDataBar eventDataBar;
    TextView dataTextView;
    String problem = "";
    /**
     * Reused buffers for the info text and the title so updateDataBar and setTitleButtons do not
     * allocate on every date change.
     */
    StringBuilder sb = new StringBuilder();
    StringBuilder titleSb = new StringBuilder();

    /**
     * Filled by eventHolder.getEvents alongside the returned events and passed unchanged to the
     * event bar so the bar can identify each event.
     */
    ArrayList<EventId> idList = new ArrayList<>();
    Locale locale;
    boolean selected;
    /**
     * Dates found by calculateMatches, stored as type 0 UndoItems used only to carry a start date;
     * currentMatchPosition indexes into it.
     */
    ArrayList<UndoItem> matchList = new ArrayList<>();
    int currentMatchPosition = 0;
    boolean saveRequired = false;
    /**
     * While editLocked is true the label bar is replaced by the unlock control; loadSettings
     * starts it equal to lockEnabled, so a disabled lock means editing is open.
     */
    boolean editLocked = true;
    boolean lockEnabled = true;

    /**
     * Uses Calendar day constants, so 2 is Calendar.MONDAY; loadSettings maps a stored 0 to
     * Calendar.SATURDAY.
     */
    int firstDay = 2;
    /**
     * Month and date shown by the grid; the literal defaults are overwritten from the current date
     * in onCreate before use.
     */
    int curMonth = 1, curYear = 2011, curDate = 1;
    int eventsShowAmount = 20;
    /**
     * Paging state for EventsActivity: sent with the events menu intent, written back from its
     * result, and reset to 20 and -999 by resetFragment.
     */
    int eventsStartPos = -999;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Utils.setOrientation reports whether the screen is already in the wanted orientation; if
        // not, setup stops here and onStop and onDestroy also skip their work through
        // correctOrientation.
        correctOrientation = Utils.setOrientation(this);
        if (!correctOrientation) return;
        // Spins until any save from an earlier instance has cleared OverWatch.saving, so the data
        // file is not read while it is still being replaced.
        while (OverWatch.saving) {
        }

        isAboveAndroid10 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        context = this;
        setContentView(R.layout.main);

        // Picks a currency symbol from the three-letter country code; for example a code of GBR
        // gives the pound sign and USA gives the dollar sign, and countries not listed keep the
        // euro.
        Locale loc = Locale.getDefault();
        try {
            // getISO3Country throws MissingResourceException when the locale has no three-letter
            // code; the empty catch then leaves the euro default.
            String code = loc.getISO3Country();

            if (code.contains("GBR")) defaultPay = '£';
            if (code.contains("CHE")) defaultPay = '$';
            if (code.contains("USA")) defaultPay = '$';
            if (code.contains("HKG")) defaultPay = '$';
            if (code.contains("SGP")) defaultPay = '$';
            if (code.contains("CAN")) defaultPay = '$';
            if (code.contains("AUS")) defaultPay = '$';
            if (code.contains("NZL")) defaultPay = '$';
            if (code.contains("MEX")) defaultPay = '$';
            if (code.contains("ARG")) defaultPay = '$';
            if (code.contains("BOL")) defaultPay = '$';
            if (code.contains("CHL")) defaultPay = '$';
            if (code.contains("COL")) defaultPay = '$';
            if (code.contains("CRI")) defaultPay = '$';
            if (code.contains("CUB")) defaultPay = '$';
            if (code.contains("DOM")) defaultPay = '$';
            if (code.contains("ECU")) defaultPay = '$';
            if (code.contains("GNQ")) defaultPay = '$';
            if (code.contains("SLV")) defaultPay = '$';
            if (code.contains("GTM")) defaultPay = '$';
            if (code.contains("HND")) defaultPay = '$';
            if (code.contains("NIC")) defaultPay = '$';
            if (code.contains("PAN")) defaultPay = '$';
            if (code.contains("PRY")) defaultPay = '$';
            if (code.contains("PER")) defaultPay = '$';
            if (code.contains("PRI")) defaultPay = '$';
            if (code.contains("URY")) defaultPay = '$';
            if (code.contains("VEN")) defaultPay = '$';
            if (code.contains("TTO")) defaultPay = '$';

        } catch (MissingResourceException e) {
        }

        appWidgetManager = AppWidgetManager.getInstance(this);
        // Must run before the analytics properties and view setup below, since they read the
        // flags, slots and file names it restores.
        loadSettings();

        // Taken from the system time format each start; the value from the settings screen only
        // lasts until the activity is created again.
        is24hour = DateFormat.is24HourFormat(this);

        crashlytics = FirebaseCrashlytics.getInstance();
        // Crash and analytics collection both follow the single analyticsEnabled preference.
        crashlytics.setCrashlyticsCollectionEnabled(analyticsEnabled);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(analyticsEnabled);

        // Records the loaded settings as analytics user properties; booleans and ints become
        // strings by concatenation with an empty string.
        mFirebaseAnalytics.setUserProperty("show_next_prev", showNextPrev + "");
        mFirebaseAnalytics.setUserProperty("show_labels", showLabels + "");
        mFirebaseAnalytics.setUserProperty("lock_enabled", lockEnabled + "");
        mFirebaseAnalytics.setUserProperty("events_enabled", !classicView + "");
        mFirebaseAnalytics.setUserProperty("show_week_numbers", showWeekNumbers + "");
        mFirebaseAnalytics.setUserProperty("save_v2_data", saveAsV2 + "");
        mFirebaseAnalytics.setUserProperty("send_usage_stats", analyticsEnabled + "");
        mFirebaseAnalytics.setUserProperty("first_day", firstDay + "");
        mFirebaseAnalytics.setUserProperty("pro_features_purchased", proFeaturesPurchased + "");
        mFirebaseAnalytics.setUserProperty("is_24_hour", is24hour + "");
        mFirebaseAnalytics.setUserProperty("is_cloud_user", (currentSlot > 0 || compareSlot > 0) + "");
        mFirebaseAnalytics.setUserProperty("is_tablet", Utils.tabletMode(this) + "");

        // Adds the events fragment using is24hour and classicView, so it has to follow
        // loadSettings and the time format lookup.
        loadFragment();

        labelHolder = LabelHolder.getHolder();
        shiftHolder = ShiftHolder.getHolder();
        eventHolder = EventHolder.getHolder();
        dateHolder = DateInfoHolder.getHolder();

        // Holders are emptied before initialLoad so the load starts from no labels, shifts, events
        // or date data.
        labelHolder.clear();
        shiftHolder.clear();
        eventHolder.clear();
        dateHolder.clear();

        animButtonAppear = AnimationUtils.loadAnimation(this, R.anim.button_appear);
        animButtonDisappear = AnimationUtils.loadAnimation(this, R.anim.disappear);
        animArrive = AnimationUtils.loadAnimation(this, R.anim.arrive);
        animDepart = AnimationUtils.loadAnimation(this, R.anim.depart);
        animRotateDown = AnimationUtils.loadAnimation(this, R.anim.rotate);
        animRotateUp = AnimationUtils.loadAnimation(this, R.anim.rotateup);

        animPulse = AnimationUtils.loadAnimation(this, R.anim.pulse);
        errorPulse = AnimationUtils.loadAnimation(this, R.anim.error_pulse);

        // Height of the label bar; contractCalView and expandCalView scale the main layout by it
        // when the bar slides in or out.
        animLayoutHeight = getResources().getDimension(R.dimen.popupview_height);
        weekNumberWidth = getResources().getDimension(R.dimen.weekNumberWidth);

        layout = findViewById(R.id.linearHorizontal);
        mainLayout = findViewById(R.id.mainLayout);
        coord = findViewById(R.id.coord);
        progressBar = findViewById(R.id.progress);

        locale = Locale.getDefault();

        nameBar = findViewById(R.id.nameBar);

        next = findViewById(R.id.next);
        next.setOnClickListener(this);
        prev = findViewById(R.id.prev);
        prev.setOnClickListener(this);

        showHideLabels = findViewById(R.id.action);
        showHideLabels.setOnClickListener(this);

        masterAlarm = findViewById(R.id.mainAlarm);
        masterAlarm.setOnClickListener(this);
        masterAlarm.setOnLongClickListener(this);

        undoButton = findViewById(R.id.undoButton);
        undoButton.setOnClickListener(this);

        editDate = findViewById(R.id.editDate);
        editDate.setOnClickListener(this);

        unlocker = findViewById(R.id.unlock);
        unlocker.setUnlockListener(this);

        eventDataBar = findViewById(R.id.eventDataBar);
        eventDataBar.set24hour(is24hour);

        // Classic view shows the first event inline in the text line instead of the event bar.
        if (classicView)
            eventDataBar.setVisibility(View.GONE);

        shiftButton = findViewById(R.id.applyshift);
        shiftButton.setOnClickListener(this);
        copyButton = findViewById(R.id.copy);
        copyButton.setOnClickListener(this);
        // Starts hidden; the copy action is reached through startSelectShiftActivity(true) only.
        copyButton.setVisibility(View.GONE);
        cloudInfo = findViewById(R.id.cloudInfo);
        cloudInfo.setOnClickListener(this);
        menuButton = findViewById(R.id.menuButton);
        menuButton.setOnClickListener(this);
        // The menu button opens the context menu registered here, via performLongClick in onClick,
        // rather than by a user long press.
        menuButton.setLongClickable(false);
        registerForContextMenu(menuButton);
        monthYearTextView = findViewById(R.id.textMain);
        monthYearTextView.setOnClickListener(this);

        dataTextView = findViewById(R.id.textView);
        compCal = Calendar.getInstance();
        workCal = Calendar.getInstance();
        todayCal = Calendar.getInstance();

        currentCal = Calendar.getInstance();

        // The grid opens on today's month and date until a load sets chosen values.
        curYear = currentCal.get(Calendar.YEAR);
        curMonth = currentCal.get(Calendar.MONTH);
        curDate = currentCal.get(Calendar.DATE);

        calView = findViewById(R.id.calendarView);
        calView.setClassicView(classicView);
        calView.setFirstDay(firstDay);
        calView.setShowNextPrev(showNextPrev);

        nameBar.setFirstDay(firstDay);

        weekNumberTopView = findViewById(R.id.weekNumberTopView);
        weekNumberView = findViewById(R.id.weekNumber);
        // Week number views start shown or gone according to the stored setting; later toggles
        // animate through showWeekNumbersView and hideWeekNumbersView.
        if (showWeekNumbers) {
            weekNumberView.setVisibility(View.VISIBLE);
            weekNumberTopView.setVisibility(View.VISIBLE);
        } else {
            weekNumberTopView.setVisibility(View.GONE);
            weekNumberView.setVisibility(View.GONE);
        }

        weekNumberView.setColours();
        weekNumberTopView.setColours();
        nameBar.setColours();

        calView.setCalendarEventListener(this);
        calView.setColours();
        calView.setShowLabels(showLabels);
        // Shift times are drawn in cells only when pro features are active.
        calView.setShowTimes(proFeaturesActivated());

        setTitleButtons();

        labelPicker = findViewById(R.id.labelPickerHorizontal);
        labelPicker.setShowAddLabel(true);
        labelPicker.setLabelEventListener(this);

        matchNext = findViewById(R.id.mainMatchNext);
        matchNext.setOnClickListener(this);
        matchPrev = findViewById(R.id.mainMatchPrev);
        matchPrev.setOnClickListener(this);
        matchAccept = findViewById(R.id.mainMatchAccept);
        matchAccept.setOnClickListener(this);

        calView.setPayDaySymbol(payDaySymbol);
        adLayout = findViewById(R.id.adLayout);

        // Ads are set up only when pro features are not active; otherwise the ad area is removed
        // from layout entirely.
        if (proFeaturesActivated())
            adLayout.setVisibility(View.GONE);
        else {
            MobileAds.initialize(this);
            List<String> testDeviceIds = new ArrayList<>();
            // Device ids registered as test devices so ad requests from those devices are served
            // as test ads.
            testDeviceIds.add("BDFB80553D3C6418C8D1FB6364DD9505");
            testDeviceIds.add("F6CDAB9BC747702CC82DE75FAA1DBC02");
            testDeviceIds.add("D4960236B8BE662500C2AEFAF2879DAE");
            testDeviceIds.add("4301B855CBA68B88BD7F5995357C46C6");
            testDeviceIds.add("B7ECAAD7DB8E2FC16FEEF7EE4CD42CA8");
            MobileAds.setRequestConfiguration(MobileAds.getRequestConfiguration().toBuilder().setTestDeviceIds(testDeviceIds).build());
            AdRequest adRequest = new AdRequest.Builder().build();
            adView = new AdView(this);
            adLayout.addView(adView);
            adView.setAdUnitId(getString(R.string.adUnitId));
            // Both callbacks only record analytics events about the banner load.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    super.onAdFailedToLoad(error);
                    mFirebaseAnalytics.logEvent("main_ad_failed_load", null);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    mFirebaseAnalytics.logEvent("main_ad_loaded", null);
                }
            });
            // Reserves the banner height before the ad arrives so the layout does not jump when it
            // loads.
            AdSize adSize = getAdSize();
            adLayout.setMinimumHeight(adSize.getHeightInPixels(this));
            adView.setAdSize(adSize);
            adView.loadAd(adRequest);
            mFirebaseAnalytics.logEvent("main_ad_requested", null);
        }

        // compareFile defaults to an empty string in loadSettings, so blank is normalised to null
        // here and null thereafter means no compare calendar.
        if (compareFile.trim().equals("")) compareFile = null;

        // Dual view needs both an active pro unlock and a compare file; otherwise the grid and
        // loader work on the current calendar alone.
        if (proFeaturesActivated() && compareFile != null) {
            calView.setSingle(false);
            loadSingle = false;
        } else {
            calView.setSingle(true);
            loadSingle = true;
        }

        // With a cloud slot but automatic download off, the cloud icon is shown and both slots
        // report that the data came from the device.
        if (currentSlot > 0 || compareSlot > 0) {
            if (!autoCloud) {
                cloudInfo.setVisibility(View.VISIBLE);
                currentCloudInfo.setMessage(getString(R.string.main_loadedFromDevice));
                compareCloudInfo.setMessage(getString(R.string.main_loadedFromDevice));
            }
        }

        // Runs after all views exist because loadComplete updates the grid, label picker, title
        // and fragment.
        initialLoad();

        // A true result blocks every later saveData call for the life of this activity.
        memoryCritical = checkAvailableMemory();

        // Queries billing only when pro is not already recorded, so a restored purchase can unlock
        // features.
        if (!proFeaturesActivated()) {
            checkPurchases();
        }

    }

    /**
     * Adds the events fragment only when the layout contains its container; with no container the
     * fragment methods below find nothing and do nothing.
     */
    private void loadFragment() {

        View view = findViewById(R.id.mainFragmentContainer);
        if (view == null) return;

        Bundle bundle = new Bundle();
        bundle.putBoolean("is24hour", is24hour);
        bundle.putBoolean("eventsEnabled", !classicView);

        getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true)
                .add(R.id.mainFragmentContainer, EventsFragment.class, bundle)
                .commit();

    }

    private void updateFragment() {

        // The container holds only EventsFragment, so the cast is safe as long as loadFragment is
        // the only thing adding to it.
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
        if (frag != null) {
            ((EventsFragment) frag).update(is24hour, !classicView);
        }

    }

    /**
     * Resets both the fragment and the stored events paging back to their initial values after a
     * calendar switch.
     */
    private void resetFragment() {

        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
        if (frag != null) {
            ((EventsFragment) frag).reset();
        }

        eventsShowAmount = 20;
        eventsStartPos = -999;

    }

    @Override
    public void fragmentEventPicked(int year, int month, int date, int position, int start) {

        mFirebaseAnalytics.logEvent("main_event_chosen_from_events_fragment", null);
        moveCalendarToDate(year, month, date);

    }

    /**
     * Builds an adaptive banner width in dp from the screen width; for example 1080 px at density
     * 2.625 gives 411 dp, and in tablet mode the width is first cut to a third minus the landscape
     * margin.
     */
    private AdSize getAdSize() {

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;

        if (Utils.tabletMode(this)) {
            widthPixels = (widthPixels / 3) - getResources().getDimension(R.dimen.landscapeAdMargin);
        }

        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);

    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        mFirebaseAnalytics.logEvent("main_on_purchase_updated_called", null);
    }

    /**
     * Connects to the billing service asynchronously; checkIfPurchased runs only after setup
     * reports OK, and a disconnect is ignored.
     */
    private void checkPurchases() {

        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                Utils.log("SetupBilling complete: " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    checkIfPurchased();
                }

            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });

    }

    /**
     * Scans in-app purchases for the remove_ads_1 product in PURCHASED state; the first match
     * unlocks pro permanently, shows a toast and closes the billing connection, while any other
     * result leaves features locked.
     */
    private void checkIfPurchased() {

        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        List<Purchase> purchases = purchasesResult.getPurchasesList();

        if (purchases != null) {
            if (purchases.size() > 0) {
                for (Purchase purchase : purchases) {
                    Utils.log("Purchase found: " + purchase.getSku());
                    Utils.log("Purchase state: " + purchase.getPurchaseState());
                    if (purchase.getSku().equals("remove_ads_1")) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            Toast.makeText(context, R.string.proFeatures_activated, Toast.LENGTH_SHORT).show();
                            mFirebaseAnalytics.logEvent("main_pro_features_unlocked_after_check", null);
                            unlockProFeatures(true);
                            billingClient.endConnection();
                            return;
                        }
                    }
                }
            }
        }

    }

    /**
     * If StatFs cannot be created the exception is recorded and memory is treated as not low, so
     * saving stays enabled.
     */
    private boolean checkAvailableMemory() {

        boolean lowMemory = false;
        File path = Environment.getDataDirectory();
        StatFs statFs;
        try {
            statFs = new StatFs(path.getPath());
        } catch (Exception e) {
            crashlytics.recordException(e);
            return false;
        }
        lowMemory = checkAvailableMemoryStat(statFs);
        if (lowMemory) {
            mFirebaseAnalytics.logEvent("main_low_memory_warning", null);
            // Redundant with the value just tested; the result is still the checked value.
            lowMemory = true;
            Toast.makeText(this, R.string.error_memoryFull, Toast.LENGTH_LONG).show();
        }
        return lowMemory;

    }

    /**
     * Low means under 300 KB free on the data partition; for example 50 free blocks of 4096 bytes
     * give 204800 bytes, which is 200 KB and so counts as low.
     */
    private boolean checkAvailableMemoryStat(StatFs statFs) {

        long blockSize, availableSize;
        blockSize = statFs.getBlockSizeLong();
        availableSize = statFs.getAvailableBlocksLong() * blockSize;
        return (availableSize / 1024) < 300;

    }

    /**
     * Skips the service start when no widget of this provider is placed; on API 26 and above the
     * service must be started as a foreground service.
     */
    private void updateWidget() {

        if (!anyWidgetsActiveOnHomeScreen()) return;

        Intent intent = new Intent(this, ShiftCalWidgetService.class);
        intent.setAction(UPDATE_WIDGET);
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }

    }

    /**
     * True when the widget manager reports at least one instance of ShiftCalWidgetProvider; a null
     * or empty id array both mean none.
     */
    private boolean anyWidgetsActiveOnHomeScreen() {

        ComponentName thisWidget = new ComponentName(this, ShiftCalWidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        if (appWidgetIds != null) {
            if (appWidgetIds.length > 0) {
                return true;
            }
        }
        return false;

    }

    private void snack(String message) {

        mFirebaseAnalytics.logEvent("main_snack_called", null);

    }

    /**
     * After a failed cloud download of the current slot, loads with freshLoad and refresh set so a
     * new download is fetched; otherwise reads the local file with cloudCheck on, letting the
     * autoCloud setting veto the download.
     */
    private void initialLoad() {

        if (cloudDownloadFailed && currentSlot > 0) {
            loadCalendarData(true, true, true);
        } else {
            loadCalendarData(false, true, false, true);
        }

        // compareFile may have been changed since onCreate, so blank is normalised to null again
        // before deciding on a compare load.
        if (compareFile != null && compareFile.trim().equals(""))
            compareFile = null;
        // The compare calendar is loaded only with pro features, from either a local file or a
        // cloud slot.
        if (proFeaturesActivated())
            if (compareFile != null || compareSlot > 0) {
                loadCalendarData(false, false, false, true);
                calView.setSingle(false);
            }

        // A failed upload stored by an earlier Saver is reported once the data is loaded.
        if (cloudUploadFailed)
            cloudUploadFailed();

    }

    /**
     * Dialog shown when the last upload failed; cancel clears the persisted flag, while retry
     * marks data dirty and saves again, which uploads again for cloud slots.
     */
    private void cloudUploadFailed() {

        updateCloudInfo();

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.create();
        adb.setTitle(getString(R.string.error_cloudUpload));
        adb.setMessage(getString(R.string.error_cloudUploadMessage));
        adb.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int arg1) {
                mFirebaseAnalytics.logEvent("main_cloud_upload_failed_cancel_pressed", null);
                cloudUploadFailed = false;
                SharedPreferences.Editor editor = getSharedPreferences("shiftCalSettings", 0).edit();
                editor.putBoolean("cloudUploadFailed", cloudUploadFailed);
                editor.commit();
            }
        });

        adb.setNeutralButton(getString(R.string.common_retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int arg1) {
                mFirebaseAnalytics.logEvent("main_cloud_upload_failed_retry_pressed", null);
                Toast.makeText(context, R.string.common_retrying, Toast.LENGTH_SHORT).show();
                saveRequired = true;
                saveData();
            }
        });

        adb.show();
    }

    /**
     * Clears the upload failure flag in memory and preferences; used when the current calendar is
     * reloaded so the stale failure no longer blocks downloads.
     */
    public void removeCloudUploadFailed() {
        cloudUploadFailed = false;
        SharedPreferences.Editor editor = getSharedPreferences("shiftCalSettings", 0).edit();
        editor.putBoolean("cloudUploadFailed", cloudUploadFailed);
        editor.commit();
    }

    /**
     * Called by Loader.onPostExecute for both current and compare loads; it recomputes alarms from
     * the new holder contents, reports failures, then redraws the grid and data bar at the chosen
     * date.
     */
    public void loadComplete(boolean getCurrent, boolean success, String problem) {

        // Alarms are recomputed first so they reflect the freshly loaded labels and events, then
        // written to preferences.
        getNextLabelAlarm();
        getNextEventAlarm();
        saveAlarms();
        if (!success) {
            // loadStatus 3 means no calendar has been chosen, which goes to the chooser instead of
            // an error dialog.
            if (loadStatus == 3) {
                startChooseCalendar();
            } else {
                loadFailed(problem);
            }
        } else if (firstStart) {
            firstStart = false;
        }

        if (success && getCurrent && currentSlot == 0) {
            snack(getString(R.string.common_account) + ": " + getString(R.string.common_device) + "\n" + getString(R.string.common_calendar) + ": " + removeSuffix(currentFile));
        }

        labelPicker.useData();

        // With no date chosen yet, the displayed date becomes the chosen one before the grid is
        // redrawn.
        if (chosenYear == 0) {
            chosenYear = curYear;
            chosenMonth = curMonth;
            chosenDate = curDate;
        }

        curYear = chosenYear;
        curMonth = chosenMonth;
        curDate = chosenDate;

        currentCal.set(curYear, curMonth, curDate);
        newDate(chosenYear, chosenMonth, chosenDate);

        calView.cancelSelection();
        calView.dataChanged(chosenYear, chosenMonth);
        calView.selectDate(chosenYear, chosenMonth, chosenDate);
        calView.updateWeekNumberView(weekNumberView);

        setTitleButtons();

        updateFragment();

        // Undo entries refer to label ids of data that has just been replaced, so the stack is
        // emptied after every load.
        undoButton.setVisibility(View.GONE);
        undoList.clear();

    }

    /**
     * Hands the chooser the current file names, slots and owners so it can mark the active
     * calendars; its result is handled under requestCodeChooseCalendarActivity.
     */
    private void startChooseCalendar() {

        Intent intent = new Intent(MainActivityO.this, ChooseCalendarActivity.class);
        intent.putExtra("currentFile", currentFile);
        intent.putExtra("compareFile", compareFile);
        intent.putExtra("external", external);
        intent.putExtra("pro", proFeaturesActivated());
        intent.putExtra("loadStatus", loadStatus);
        intent.putExtra("currentSlot", currentSlot);
        intent.putExtra("compareSlot", compareSlot);
        intent.putExtra("currentOwner", currentOwner);
        intent.putExtra("compareOwner", compareOwner);
        startActivityForResult(intent, requestCodeChooseCalendarActivity);

    }

    /**
     * Not cancelable, so after a failed first download the user must retry, which repeats a fresh
     * cloud load, or pick another calendar.
     */
    private void cloudProblemMessage() {

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.create();
        adb.setCancelable(false);
        adb.setTitle(getString(R.string.error_downloadFail));
        adb.setMessage(getString(R.string.error_downloadFailMessage));

        adb.setNeutralButton(getString(R.string.common_retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int arg1) {
                mFirebaseAnalytics.logEvent("main_cloud_download_failed_retry_pressed", null);
                loadCalendarData(true, true, true);
            }
        });

        adb.setPositiveButton(getString(R.string.common_choose), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int arg1) {
                mFirebaseAnalytics.logEvent("main_cloud_download_fail_choose_pressed", null);
                startChooseCalendar();
            }
        });

        adb.show();

    }

    /**
     * Shows the stage text held in problem plus the generic message; retry reruns initialLoad, and
     * choose opens the calendar chooser.
     */
    private void loadFailed(String problem) {

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.create();
        adb.setCancelable(false);
        adb.setTitle(getString(R.string.error_loadFail));
        adb.setMessage(problem + "\n" + getString(R.string.error_downloadFailMessage));

        adb.setNeutralButton(getString(R.string.common_retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int arg1) {
                mFirebaseAnalytics.logEvent("main_load_failed_retry_pressed", null);
                initialLoad();
            }
        });

        adb.setPositiveButton(getString(R.string.common_choose), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int arg1) {
                mFirebaseAnalytics.logEvent("main_load_failed_choose_pressed", null);
                startChooseCalendar();
            }
        });

        adb.show();

    }

    /**
     * Called by the calendar view once it is ready; it shows the current month, selects the date
     * and recomputes the scale factor from the measured height.
     */
    @Override
    public void calendarReady() {
        calView.setCalendar(curYear, curMonth);
        calView.selectDate(curYear, curMonth, curDate);
        calView.updateWeekNumberView(weekNumberView);
        forceCalViewFactorRecalculation();
    }

    /**
     * Passes the view the ratio between its full height and its height with the label bar open;
     * with a 1000 px view and a 200 px bar this is 1200/1000 = 1.2 when a bar is showing, since
     * the bar height is added back first, and 1000/800 = 1.25 when none is.
     */
    private void forceCalViewFactorRecalculation() {

        float height = getResources().getDimension(R.dimen.popupview_height);
        float calHeight = calView.getHeight();
        if (layout.getVisibility() == View.VISIBLE || unlocker.getVisibility() == View.VISIBLE)
            calHeight += height;
        float factor = calHeight / (calHeight - height);
        calView.forceFactorRecalculation(factor);

    }

    /**
     * Reads a calendar file into the shared holders. Despite the task-style method names, run
     * executes every step synchronously on the calling thread.
     */
    private class Loader {

        boolean getCurrent = false;
        boolean freshLoad = true;
        boolean refresh = false;
        boolean cloudRequired = false;

        /**
         * fresh marks a first download for the current calendar, current chooses the current or
         * compare file, cloud asks for a cloud download afterwards, and refresh forces that
         * download.
         */
        public Loader(boolean fresh, boolean current, boolean cloud, boolean refresh) {
            getCurrent = current;
            freshLoad = fresh;
            this.refresh = refresh;
            cloudRequired = cloud;
        }

        private void run() {
            onPreExecute();
            onPostExecute(doInBackground());
        }

        private void onPreExecute() {
            loadStatus = 0;
        }

        /**
         * Returns true with the holders untouched when a forced cloud reload is pending, since
         * onPostExecute will fetch and load the cloud copy instead.
         */
        private boolean doInBackground() {

            if (cloudRequired && refresh) return true;
            // Waits until no save holds OverWatch.saving, so the file is not read during
            // replacement.
            while (OverWatch.saving) {
            }
            if (currentFile.endsWith(defaultFile)) {
                loadStatus = 3;
                return false;
            }
            problem = "";

            InputStream inputStream = null;
            try {
                File calDir;
                File file;

                DataInputStream dataInputStream;

                // Cloud calendars are read from the non-local directory as cloudN.shft, for
                // example cloud3.shft for slot 3; local calendars use currentFile in the local
                // directory.
                if (getCurrent) {
                    String calFile;

                    if (currentSlot > 0) {
                        calFile = "cloud" + currentSlot + ".shft";
                        calDir = getDir(false);
                    } else {
                        calFile = currentFile;
                        calDir = getDir(true);
                    }
                    // problem records the stage reached, so an IOException message names the step
                    // that failed, such as Labels IOException.
                    problem = "New File";
                    file = new File(calDir, calFile);
                    problem = "New FileInputStream";
                    inputStream = new FileInputStream(file);
                    problem = "New GZIPInputStream";
                    inputStream = new GZIPInputStream(inputStream, 65536);
                    problem = "New DataInputStream";
                    dataInputStream = new DataInputStream(inputStream);
                    int fileVersion, version;
                    problem = "din.read()";
                    // Files start with two header bytes, a file version that must be 0 and a data
                    // version of 0 to 2, matching what Saver writes; a first byte of -1 means the
                    // stream ended at once.
                    fileVersion = dataInputStream.read();
                    version = dataInputStream.read();
                    if (fileVersion == -1) {
                        loadStatus = 2;
                        return false;
                    }
                    if (fileVersion != 0 || version < 0 || version > 2) {
                        problem = "Wrong File Version";
                        mFirebaseAnalytics.logEvent("main_wrong_file_version", null);
                        loadStatus = 2;
                        return false;
                    }

                    // The section order of labels, date info, events and shifts must match Saver's
                    // write order, since each holder reads from the same stream position.
                    problem = "Labels";
                    labelHolder.loadData(dataInputStream, version);
                    problem = "dateInfo";
                    dateHolder.loadData(dataInputStream, version);
                    problem = "events";
                    eventHolder.loadData(dataInputStream, version);
                    problem = "shifts";
                    shiftHolder.loadData(dataInputStream, version);
                } else {
                    // Compare calendars come from compN.shft for cloud slots or compareFile
                    // locally; only labels, date labels and events are read, with no shifts.
                    if (compareSlot > 0) {
                        calDir = getDir(false);
                        file = new File(calDir, "comp" + compareSlot + ".shft");
                    } else {
                        calDir = getDir(true);
                        file = new File(calDir, compareFile);
                    }

                    inputStream = new FileInputStream(file);
                    inputStream = new GZIPInputStream(inputStream, 65536);
                    dataInputStream = new DataInputStream(inputStream);
                    int fileVersion, version;
                    fileVersion = dataInputStream.read();
                    version = dataInputStream.read();
                    if (fileVersion != 0 || version < 0 || version > 2) {
                        problem = "Wrong File Version";
                        mFirebaseAnalytics.logEvent("main_wrong_file_version", null);
                        loadStatus = 2;
                        return false;
                    }

                    // Compare labels go into the second label holder, which updateDataBar uses to
                    // describe the compare label of a date.
                    LabelHolder labelHolder = LabelHolder.getHolder2();
                    labelHolder.loadData(dataInputStream, version);
                    problem = "dateInfo";
                    // Old compare labels are cleared before the new ones are merged into the
                    // shared date records.
                    dateHolder.clearCompare();

                    dateHolder.compareData(dataInputStream, version);
                    problem = "Compare Events";
                    eventHolder.loadData(dataInputStream, version, true);
                }

                dataInputStream.close();
                // Rebuilds the event lookup after either kind of load so current and compare
                // events are both indexed.
                eventHolder.createMap();


            } catch (FileNotFoundException e) {
                crashlytics.recordException(e);
                problem = "File Not Found";
                loadStatus = 1;
                return false;
            } catch (IOException e) {
                crashlytics.recordException(e);
                problem += " IOException";
                loadStatus = 2;
                return false;
            } finally {
                if (inputStream != null)
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        crashlytics.recordException(e);
                    }
            }

            return true;

        }

        private void onPostExecute(boolean success) {

            // A failure with no status recorded is reported as an IO problem.
            if (!success) if (loadStatus == 0) loadStatus = 2;

            progressBar.setVisibility(View.INVISIBLE);
            OverWatch.running = true;
            loadComplete(getCurrent, success, problem);

            // While an upload failure is pending no download starts, so the local file holding
            // unsent changes is not replaced by the cloud copy.
            if (cloudUploadFailed) return;
            // The cloud copy is fetched after the local file was shown; only the current calendar
            // passes freshLoad, which blocks edits and raises the blocking error dialog if the
            // download fails.
            if (cloudRequired) {
                if (getCurrent) {
                    new GetCalendar(freshLoad, true, refresh).execute();
                } else new GetCalendar(false, false, refresh).execute();
            }

        }

    }

    /**
     * Shorthand with freshLoad false, used by the retry button of the cloud problem dialog.
     */
    private void loadCalendarData(boolean getCurrent, boolean refresh) {
        loadCalendarData(false, getCurrent, refresh);
    }

    private void loadCalendarData(boolean freshLoad, boolean getCurrent, boolean refresh) {
        loadCalendarData(freshLoad, getCurrent, refresh, false);
    }

    /**
     * Needs a cloud download only when the requested side uses a cloud slot; with cloudCheck set,
     * a disabled autoCloud setting cancels the download and the local copy is used alone.
     */
    private void loadCalendarData(boolean freshLoad, boolean getCurrent, boolean refresh, boolean cloudCheck) {

        boolean cloudRequired = false;

        if (getCurrent) if (currentSlot > 0) cloudRequired = true;
        if (!getCurrent) if (compareSlot > 0) cloudRequired = true;
        if (cloudCheck)
            if (!autoCloud)
                cloudRequired = false;
        new Loader(freshLoad, getCurrent, cloudRequired, refresh).run();
    }

    @Override
    protected void onPause() {

        // Ad view calls are guarded because no ad view is created when pro features are active.
        if (adView != null) adView.pause();
        super.onPause();

    }

    @Override
    protected void onResume() {

        super.onResume();
        if (adView != null) adView.resume();
        // Returning to the screen refreshes the alarm icon and reschedules the label alarm, as
        // notification permissions may have changed meanwhile.
        updateAlarmIcon(true);

    }

    @Override
    protected void onStop() {

        if (!correctOrientation) {
            super.onStop();
            return;
        }
        // Settings changed by toggles such as the master alarm are written here rather than at the
        // toggle.
        if (saveSettingsRequired) saveSettings();

        // Widget, label alarm and data file are brought up to date every time the screen stops.
        updateWidget();
        getNextLabelAlarm();

        saveData();
        super.onStop();

    }

    /**
     * Skips saving when storage is low, when a cloud calendar failed to download, or when the file
     * name is .fail; otherwise writes only if saveRequired was set by an edit.
     */
    private void saveData() {

        if (memoryCritical) return;
        if (currentSlot > 0)
            if (cloudDownloadFailed) return;
        if (currentFile.equals(".fail")) return;

        if (saveRequired) {
            // Calendars owned by another account are read-only, so pending changes are dropped
            // instead of saved.
            if (currentOwner != null) {
                saveRequired = false;
                return;
            }

            // After a failed cloud reload the local data may be stale, so changes are dropped
            // rather than saved and uploaded over the cloud copy.
            if (currentSlot > 0)
                if (cloudReloadProblem) {
                    saveRequired = false;
                    return;
                }

            // Set before execute so onBackPressed, which checks saving right after this call, sees
            // the save in progress.
            saving = true;
            new Saver(1).execute();
            saveRequired = false;
        }

    }

    /**
     * Writes the holders to a temp file on a background thread, renames it over the calendar file,
     * then uploads it for owned cloud slots; the result drives an error toast and a deferred
     * finish.
     */
    private class Saver extends AsyncTask<Void, Void, Boolean> {

        String problem = "";
        CloudResponse cloudResponse = new CloudResponse();
        int numberOfSaves = 1;

        public Saver(int numberOfSaves) {
            this.numberOfSaves = numberOfSaves;
        }

        @Override
        protected void onPreExecute() {

            // Both flags are raised before the background work so loaders and onDestroy wait for
            // the write to end.
            saving = true;
            OverWatch.saving = true;
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            problem = "Test";

            problem = "Start";

            File calDir;
            File tempFile;
            File calFile;

            // Writes go to tempCalData in the same directory as the target so the rename in
            // doInBackground stays within one directory.
            if (currentSlot == 0) {
                calDir = getDir(true);
                tempFile = new File(calDir, "tempCalData");
                calFile = new File(calDir, currentFile);
            } else {
                calDir = getDir(false);
                tempFile = new File(calDir, "tempCalData");
                calFile = new File(calDir, "cloud" + currentSlot + ".shft");
            }

            DataOutputStream dataOutputStream = null;
            FileOutputStream fos = null;

            try {
                problem = "New file output tempFile";
                fos = new FileOutputStream(tempFile);

                problem = "New GZIP output fos";
                GZIPOutputStream gzipOutputStream = new GZIPOutputStream(fos, 65536);

                problem = "labels";
                dataOutputStream = new DataOutputStream(gzipOutputStream);
                // Header byte 0 then data version 2 or 1 depending on the saveAsV2 setting; Loader
                // rejects any other combination.
                dataOutputStream.write(0);
                if (saveAsV2)
                    dataOutputStream.write(2);
                else
                    dataOutputStream.write(1); //File format version
                labelHolder.saveData(dataOutputStream, saveAsV2);

                problem = "dateInfo";

                // Date records are tidied before writing, and every holder is told whether to use
                // the version 2 format.
                dateHolder.tidy();
                dateHolder.saveData(dataOutputStream, saveAsV2);
                problem = "Events";
                eventHolder.saveData(dataOutputStream, saveAsV2);
                problem = "Shifts";
                shiftHolder.saveData(dataOutputStream, saveAsV2);

            } catch (FileNotFoundException e) {
                crashlytics.recordException(e);
                OverWatch.saving = false;
                saving = false;
                return false;
            } catch (IOException e) {
                crashlytics.recordException(e);
                OverWatch.saving = false;
                saving = false;
                return false;
            } finally {
                // Closing the outermost stream closes the chain and finishes the gzip data; if the
                // data stream was never built only the file stream is closed, and a close failure
                // returns false before the rename.
                try {
                    if (dataOutputStream != null)
                        dataOutputStream.close();
                    else if (fos != null)
                        fos.close();
                } catch (IOException e) {
                    crashlytics.recordException(e);
                    problem = "Close";
                    OverWatch.saving = false;
                    saving = false;
                    return false;
                }
            }

            // Only a fully written temp file replaces the calendar file; a failed rename leaves
            // the old file and reports that data was not saved.
            boolean success = tempFile.renameTo(calFile);
            if (!success) {
                problem = getString(R.string.error_dataNotSaved);
            }

            if (currentOwner == null) //Dont save shared calendars for those that dont own
                if (currentSlot > 0)
                    if (success) {
                        // Uploads the file just renamed, so the cloud receives exactly the saved
                        // bytes; any response other than 200 turns the save into a failure with
                        // the server message.
                        cloudResponse = sendToCloud(calFile);
                        if (cloudResponse.getResponseCode() != 200) {
                            problem = getString(R.string.error_cloudUploadProblem) + ": " + cloudResponse.getResponseMessage();
                            success = false;
                        }
                    }
            OverWatch.saving = false;
            saving = false;
            return success; //Return false if not exported / copied to cloud

        }

        /**
         * Sends the saved file base64 encoded with token, slot, modified time and name;
         * cloudUploadFailed is set true first and cleared only on a 200 reply, so every early
         * return leaves it true.
         */
        private CloudResponse sendToCloud(File calFile) {

            cloudResponse.setResponseCode(0);
            cloudUploadFailed = true;

            if (currentUser == null) {
                cloudResponse.setResponseMessage(getString(R.string.error_noAccount));
                return cloudResponse;
            }

            if (!Utils.isNetworkAvailable(context)) {
                cloudResponse.setResponseMessage(getString(R.string.error_noNetwork));
                return cloudResponse;
            }

            // Utils.obtainToken is expected to fill tokenHolder; a null token afterwards aborts
            // the upload with a no token message.
            Utils.obtainToken(activity, currentUser);

            if (tokenHolder.getToken() == null) {
                cloudResponse.setResponseMessage(getString(R.string.error_noToken));
                return cloudResponse;
            }

            InputStream inputStream = null;
            byte[] buff;
            String encodedData;
            long lastModified = 0;

            if (calFile.exists()) lastModified = calFile.lastModified();
            try {
                inputStream = new FileInputStream(calFile);
                inputStream = new DataInputStream(inputStream);
                // The whole file is read into one array sized from its length before encoding.
                buff = new byte[(int) calFile.length()];


                ((DataInputStream) inputStream).readFully(buff);


                // Base64 encode for upload
                encodedData = Base64.encodeToString(buff, Base64.NO_WRAP);

            } catch (FileNotFoundException e) {
                crashlytics.recordException(e);
                cloudResponse.setResponseMessage(getString(R.string.error_fileNotFound));
                return cloudResponse;
            } catch (IOException e) {
                crashlytics.recordException(e);
                cloudResponse.setResponseMessage(getString(R.string.error_failed));
                return cloudResponse;
            } finally {
                if (inputStream != null)
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        crashlytics.recordException(e);
                        e.printStackTrace();
                    }

            }
            ArrayList<QueryData> queryData = new ArrayList<>();
            queryData.add(new QueryData("token", tokenHolder.getToken()));
            queryData.add(new QueryData("data", "" + encodedData));
            queryData.add(new QueryData("slot", currentSlot + ""));
            queryData.add(new QueryData("modified", lastModified + ""));
            queryData.add(new QueryData("name", removeSuffix(currentFile).toString()));
            cloudResponse = Utils.cloudRequest("https://shiftcalx.appspot.com/sendcalendar2", queryData);
            if (cloudResponse.getResponseCode() != 200) {
                return cloudResponse;
            }
            cloudUploadFailed = false;
            return cloudResponse;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            // The failure toast shows the stage or server message held in problem.
            if (!success) Toast.makeText(context, problem, Toast.LENGTH_LONG).show();

            SharedPreferences settings = getSharedPreferences("shiftCalSettings", 0);
            SharedPreferences.Editor editor = settings.edit();
            // The upload result is persisted so the next start can show the upload failed dialog
            // through initialLoad.
            editor.putBoolean("cloudUploadFailed", cloudUploadFailed);
            editor.commit();
            super.onPostExecute(success);

            // The progress bar stays up if another save began meanwhile.
            if (!saving) progressBar.setVisibility(View.INVISIBLE);
            if (finishRequired) {
                finish();
            }

        }

    }

    @Override
    protected void onDestroy() {

        if (!correctOrientation) {
            super.onDestroy();
            return;
        }
        // Spins until a running save completes so the views and holders below are not released
        // during a write.
        while (saving) {
            // Waiting for a save to complete
        }

        super.onDestroy();
        if (adView != null) adView.destroy();
        eventDataBar.releaseResources();
        shiftHolder.releaseResources();
        calView.releaseResources();
        // Requests collection after the views and holders have released their resources.
        System.gc();

    }

    /**
     * Adds three default labels with ids 1 to 3, but only when the holder is empty, so an existing
     * label set is never overwritten.
     */
    private void createLabels() {

        if (labelHolder.getCount() > 0) return;

        labelHolder.clear();

        for (int i = 0; i < 3; i++) {
            LabelData labelData = new LabelData();

            labelData.setId(i + 1);
            if (i == 0) {
                labelData.setLabel(getString(R.string.label_default1));
                labelData.setDescription(getString(R.string.label_defaultDesc1));
                labelData.setColour(Color.rgb(100, 100, 255));
                labelData.setStartTime(8, 0);
                labelData.setFinishTime(20, 0);
                labelData.setAlarmTime(7, 0);
                labelData.setAlarm(false);
                labelData.setHours(12, 0);
            }
            if (i == 1) {
                labelData.setLabel(getString(R.string.label_default2));
                labelData.setDescription(getString(R.string.label_defaultDesc2));
                labelData.setColour(Color.RED);
                labelData.setStartTime(20, 0);
                // Starts at 20:00 and finishes at 08:00, an overnight label still counted as 12
                // hours.
                labelData.setFinishTime(8, 0);
                labelData.setAlarmTime(19, 0);
                labelData.setAlarm(false);
                labelData.setHours(12, 0);
            }
            if (i == 2) {
                labelData.setLabel(getString(R.string.label_default3));
                labelData.setDescription(getString(R.string.label_default3));
                labelData.setColour(Color.GREEN);
                labelData.setStartTime(0, 0);
                labelData.setFinishTime(0, 0);
                labelData.setAlarmTime(0, 0);
                labelData.setAlarm(false);
                labelData.setHours(0, 0);
            }
            labelHolder.addLabel(labelData);
        }

    }

    /**
     * Menu items are shown by state: lock only while editing is unlocked, match only in dual view
     * with pro, the pro offer only without pro, and labels, shifts and payday only for calendars
     * this user owns.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);

        MenuItem item = menu.findItem(R.id.menuLock);
        if (lockEnabled)
            item.setVisible(!editLocked);
        else item.setVisible(false);

        item = menu.findItem(R.id.menuMatch);
        item.setVisible(false);
        if (!loadSingle)
            item.setVisible(proFeaturesActivated());

        item = menu.findItem(R.id.menuProFeatures);
        if (proFeaturesActivated())
            item.setVisible(false);

        item = menu.findItem(R.id.menuAlarms);
        // Alarm settings appear when pro label alarms are active or when event notifications are
        // turned off.
        item.setVisible(((proFeaturesActivated() && masterAlarmActive)) || !notifyEvent);

        item = menu.findItem(R.id.menuCount);
        item.setVisible(proFeaturesActivated());

        item = menu.findItem(R.id.menuEmail);
        item.setVisible(proFeaturesActivated());

        item = menu.findItem(R.id.menuLabels);
        item.setVisible(currentOwner == null);

        item = menu.findItem(R.id.menuShifts);
        item.setVisible(currentOwner == null);

        item = menu.findItem(R.id.menuPayday);
        item.setVisible(currentOwner == null);

    }

    /**
     * Pro state comes only from the stored purchase flag; the trial fields do not enter this
     * check.
     */
    private boolean proFeaturesActivated() {
        if (proFeaturesPurchased) return true;
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The hardware menu key opens the same context menu as the menu button.
        menuButton.performLongClick();
        invalidateOptionsMenu();
        return true;
    }

    /**
     * While a fresh cloud download has edits disabled, every item shows the busy message and no
     * action is taken.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        if (disableChanges) {
            showBusyMessage();
            return super.onContextItemSelected(item);
        }

        if (item.getItemId() == R.id.menuEmail) {
            Intent intent = new Intent(this, EmailCalendarActivity.class);
            intent.putExtra("showNextPrev", showNextPrev);
            intent.putExtra("firstDay", firstDay);
            intent.putExtra("Year", curYear);
            intent.putExtra("Month", curMonth);
            intent.putExtra("payDaySymbol", payDaySymbol);
            intent.putExtra("showLabels", showLabels);
            intent.putExtra("classicView", classicView);
            intent.putExtra("is24hour", is24hour);
            startActivity(intent);
        }
        if (item.getItemId() == R.id.menuProFeatures) {
            Intent intent = new Intent(this, ProFeaturesActivity.class);
            startActivityForResult(intent, requestCodeProFeatures);
        }
        if (item.getItemId() == R.id.menuMatch) {
            closeLabelBar();
            Intent intent = new Intent(this, MatchActivity.class);
            startActivityForResult(intent, requestCodeMatchActivity);
        }
        if (item.getItemId() == R.id.menuTutorial) {
            Intent intent = new Intent(this, TutorialActivity.class);
            startActivity(intent);
        }

        if (item.getItemId() == R.id.menuAlarms) {
            Intent intent = new Intent(this, AlarmSettings.class);
            intent.putExtra("showEvent", !notifyEvent);
            intent.putExtra("showAlarm", proFeaturesActivated() && masterAlarmActive);
            intent.putExtra("useSetAlarmClock", useSetAlarmClock);
            startActivityForResult(intent, requestCodeAlarmSettingsActivity);
            return true;
        }

        // Count and payday receive the selection range when one exists, otherwise the chosen date
        // with hasEnd false.
        if (item.getItemId() == R.id.menuCount) {
            Intent intent = new Intent(this, CountActivity.class);
            if (selected) {
                intent.putExtra("startYear", selStartYear);
                intent.putExtra("startMonth", selStartMonth);
                intent.putExtra("startDate", selStartDate);
                intent.putExtra("endYear", selEndYear);
                intent.putExtra("endMonth", selEndMonth);
                intent.putExtra("endDate", selEndDate);
                intent.putExtra("hasEnd", true);
            } else {
                intent.putExtra("startYear", chosenYear);
                intent.putExtra("startMonth", chosenMonth);
                intent.putExtra("startDate", chosenDate);
                intent.putExtra("hasEnd", false);
            }
            startActivity(intent);
        }

        if (item.getItemId() == R.id.menuPayday) {
            Intent intent = new Intent(this, PaydayActivity.class);
            if (selected) {
                intent.putExtra("startYear", selStartYear);
                intent.putExtra("startMonth", selStartMonth);
                intent.putExtra("startDate", selStartDate);
                intent.putExtra("endYear", selEndYear);
                intent.putExtra("endMonth", selEndMonth);
                intent.putExtra("endDate", selEndDate);
                intent.putExtra("hasEnd", true);
            } else {
                intent.putExtra("startYear", chosenYear);
                intent.putExtra("startMonth", chosenMonth);
                intent.putExtra("startDate", chosenDate);
                intent.putExtra("hasEnd", false);
            }
            startActivityForResult(intent, requestCodePaydayActivity);
        }

        if (item.getItemId() == R.id.menuCalendarSettings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.putExtra("firstDay", firstDay);
            intent.putExtra("payDaySymbol", payDaySymbol);
            intent.putExtra("notifyEvent", notifyEvent);
            intent.putExtra("is24hour", is24hour);
            intent.putExtra("showNextPrev", showNextPrev);
            intent.putExtra("classicView", classicView);
            intent.putExtra("lockEnabled", lockEnabled);
            intent.putExtra("showInfo", showInfo);
            intent.putExtra("showLabels", showLabels);
            intent.putExtra("showWeekNumbers", showWeekNumbers);
            intent.putExtra("saveAsV2", saveAsV2);
            intent.putExtra("analyticsEnabled", analyticsEnabled);

            startActivityForResult(intent, requestCodeSettingsActivity);
            return true;
        }

        // The events list starts from today's date, not the chosen date, and resumes at the stored
        // paging position.
        if (item.getItemId() == R.id.menuEvents) {
            Intent intent = new Intent(this, EventsActivity.class);
            int y = todayCal.get(Calendar.YEAR);
            int m = todayCal.get(Calendar.MONTH);
            int d = todayCal.get(Calendar.DATE);
            intent.putExtra("year", y);
            intent.putExtra("month", m);
            intent.putExtra("date", d);
            intent.putExtra("is24hour", is24hour);
            intent.putExtra("eventsEnabled", !classicView);
            intent.putExtra("showAmount", eventsShowAmount);
            intent.putExtra("startPos", eventsStartPos);
            startActivityForResult(intent, requestCodeEventsActivity);

            return true;
        }

        if (item.getItemId() == R.id.menuChooseCalendar) {
            startChooseCalendar();
            return true;
        }

        // Relocks editing and, if the label bar is open, slides it away and restores the grid
        // height.
        if (item.getItemId() == R.id.menuLock) {
            mFirebaseAnalytics.logEvent("main_lock_pressed", null);
            editLocked = true;
            unlocker.reset();

            if (layout.getVisibility() == View.VISIBLE) {
                expandCalView();
                layout.startAnimation(animDepart);
                layout.setVisibility(View.GONE);
                showHideLabels.startAnimation(animRotateUp);
            }
            return true;
        }
        if (item.getItemId() == R.id.menuLabels) {
            Intent intent = new Intent(this, LabelActivity.class);
            intent.putExtra("pro", proFeaturesActivated());
            intent.putExtra("is24hour", is24hour);
            startActivityForResult(intent, requestCodeLabelActivity);
            return true;
        }
        if (item.getItemId() == R.id.menuShifts) {
            Intent intent = new Intent(this, ShiftActivity.class);
            intent.putExtra("proFeaturesActivated", proFeaturesActivated());
            intent.putExtra("is24hour", is24hour);
            startActivityForResult(intent, requestCodeShifts);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Uses onBackPressed to hide whichever of the label bar or unlock control is showing.
     */
    private void closeLabelBar() {
        if (layout.getVisibility() == View.VISIBLE || unlocker.getVisibility() == View.VISIBLE) {
            onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only API Q and above take the returned alarm clock choice; both alarms are then forced
        // to reschedule with it. The request returns here on all versions.
        if (resultCode == RESULT_OK && requestCode == requestCodeAlarmSettingsActivity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                useSetAlarmClock = data.getBooleanExtra("useSetAlarmClock", true);
                getNextLabelAlarm(true);
                getNextEventAlarm(true);
                saveSettings();
            }
            return;
        }

        // Records that the warning was seen, saves it and redraws the alarm icon without
        // rescheduling.
        if (resultCode == RESULT_OK && requestCode == requestCodeAlarmAndroid10Warning) {
            hasSeenAndroid10AlarmWarning = true;
            saveSettings();
            updateAlarmIcon(false);
            return;
        }

        if (resultCode == RESULT_OK && requestCode == requestCodeMatchActivity) {
            ArrayList<Integer> currentLabels = data.getIntegerArrayListExtra("currentLabels");
            ArrayList<Integer> compareLabels = data.getIntegerArrayListExtra("compareLabels");
            calculateMatches(currentLabels, compareLabels);
        }


        // A purchase unlocks permanently, while a reward unlocks a five minute trial through
        // unlockProFeatures(false).
        if (resultCode == RESULT_OK && requestCode == requestCodeProFeatures) {

            boolean unlocked = data.getBooleanExtra("proFeatures", false);
            if (unlocked) {
                unlockProFeatures(true);
            }

            boolean reward = data.getBooleanExtra("reward", false);
            if (reward) {
                unlockProFeatures(false);
            }

        }

        if (resultCode == RESULT_OK && requestCode == requestCodeCloudAccountActivity) {
            if (data.hasExtra("currentUser")) {
                currentUser = data.getStringExtra("currentUser");
                invalidateOptionsMenu();
            }
        }
        // Each setting is applied only when the screen returned it; afterwards the grid, week
        // numbers, name bar, data bar and fragment are all redrawn so any change becomes visible.
        if (resultCode == RESULT_OK && requestCode == requestCodeSettingsActivity) {
            if (data.hasExtra("payDaySymbol"))
                payDaySymbol = data.getCharExtra("payDaySymbol", '!');
            calView.setPayDaySymbol(payDaySymbol);

            if (data.hasExtra("showNextPrev"))
                showNextPrev = data.getBooleanExtra("showNextPrev", true);
            calView.setShowNextPrev(showNextPrev);

            if (data.hasExtra("showInfo"))
                showInfo = data.getBooleanExtra("showInfo", true);

            if (data.hasExtra("showLabels")) {
                showLabels = data.getBooleanExtra("showLabels", true);
                calView.setShowLabels(showLabels);
            }

            if (data.hasExtra("firstDay"))
                firstDay = data.getIntExtra("firstDay", 2);
            if (data.hasExtra("is24hour")) {
                is24hour = data.getBooleanExtra("is24hour", true);
                eventDataBar.set24hour(is24hour);
            }
            if (data.hasExtra("classicView")) {
                classicView = data.getBooleanExtra("classicView", false);
                if (classicView) {
                    eventDataBar.setVisibility(View.GONE);
                } else eventDataBar.setVisibility(View.VISIBLE);
                calView.setClassicView(classicView);
            }
            if (data.hasExtra("lockEnabled")) {
                lockEnabled = data.getBooleanExtra("lockEnabled", true);
                unlocker.reset();
                closeLabelBar();
                // editLocked follows the new lockEnabled value, so turning the lock off also
                // unlocks editing.
                editLocked = lockEnabled;
            }

            if (data.hasExtra("showWeekNumbers")) {
                showWeekNumbers = data.getBooleanExtra("showWeekNumbers", false);
                if (showWeekNumbers) {
                    showWeekNumbersView();
                } else hideWeekNumbersView();
            }

            if (data.hasExtra("saveAsV2")) {
                saveAsV2 = data.getBooleanExtra("saveAsV2", false);
            }

            if (data.hasExtra("analyticsEnabled")) {
                analyticsEnabled = data.getBooleanExtra("analyticsEnabled", true);
                mFirebaseAnalytics.setAnalyticsCollectionEnabled(analyticsEnabled);
                FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(analyticsEnabled);
            }

            forceCalViewFactorRecalculation();
            labelPicker.useData();
            calView.setColours();
            calView.setFirstDay(firstDay);
            calView.dataChanged(curYear, curMonth);
            calView.selectDate(curYear, curMonth, curDate);
            weekNumberTopView.setColours();
            weekNumberView.setColours();
            calView.updateWeekNumberView(weekNumberView);
            nameBar.setColours();
            nameBar.setFirstDay(firstDay);
            updateDataBar();
            updateFragment();
            // notifyEvent is always overwritten, falling back to whether the device runs API Q or
            // later when the extra is absent.
            notifyEvent = data.getBooleanExtra("notifyEvent", isAboveAndroid10);
            saveSettings();
        }

        // Changed shifts may change label alarms and cells, so alarms, picker and grid are
        // refreshed and a save is flagged.
        if (resultCode == RESULT_OK && requestCode == requestCodeShifts) {
            getNextLabelAlarm();
            labelPicker.useData();
            calView.refreshData();
            updateDataBar();
            saveRequired = true;
        }

        if (resultCode == RESULT_OK && requestCode == requestCodeChooseCalendarActivity) {
            // The token is dropped because the chosen calendar may belong to a different account.
            tokenHolder.setToken(null);
            String fromChoose = data.getStringExtra("currentFile");
            external = data.getBooleanExtra("external", false);
            boolean newCal = data.getBooleanExtra("newCal", false);
            currentSlot = data.getIntExtra("currentSlot", 0);
            compareSlot = data.getIntExtra("compareSlot", 0);

            currentUser = data.getStringExtra("currentUser");
            currentOwner = data.getStringExtra("currentOwner");
            compareOwner = data.getStringExtra("compareOwner");
            compareFile = data.getStringExtra("compareFile");
            boolean reloadCurrent = data.getBooleanExtra("reloadCurrent", false);
            boolean reloadCompare = data.getBooleanExtra("reloadCompare", false);
            // Reloading the current calendar discards its cloud status, the undo stack and any
            // pending upload failure.
            if (reloadCurrent) {
                currentCloudInfo.reset();
                undoButton.setVisibility(View.GONE);
                undoList.clear();
                removeCloudUploadFailed();
            }
            if (reloadCompare) {
                eventHolder.clearCompare();
                compareCloudInfo.reset();
            }

            if (currentSlot == 0 && compareSlot == 0)
                cloudInfo.setVisibility(View.GONE);

            currentFile = fromChoose;
            // For an existing calendar the holders are emptied and reloaded only when
            // reloadCurrent is set; otherwise only the names, slots and owners change.
            if (!newCal) {
                if (reloadCurrent) {
                    saveRequired = false;
                    labelHolder.clear();
                    eventHolder.clear();
                    shiftHolder.clear();
                    dateHolder.clearCurrent();
                    labelPicker.useData();
                    calView.refreshData();
                    updateDataBar();
                    loadCalendarData(true, true, reloadCurrent);
                }

            } else {
                // A new calendar starts with the three default labels and empty data, and is saved
                // at once so its file exists.
                mFirebaseAnalytics.logEvent("main_new_calendar_created", null);
                labelHolder.clear();
                createLabels();
                eventHolder.clear();
                shiftHolder.clear();
                dateHolder.clearCurrent();
                labelPicker.useData();
                calView.refreshData();
                saveRequired = true;
                loadStatus = 0;
                saveData();
                updateDataBar();
            }


            if (compareFile.trim().equals(""))
                compareFile = null;

            // Dual view needs pro and a compare file; otherwise compare events are dropped and the
            // grid goes back to single view.
            if (proFeaturesActivated() && compareFile != null) {
                calView.setSingle(false);
                loadSingle = false;
                if (reloadCompare) {
                    dateHolder.clearCompare();
                    loadCalendarData(true, false, reloadCompare);
                }

            } else {
                eventHolder.clearCompare();
                calView.setSingle(true);
                loadSingle = true;
            }

            invalidateOptionsMenu();

            calView.setCalendar(curYear, curMonth);

            calView.updateWeekNumberView(weekNumberView);
            resetFragment();
            updateFragment();

            // The tutorial offer appears only for a new calendar made during the first start, and
            // the first start flag is cleared either way.
            if (firstStart) if (newCal) askForVideo();
            firstStart = false;

            saveSettings();
            updateDataBar();

        }

        if (resultCode == RESULT_OK && requestCode == requestCodeDateDetailActivity) {
            if (data != null) {
                // The last event colour is remembered so the next date detail screen offers it,
                // and it is saved at onStop only when it changed.
                int colour = data.getIntExtra("lastEventColour", Color.CYAN);
                if (colour != lastEventColour) {
                    lastEventColour = colour;
                    saveSettingsRequired = true;
                }
            }

            calView.refreshData();
            saveRequired = true;
            updateDataBar();
            updateFragment();
            getNextEventAlarm();
        }

        // The returned paging values are kept so reopening the events list resumes where it was
        // left.
        if (resultCode == RESULT_OK && requestCode == requestCodeEventsActivity) {
            mFirebaseAnalytics.logEvent("main_event_selected_from_events_activity", null);
            int year = data.getIntExtra("year", 2000);
            int month = data.getIntExtra("month", 0);
            int date = data.getIntExtra("date", 1);
            eventsShowAmount = data.getIntExtra("showAmount", 20);
            eventsStartPos = data.getIntExtra("startPos", -999);
            moveCalendarToDate(year, month, date);
        }

        if (resultCode == RESULT_OK && requestCode == requestCodePaydayActivity) {
            calView.refreshData();
            saveRequired = true;
        }

        if (resultCode == RESULT_OK && requestCode == requestCodeLabelActivity) {
            getNextLabelAlarm();
            labelPicker.useData();
            calView.refreshData();
            updateDataBar();
            saveRequired = true;
        }

        // The selected shift pattern is applied over the returned range, starting at the returned
        // offset into the pattern.
        if (resultCode == RESULT_OK && requestCode == requestCodeShiftSelectActivity) {

            boolean copy = data.getBooleanExtra("copy", false);
            int shift = data.getIntExtra("shift", 0);
            int offset = data.getIntExtra("offset", 0);
            int selectStartYear = data.getIntExtra("startYear", 0);
            int selectStartMonth = data.getIntExtra("startMonth", 0);
            int selectStartDate = data.getIntExtra("startDate", 1);
            int selectEndYear = data.getIntExtra("endYear", 0);
            int selectEndMonth = data.getIntExtra("endMonth", 0);
            int selectEndDate = data.getIntExtra("endDate", 1);

            applyShift(copy, shift, offset, selectStartYear, selectStartMonth, selectStartDate, selectEndYear, selectEndMonth, selectEndDate);
            calView.cancelSelection();
            updateDataBar();
        }

    }

    /**
     * Sets the chosen date, moves the displayed month and selects the date, used when an event is
     * picked from the list or the fragment.
     */
    private void moveCalendarToDate(int year, int month, int date) {
        newDate(year, month, date);
        currentCal.set(year, month, date);
        setTitleButtons();
        calView.setCalendar(year, month);
        calView.selectDate(year, month, date);
        calView.updateWeekNumberView(weekNumberView);
    }

    private void askForVideo() {
        mFirebaseAnalytics.logEvent("main_ask_watch_video", null);
        firstStart = false;
        String msg = getString(R.string.tutorial_watchMessage);

        // When the app's english resource is not true, the message gets an extra language note.
        if (!getString(R.string.english).equalsIgnoreCase("true")) {
            msg += "(";
            msg += getString(R.string.videoLanguageWarning);
            msg += ")";
        }
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.create();
        adb.setTitle(getString(R.string.tutorial_watch));
        adb.setMessage(msg);

        adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int arg1) {
                mFirebaseAnalytics.logEvent("main_watch_video_declined", null);
            }
        });

        adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int arg1) {
                mFirebaseAnalytics.logEvent("main_watch_video_pressed", null);
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://youtu.be/h-31diDb0Ro?rel=0&showinfo=0"));
                startActivity(intent);
            }
        });

        adb.show();
    }

    /**
     * Scans every day from today through year 2035 for dates whose current and compare labels are
     * both in the chosen lists; the year is read before the day is advanced, so the first day of
     * 2036 is also checked.
     */
    private void calculateMatches(ArrayList<Integer> currentLabels, ArrayList<Integer> compareLabels) {

        GregorianCalendar calendar = new GregorianCalendar();
        matchList.clear();
        currentMatchPosition = 0;
        int year, month, date;
        do {
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            date = calendar.get(Calendar.DATE);
            DateInfo info = dateHolder.get(year, month, date);
            boolean matches = matchQuery(info, currentLabels, compareLabels);
            if (matches) {
                UndoItem undoItem = new UndoItem(year, month, date, 0);
                matchList.add(undoItem);
            }
            calendar.add(Calendar.DATE, 1);
        } while (year <= 2035);

        if (!matchList.isEmpty()) {
            showMatchButtons(true);
        }

        showMatch();

    }

    /**
     * While matches are shown, the label bars close and the match controls replace the menu, undo
     * and label buttons; hiding them restores those buttons, undo only if entries exist.
     */
    private void showMatchButtons(boolean state) {

        matchShown = state;
        if (matchShown) {
            if (layout.getVisibility() == View.VISIBLE || unlocker.getVisibility() == View.VISIBLE) {
                onBackPressed();
            }

            matchNext.setVisibility(View.VISIBLE);
            matchPrev.setVisibility(View.VISIBLE);
            matchAccept.setVisibility(View.VISIBLE);
            menuButton.setVisibility(View.GONE);
            undoButton.setVisibility(View.GONE);
            showHideLabels.clearAnimation();
            showHideLabels.setVisibility(View.GONE);
        } else {
            matchAccept.setVisibility(View.GONE);
            matchNext.setVisibility(View.GONE);
            matchPrev.setVisibility(View.GONE);
            menuButton.setVisibility(View.VISIBLE);
            showHideLabels.setVisibility(View.VISIBLE);

            if (undoList.size() > 0)
                undoButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * A match needs both a current and a compare label, neither with id 0, and each found in its
     * own list.
     */
    private boolean matchQuery(DateInfo info, ArrayList<Integer> currentLabels, ArrayList<Integer> compareLabels) {
        if (info == null) return false;
        if (info.getLabelId() == 0) return false;
        if (info.getLabel2Id() == 0) return false;
        if (!currentLabels.contains(info.getLabelId())) return false;
        if (!compareLabels.contains(info.getLabel2Id())) return false;
        return true;
    }

    /**
     * A purchase sets the stored pro flag; a reward only starts a trial expiring 300000 ms later,
     * for example a start at t gives expiry at t plus five minutes. Both paths show times, save
     * settings and remove the ad area.
     */
    private void unlockProFeatures(boolean saveSettings) {
        getNextLabelAlarm();
        if (saveSettings)
            proFeaturesPurchased = true;
        else {
            tempUnlock = true;
            long now = System.currentTimeMillis();

            long fiveMinutes = 300000;
            trialProFeaturesExpires = now + fiveMinutes;

        }

        calView.setShowTimes(true);
        saveSettings();
        adLayout.setVisibility(View.GONE);
        invalidateOptionsMenu();

    }

    /**
     * Reverts pro-only UI: label alarms are cancelled, the alarm icon hidden, the grid returned to
     * single view with no compare calendar, the banner shown and reloaded, and settings marked for
     * saving at onStop.
     */
    private void lockProFeatures() {

        Toast.makeText(this, "Pro Features Trial Expired", Toast.LENGTH_LONG).show();
        cancelLabelAlarms();
        masterAlarm.setVisibility(View.GONE);
        calView.setShowTimes(false);
        calView.setSingle(true);
        compareFile = "";
        compareSlot = 0;
        adView.setVisibility(View.VISIBLE);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("BDFB80553D3C6418C8D1FB6364DD9505")
                .addTestDevice("F6CDAB9BC747702CC82DE75FAA1DBC02")
                .build();
        adView.loadAd(adRequest);

        saveSettingsRequired = true;
        invalidateOptionsMenu();
    }

    /**
     * Back first closes match mode, then any open bar; only with no bar showing does it save and
     * finish, deferring the finish to Saver.onPostExecute when a save is running.
     */
    @Override
    public void onBackPressed() {

        if (matchShown) {
            showMatchButtons(false);
            return;
        }

        if (editLocked) {
            if (unlocker.getVisibility() == View.GONE) {

                saveData();
                if (saving) {
                    finishRequired = true;
                    return;
                }
                finish();
                return;
            } else {
                expandCalView();
                unlocker.startAnimation(animDepart);
                unlocker.setVisibility(View.GONE);
                showHideLabels.startAnimation(animRotateUp);
            }
        } else if (layout.getVisibility() == View.GONE) {

            saveData();
            if (saving) {
                finishRequired = true;
                return;
            }
            finish();
        } else {
            expandCalView();
            layout.startAnimation(animDepart);
            layout.setVisibility(View.GONE);
            showHideLabels.startAnimation(animRotateUp);
        }
    }

    /**
     * Moves the grid to the match at currentMatchPosition and marks it, or only shows a toast when
     * there are no matches.
     */
    private void showMatch() {

        if (matchList.isEmpty()) {
            Toast.makeText(this, R.string.match_noneFound, Toast.LENGTH_SHORT).show();
            return;
        }

        calView.cancelSelection();
        UndoItem undoItem = matchList.get(currentMatchPosition);
        int year = undoItem.getStartYear();
        int month = undoItem.getStartMonth();
        int date = undoItem.getStartDate();
        currentCal.set(year, month, date);
        setTitleButtons();
        calView.setManualDate(year, month, date);
        calView.setCalendar(year, month);
        calView.updateWeekNumberView(weekNumberView);

    }

    /**
     * Without pro or with the icon hidden nothing changes; an active alarm shows green when
     * notifications are set correctly, otherwise a pulsing red error icon, and an inactive alarm
     * clears the tint and cancels pending label alarms.
     */
    private void updateAlarmIcon(boolean reschedule) {

        if (!proFeaturesActivated()) return;
        if (masterAlarm.getVisibility() == View.GONE) return;
        masterAlarm.setImageResource(R.drawable.alarm);
        masterAlarm.clearAnimation();
        if (masterAlarmActive) {
            if (android10AlarmNotificationsSetCorrect()) {
                masterAlarm.setColorFilter(Color.argb(255, 0, 255, 0));
            } else {
                masterAlarm.setImageResource(R.drawable.ic_error_outline);
                masterAlarm.setColorFilter(Color.argb(255, 255, 0, 0));
                masterAlarm.startAnimation(errorPulse);
            }
            if (reschedule)
                getNextLabelAlarm(true);
        } else {
            masterAlarm.setColorFilter(null);
            cancelLabelAlarms();
        }

    }

    /**
     * A long press on the alarm icon toggles the master alarm, reschedules or cancels through
     * updateAlarmIcon, and defers saving to onStop.
     */
    @Override
    public boolean onLongClick(View v) {

        if (v == masterAlarm) {
            masterAlarmActive = !masterAlarmActive;
            updateAlarmIcon(true);
            updateDataBar();
            saveSettingsRequired = true;
        }
        return true;

    }

    @Override
    public void onClick(View v) {

        // Set to 1 for next and 2 for prev only when the month actually changes; it stays 0 for
        // other views, which then return before the month redraw.
        int direction = 0;

        if (v == masterAlarm) {
            mFirebaseAnalytics.logEvent("main_master_alarm_pressed", null);
            // A tap explains the toggle unless notification setup is wrong, in which case it shows
            // the warning screen the first time and the notification settings dialog afterwards.
            if (!masterAlarmActive) {
                Toast.makeText(this, R.string.main_alarmToggle, Toast.LENGTH_SHORT).show();
            } else if (android10AlarmNotificationsSetCorrect()) {
                Toast.makeText(this, R.string.main_alarmToggle, Toast.LENGTH_SHORT).show();
            } else {
                if (hasSeenAndroid10AlarmWarning) {
                    mFirebaseAnalytics.logEvent("main_show_adjust_notification", null);
                    showAdjustNotificationDialog();
                } else {
                    Intent intent = new Intent(this, AlarmAndroid10WarningActivity.class);
                    startActivityForResult(intent, requestCodeAlarmAndroid10Warning);
                    mFirebaseAnalytics.logEvent("main_alarm_android10_warning_shown", null);
                }
            }
        }

        if (v == matchNext) {
            mFirebaseAnalytics.logEvent("main_match_next_pressed", null);
            // Advancing past the last match steps back and shows a toast, so the position always
            // stays inside the list.
            currentMatchPosition++;
            if (currentMatchPosition >= matchList.size()) {
                currentMatchPosition--;
                Toast.makeText(this, R.string.match_noMoreFound, Toast.LENGTH_SHORT).show();
            } else {
                showMatch();
            }
        }

        if (v == matchPrev) {
            mFirebaseAnalytics.logEvent("main_match_prev_pressed", null);
            currentMatchPosition--;
            if (currentMatchPosition < 0) {
                currentMatchPosition = 0;
                Toast.makeText(this, R.string.match_noPrevFound, Toast.LENGTH_SHORT).show();
            } else if (currentMatchPosition == matchList.size()) {
                Toast.makeText(this, R.string.match_noPrevFound, Toast.LENGTH_SHORT).show();
            } else {
                showMatch();
            }
        }

        if (v == matchAccept) {
            mFirebaseAnalytics.logEvent("main_match_accept_pressed", null);
            showMatchButtons(false);
        }

        if (v == cloudInfo) {
            mFirebaseAnalytics.logEvent("main_cloud_info_pressed", null);
            // Busy takes priority over a problem, and with neither the refresh dialog showing the
            // slot status opens.
            if (currentCloudInfo.isBusy() || compareCloudInfo.isBusy()) {
                Toast.makeText(this, R.string.main_checkingCloud, Toast.LENGTH_SHORT).show();
            } else if (currentCloudInfo.hasProblem() || compareCloudInfo.hasProblem())
                cloudProblem();
            else
                cloudRefresh();
        }

        if (v == undoButton) {
            mFirebaseAnalytics.logEvent("main_undo_button_pressed", null);
            showUndoAlert();
            return;
        }

        if (v == editDate) {
            mFirebaseAnalytics.logEvent("main_edit_date_pressed", null);
            // Calendars owned by another account and calendars being downloaded both refuse date
            // editing.
            if (currentOwner != null) {
                mFirebaseAnalytics.logEvent("main_calendar_not_owned_shown", null);
                showNotOwnedMessage();
                return;
            }
            if (disableChanges) {
                mFirebaseAnalytics.logEvent("main_busy_shown", null);
                showBusyMessage();
                return;
            }
            longPress(chosenYear, chosenMonth, chosenDate);
        }

        if (v == menuButton) {

            mFirebaseAnalytics.logEvent("main_menu_pressed", null);

            menuButton.performLongClick();
            return;
        }

        if (v == monthYearTextView) {
            mFirebaseAnalytics.logEvent("main_month_year_pressed", null);

            // The Today button jumps to the current date; the picker range matches the prev and
            // next limits of the month navigation.
            DatePickerDialog datePickerDialog = new DatePickerDialog(this, datePickedListener, chosenYear, chosenMonth, chosenDate);
            datePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.common_today), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    mFirebaseAnalytics.logEvent("main_today_pressed", null);

                    currentCal = Calendar.getInstance();
                    int year = currentCal.get(Calendar.YEAR);
                    int month = currentCal.get(Calendar.MONTH);
                    int date = currentCal.get(Calendar.DATE);
                    newDate(year, month, date);
                    setTitleButtons();
                    calView.setCalendar(year, month);
                    calView.selectDate(year, month, date);
                    calView.updateWeekNumberView(weekNumberView);
                }
            });
            datePickerDialog.getDatePicker().setMaxDate(2082690000000L); //Dec 31st 2035
            datePickerDialog.getDatePicker().setMinDate(1357016400000L); //Jan 1st 2013
            datePickerDialog.show();
            return;
        }

        if (v == showHideLabels) {
            if (currentOwner != null) {
                showNotOwnedMessage();
                return;
            }
            if (disableChanges) {
                showBusyMessage();
                return;
            }

            // When locked the toggle slides the unlock control in or out; when unlocked it slides
            // the label bar, contracting or expanding the grid to make room.
            if (editLocked) {
                if (unlocker.getVisibility() == View.GONE) {
                    contractCalView();
                    unlocker.startAnimation(animArrive);
                    unlocker.setVisibility(View.VISIBLE);
                    showHideLabels.startAnimation(animRotateDown);
                } else {
                    expandCalView();
                    unlocker.startAnimation(animDepart);
                    unlocker.setVisibility(View.GONE);
                    showHideLabels.startAnimation(animRotateUp);
                }
            } else {
                if (layout.getVisibility() == View.GONE) {
                    contractCalView();
                    layout.startAnimation(animArrive);
                    layout.setVisibility(View.VISIBLE);
                    showHideLabels.startAnimation(animRotateDown);
                } else {
                    expandCalView();
                    layout.startAnimation(animDepart);
                    layout.setVisibility(View.GONE);
                    showHideLabels.startAnimation(animRotateUp);
                }
            }
        }

        if (v == shiftButton) {

            mFirebaseAnalytics.logEvent("main_shifts_button_pressed", null);

            // With no shift patterns defined, a dialog offers to create one instead of opening the
            // shift selector.
            if (shiftHolder.getCount() == 0) {
                createShiftDialog();
                return;
            }
            startSelectShiftActivity(false);

        }

        if (v == copyButton) {
            mFirebaseAnalytics.logEvent("main_copy_button_pressed", null);
            startSelectShiftActivity(true);
        }

        if (v == next) {
            mFirebaseAnalytics.logEvent("main_next_month_pressed", null);
            // Navigation stops at December 2035 and January 2013, the same bounds as the date
            // picker.
            if (currentCal.get(Calendar.YEAR) != 2035 || currentCal.get(Calendar.MONTH) != Calendar.DECEMBER) {
                currentCal.add(Calendar.MONTH, 1);
                direction = 1;
            }
        }
        if (v == prev) {
            mFirebaseAnalytics.logEvent("main_prev_month_pressed", null);
            if (currentCal.get(Calendar.YEAR) != 2013 || currentCal.get(Calendar.MONTH) != Calendar.JANUARY) {
                currentCal.add(Calendar.MONTH, -1);
                direction = 2;
            }
        }
        if (direction == 0) return;
        curYear = currentCal.get(Calendar.YEAR);
        curMonth = currentCal.get(Calendar.MONTH);
        setTitleButtons();
        calView.setCalendar(curYear, curMonth);
        calView.animateCalendar(direction);
        calView.updateWeekNumberView(weekNumberView);

    }

    /**
     * Does nothing below API 26, where notification channels do not exist; otherwise opens app
     * notification settings, pointing at the alarm channel unless notifications are switched off
     * entirely.
     */
    private void showAdjustNotificationDialog() {

        mFirebaseAnalytics.logEvent("main_show_adjust_notification_warning", null);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        String message = getString(R.string.notificationDialogIncreaseImportance);
        boolean notificationsDisabled = false;

        if (!notificationManager.areNotificationsEnabled()) {
            notificationsDisabled = true;
            message = getString(R.string.notificationDialogEnableNotifications);
        }

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.create();
        adb.setTitle(getString(R.string.notificationDialogTitle));
        adb.setMessage(message);
        adb.setNegativeButton(android.R.string.cancel, null);

        boolean finalNotificationsDisabled = notificationsDisabled;

        adb.setPositiveButton(getString(R.string.notificationDialogButton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int arg1) {

                mFirebaseAnalytics.logEvent("main_notification_settings_pressed", null);
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                if (!finalNotificationsDisabled)
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, "com.jaldalor.shiftcal.alarm2");
                startActivity(intent);

            }
        });

        adb.show();

    }

    /**
     * Scales the grid and name bar wider and shifts them left over the week column, then hides the
     * week views when the animation ends; with a 900 px grid and a 100 px column the scale is
     * 1000/900, about 1.11.
     */
    private void hideWeekNumbersView() {

        if (weekNumberView.getVisibility() == View.GONE) return;

        float calWidth = calView.getWidth();
        float scale = (calWidth + weekNumberWidth) / calWidth;

        AnimationSet animationSet = new AnimationSet(true);
        Animation weekNumberAnimation = new ScaleAnimation(1.0f, scale, 1.0f, 1.0f);
        weekNumberAnimation.setFillAfter(true);
        weekNumberAnimation.setDuration(500);
        Animation translateAnim = new TranslateAnimation(0, 0 - weekNumberWidth, 0, 0);
        translateAnim.setFillAfter(true);
        translateAnim.setDuration(500);
        animationSet.addAnimation(weekNumberAnimation);
        animationSet.addAnimation(translateAnim);

        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                weekNumberView.setVisibility(View.GONE);
                weekNumberTopView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        nameBar.startAnimation(animationSet);
        calView.startAnimation(animationSet);

    }

    /**
     * Shows the week views first, then animates the grid and name bar from the wider scale back to
     * normal while sliding right, so the column appears to push them aside.
     */
    private void showWeekNumbersView() {

        if (weekNumberView.getVisibility() == View.VISIBLE) return;
        float calWidth = calView.getWidth();
        float earlierWidth = calWidth - weekNumberWidth;
        float scale = calWidth / earlierWidth;
        weekNumberView.setVisibility(View.VISIBLE);
        weekNumberTopView.setVisibility(View.VISIBLE);
        calView.updateWeekNumberView(weekNumberView);

        AnimationSet animationSet = new AnimationSet(true);
        Animation weekNumberAnimation = new ScaleAnimation(scale, 1.0f, 1.0f, 1.0f);
        weekNumberAnimation.setFillAfter(true);
        weekNumberAnimation.setDuration(500);

        Animation translateAnim = new TranslateAnimation(0 - weekNumberWidth, 0, 0, 0);
        translateAnim.setFillAfter(true);
        translateAnim.setDuration(500);

        animationSet.addAnimation(weekNumberAnimation);
        animationSet.addAnimation(translateAnim);

        calView.startAnimation(animationSet);
        nameBar.startAnimation(animationSet);
    }

    /**
     * Built once from the first measured height and reused; with a 1000 px grid and a 200 px bar
     * the animation runs from scale 1000/800 = 1.25 down to 1.0.
     */
    private void contractCalView() {

        if (animContract == null) {
            float originalHeight = calView.getHeight();
            float newHeight = originalHeight - animLayoutHeight;
            float yScale = originalHeight / newHeight;
            animContract = new ScaleAnimation(1.0f, 1.0f, yScale, 1.0f);
            animContract.setFillAfter(true);
            animContract.setDuration(500);
        }

        mainLayout.startAnimation(animContract);

    }

    /**
     * Also cached on first use; with the same 1000 px and 200 px it starts at 1000/1200, about
     * 0.83, and ends at 1.0.
     */
    private void expandCalView() {

        if (animExpand == null) {

            float originalHeight = calView.getHeight();
            float newHeight = originalHeight + animLayoutHeight;
            float yScale = originalHeight / newHeight;
            animExpand = new ScaleAnimation(1.0f, 1.0f, yScale, 1.0f);
            animExpand.setFillEnabled(true);
            animExpand.setFillBefore(true);
            animExpand.setDuration(500);
        }

        mainLayout.startAnimation(animExpand);

    }

    /**
     * For a copy, records the label id of every day of the selection into a new pattern, for
     * example three days labelled 1, none and 2 give 1, 0, 2; fewer than two days cancels. The
     * selector then gets the range or the chosen date.
     */
    private void startSelectShiftActivity(boolean copy) {

        Intent intent = new Intent(this, SelectShiftActivity.class);

        if (copy && !selected) return; //Should not happen now anyway with copy button hidden
        if (copy) {
            Shift shift = new Shift();
            ArrayList<Integer> list = new ArrayList<>();
            workCal.set(selStartYear, selStartMonth, selStartDate);
            compCal.set(selEndYear, selEndMonth, selEndDate);
            compCal.add(Calendar.DATE, 1);
            while (workCal.before(compCal)) {
                int y = workCal.get(Calendar.YEAR);
                int m = workCal.get(Calendar.MONTH);
                int d = workCal.get(Calendar.DATE);
                DateInfo info = dateHolder.get(y, m, d);
                if (info != null) {
                    list.add(info.getLabelId());
                } else {
                    list.add(0);
                }
                workCal.add(Calendar.DATE, 1);
            }
            if (list.size() < 2) return;
            shift.setShift(list);
            shiftHolder.setCopiedShift(shift);
        }
        if (selected) {
            intent.putExtra("copy", copy);
            intent.putExtra("year", selStartYear);
            intent.putExtra("month", selStartMonth);
            intent.putExtra("date", selStartDate);
            intent.putExtra("endYear", selEndYear);
            intent.putExtra("endMonth", selEndMonth);
            intent.putExtra("endDate", selEndDate);
            intent.putExtra("showEnd", false);
        } else {
            intent.putExtra("year", chosenYear);
            intent.putExtra("month", chosenMonth);
            intent.putExtra("date", chosenDate);
            intent.putExtra("showEnd", true);
        }
        startActivityForResult(intent, requestCodeShiftSelectActivity);
    }

    /**
     * Moves the display to the picked date and marks it on the grid; the chosen and displayed date
     * fields change only when the grid reports back through its listener.
     */
    DatePickerDialog.OnDateSetListener datePickedListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int y, int m, int d) {

            currentCal.set(y, m, d);
            setTitleButtons();
            calView.setManualDate(y, m, d);
            calView.setCalendar(y, m);
            calView.updateWeekNumberView(weekNumberView);

        }
    };

    /**
     * Offers to open the shift editor when no pattern exists; its result returns through
     * requestCodeShifts.
     */
    private void createShiftDialog() {

        mFirebaseAnalytics.logEvent("main_no_shifts_warning", null);

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.create();
        adb.setTitle(getString(R.string.main_noShiftPattern));
        adb.setMessage(getString(R.string.main_noShiftMessage));
        adb.setPositiveButton(android.R.string.cancel, null);
        adb.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int arg1) {

                Intent intent = new Intent(context, ShiftActivity.class);
                startActivityForResult(intent, requestCodeShifts);
                mFirebaseAnalytics.logEvent("main_shifts_pressed_after_warning", null);
            }
        });
        adb.show();
    }

    private void showNotOwnedMessage() {
        Toast.makeText(this, getString(R.string.main_ownedBy) + " " + currentOwner + ".\n" + getString(R.string.main_noChanges), Toast.LENGTH_SHORT).show();
    }

    private void showBusyMessage() {
        Toast.makeText(this, R.string.main_wait, Toast.LENGTH_SHORT).show();
    }

    /**
     * Lists code and message for each cloud slot in use, with a refresh button that forces new
     * downloads, the compare one only in dual view.
     */
    private void cloudRefresh() {

        String message = "";
        if (currentSlot > 0)
            message = getString(R.string.myCalendars_currentCalendar) + ": \n(" + currentCloudInfo.getCode() + ") " + currentCloudInfo.getMessage();
        if (compareSlot > 0) {
            if (currentSlot > 0) message += "\n\n";
            message += getString(R.string.menu_compare) + ": \n(" + compareCloudInfo.getCode() + ") " + compareCloudInfo.getMessage();
        }
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.create();
        adb.setTitle(getString(R.string.common_success));
        adb.setMessage(message);
        adb.setPositiveButton(android.R.string.ok, null);
        adb.setNeutralButton(getString(R.string.common_refresh), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int arg1) {
                mFirebaseAnalytics.logEvent("main_cloud_refresh_pressed", null);
                if (currentSlot > 0)
                    new GetCalendar(false, true, true).execute();
                if (!loadSingle)
                    if (compareSlot > 0)
                        new GetCalendar(false, false, true).execute();
            }
        });

        adb.show();

    }

    /**
     * Shows the failing slots' codes and messages; retry reloads through loadCalendarData with
     * refresh set, which skips the local read and fetches the cloud copy.
     */
    private void cloudProblem() {

        String message = "";
        if (currentSlot > 0)
            message = getString(R.string.myCalendars_currentCalendar) + ":\n(" + currentCloudInfo.getCode() + ") " + currentCloudInfo.getMessage();
        if (compareSlot > 0) {
            if (currentSlot > 0) message += "\n\n";
            message += getString(R.string.menu_compare) + ":\n(" + compareCloudInfo.getCode() + ") " + compareCloudInfo.getMessage();
        }
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.create();
        adb.setTitle(getString(R.string.error_problem));
        adb.setMessage(message);
        adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int arg1) {
                mFirebaseAnalytics.logEvent("main_cloud_problem_ok_pressed", null);
            }
        });
        adb.setNeutralButton(getString(R.string.common_retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int arg1) {
                mFirebaseAnalytics.logEvent("main_cloud_problem_retry_pressed", null);
                if (currentSlot > 0) loadCalendarData(true, true);
                if (!loadSingle)
                    if (compareSlot > 0) loadCalendarData(false, true);
            }
        });
        adb.show();
    }

    /**
     * Names the last change by type: 1 a single label, 2 a label range, 3 a shift pattern, any
     * other type keeps the generic text; it assumes the undo stack is not empty, which holds while
     * the undo button is visible.
     */
    private void showUndoAlert() {

        int type = undoList.get(undoList.size() - 1).getType();
        String title = "Undo ";
        switch (type) {
            case 1:
                title = getString(R.string.undoLabelInput);
                break;
            case 2:
                title = getString(R.string.undoLabelRange);
                break;
            case 3:
                title = getString(R.string.undoShiftPattern);
                break;
        }
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.create();
        adb.setTitle(getString(R.string.common_sure));
        adb.setMessage(title);
        adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface di, int arg1) {

                mFirebaseAnalytics.logEvent("main_undo_ok_pressed", null);
                undo();
            }
        });
        adb.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int arg1) {
                mFirebaseAnalytics.logEvent("main_undo_cancel_pressed", null);
            }
        });

        adb.show();

    }

    /**
     * Pops the last change and writes its recorded label ids back one per day from the start date,
     * creating date records where none exist; every recorded change holds at least one id because
     * the recording loops run at least once.
     */
    private void undo() {

        if (undoList.size() == 0) return;

        saveRequired = true;
        int index = undoList.size() - 1;
        UndoItem undoItem = undoList.get(index);
        undoList.remove(index);
        if (undoList.size() == 0) undoButton.setVisibility(View.GONE);

        int startYear = undoItem.getStartYear();
        int startMonth = undoItem.getStartMonth();
        int startDate = undoItem.getStartDate();

        ArrayList<Integer> list = undoItem.getList();
        int id = 0;
        int position = 0;
        int size = list.size();
        workCal.set(startYear, startMonth, startDate);
        do {
            int y = workCal.get(Calendar.YEAR);
            int m = workCal.get(Calendar.MONTH);
            int d = workCal.get(Calendar.DATE);
            id = list.get(position);
            DateInfo info = dateHolder.get(y, m, d);
            if (info == null) {
                info = new DateInfo();
                info.setDateInfo(y, m, d);
                dateHolder.add(info);
            }
            info.setLabelId(id);
            workCal.add(Calendar.DATE, 1);

        } while (++position < size);

        calView.refreshData();

        int y = undoItem.getStartYear();
        int m = undoItem.getStartMonth();
        int d = undoItem.getStartDate();
        currentCal.set(y, m, d);
        setTitleButtons();
        calView.setManualDate(y, m, d);
        calView.setCalendar(y, m);
        calView.updateWeekNumberView(weekNumberView);

        saveRequired = true;
    }

    /**
     * Writes the pattern over the inclusive range while recording old labels for undo; the index
     * wraps to 0 at the pattern length, so pattern 1,1,2,0 with offset 2 over five days gives
     * labels 2,0,1,1,2.
     */
    private void applyShift(boolean copy, int selectedShift, int offset, int startYear, int startMonth, int startDate, int endYear, int endMonth, int endDate) {

        mFirebaseAnalytics.logEvent("main_shift_applied", null);

        if (undoButton.getVisibility() == View.GONE) {
            undoButton.setVisibility(View.VISIBLE);
            undoButton.startAnimation(animButtonAppear);
        }

        Shift shift;
        if (copy) shift = shiftHolder.getCopiedShift();
        else shift = shiftHolder.getShift(selectedShift);

        if (shift == null) return;
        ArrayList<Integer> list = shift.getShift();
        int repeat = list.size();
        // An empty pattern writes nothing, and the loop below would otherwise read from an empty
        // list.
        if (repeat == 0) return;
        int index = offset;
        workCal.set(startYear, startMonth, startDate);

        int y, m, d;
        int labelId = 0;
        compCal.set(endYear, endMonth, endDate);
        compCal.add(Calendar.DATE, 1);
        UndoItem item = new UndoItem(startYear, startMonth, startDate, 3);

        do {
            y = workCal.get(Calendar.YEAR);
            m = workCal.get(Calendar.MONTH);
            d = workCal.get(Calendar.DATE);
            if (index == repeat || index < 0) index = 0;
            labelId = list.get(index);

            DateInfo info = dateHolder.get(y, m, d);
            if (info == null) {
                item.addId(0); // No previous label for this date
                info = new DateInfo();
                info.setDateInfo(y, m, d);
                dateHolder.add(info);
            } else {
                item.addId(info.getLabelId());
            }
            info.setLabelId(labelId);

            workCal.add(Calendar.DATE, 1);
            index++;
        } while (workCal.before(compCal));
        calView.refreshData();

        saveRequired = true;
        undoList.add(item);


    }

    /**
     * Writes the month and year title, then labels the next and prev buttons by moving currentCal
     * forward one month, back two and forward one, for a net month change of zero.
     */
    private void setTitleButtons() {

        titleSb.setLength(0);
        titleSb.append(currentCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale));
        titleSb.append(" ");
        titleSb.append(currentCal.get(Calendar.YEAR));
        monthYearTextView.setText(titleSb.toString());

        currentCal.add(Calendar.MONTH, 1);
        next.setText(currentCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale));
        currentCal.add(Calendar.MONTH, -2);
        prev.setText(currentCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale));
        currentCal.add(Calendar.MONTH, 1);

    }

    @Override
    public void newDate(int year, int month, int date) {
        chosenYear = year;
        chosenMonth = month;
        chosenDate = date;
        updateDataBar();
    }

    /**
     * Builds the text line: the date or range, a holiday note, then either total hours for a range
     * or the label descriptions, then events inline in classic view or in the event bar otherwise.
     */
    private void updateDataBar() {

        showHideCopyButton();

        DateInfo info = dateHolder.get(chosenYear, chosenMonth, chosenDate);

        eventDataBar.clear();

        sb.setLength(0);

        if (selected) {
            getDateText(selStartYear, selStartMonth, selStartDate, sb);
            sb.append(" ");
            sb.append(getString(R.string.email_to));
            sb.append(" ");
            getDateText(selEndYear, selEndMonth, selEndDate, sb);
        } else {
            getDateText(chosenYear, chosenMonth, chosenDate, sb);
        }

        if (!selected) if (info != null) {
            if (info.isHoliday()) {
                if (info.getPublicHolidayString() == null) {
                    sb.append(" (" + getString(R.string.common_publicHoliday) + ")");
                } else
                    sb.append(" (" + info.getPublicHolidayString() + ")");
            }
        }

        sb.append("\n");
        if (selected) {
            calculateHours(sb);
        } else if (info != null) {
            LabelData label = labelHolder.findLabelById(info.getLabelId());
            LabelData label2 = LabelHolder.getHolder2().findLabelById(info.getLabel2Id());

            if (label != null) {
                sb.append(label.getDescription());
                // The minute adjustment is shown as signed hours and minutes; for example -90
                // gives -1:30 and 5 gives +0:05.
                int mins = info.getMinutesAdjust();
                if (proFeaturesActivated() && mins != 0) {
                    sb.append(" (");
                    if (mins < 0) {
                        mins = mins * -1;
                        sb.append("-");
                    } else sb.append("+");
                    int hours = 0;
                    while (mins >= 60) {
                        hours++;
                        mins -= 60;
                    }
                    sb.append(hours + ":");
                    if (mins < 10) sb.append("0");
                    sb.append(mins + ") ");
                }

                // The alarm time is shown only in single view, with pro and the master alarm on,
                // for labels that have an alarm.
                if (loadSingle)
                    if (proFeaturesActivated() && masterAlarmActive)
                        if (label.alarmSet()) {
                            sb.append(" - ");
                            sb.append(getString(R.string.main_alarmSetFor) + " " + getTime(label.getAlarmHour(), label.getAlarmMinute()));
                        }
            }
            if (!loadSingle)
                if (label2 != null) {
                    sb.append(" / " + label2.getDescription());
                }
        } else {
            sb.append(" ");
        }

        // Classic view puts the first event on a third line, including its description when not
        // blank.
        if (classicView) sb.append("\n");

        ArrayList<Event> events = eventHolder.getEvents(chosenYear, chosenMonth, chosenDate, idList, !loadSingle);

        if (classicView) {

            if (events.size() > 0) {
                Event event = events.get(0);
                if (event != null) {
                    sb.append(event.getTitle());
                    if (event.getDescription() != null) {
                        if (event.getDescription().trim().length() > 0) {
                            sb.append(" - ");
                            sb.append(event.getDescription());
                        }
                    }
                }
            }

        } else
            eventDataBar.setEventList(events, idList);

        dataTextView.setText(sb.toString());
    }

    /**
     * Appends long weekday name, day number, short month name and year, separated by spaces, using
     * workCal and the default locale.
     */
    private void getDateText(int year, int month, int day, StringBuilder sb) {

        workCal.set(year, month, day);
        sb.append(workCal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale));
        sb.append(" ");
        sb.append(day);
        sb.append(" ");
        sb.append(workCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale));
        sb.append(" ");
        sb.append(year);
    }

    @Override
    public void startSelection(int selStartYear, int selStartMonth, int selStartDate) {
        selected = false;
        this.selStartYear = selStartYear;
        this.selStartMonth = selStartMonth;
        this.selStartDate = selStartDate;
        selEndYear = selStartYear;
        selEndMonth = selStartMonth;
        selEndDate = selStartDate;
    }

    @Override
    public void endSelection(int selEndYear, int selEndMonth, int selEndDate) {

        this.selEndYear = selEndYear;
        this.selEndMonth = selEndMonth;
        this.selEndDate = selEndDate;

        workCal.set(selStartYear, selStartMonth, selStartDate);
        compCal.set(this.selEndYear, this.selEndMonth, this.selEndDate);
        workCal.getTime();
        compCal.getTime();

        if (workCal.before(compCal)) {
            selected = true;
        } else
            selected = false;
    }

    private void showHideCopyButton() {
    }

    private void hideCopyButton() {

        if (copyButton.getVisibility() == View.GONE) return;
        copyButton.startAnimation(animButtonDisappear);
        copyButton.setVisibility(View.GONE);
    }

    private void showCopyButton() {

        if (copyButton.getVisibility() == View.VISIBLE) return;
        copyButton.startAnimation(animButtonAppear);
        copyButton.setVisibility(View.VISIBLE);
    }

    /**
     * Adds each day's label minutes plus adjustment over the inclusive range, then formats hours
     * and minutes; two 720-minute days with -30 give 1410 minutes, shown as 23:30. A zero total
     * appends nothing.
     */
    private void calculateHours(StringBuilder sb) {

        if (!proFeaturesActivated()) return;
        workCal.set(selStartYear, selStartMonth, selStartDate);
        compCal.set(selEndYear, selEndMonth, selEndDate);

        compCal.getTime();

        if (workCal.before(compCal)) {
            int hours = 0;
            int mins = 0;

            int y, m, d;
            do {
                y = workCal.get(Calendar.YEAR);
                m = workCal.get(Calendar.MONTH);
                d = workCal.get(Calendar.DATE);
                DateInfo dateInfo = dateHolder.get(y, m, d);
                if (dateInfo != null) {
                    int labelMinutesAdjust = dateInfo.getMinutesAdjust();
                    LabelData label = labelHolder.findLabelById(dateInfo.getLabelId());
                    if (label != null) {
                        int labelMinutes = label.getTotalMinutes();
                        mins += labelMinutes + labelMinutesAdjust;
                    }
                }
                workCal.add(Calendar.DATE, 1);

            } while (y != selEndYear || m != selEndMonth || d != selEndDate);
            if (mins == 0) return;
            do {
                if (mins >= 60) {
                    hours += 1;
                    mins -= 60;
                }
            } while (mins >= 60);
            sb.append(getString(R.string.main_totalHours) + " = " + hours + ":");
            if (mins < 10) sb.append("0" + mins);
            else sb.append(mins);
        }

    }

    /**
     * Formats a pay amount at 12.5 per hour; mins / 60 is integer division, so 3 hours and 90
     * minutes give (1 + 3) × 12.5 = 50.00 with the pay symbol in front.
     */
    private void addPayToHours(StringBuilder sb, int hours, int mins) {
        float pay = (float) ((mins / 60) + hours) * 12.5f;

        String s = String.format("%.2f", pay); //Must always be 2dp
        sb.append(" (");
        sb.append(payDaySymbol);
        sb.append(s);
        sb.append(")");
    }

    /**
     * Opens the detail screen for the selected range if there is one, else for the pressed date,
     * passing display settings and the last event colour.
     */
    @Override
    public void longPress(int year, int month, int date) {

        Intent intent = new Intent(this, DateDetailActivity.class);
        if (selected) {
            intent.putExtra("selected", true);
            intent.putExtra("year", selStartYear);
            intent.putExtra("month", selStartMonth);
            intent.putExtra("date", selStartDate);
            intent.putExtra("yearTo", selEndYear);
            intent.putExtra("monthTo", selEndMonth);
            intent.putExtra("dateTo", selEndDate);
        } else {
            intent.putExtra("selected", false);
            intent.putExtra("year", year);
            intent.putExtra("month", month);
            intent.putExtra("date", date);
        }
        intent.putExtra("classicView", classicView);
        intent.putExtra("is24hour", is24hour);
        intent.putExtra("payDaySymbol", payDaySymbol);
        intent.putExtra("proFeaturesActivated", proFeaturesActivated());
        intent.putExtra("lastEventColour", lastEventColour);
        intent.putExtra("showLabels", showLabels);
        startActivityForResult(intent, requestCodeDateDetailActivity);

    }

    @Override
    public void cancelSelection() {
        selected = false;
        updateDataBar();
    }

    @Override
    public void swipe(boolean right) {

        if (right) {
            mFirebaseAnalytics.logEvent("main_swipe_right", null);
            onClick(next);
        } else {
            mFirebaseAnalytics.logEvent("main_swipe_left", null);
            onClick(prev);
        }
    }

    /**
     * Removes every .shft occurrence, for example Work.shft becomes Work; null stays null.
     */
    private CharSequence removeSuffix(String name) {

        if (name == null) return null;
        return name.replace(".shft", "");

    }

    /**
     * Same month bounds as the buttons but with animation directions 3 and 4; at a bound direction
     * stays 0 and the month is redrawn unchanged.
     */
    @Override
    public void verticalSwipe(boolean up) {

        int direction = 0;
        if (up) {
            mFirebaseAnalytics.logEvent("main_swipe_up", null);
            if (currentCal.get(Calendar.YEAR) != 2035 || currentCal.get(Calendar.MONTH) != Calendar.DECEMBER) {
                currentCal.add(Calendar.MONTH, 1);
                direction = 3;
            }
        }
        if (!up) {
            mFirebaseAnalytics.logEvent("main_swipe_down", null);
            if (currentCal.get(Calendar.YEAR) != 2013 || currentCal.get(Calendar.MONTH) != Calendar.JANUARY) {
                currentCal.add(Calendar.MONTH, -1);
                direction = 4;
            }
        }

        curYear = currentCal.get(Calendar.YEAR);
        curMonth = currentCal.get(Calendar.MONTH);
        setTitleButtons();
        calView.setCalendar(curYear, curMonth);
        calView.animateCalendar(direction);
        calView.updateWeekNumberView(weekNumberView);

    }

    /**
     * Message 2 opens the label editor for a new label; message 6 applies labelId to the selection
     * or to the chosen date and records the old labels for undo.
     */
    @Override
    public void labelEvent(int message, int arg1, int labelId, int arg3, int arg4) {

        if (message == 2) {

            mFirebaseAnalytics.logEvent("main_new_label_pressed", null);

            Intent intent = new Intent(this, LabelActivity.class);
            intent.putExtra("pro", proFeaturesActivated());
            intent.putExtra("is24hour", is24hour);
            intent.putExtra("newLabel", true);
            startActivityForResult(intent, requestCodeLabelActivity);
        }

        if (message == 6) {

            if (undoButton.getVisibility() == View.GONE) {
                undoButton.setVisibility(View.VISIBLE);
                undoButton.startAnimation(animButtonAppear);
            }

            if (selected) {
                mFirebaseAnalytics.logEvent("main_label_pressed_for_range", null);
                int startYear = selStartYear;
                int startMonth = selStartMonth;
                int startDate = selStartDate;

                // The end is pushed one day past the selection so before() includes the last
                // selected day.
                compCal.set(selEndYear, selEndMonth, selEndDate);
                compCal.add(Calendar.DATE, 1);
                UndoItem item = new UndoItem(startYear, startMonth, startDate, 2);
                do {
                    workCal.set(startYear, startMonth, startDate);
                    setDateInfoLabel(startYear, startMonth, startDate, labelId, item);
                    workCal.add(Calendar.DATE, 1);
                    startYear = workCal.get(Calendar.YEAR);
                    startMonth = workCal.get(Calendar.MONTH);
                    startDate = workCal.get(Calendar.DATE);
                } while (workCal.before(compCal));
                undoList.add(item);
                calView.cancelSelection();
            } else {
                mFirebaseAnalytics.logEvent("main_label_pressed_single", null);
                // A single tap labels the chosen date and moves the choice to the next day, so
                // repeated taps fill consecutive days; the grid changes month when that step
                // crosses a month boundary.
                UndoItem item = new UndoItem(chosenYear, chosenMonth, chosenDate, 1);
                setDateInfoLabel(chosenYear, chosenMonth, chosenDate, labelId, item);
                int m = chosenMonth;
                currentCal.set(chosenYear, chosenMonth, chosenDate);
                currentCal.add(Calendar.DATE, 1);
                chosenYear = currentCal.get(Calendar.YEAR);
                chosenMonth = currentCal.get(Calendar.MONTH);
                chosenDate = currentCal.get(Calendar.DATE);

                if (chosenMonth != m) {
                    calView.setCalendar(chosenYear, chosenMonth);
                    calView.updateWeekNumberView(weekNumberView);
                }
                calView.selectDate(chosenYear, chosenMonth, chosenDate);
                updateDataBar();
                setTitleButtons();
                undoList.add(item);
            }
            calView.refreshData();
            saveRequired = true;
        }

    }

    /**
     * Records the date's old label id, or 0 when the date had no record, in the undo item, then
     * creates the record if needed and sets the new label.
     */
    private void setDateInfoLabel(int y, int m, int d, int labelId, UndoItem undoItem) {

        DateInfo info = dateHolder.get(y, m, d);
        if (info == null) {
            undoItem.addId(0);
            info = new DateInfo();
            info.setDateInfo(y, m, d);
            dateHolder.add(info);
        } else {
            undoItem.addId(info.getLabelId());
        }
        info.setLabelId(labelId);
    }

    @Override
    public void unlocked() {

        mFirebaseAnalytics.logEvent("main_unlocked", null);
        editLocked = false;
        if (unlocker.getVisibility() == View.GONE) return;
        unlocker.startAnimation(animDepart);
        unlocker.setVisibility(View.GONE);
        layout.startAnimation(animArrive);
        layout.setVisibility(View.VISIBLE);
        invalidateOptionsMenu();
    }

    /**
     * Restores settings from the private shiftCalSettings preferences; file names ending in .test
     * are reset, a stored first day of 0 maps to Saturday, and colours go into the shared colour
     * holder.
     */
    private void loadSettings() {

        SharedPreferences settings = getSharedPreferences("shiftCalSettings", 0); //0 == MODE_PRIVATE
        currentFile = settings.getString("currentFile", defaultFile);
        if (currentFile.endsWith(".test")) {
            currentFile = defaultFile;
        }

        compareFile = settings.getString("compareFile", "");
        if (compareFile.endsWith(".test")) {
            compareFile = "";
        }

        firstDay = settings.getInt("dayOfWeek", Calendar.MONDAY);
        if (firstDay == 0) firstDay = Calendar.SATURDAY;

        trialProFeaturesExpires = settings.getLong("trialProFeaturesExpires", 0);
        // The key proFeaturesTrial holds the purchased flag; saveSettings writes it back under the
        // same key.
        proFeaturesPurchased = settings.getBoolean("proFeaturesTrial", false);
        currentUser = settings.getString("currentUser", null);
        currentSlot = settings.getInt("currentSlot", 0);
        compareSlot = settings.getInt("compareSlot", 0);
        currentOwner = settings.getString("currentOwner", null);
        compareOwner = settings.getString("compareOwner", null);
        cloudUploadFailed = settings.getBoolean("cloudUploadFailed", false);

        cloudDownloadFailed = settings.getBoolean("cloudDownloadFailed", false);
        // The pay symbol is stored as its int character code and cast back to char.
        payDaySymbol = (char) settings.getInt("paySymbol", defaultPay);
        masterAlarmActive = settings.getBoolean("masterAlarmActive", true);
        notifyEvent = settings.getBoolean("notifyEvent", true);
        firstStart = settings.getBoolean("firstStart", true);
        showNextPrev = settings.getBoolean("shownextprev", true);
        showInfo = settings.getBoolean("showInfo2", false);
        classicView = settings.getBoolean("classicView", false);
        lastEventColour = settings.getInt("lastEventColour", Color.CYAN);
        showLabels = settings.getBoolean("label", true);
        showWeekNumbers = settings.getBoolean("showWeekNumbers", false);
        analyticsEnabled = settings.getBoolean("analyticsEnabled", true);
        saveAsV2 = settings.getBoolean("saveAsV2", false);
        hasSeenAndroid10AlarmWarning = settings.getBoolean("hasSeenAndroid10Warning", false);
        useSetAlarmClock = settings.getBoolean("useSetAlarmClock", true);

        editLocked = lockEnabled = settings.getBoolean("lockEnabled", false);

        CalendarColour colourHolder = CalendarColour.getColourHolder();

        colourHolder.setBackground(settings.getInt("colourBackground", Color.WHITE));
        colourHolder.setDateText(settings.getInt("colourDate", Color.BLACK));
        colourHolder.setLabelText(settings.getInt("colourLabelText", Color.BLACK));
        colourHolder.setGrid(settings.getInt("colourGrid", Color.BLACK));
        colourHolder.setDayText(settings.getInt("colourDayText", Color.BLACK));
        colourHolder.setDayBackground(settings.getInt("colourDayBackground", Color.LTGRAY));
        colourHolder.setToday(settings.getInt("colourToday", Color.GRAY));
        colourHolder.setChosen(settings.getInt("colourChosen", Color.argb(255, 255, 180, 0)));
        colourHolder.setSelected(settings.getInt("colourSelected", Color.argb(255, 255, 0, 0)));
        colourHolder.setPublicHolidayHightlight(settings.getInt("colourPublicHolidayHighlight", Color.BLACK));
        colourHolder.setPublicHolidayText(settings.getInt("colourPublicHolidayText", Color.WHITE));
        colourHolder.setLightLabelText(settings.getInt("colourLightLabelText", Color.WHITE));

    }

    /**
     * Local calendars and cloud copies are kept in different directories chosen by Utils.getDir.
     */
    private File getDir(boolean local) {

        return Utils.getDir(this, local);

    }

    /**
     * Writes the same keys loadSettings reads, with commit so the write completes before
     * returning.
     */
    private void saveSettings() {

        SharedPreferences settings = getSharedPreferences("shiftCalSettings", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("currentFile", currentFile);
        editor.putString("compareFile", compareFile);
        editor.putInt("dayOfWeek", firstDay);
        editor.putBoolean("proFeaturesTrial", proFeaturesPurchased);
        editor.putLong("trialProFeaturesExpires", trialProFeaturesExpires);
        editor.putInt("currentSlot", currentSlot);
        editor.putInt("compareSlot", compareSlot);
        editor.putString("currentOwner", currentOwner);
        editor.putString("compareOwner", compareOwner);
        editor.putInt("paySymbol", payDaySymbol);
        editor.putBoolean("masterAlarmActive", masterAlarmActive);
        editor.putBoolean("notifyEvent", notifyEvent);
        editor.putBoolean("firstStart", firstStart);
        editor.putBoolean("showInfo2", showInfo);
        editor.putBoolean("shownextprev", showNextPrev);
        editor.putBoolean("classicView", classicView);
        editor.putBoolean("lockEnabled", lockEnabled);
        editor.putInt("lastEventColour", lastEventColour);
        editor.putBoolean("label", showLabels);
        editor.putBoolean("showWeekNumbers", showWeekNumbers);
        editor.putBoolean("saveAsV2", saveAsV2);
        editor.putBoolean("analyticsEnabled", analyticsEnabled);
        editor.putBoolean("hasSeenAndroid10Warning", hasSeenAndroid10AlarmWarning);
        editor.putBoolean("useSetAlarmClock", useSetAlarmClock);

        CalendarColour colourHolder = CalendarColour.getColourHolder();
        editor.putInt("colourBackground", colourHolder.getBackground());
        editor.putInt("colourDate", colourHolder.getDateText());
        editor.putInt("colourLabelText", colourHolder.getLabelText());
        editor.putInt("colourGrid", colourHolder.getGrid());
        editor.putInt("colourDayText", colourHolder.getDayText());
        editor.putInt("colourDayBackground", colourHolder.getDayBackground());
        editor.putInt("colourToday", colourHolder.getToday());
        editor.putInt("colourChosen", colourHolder.getChosen());
        editor.putInt("colourSelected", colourHolder.getSelected());
        editor.putInt("colourPublicHolidayHighlight", colourHolder.getPublicHolidayHightlight());
        editor.putInt("colourPublicHolidayText", colourHolder.getPublicHolidayText());
        editor.putInt("colourLightLabelText", colourHolder.getLightLabelText());
        editor.commit();

    }

    /**
     * Stores the last scheduled event and label alarms; a value of 1 marks that no alarm is set.
     */
    private void saveAlarms() {

        SharedPreferences settings = getSharedPreferences("alarms", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("eventAlarm", alarmHolder.getEventAlarm());
        editor.putString("eventText", alarmHolder.getEventText());
        editor.putString("eventDescription", alarmHolder.getEventDescription());
        editor.putLong("labelAlarm", alarmHolder.getLabelAlarm());
        editor.putString("labelText", alarmHolder.getLabelText());
        editor.commit();

    }

    private void getNextLabelAlarm() {
        getNextLabelAlarm(false);
    }

    /**
     * Finds the first label alarm still in the future within 100 days from today and schedules it;
     * the alarm icon is hidden first and shown only when one is found, and without pro or for
     * another owner's calendar nothing is scheduled.
     */
    private void getNextLabelAlarm(boolean force) {

        masterAlarm.setVisibility(View.GONE);
        if (!proFeaturesActivated()) return;
        if (currentOwner != null) return;
        long nowTime = System.currentTimeMillis();
        String description = "";
        Calendar cal = Calendar.getInstance();

        // Seconds and milliseconds are zeroed so the alarm time matches the stored value on later
        // calls, letting the duplicate check below work.
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // Search the next 100 days for the first label alarm still in the future
        boolean alarmFound = false;
        for (int i = 0; i < 100; i++) {
            DateInfo info = dateHolder.get(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
            LabelData label = null;
            if (info != null) label = labelHolder.findLabelById(info.getLabelId());
            if (label != null) if (label.alarmSet()) {
                cal.set(Calendar.HOUR_OF_DAY, label.getAlarmHour());
                cal.set(Calendar.MINUTE, label.getAlarmMinute());
                if (cal.getTimeInMillis() > nowTime) {
                    description = label.getDescription();
                    alarmFound = true;
                    break;
                }
            }
            cal.add(Calendar.DATE, 1);
        }

        // With no alarm found, pending label alarms are cancelled and the sentinel 1 is stored
        // once.
        if (!alarmFound) {
            cancelLabelAlarms();
            if (alarmHolder.getLabelAlarm() == 1) return;  // If last alarm also 1 don't set again
            alarmHolder.setLabelAlarm(1); //Save cancelled alarms
            saveAlarms();
            return;
        }

        // An inactive master alarm still shows the icon, but no alarm is scheduled.
        masterAlarm.setVisibility(View.VISIBLE);
        updateAlarmIcon(false);
        if (!masterAlarmActive) return;

        if (cal.getTimeInMillis() == alarmHolder.getLabelAlarm() && !force)
            return; // If last alarm with same details as this one, dont set again
        alarmHolder.setLabelAlarm(cal.getTimeInMillis());
        alarmHolder.setLabelText(description);

        Intent intentAlarm = new Intent(this, AlarmReceiver.class);
        intentAlarm.setAction("com.jaldalor.shiftcal.LABEL_ALARM");
        intentAlarm.putExtra("text", description);
        // Request code 0 with the LABEL_ALARM action makes the same pending intent that
        // cancelLabelAlarms builds, so scheduling replaces and cancelling removes it; extras are
        // not part of that match.
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        com.jaldalor.shiftcal.utils.Utils.setAlarm(alarmManager, sender, cal.getTimeInMillis(), useSetAlarmClock);
        saveAlarms();
    }

    /**
     * Below API 29 notifications always count as correct; from there on, the warning must have
     * been seen, notifications enabled and the alarm channel at high importance.
     */
    private boolean android10AlarmNotificationsSetCorrect() {

        if (Build.VERSION.SDK_INT < 29) return true;
        if (!hasSeenAndroid10AlarmWarning) return false;
        if (Build.VERSION.SDK_INT < 26) return true;
        if (!notificationManager.areNotificationsEnabled()) return false;
        return isAndroid10NotificationImportanceLevelCorrect();

    }

    /**
     * When the alarm channel is missing it is created through Utils with the stored or default
     * alarm sound, but this call still returns false because the channel was looked up before
     * that.
     */
    private boolean isAndroid10NotificationImportanceLevelCorrect() {

        NotificationChannel notificationChannel = notificationManager.getNotificationChannel("com.jaldalor.shiftcal.alarm2");

        if (notificationChannel == null) {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            SharedPreferences settings = getSharedPreferences("alarms", 0);
            String selection = settings.getString("alarmAlert", uri.toString());
            if (selection == null) {
                selection = uri.toString();
            }
            uri = Uri.parse(selection);
            com.jaldalor.shiftcal.utils.Utils.getAlarmChannelId(context, notificationManager, uri);
        }

        if (notificationChannel == null) return false;
        int importanceLevel = notificationChannel.getImportance();
        if (importanceLevel >= NotificationManager.IMPORTANCE_HIGH) return true;
        return false;
    }

    /**
     * Both cancel methods rebuild the pending intent used for scheduling, matching by action and
     * receiver.
     */
    private void cancelLabelAlarms() {
        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.setAction("com.jaldalor.shiftcal.LABEL_ALARM");
        PendingIntent sender2 = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager2 = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager2.cancel(sender2);
    }

    private void cancelEventAlarms() {
        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.setAction("com.jaldalor.shiftcal.EVENT_ALARM");
        PendingIntent sender2 = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager2 = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager2.cancel(sender2);
    }

    private void getNextEventAlarm() {
        getNextEventAlarm(false);
    }

    /**
     * Schedules the next event alarm found by the event holder; nothing is done for another
     * owner's calendar or in classic view, which has no events.
     */
    private void getNextEventAlarm(boolean force) {

        if (currentOwner != null) return;
        if (classicView) return;

        StringBuilder sbTitle = new StringBuilder();
        StringBuilder sbDescription = new StringBuilder();

        long time = eventHolder.getNextEventAlarm(context, sbTitle, sbDescription, is24hour);
        int notificationId = eventHolder.getEventAlarmId();

        // A time of 0 means no upcoming event; pending event alarms are cancelled and the sentinel
        // 1 stored, unless 1 is already stored.
        if (time == 0) {
            if (alarmHolder.getEventAlarm() == 1) return; // Alarm was previously found to be 1, so return
            cancelEventAlarms();
            alarmHolder.setEventAlarm(1);
            saveAlarms();
            return;
        }

        // Times are compared in whole seconds, so the same alarm with different milliseconds is
        // not rescheduled.
        if (time / 1000 == alarmHolder.getEventAlarm() / 1000 && !force) return; // Alarm was the same as before, so dont set again
        alarmHolder.setEventAlarm(time);
        alarmHolder.setEventText(sbTitle.toString());
        alarmHolder.setEventDescription(sbDescription.toString());

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);

        long eventTime = eventHolder.getEventStartTime();

        Intent intentAlarm = new Intent(this, AlarmReceiver.class);
        intentAlarm.setAction("com.jaldalor.shiftcal.EVENT_ALARM");
        intentAlarm.putExtra("title", sbTitle.toString());
        intentAlarm.putExtra("description", sbDescription.toString());
        intentAlarm.putExtra("time", eventTime);
        intentAlarm.putExtra("id", notificationId);
        intentAlarm.putExtra("notifyEvent", false);

        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        boolean useAlarmClock = false;
        // Event alarms use the alarm clock mode only when events are not shown as plain
        // notifications.
        if (!notifyEvent) useAlarmClock = useSetAlarmClock;

        com.jaldalor.shiftcal.utils.Utils.setAlarm(alarmManager, sender, cal.getTimeInMillis(), useAlarmClock);
        saveAlarms();

    }

    /**
     * In 12-hour mode 13 becomes 1 pm, 0 becomes 12 am and 12 stays 12 pm; minutes are
     * zero-padded, so 7 and 5 give 7:05 am.
     */
    private String getTime(int hour, int minute) {
        StringBuilder sb = new StringBuilder();

        if (is24hour) sb.append(hour);
        else if (hour > 12) {
            sb.append(hour - 12);
        } else if (hour == 0) {
            sb.append("12");
        } else {
            sb.append(hour);
        }

        sb.append(":");
        if (minute < 10) sb.append("0");
        sb.append(minute);

        if (!is24hour) {
            if (hour >= 12)
                sb.append(" " + getString(R.string.pm));
            else
                sb.append(" " + getString(R.string.am));
        }
        return sb.toString();
    }

    /**
     * Code 413 is shown as not authorised; every other code keeps the server message.
     */
    private String getMessage(int code, String message) {

        if (code == 413) message = getString(R.string.error_notAuthorised);
        return message;

    }

    /**
     * Accepts only a bare name: Work.shft passes, while a name with a directory part such as a/b
     * fails because File.getName returns just b; empty, dot, dot-dot and names with a NUL
     * character also fail.
     */
    private boolean isPlainFileName(String name) {

        if (name == null || name.isEmpty()) return false;
        if (name.equals(".") || name.equals("..")) return false;
        if (name.indexOf('\0') >= 0) return false;
        return new File(name).getName().equals(name);

    }

    /**
     * Busy is checked after problem so a download in progress overrides the problem icon with a
     * pulsing one; the done icon appears only when neither slot is busy or failing.
     */
    public void updateCloudInfo() {

        cloudInfo.setVisibility(View.VISIBLE);
        cloudInfo.clearAnimation();
        if (currentCloudInfo.hasProblem() || compareCloudInfo.hasProblem())
            cloudInfo.setImageResource(R.drawable.ic_cloud_off_white_24dp);
        if (currentCloudInfo.isBusy() || compareCloudInfo.isBusy()) {
            cloudInfo.setImageResource(R.drawable.ic_cloud_download_white_24dp);
            cloudInfo.startAnimation(animPulse);
        }
        if (!currentCloudInfo.isBusy() && !currentCloudInfo.hasProblem() && !compareCloudInfo.isBusy() && !compareCloudInfo.hasProblem()) {
            cloudInfo.setImageResource(R.drawable.ic_cloud_done_white_24dp);
        }

    }

    /**
     * Downloads one cloud calendar, current or compare, into its slot file on a background thread,
     * then reloads it with a Loader and records the result in that slot's CloudInfo.
     */
    public class GetCalendar extends AsyncTask<Void, Void, CloudResponse> {

        String mResponse = "Problem unknown";
        String calendarData = "";

        CloudResponse cloudResponse = new CloudResponse();

        boolean getCurrent = true;
        boolean refresh = false;
        boolean freshLoad = false;
        boolean downloadFail = false;

        /**
         * downloadFail starts true for a fresh load and is cleared only by a 200 reply, so a
         * failed first download is persisted as cloudDownloadFailed.
         */
        GetCalendar(boolean fresh, boolean current, boolean refresh) {

            freshLoad = fresh;
            downloadFail = freshLoad;
            getCurrent = current;
            this.refresh = refresh;

        }

        @Override
        protected void onPreExecute() {

            // A fresh current load closes the label bar and disables edits until the download
            // finishes, so no changes are made to data about to be replaced.
            if (getCurrent) {
                currentCloudInfo.setBusy(true);
                currentCloudInfo.setProblem(false);
                cloudReloadProblem = false;
                if (freshLoad) {
                    closeLabelBar();
                    disableChanges = true;
                }
            }
            if (!getCurrent) {
                compareCloudInfo.setBusy(true);
                compareCloudInfo.setProblem(false);
            }

            super.onPreExecute();
            updateCloudInfo();
            cloudResponse.setResponseCode(0);

        }

        @Override
        protected CloudResponse doInBackground(Void... params) {

            // Spins until no other download is running, then claims the flag; onPostExecute
            // releases it.
            while (cloudBusy) {
                // Waiting for other threads
            }
            cloudBusy = true;

            String urlString;
            String cfName = "";

            if (currentUser == null) {
                cloudResponse.setResponseMessage(getString(R.string.error_noAccount));
                return cloudResponse;
            }

            if (!Utils.isNetworkAvailable(context)) {
                cloudResponse.setResponseMessage(getString(R.string.error_noNetwork));
                return cloudResponse;
            }

            Utils.obtainToken(activity, currentUser);

            if (tokenHolder.getToken() == null) {
                cloudResponse.setResponseMessage(getString(R.string.error_noToken));
                return cloudResponse;
            }

            File calDir;

            if (getCurrent) calDir = getDir(false);
            else calDir = getDir(false);
            File calFile;
            if (getCurrent) calFile = new File(calDir, "cloud" + currentSlot + ".shft");
            else calFile = new File(calDir, "comp" + compareSlot + ".shft");

            // Without refresh the local file's modified time is sent, letting the server answer
            // 412 when the copy is already current; refresh sends 0 to force a download.
            long version = 0;
            if (!refresh) if (calFile.exists()) version = calFile.lastModified();

            urlString = "https://shiftcalx.appspot.com/getcalendar2";
            // Calendars owned by another account use the shared endpoint and add the owner to the
            // query.
            if (getCurrent) if (currentOwner != null) {
                urlString = "https://shiftcalx.appspot.com/getsharedcalendar2";
            }
            if (!getCurrent) if (compareOwner != null) {
                urlString = "https://shiftcalx.appspot.com/getsharedcalendar2";
            }

            ArrayList<QueryData> queryData = new ArrayList<>();
            int slot = currentSlot;
            if (!getCurrent) slot = compareSlot;
            queryData.add(new QueryData("token", tokenHolder.getToken()));
            queryData.add(new QueryData("slot", slot + ""));
            queryData.add(new QueryData("modified", version + ""));
            if (getCurrent) if (currentOwner != null) {
                queryData.add(new QueryData("owner", currentOwner));
            }
            if (!getCurrent) if (compareOwner != null) {
                queryData.add(new QueryData("owner", compareOwner));
            }

            cloudResponse = Utils.cloudRequest(urlString, queryData);
            // A 412 reply means the local copy is up to date; nothing is written and the message
            // says so.
            if (cloudResponse.getResponseCode() == 412) {
                cloudResponse.setResponseMessage(getString(R.string.common_calendaruptoDate));
                return cloudResponse;
            }
            mResponse = "";
            if (cloudResponse.getResponseCode() == 200) {
                // Response format: !calendarName!base64Data
                String message = cloudResponse.getResponseMessage();
                // The name sits between the first and second exclamation marks and the rest is the
                // data; for example !Work.shft!xyz gives name Work.shft and data xyz.
                int cfStartIndex = message.indexOf('!');
                int cfEndIndex = message.indexOf('!', 1);
                if (cfStartIndex > -1) if (cfEndIndex > -1) {
                    cfName = message.substring(cfStartIndex + 1, cfEndIndex);
                    calendarData = message.substring(cfEndIndex + 1);
                    // A valid received name replaces the current or compare file name, and
                    // settings are saved only when the name actually changed.
                    String f;
                    if (!isPlainFileName(cfName)) {
                        // Keep the current name when the received one is not a plain file name
                    } else if (getCurrent) {
                        f = currentFile;
                        currentFile = cfName;
                        if (!f.equals(currentFile)) saveSettings();
                    } else {
                        f = compareFile;
                        compareFile = cfName;
                        if (!cfName.equals(f)) saveSettings();
                    }
                }
            }

            if (cloudResponse.getResponseCode() != 200) return cloudResponse;

            // The decoded bytes are written unchanged to the slot file, so Loader reads them like
            // a file Saver produced.
            byte[] buff = Base64.decode(calendarData, Base64.NO_WRAP);
            FileOutputStream fileOutputStream = null;

            DataOutputStream dataOutputStream;

            try {

                fileOutputStream = new FileOutputStream(calFile);
                dataOutputStream = new DataOutputStream(fileOutputStream);
                dataOutputStream.write(buff);
            } catch (FileNotFoundException e) {
                crashlytics.recordException(e);
                cloudResponse.setResponseMessage("Cloud File Not Found");
                return cloudResponse;
            } catch (IOException e) {
                crashlytics.recordException(e);
                cloudResponse.setResponseMessage("Failed to Save");
                return cloudResponse;
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        crashlytics.recordException(e);
                        e.printStackTrace();
                    }
                }
            }

            cloudResponse.setResponseMessage(getString(R.string.common_downloaded));
            return cloudResponse;
        }

        @Override
        protected void onPostExecute(CloudResponse cloudResponse) {

            super.onPostExecute(cloudResponse);
            CloudInfo cloudInfo;
            // Edits are re-enabled and the download lock released whether the download worked or
            // not.
            disableChanges = false;
            cloudBusy = false;

            if (getCurrent) cloudInfo = currentCloudInfo;
            else cloudInfo = compareCloudInfo;

            int code = cloudResponse.getResponseCode();
            String message = getMessage(code, cloudResponse.getResponseMessage());
            cloudInfo.setBusy(false);
            cloudInfo.setCode(code);
            cloudInfo.setMessage(message);

            if (cloudResponse.getResponseCode() == 200) {
                // Only a 200 reply reloads the slot from the file just written; this Loader has no
                // cloud flag, so it does not start another download.
                new Loader(false, getCurrent, false, false).run();
                downloadFail = false;
            }
            cloudDownloadFailed = downloadFail;

            SharedPreferences settings = getSharedPreferences("shiftCalSettings", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("cloudDownloadFailed", cloudDownloadFailed);
            editor.commit();

            // Success and up-to-date both count as fine; any other code marks the slot as failing,
            // and a failed fresh current load also blocks saving through cloudReloadProblem and
            // shows the blocking error dialog.
            if (cloudResponse.getResponseCode() == 200 || cloudResponse.getResponseCode() == 412) {
                if (getCurrent) {
                    if (currentOwner != null) {
                        snack(getString(R.string.common_account) + ": " + currentUser + "\n" + getString(R.string.common_calendar) + ": " + removeSuffix(currentFile) + " (" + currentOwner + ")");
                    } else
                        snack(getString(R.string.common_account) + ": " + currentUser + "\n" + getString(R.string.common_calendar) + ": " + removeSuffix(currentFile));
                }
            } else {
                cloudInfo.setProblem(true);
                if (getCurrent)
                    if (freshLoad) {
                        cloudReloadProblem = true;
                        cloudProblemMessage();
                    }
            }
            updateCloudInfo();
        }

    }

}
