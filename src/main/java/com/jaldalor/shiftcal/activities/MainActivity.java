/*
 * Main calendar screen: it loads one calendar, and optionally a second compare calendar, from a
 * gzip file on the device or from a cloud slot into shared holder singletons, shows it in
 * CalendarView, and writes edits back. Labels are painted on days through the label picker, and
 * shift patterns or copies through SelectShiftActivity; each change pushes an UndoItem. Loading
 * runs through Loader, which may chain a GetCalendar download that ends by running Loader again on
 * the downloaded file; Saver rewrites the file and uploads cloud calendars. Settings, alarm state
 * and an ad-crash marker persist in SharedPreferences, and label and event alarms are rescheduled
 * with AlarmManager after loads and edits.
 */
package com.jaldalor.shiftcal.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.jaldalor.shiftcal.Constants;
import com.jaldalor.shiftcal.OverWatch;
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.ShiftCalWidgetProvider;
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
import com.jaldalor.shiftcal.fragments.EventsFragment;
import com.jaldalor.shiftcal.receivers.AlarmReceiver;
import com.jaldalor.shiftcal.receivers.ShiftCalWidgetReceiver;
import com.jaldalor.shiftcal.services.KillWarningService;
import com.jaldalor.shiftcal.services.ShiftCalWidgetService;
import com.jaldalor.shiftcal.utils.Utils;
import com.jaldalor.shiftcal.views.CalendarView;
import com.jaldalor.shiftcal.views.CustomBanner;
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
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class MainActivity extends AppCompatActivity
        implements View.OnClickListener,EventsFragment.FragmentEventPicked, CalendarView.CalendarEventListener, LabelPickerHorizontal.LabelEventListener, Unlock.UnlockListener, View.OnLongClickListener, PurchasesUpdatedListener {

	/**
	 * Action set on the intent that updateWidget sends to the widget receiver or to the widget
	 * service.
	 */
	private static final String UPDATE_WIDGET = "com.jaldalor.shiftcal.UPDATE_WIDGET";
	/**
	 * currentFile defaults to defaultFile (".none"), which Loader reads as no calendar chosen yet.
	 * An empty compareFile is turned into null, so null means no comparison.
	 */
	String currentFile,compareFile;
    boolean forcePortrait=false;
    boolean isAboveAndroid10=false;
    boolean useSetAlarmClock=true, hasSeenAndroid10AlarmWarning=false;
    boolean saveAsV2=false;
    boolean analyticsEnabled=true;      //Enable Crashlytics
    AlarmHolder alarmHolder=AlarmHolder.getHolder();
    TokenHolder tokenHolder=TokenHolder.getHolder();
    /**
     * masterAlarmActive is toggled by long-pressing the alarm icon; when it is false, label alarms
     * are cancelled instead of scheduled. tempUnlock marks a live trial unlock, so
     * proFeaturesActivated calls lockProFeatures only once when the trial lapses.
     */
    boolean masterAlarmActive=true,notifyEvent=true,tempUnlock=false,showLabels=false,firstStart=false;
	boolean is24hour=true,showInfo=true,saveSettingsRequired=false,classicView=false,showWeekNumbers=false,autoCloud=true,memoryCritical=false,allow2Labels=false,circleEvents=false;
	/**
	 * Set by GetCalendar while a download runs. A later download spins in doInBackground until it
	 * clears, so downloads write one at a time. It is volatile because background threads read and
	 * write it.
	 */
	volatile boolean cloudBusy=false;
    /**
     * disableChanges is true while a fresh cloud load of the current calendar runs. The menu, date
     * editing and the label bar then show a wait message instead of acting.
     */
    boolean disableChanges=false, showEventNotificationWarning=false;
	char defaultPay='€';
	final String defaultFile=".none";
	char payDaySymbol='!';
	/**
	 * cloudDownloadFailed is persisted. While it is true for a cloud calendar, saveData refuses to
	 * save and initialLoad forces a fresh download. finishRequired defers finish() until Saver
	 * completes when back is pressed mid-save.
	 */
	boolean cloudDownloadFailed=false,matchShown=false,showNextPrev=true,proFeaturesPurchased=false,finishRequired=false;
    /**
     * Expiry of a pro trial in epoch milliseconds; 0 means there is no trial.
     */
    long trialProFeaturesExpires=0L;
	/**
	 * One of the Constants.LOAD_* codes, set by Loader. loadComplete opens the calendar chooser
	 * for LOAD_NONE and shows a retry dialog for the other failures.
	 */
	int loadStatus=Constants.LOAD_OKAY;
	final int versionRequired=0;
	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on them.
	 */
	final int requestCodeShiftSelectActivity = 200;
	final int requestCodeLabelActivity = 201;
	final int requestCodeDateDetailActivity = 202;
	final int requestCodeEventsActivity=203;
	final int requestCodeChooseCalendarActivity=204;
	final int requestCodeShifts=205;
	final int requestCodeSettingsActivity=206;
	final int requestCodeMatchActivity=207;
	final int requestCodeCloudAccountActivity=208;
	final int requestCodePaydayActivity=210;
	final int requestCodeProFeatures=211;
	final int requestCodeAlarmAndroid10Warning=212;
	final int requestCodeAlarmSettingsActivity=213;
	Activity activity=this;
	Button prev, next;
	String currentUser=null;
	/**
	 * Filled by eventHolder.getEvents together with the events of the chosen day, and handed to
	 * the event bar with them.
	 */
	ArrayList<EventId> idList = new ArrayList<>();
	/**
	 * Dates on which both calendars carry one of the labels picked in MatchActivity. The match
	 * buttons walk the list through currentMatchPosition.
	 */
	ArrayList<UndoItem> matchList = new ArrayList<>();
	/**
	 * Reused builders for the data bar and the title text; each use resets them with setLength(0).
	 */
	StringBuilder sb = new StringBuilder(), titleSb = new StringBuilder();
	int currentMatchPosition;
	EventHolder eventHolder;
	ShiftHolder shiftHolder;
	/**
	 * The day that the data bar describes and that single-day edits target. curYear, curMonth and
	 * curDate track the shown month instead. chosenYear 0 means no day has been chosen yet.
	 */
	int chosenYear, chosenMonth, chosenDate;
	boolean saveRequired;
	/**
	 * True from the moment a save is queued until Saver.doInBackground ends. onDestroy spins on
	 * it, and onBackPressed defers finishing while it is set.
	 */
	volatile boolean saving=false;
	DateInfoHolder dateHolder;
	/**
	 * external is passed to ChooseCalendarActivity and read back from its result. loadSingle is
	 * false only while a compare calendar is shown. editLocked means the label bar sits behind the
	 * Unlock view, and lockEnabled is the setting behind it. cloudReloadProblem blocks saving
	 * after a failed fresh download. cloudUploadFailed is persisted and raises the retry dialog at
	 * startup.
	 */
	boolean external=true,loadSingle=true,editLocked=true,lockEnabled=true,cloudReloadProblem,cloudUploadFailed;
	LabelHolder labelHolder;
	ImageButton cloudInfo, undoButton,editDate,showHideLabels,shiftButton, copyButton,menuButton,masterAlarm;
	ProgressBar progressBar;
	Animation animArrive, animDepart, animExpand, animContract, animRotateDown, animRotateUp, animButtonAppear, animButtonDisappear,animPulse,errorPulse;
	LabelPickerHorizontal labelPicker;
	/**
	 * currentCal holds the shown month. workCal and compCal are scratch calendars reused by many
	 * loops and helpers, so a loop that walks workCal must not call getDateText, which also sets
	 * workCal.
	 */
	Calendar todayCal, currentCal, workCal, compCal;
	/**
	 * Stack of edits. Each UndoItem keeps a start date, a type (1 single label, 2 range, 3 shift
	 * pattern) and the previous label ids in date order.
	 */
	ArrayList<UndoItem> undoList = new ArrayList<>();
	Context context;
	/**
	 * Slot 0 means the calendar is a file on the device. A positive slot names a cloud slot whose
	 * local copy is cloud<slot>.shft or comp<slot>.shft.
	 */
	int currentSlot = 0, compareSlot = 0;
	/**
	 * A non-null owner marks a shared calendar. It is fetched from the shared URL and never saved,
	 * and label, shift, payday and edit actions are hidden or refused for it.
	 */
	String currentOwner=null, compareOwner=null;
	CloudInfo currentCloudInfo = new CloudInfo(), compareCloudInfo = new CloudInfo();
	ImageButton matchNext, matchPrev, matchAccept;
	/**
	 * firstDay is a Calendar day-of-week value; loadSettings maps a stored 0 to 7.
	 * eventsShowAmount 20 and eventsStartPos -999 are the values resetFragment restores, and they
	 * are what EventsActivity receives.
	 */
	int firstDay = 2, curMonth = 1, curYear = 2011, curDate = 1, eventsShowAmount = 20, eventsStartPos = -999;
	boolean selected, correctOrientation;
	/**
	 * Ends of a range selection, set through startSelection and endSelection. selected is true
	 * only when the start lies strictly before the end.
	 */
	int selStartDate, selEndDate, selStartMonth, selEndMonth, selStartYear, selEndYear, lastEventColour;
	String problem = "";
	Unlock unlocker;
	EventDataBar eventDataBar;
	/**
	 * android11AdCrashOnPrevious comes from the adCrashPrevious preference. The remote* flags are
	 * read from remote config in onCreate.
	 */
	boolean android11AdCrashOnPrevious =false,remoteAutoAdjustShiftCycle=false,remoteForceSaveV2=false,remoteShowCustomBanner=false,remoteShowCrashWarning=false,remoteResetCrashOnDestroy=false,remoteShowCustomOnTablet=false,remoteClearCacheAfterCrash=false,remoteShowAppleBanner=false,remoteShowProBanner=false,remoteAllowRewardedVideo=false;
	Locale locale;
	BillingClient billingClient;
	AppWidgetManager appWidgetManager;
	CustomBanner customBanner;
	NameBar nameBar;
	CoordinatorLayout coord;
	LinearLayout layout;
	TextView dataTextView,monthYearTextView;
	CalendarView calView;
	WeekNumberTopView weekNumberTopView;
	WeekNumber weekNumberView;
	LinearLayout mainLayout;
	RelativeLayout adLayout;
	AdView adView;
	float animLayoutHeight, weekNumberWidth;
	NotificationManager notificationManager;
	private FirebaseCrashlytics crashlytics;
	private FirebaseRemoteConfig mFirebaseRemoteConfig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs=getSharedPreferences("shiftCalSettings", Context.MODE_PRIVATE);
        forcePortrait=prefs.getBoolean("forcePortrait",false);
        Utils.setForcePortrait(forcePortrait);
        // When Utils.setOrientation returns false, onCreate stops here. onStop, onDestroy and
        // onBackPressed check correctOrientation and skip their work as well. Once past this
        // point, the code spins until OverWatch.saving clears, so loading does not start while a
        // save elsewhere is writing.
        correctOrientation= Utils.setOrientation(this);
		if (!correctOrientation)return;
        while (OverWatch.saving);
        isAboveAndroid10 =Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        notificationManager=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		context = this;
		setContentView(R.layout.main);
		locale = Locale.getDefault();
		// Picks a default pay symbol from the locale's three-letter country code. getISO3Country
		// throws MissingResourceException when the locale has none, which leaves the euro default.
		// The value is only the fallback for the stored paySymbol that loadSettings reads next.
		try {
            String iso3Country = locale.getISO3Country();
            if (iso3Country.contains("GBR")) defaultPay = '£';
            if (iso3Country.contains("CHE")) defaultPay = '₣';
            if (iso3Country.contains("IND")) defaultPay = '₹';
            if (iso3Country.contains("USA")) defaultPay = '$';
            if (iso3Country.contains("HKG")) defaultPay = '$';
            if (iso3Country.contains("SGP")) defaultPay = '$';
            if (iso3Country.contains("CAN")) defaultPay = '$';
            if (iso3Country.contains("AUS")) defaultPay = '$';
            if (iso3Country.contains("NZL")) defaultPay = '$';
            if (iso3Country.contains("MEX")) defaultPay = '$';
            if (iso3Country.contains("ARG")) defaultPay = '$';
            if (iso3Country.contains("BOL")) defaultPay = '$';
            if (iso3Country.contains("CHL")) defaultPay = '$';
            if (iso3Country.contains("COL")) defaultPay = '$';
            if (iso3Country.contains("CRI")) defaultPay = '$';
            if (iso3Country.contains("CUB")) defaultPay = '$';
            if (iso3Country.contains("DOM")) defaultPay = '$';
            if (iso3Country.contains("ECU")) defaultPay = '$';
            if (iso3Country.contains("GNQ")) defaultPay = '$';
            if (iso3Country.contains("SLV")) defaultPay = '$';
            if (iso3Country.contains("GTM")) defaultPay = '$';
            if (iso3Country.contains("HND")) defaultPay = '$';
            if (iso3Country.contains("NIC")) defaultPay = '$';
            if (iso3Country.contains("PAN")) defaultPay = '$';
            if (iso3Country.contains("PRY")) defaultPay = '$';
            if (iso3Country.contains("PER")) defaultPay = '$';
            if (iso3Country.contains("PRI")) defaultPay = '$';
            if (iso3Country.contains("URY")) defaultPay = '$';
            if (iso3Country.contains("VEN")) defaultPay = '$';
            if (iso3Country.contains("TTO")) defaultPay = '$';
        } catch (MissingResourceException e) {
        }
		appWidgetManager=AppWidgetManager.getInstance(this);
		loadSettings();
		// The system clock format overrides anything loaded. Settings can still change it later
		// through onActivityResult.
		is24hour = DateFormat.is24HourFormat(this);
		// If Crashlytics fails to initialise, crashlytics stays null; recordException checks for
		// that.
		try {
            crashlytics = FirebaseCrashlytics.getInstance();
        } catch (Exception e) {
		    crashlytics=null;
        }
        if (crashlytics!=null) crashlytics.setCrashlyticsCollectionEnabled(analyticsEnabled);
		// The minimum fetch interval is 86400 seconds, so remote values are fetched at most once a
		// day. fetchAndActivate runs asynchronously, so the getBoolean reads below see the values
		// already active, and a newer fetch takes effect on a later start.
		mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
		FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
				.setMinimumFetchIntervalInSeconds(86400)
				.build();
		mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
		mFirebaseRemoteConfig.fetchAndActivate();
		remoteForceSaveV2=mFirebaseRemoteConfig.getBoolean("forceSaveV2new");
		remoteAutoAdjustShiftCycle=mFirebaseRemoteConfig.getBoolean("autoAdjustShiftCycle");
		remoteShowCrashWarning=mFirebaseRemoteConfig.getBoolean("showCrashWarning");
		remoteShowCustomBanner=mFirebaseRemoteConfig.getBoolean("showCustomBannerV2");
		remoteResetCrashOnDestroy=mFirebaseRemoteConfig.getBoolean("resetCrashOnDestroy");
		remoteShowCustomOnTablet=mFirebaseRemoteConfig.getBoolean("showCustomOnTablet");
		remoteClearCacheAfterCrash=mFirebaseRemoteConfig.getBoolean("clearCacheAfterCrash");
		remoteShowAppleBanner=mFirebaseRemoteConfig.getBoolean("showAppleBanner");
		remoteShowProBanner=mFirebaseRemoteConfig.getBoolean("showProBanner");
		remoteAllowRewardedVideo = mFirebaseRemoteConfig.getBoolean("allowRewardedVideo");
		Utils.log("Remote Video: "+ remoteAllowRewardedVideo);
		loadFragment();
		labelHolder = LabelHolder.getHolder();
		shiftHolder = ShiftHolder.getHolder();
		eventHolder = EventHolder.getHolder();
		dateHolder = DateInfoHolder.getHolder();
		// The holders are process-wide singletons. They are emptied here so that data left by an
		// earlier instance of this activity does not mix into the new load.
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
		// Height of the label bar. The scale animations that shrink and restore the calendar when
		// the bar opens or closes are built from it.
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
		masterAlarm=findViewById(R.id.mainAlarm);
		masterAlarm.setOnClickListener(this);
		masterAlarm.setOnLongClickListener(this);
		undoButton=findViewById(R.id.undoButton);
		undoButton.setOnClickListener(this);
		editDate=findViewById(R.id.editDate);
		editDate.setOnClickListener(this);
		unlocker=findViewById(R.id.unlock);
		unlocker.setUnlockListener(this);
		eventDataBar = findViewById(R.id.eventDataBar);
		eventDataBar.set24hour(is24hour);
		if (classicView) eventDataBar.setVisibility(View.GONE);
		shiftButton = findViewById(R.id.applyshift);
		shiftButton.setOnClickListener(this);
		copyButton = findViewById(R.id.copy);
		copyButton.setOnClickListener(this);
		copyButton.setVisibility(View.GONE);
		cloudInfo = findViewById(R.id.cloudInfo);
		cloudInfo.setOnClickListener(this);
		menuButton=findViewById(R.id.menuButton);
		menuButton.setOnClickListener(this);
		menuButton.setLongClickable(false);
		registerForContextMenu(menuButton);
		monthYearTextView = findViewById(R.id.textMain);
		monthYearTextView.setOnClickListener(this);
		dataTextView = findViewById(R.id.textView);
		compCal = Calendar.getInstance();
		workCal = Calendar.getInstance();
		todayCal = Calendar.getInstance();
		currentCal = Calendar.getInstance();
		curYear = currentCal.get(Calendar.YEAR);
		curMonth = currentCal.get(Calendar.MONTH);
		curDate = currentCal.get(Calendar.DATE);
		calView = findViewById(R.id.calendarView);
		calView.setClassicView(classicView);
		calView.setFirstDay(firstDay);
		calView.setShowNextPrev(showNextPrev);
		nameBar.setFirstDay(firstDay);
		weekNumberTopView= findViewById(R.id.weekNumberTopView);
		weekNumberView = findViewById(R.id.weekNumber);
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
		calView.setCircleEvents(circleEvents);
		// Shift times appear on the calendar only with pro features.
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
		adLayout=findViewById(R.id.adLayout);
		customBanner=findViewById(R.id.customBanner);
		// Pro users get no ad area at all. Everyone else gets an adaptive banner, unless the
		// previous run left the ad crash marker set.
		if (proFeaturesActivated()){
			adLayout.setVisibility(View.GONE);
		} else {
			// On phones the custom banner is always allowed; on tablets it is allowed only when
			// remoteShowCustomOnTablet is set.
			boolean tabletMode=Utils.tabletMode(this);
			boolean displayCustomBanner=true;
			if (tabletMode&&remoteShowCustomOnTablet){
			} else {
				displayCustomBanner=false;
			}
			if (!tabletMode)displayCustomBanner=true;
			if (remoteShowCustomBanner&&displayCustomBanner) {
				customBanner.setVisibility(View.VISIBLE);
				// nextInt(2) returns 0 or 1, so when remoteShowAppleBanner is on, the first banner
				// is picked on about half of starts. Otherwise the pro banner is shown, or the
				// banner hides when remoteShowProBanner is off too.
				Random rand=new Random();
				int r = rand.nextInt(2);
				if (r < 1&&remoteShowAppleBanner) {
					customBanner.setData(R.string.appleBannerText, R.drawable.apple_logo, 0);
					customBanner.setOnClickListener((new View.OnClickListener() {
						public void onClick(View v) {
							launchAppleActivity();
						}
					}));
				} else {
					if (remoteShowProBanner) {
						customBanner.setData(R.string.customBannerPro, 0, R.drawable.padlock);
						customBanner.setOnClickListener((new View.OnClickListener() {
							public void onClick(View v) {
								launchProFeatures();
							}
						}));
					} else {
						customBanner.setVisibility(View.GONE);
					}
				}
			}
			// The flag means the adCrashPrevious marker that initializeAds writes was never reset
			// by onStop or onDestroy in the last run. Ads are skipped for this run. Depending on
			// the remote flags, the cache is cleared and a warning banner opening CrashActivity is
			// shown.
			if (android11AdCrashOnPrevious) {
				if (remoteClearCacheAfterCrash) clearCacheAfterAdCrash();
				if (remoteShowCrashWarning&&displayCustomBanner){
					customBanner.setVisibility(View.VISIBLE);
					customBanner.setData(R.string.crashBannerText,R.drawable.warning,0);
					customBanner.setOnClickListener((new View.OnClickListener() {
						public void onClick(View v) {
							launchCrashActivity();
						}
					}));
				}
			}
			if (!android11AdCrashOnPrevious) {
				initializeAds();
			}
		}
		// An empty stored compare name means no comparison; null is the form the code below tests
		// for.
		if (compareFile.trim().equals("")) {
			compareFile=null;
		}
		// Comparison is shown only with pro features. Without them the calendar stays single even
		// if a compare file is stored.
		if (proFeaturesActivated()&&compareFile!=null) {
			calView.setSingle(false);
			loadSingle = false;
		} else {
			calView.setSingle(true);
			loadSingle = true;
		}
		// When cloud calendars are configured but not auto-fetched, the cloud icon shows and both
		// infos report that data came from the device.
		if ((currentSlot>0||compareSlot>0)&&!autoCloud) {
			cloudInfo.setVisibility(View.VISIBLE);
			currentCloudInfo.setMessage(getString(R.string.main_loadedFromDevice));
			compareCloudInfo.setMessage(getString(R.string.main_loadedFromDevice));
		}
		initialLoad();
		// checkAvailableMemory only runs after the initial load, so a full disk blocks later
		// saves, not this load.
		memoryCritical = checkAvailableMemory();
		proFeaturesActivated();
	}

	private void initializeAds() {
		// The crash marker is written and committed synchronously before ad initialisation. If the
		// process dies during setup, the next onCreate finds adCrashPrevious still true and skips
		// ads.
		saveAdCrashState(true);
		MobileAds.initialize(this);
		// Devices listed here receive test ads instead of live ones.
		List<String> testDeviceIds = new ArrayList<>();
		testDeviceIds.add("BDFB80553D3C6418C8D1FB6364DD9505");
		testDeviceIds.add("F6CDAB9BC747702CC82DE75FAA1DBC02");
		testDeviceIds.add("D4960236B8BE662500C2AEFAF2879DAE");
		testDeviceIds.add("4301B855CBA68B88BD7F5995357C46C6");
		testDeviceIds.add("B7ECAAD7DB8E2FC16FEEF7EE4CD42CA8");
		testDeviceIds.add("D6A8671A9233C4CB0CF91513487C6424");
		testDeviceIds.add("2914CA882EB697C180F85C677D78CB13");
		RequestConfiguration configuration = MobileAds.getRequestConfiguration()
				.toBuilder()
				.setTestDeviceIds(testDeviceIds)
				.build();
		MobileAds.setRequestConfiguration(configuration);
		AdRequest adRequest = new AdRequest.Builder().build();
		AdSize adSize = getAdSize();
		adView=new AdView(this);
		adLayout.addView(adView);
		adView.setAdUnitId(getString(R.string.adUnitIdFeb23));
		// A loaded ad replaces any custom banner. On failure nothing changes, so the custom banner
		// stays visible.
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				super.onAdFailedToLoad(loadAdError);
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				customBanner.setVisibility(View.GONE);
			}
		});
		// The ad area and the custom banner both take the adaptive ad's pixel height, so they
		// occupy the same space.
		int height = adSize.getHeightInPixels(this);
		adLayout.setMinimumHeight(height);
		customBanner.setBannerHeight(height);
		adView.setAdSize(adSize);
		adView.loadAd(adRequest);
	}

	private void launchCrashActivity() {
		Intent x=new Intent(this,CrashActivity.class);
		startActivity(x);
	}

	private void launchAppleActivity() {
		Intent x=new Intent(this,AppleActivity.class);
		startActivity(x);
	}

	private void loadFragment() {
		// Only layouts that include mainFragmentContainer host the events list; for others this
		// does nothing. The fragment receives the clock format and eventsEnabled, which is the
		// inverse of classicView.
		if (findViewById(R.id.mainFragmentContainer)==null) return;
		Bundle args = new Bundle();
		args.putBoolean("is24hour",is24hour);
		args.putBoolean("eventsEnabled",!classicView);
		getSupportFragmentManager().beginTransaction().setReorderingAllowed(true).add(R.id.mainFragmentContainer, EventsFragment.class, args).commit();
	}

	private void updateFragment() {
		// Pushes the current clock format and events setting into the hosted events list, if one
		// exists.
		FragmentManager fm=getSupportFragmentManager();
		Fragment eventsFragment=fm.findFragmentById(R.id.mainFragmentContainer);
		if (eventsFragment==null) return;
		((EventsFragment) eventsFragment).update(is24hour,!classicView);
	}

	private void resetFragment() {
		// Also resets the paging values passed to EventsActivity to their defaults of 20 and -999.
		FragmentManager fm=getSupportFragmentManager();
		Fragment eventsFragment=fm.findFragmentById(R.id.mainFragmentContainer);
		if (eventsFragment!=null) {
			((EventsFragment) eventsFragment).reset();
		}
		eventsShowAmount = 20;
		eventsStartPos = -999;
	}

	@Override
	public void fragmentEventPicked(int year, int month, int day, int hour, int minute) {
		moveCalendarToDate(year, month, day);
	}

	private AdSize getAdSize() {
		// Determine the screen width (less decorations) to use for the ad width.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;
		// On tablets the banner fills a third of the width, less a margin.
		if (Utils.tabletMode(this)) widthPixels=widthPixels/3.0f-getResources().getDimension(R.dimen.landscapeAdMargin);
		// Pixels are converted to dp for the adaptive size. For example, 1080 px at density 2.625
		// gives 411 dp.
		int adWidth = (int) (widthPixels / density);

		// Get adaptive ad size and return for setting on the ad view.
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}

	private void checkPurchases() {
		billingClient=BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				Utils.log("SetupBilling complete: "+billingResult.getResponseCode());
				if (billingResult.getResponseCode()== BillingClient.BillingResponseCode.OK){
					checkIfPurchased();
				}
			}

			@Override
			public void onBillingServiceDisconnected() {

			}
		});


	}

	private void checkIfPurchased() {
		billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), (billingResult, list) -> {
			boolean purchased=false;
			if(list.size()>0) {
				for (Purchase purchase : list) {
					Utils.log("Purchase found: "+ purchase.getProducts());
					Utils.log("Purchase state: "+ purchase.getPurchaseState());
					Utils.log("Purchase match: "+purchase.getProducts().contains("remove_ads_1"));
					if (purchase.getProducts().contains("remove_ads_1")&&purchase.getPurchaseState()==Purchase.PurchaseState.PURCHASED){
						purchased=true;
						Utils.log("Purchased...");
					}
				}
			}
			if (purchased) {
				unlockProFeatures(true,0L);
				billingClient.endConnection();
			}
		});
	}

	/**
	 * Reports storage as critical when the data partition has under 300 KiB free; a critical state
	 * stops saveData from writing. For example, 70 free blocks of 4096 bytes is 286720 bytes,
	 * which is 280 KiB and so critical. If StatFs cannot be built, the method returns false.
	 */
	private boolean checkAvailableMemory() {
		boolean memoryCritical = false;
		File path;
		StatFs statFs;
		path = Environment.getDataDirectory();
		try {
			statFs = new StatFs(path.getPath());
		} catch (Exception e) {
			crashlytics.recordException(e);
			return false;
		}
		if (checkAvailableMemoryStat(statFs)) {
			memoryCritical = true;
		}
		if (memoryCritical) {
			Toast.makeText(this, R.string.error_memoryFull, Toast.LENGTH_LONG).show();
		}
		return memoryCritical;

	}

	private void recordException(Exception e) {
		if (crashlytics!=null) crashlytics.recordException(e);
	}

	private boolean checkAvailableMemoryStat(StatFs statFs) {
		long available = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
		// Integer division turns bytes into whole KiB before the 300 threshold.
		available = available / 1024;
		if (available < 300) return true;
		return false;
	}

	private void updateWidget() {
		// Does nothing unless a home-screen widget exists. From Android 12 (S) the update goes as
		// a broadcast to the widget receiver. Earlier versions start the widget service, as a
		// foreground service from Android 8 (O).
		if (!anyWidgetsActiveOnHomeScreen()) return;

		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){
			Intent intent=new Intent(context, ShiftCalWidgetReceiver.class);
			intent.setAction(UPDATE_WIDGET);
			sendBroadcast(intent);
		} else {
			Intent intent=new Intent(this, ShiftCalWidgetService.class);
			intent.setAction(UPDATE_WIDGET);
			if (android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
				startForegroundService(intent);
			} else {
				startService(intent);
			}
		}

	}

	/**
	 * True when the widget provider has at least one placed instance; a null id array counts as
	 * none.
	 */
	private boolean anyWidgetsActiveOnHomeScreen() {
		boolean answer=false;
		ComponentName shiftCal=new ComponentName(this,ShiftCalWidgetProvider.class);
		int[] ids=appWidgetManager.getAppWidgetIds(shiftCal);
		if (ids!=null) {
			if (ids.length>0) {
				answer=true;
			}
		}
		return answer;
	}

	private void initialLoad() {
		// After a failed download of a cloud calendar, the load is fresh with refresh set. Loader
		// then skips the local file and goes straight to GetCalendar, and a failure shows the
		// non-cancellable retry dialog.
		if (cloudDownloadFailed&&currentSlot>0) {
			loadCalendarData(true, true, true); //Refresh current if cloud failed
		} else {
			loadCalendarData(false, true, false, true); //Load current calendar
		}
		if (compareFile!=null) {
			if (compareFile.trim().equals("")) compareFile=null;
		}
		// The compare calendar loads with startup true, so it only reaches the cloud when
		// automatic cloud loading is on.
		if (proFeaturesActivated()&&(compareFile!=null||compareSlot>0)) {
			this.loadCalendarData(false,false,false,true);
			calView.setSingle(false);
		}
		// A failed upload recorded by the last Saver run is raised once the data is on screen.
		if (cloudUploadFailed){
			cloudUploadFailed();
		}
	}

	private void cloudUploadFailed() {
		updateCloudInfo();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.create();
		builder.setTitle(getString(R.string.error_cloudUpload));
		builder.setMessage(getString(R.string.error_cloudUploadMessage));
		// Cancel forgets the failure; the persisted flag is cleared too, so the dialog does not
		// return on the next start.
		builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cloudUploadFailed=false;
				SharedPreferences.Editor editor=getSharedPreferences("shiftCalSettings",Context.MODE_PRIVATE).edit();
				editor.putBoolean("cloudUploadFailed",cloudUploadFailed);
				editor.commit();
			}
		});
		// Retry marks the data dirty and saves again, which uploads again for a cloud calendar the
		// user owns.
		builder.setNeutralButton(getString(R.string.common_retry), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(context,R.string.common_retrying,Toast.LENGTH_SHORT).show();
				saveRequired=true;
				saveData();
			}
		});
		builder.show();
	}

	/**
	 * Clears the upload failure both in memory and in the stored settings.
	 */
	public void removeCloudUploadFailed() {
		cloudUploadFailed=false;
		SharedPreferences.Editor editor=getSharedPreferences("shiftCalSettings",Context.MODE_PRIVATE).edit();
		editor.putBoolean("cloudUploadFailed",cloudUploadFailed);
		editor.commit();
	}

	/**
	 * Runs after every Loader pass, for the current and the compare calendar alike. Alarms are
	 * recomputed and stored first, from whatever the holders now hold. LOAD_NONE (no calendar
	 * chosen yet) opens ChooseCalendarActivity, and any other failure shows loadFailed's retry
	 * dialog. The calendar then jumps to the chosen day, or to today on the first load. The undo
	 * stack is emptied because its dates refer to the data just replaced.
	 */
	public void loadComplete(boolean getCurrent, boolean success, String problem) {
		getNextLabelAlarm();
		getNextEventAlarm();
		saveAlarms();
		if (!success) {
			if (loadStatus == Constants.LOAD_NONE) {
				startChooseCalendar();
			} else {
				loadFailed(problem);
			}
		} else {
			firstStart = false;
		}
		if (success&&getCurrent&&currentSlot==0) {
			snack(getString(R.string.common_account)+": "+getString(R.string.common_device)+"\n"+getString(R.string.common_calendar)+": "+removeSuffix(currentFile));
		}
		labelPicker.useData();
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
		undoButton.setVisibility(ImageButton.GONE);
		undoList.clear();
	}

	private void startChooseCalendar() {
		// Hands over the whole calendar state. The result, handled under
		// requestCodeChooseCalendarActivity, supplies the new file, slots and owners.
		Intent x = new Intent(this, ChooseCalendarActivity.class);
		x.putExtra("currentFile", currentFile);
		x.putExtra("compareFile", compareFile);
		x.putExtra("external", external);
		x.putExtra("pro", proFeaturesActivated());
		x.putExtra("loadStatus", loadStatus);
		x.putExtra("currentSlot",currentSlot);
		x.putExtra("compareSlot",compareSlot);
		x.putExtra("currentOwner",currentOwner);
		x.putExtra("compareOwner",compareOwner);
		startActivityForResult(x, requestCodeChooseCalendarActivity);
	}

	private void cloudProblemMessage() {
		// Shown only when a fresh load of the current cloud calendar fails. It cannot be
		// cancelled, so the user must either retry the download or pick another calendar.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.create();
		builder.setCancelable(false);
		builder.setTitle(getString(R.string.error_downloadFail));
		builder.setMessage(getString(R.string.error_downloadFailMessage));
		builder.setNeutralButton(getString(R.string.common_retry), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				loadCalendarData(true,true,true);
			}
		});
		builder.setPositiveButton(getString(R.string.common_choose), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startChooseCalendar();
			}
		});
		builder.show();
	}

	private void loadFailed(String problem) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.create();
		builder.setCancelable(false);
		builder.setTitle(getString(R.string.error_loadFail));
		builder.setMessage(problem + "\n" + getString(R.string.error_downloadFailMessage));
		builder.setNeutralButton(getString(R.string.common_retry), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Retry reruns the whole initialLoad, including the compare calendar.
				initialLoad();
			}
		});
		builder.setPositiveButton(getString(R.string.common_choose), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startChooseCalendar();
			}
		});
		builder.show();
	}

	@Override
	public void calendarReady() {
		calView.setCalendar(curYear, curMonth);
		calView.selectDate(curYear, curMonth, curDate);
		calView.updateWeekNumberView(weekNumberView);
		forceCalViewFactorRecalculation();
	}

	private void forceCalViewFactorRecalculation() {
		// Factor is H/(H-L), where H is the calendar height plus the bar height L when the bar or
		// unlocker is open. With a calendar height of 800 and L of 200 and the bar open, H is 1000
		// and the factor is 1.25. With the bar closed, H is 800 and the factor is 800/600, about
		// 1.33.
		float labelViewHeightPixels=getResources().getDimension(R.dimen.popupview_height);
		float calWindowHeightPixels=calView.getHeight();
		if (layout.getVisibility()==View.VISIBLE||unlocker.getVisibility()==View.VISIBLE) {
			calWindowHeightPixels+=labelViewHeightPixels;
		}
		float factor=calWindowHeightPixels/(calWindowHeightPixels-labelViewHeightPixels);
		calView.forceFactorRecalculation(factor);
	}

	/**
	 * Shorthand for a load that is not fresh.
	 */
	private void loadCalendarData(boolean getCurrent,boolean refresh) {
		loadCalendarData(false,getCurrent,refresh);
	}

	private void loadCalendarData(boolean freshLoad,boolean getCurrent, boolean refresh) {
		loadCalendarData(freshLoad,getCurrent,refresh,false);
	}

	/**
	 * cloudRequired is decided per calendar: the current one needs the cloud when currentSlot is
	 * positive, the compare one when compareSlot is. Loader itself runs synchronously on the
	 * calling thread; only the GetCalendar download it may start runs in the background.
	 */
	private void loadCalendarData(boolean freshLoad,boolean getCurrent, boolean refresh, boolean startup) {
		boolean cloudRequired=false;
		if (getCurrent&&currentSlot>0) cloudRequired=true;
		if (!getCurrent&&compareSlot>0) cloudRequired=true;
		// On startup the cloud is only checked when automatic cloud loading is enabled
		if (startup&&!autoCloud) cloudRequired=false;
		new Loader(freshLoad, getCurrent,cloudRequired,refresh).run();
	}

	@Override
	protected void onPause() {
		if (adView !=null) adView.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Returning to the screen redraws the alarm icon and forces the label alarm to be
		// rescheduled.
		super.onResume();
		if (adView !=null) adView.resume();
		updateAlarmIcon(true);
	}

	@Override
	protected void onStop() {
		// Persisting happens on stop. Unless remoteResetCrashOnDestroy is set, every normal stop
		// clears the ad crash marker. Pending settings, the widget, the next label alarm and then
		// the calendar file are written, in that order.
		if (!correctOrientation){
			super.onStop();
			return;
		}
		if (!remoteResetCrashOnDestroy) saveAdCrashState(false);
		if (saveSettingsRequired) saveSettings();
		updateWidget();
		getNextLabelAlarm();
		saveData();
		super.onStop();
	}

	private void saveData() {
		// Saving is refused while storage is critical, while the last download of a cloud calendar
		// failed, and for the ".fail" file name. A shared calendar (currentOwner set) is never
		// written; its dirty flag is simply dropped.
		if (memoryCritical) {
			Toast.makeText(this, "Memory Critical", Toast.LENGTH_SHORT).show();
			return;
		}
		if (currentSlot > 0 && cloudDownloadFailed) {
			Toast.makeText(this, "Cloud Download Failed", Toast.LENGTH_SHORT).show();
			return;
		}
		if (currentFile.equals(".fail")) {
			Toast.makeText(this, "File is .fail", Toast.LENGTH_SHORT).show();
			return;
		}
		if (saveRequired) {
			if (currentOwner != null) {
				saveRequired = false;
				return;
			}
			if (currentSlot > 0 && cloudReloadProblem) {
				saveRequired = false;
				Toast.makeText(this, "Cloud Reload Problem", Toast.LENGTH_SHORT).show();
				return;
			}
			showSaveNotification(false);
			// saving is set before the task starts, so onBackPressed and onDestroy see the save
			// without waiting for onPreExecute. saveRequired is cleared right after, so any later
			// edit marks the data dirty again.
			saving = true;
			Saver s = new Saver(1);
			s.execute();
			saveRequired = false;
		}

	}

	@Override
	protected void onDestroy() {
		if (!correctOrientation){
			super.onDestroy();
			return;
		}
		// Spins until any running Saver clears saving before resources are released.
		while (saving){
		}
		saveAdCrashState(false);
		super.onDestroy();
		if (adView !=null) adView.destroy();
		eventDataBar.releaseResources();
		shiftHolder.releaseResources();
		calView.releaseResources();
		System.gc();
	}

	private void createLabels() {
		// Seeds a new calendar with three labels, ids 1 to 3, but only when the holder is empty.
		// The second label runs 20:00 to 08:00, so its finish comes before its start, and its
		// hours are still 12:00. The third has every time and its hours at zero. All three start
		// with the alarm off.
		if (labelHolder.getCount() > 0) return;
		labelHolder.clear();
		for (int i = 0; i < 3; i++) {
			LabelData data=new LabelData();
			data.setId(i+1);
			if (i==0) {
				data.setLabel(getString(R.string.label_default1));
				data.setDescription(getString(R.string.label_defaultDesc1));
				data.setColour(Color.rgb(100,100,255));
				data.setStartTime(8,0);
				data.setFinishTime(20,0);
				data.setAlarmTime(7,0);
				data.setAlarm(false);
				data.setHours(12,0);
			}
			if (i==1) {
				data.setLabel(getString(R.string.label_default2));
				data.setDescription(getString(R.string.label_defaultDesc2));
				data.setColour(Color.rgb(255,0,0));
				data.setStartTime(20,0);
				data.setFinishTime(8,0);
				data.setAlarmTime(19,0);
				data.setAlarm(false);
				data.setHours(12,0);
			}
			if (i==2) {
				data.setLabel(getString(R.string.label_default3));
				data.setDescription(getString(R.string.label_default3));
				data.setColour(Color.rgb(0,255,0));
				data.setStartTime(0,0);
				data.setFinishTime(0,0);
				data.setAlarmTime(0,0);
				data.setAlarm(false);
				data.setHours(0,0);
			}
			labelHolder.addLabel(data);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		// The menu is rebuilt every time it opens, so visibility follows the current state. Lock
		// shows only when the setting is on and editing is unlocked. Match needs compare mode and
		// pro. Save needs unsaved data. The label, shift and payday editors show only for
		// calendars the user owns. Alarms show with pro and the master alarm on, or whenever
		// notifyEvent is off.
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		MenuItem lock = menu.findItem(R.id.menuLock);
		if (lockEnabled) {
			lock.setVisible(!editLocked);
		} else {
			lock.setVisible(false);
		}
		MenuItem menuMatch = menu.findItem(R.id.menuMatch);
		menuMatch.setVisible(false);
		if (!loadSingle) {
			menuMatch.setVisible(proFeaturesActivated());
		}

		if (proFeaturesActivated()) {
			MenuItem proItem = menu.findItem(R.id.menuProFeatures);
			proItem.setVisible(false);
		}
		MenuItem alarms = menu.findItem(R.id.menuAlarms);
		alarms.setVisible((proFeaturesActivated()&&masterAlarmActive)||!notifyEvent);
		MenuItem count = menu.findItem(R.id.menuCount);
		count.setVisible(proFeaturesActivated());
		MenuItem email=menu.findItem(R.id.menuEmail);
		email.setVisible(proFeaturesActivated());
		MenuItem labelsItem = menu.findItem(R.id.menuLabels);
		labelsItem.setVisible(currentOwner == null);
		MenuItem shiftItem = menu.findItem(R.id.menuShifts);
		shiftItem.setVisible(currentOwner == null);
		MenuItem save = menu.findItem(R.id.menuSave);
		save.setVisible(saveRequired);
		MenuItem payDayItem = menu.findItem(R.id.menuPayday);
		payDayItem.setVisible(currentOwner == null);
	}

	private boolean proFeaturesActivated() {
		// A purchase always counts. A trial counts only while its expiry is in the future and no
		// more than 86400000 ms (one day) away. For example, an expiry three hours ahead returns
		// true and sets tempUnlock. Once the expiry has passed, the first call that finds
		// tempUnlock set clears it and runs lockProFeatures, so this check can change state.
		if (proFeaturesPurchased) return true;
		if (trialProFeaturesExpires==0L) return false;
		long millis=System.currentTimeMillis();
		if (trialProFeaturesExpires>millis&&trialProFeaturesExpires-millis<=86400000L){
			tempUnlock=true;
			return true;
		}
		if (tempUnlock) {
			tempUnlock=false;
			Utils.log("Locking Pro Features...");
			lockProFeatures();
		}
		return false;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// The options menu itself is never built. The menu key opens menuButton's context menu
		// through a long click instead.
		menuButton.performLongClick();
		invalidateOptionsMenu();
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// While a fresh cloud load runs, every item only shows the wait message.
		if (disableChanges) {
			showBusyMessage();
			return super.onContextItemSelected(item);
		}
		if (item.getItemId() == R.id.menuEmail) {
			Intent x = new Intent(this, EmailCalendarActivity.class);
			x.putExtra("showNextPrev", showNextPrev);
			x.putExtra("firstDay", firstDay);
			x.putExtra("Year", curYear);
			x.putExtra("Month", curMonth);
			x.putExtra("payDaySymbol", payDaySymbol);
			x.putExtra("showLabels", showLabels);
			x.putExtra("classicView", classicView);
			x.putExtra("circleEvents", circleEvents);
			x.putExtra("is24hour", is24hour);
			startActivity(x);
		}
		if (item.getItemId() == R.id.menuProFeatures){
			launchProFeatures();
		}
		if (item.getItemId() == R.id.menuMatch) {
			// An open label bar or unlocker is closed first. onBackPressed only closes it here,
			// because one of them is not GONE.
			if ((layout.getVisibility() == View.VISIBLE) || (unlocker.getVisibility() == View.VISIBLE)) {
				onBackPressed();
			}
			startMatchActivity();
		}
		if (item.getItemId() == R.id.menuTutorial) {
			Intent x = new Intent(this, HelpActivity.class);
			x.putExtra("pro", proFeaturesActivated());
			startActivity(x);
		}
		if (item.getItemId() == R.id.menuAlarms) {
			startAlarmSettingsActivity();
			return true;
		}
		if (item.getItemId() == R.id.menuCount) {
			startCountActivity();
		}
		if (item.getItemId() == R.id.menuPayday) {
			startPaydayActivity();
		}
		if (item.getItemId() == R.id.menuCalendarSettings) {
			startSettingsActivity();
			return true;
		}
		if (item.getItemId() == R.id.menuEvents) {
			startEventsActivity();
			return true;
		}
		if (item.getItemId() == R.id.menuChooseCalendar) {
			startChooseCalendar();
			return true;
		}
		if (item.getItemId() == R.id.menuLock) {
			// Relocks editing: the Unlock view is reset, and an open label bar closes with the
			// expand animation.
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
			Intent x = new Intent(this, LabelActivity.class);
			x.putExtra("pro", proFeaturesActivated());
			x.putExtra("is24hour", is24hour);
			startActivityForResult(x, requestCodeLabelActivity);
			return true;
		}
		if (item.getItemId() == R.id.menuShifts) {
			Intent x = new Intent(this, ShiftActivity.class);
			boolean pro = proFeaturesActivated();
			x.putExtra("proFeaturesActivated", pro);
			x.putExtra("is24hour", is24hour);
			startActivityForResult(x, requestCodeShifts);
			return true;
		}
		if (item.getItemId() == R.id.menuSave) {
			// The toast is informational only; saveData still runs and does nothing while
			// saveRequired is false.
			if (!saveRequired) Toast.makeText(this, "No new data to save", Toast.LENGTH_SHORT).show();
			saveData();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	private void startSettingsActivity() {
		// Passes every setting plus the payday range. onActivityResult handles the reply either as
		// settings or, when it carries no firstDay, as a payday result.
		Intent x = new Intent(this, SettingsActivity.class);
		x.putExtra("firstDay", firstDay);
		x.putExtra("payDaySymbol", payDaySymbol);
		x.putExtra("notifyEvent", notifyEvent);
		x.putExtra("is24hour", is24hour);
		x.putExtra("showNextPrev", showNextPrev);
		x.putExtra("classicView", classicView);
		x.putExtra("lockEnabled", lockEnabled);
		x.putExtra("showInfo", showInfo);
		x.putExtra("showLabels", showLabels);
		x.putExtra("showWeekNumbers", showWeekNumbers);
		x.putExtra("allow2Labels", allow2Labels);
		x.putExtra("circleEvents", circleEvents);
		x.putExtra("saveAsV2",saveAsV2);
		x.putExtra("analyticsEnabled",analyticsEnabled);
		x.putExtra("forceSaveV2",remoteForceSaveV2);
		x.putExtra("forcePortrait",forcePortrait);
		putPaydayRange(x);
		startActivityForResult(x, requestCodeSettingsActivity);
	}

	private void startCountActivity() {
		// With a range selected the count screen gets both ends; otherwise it gets only the chosen
		// day and hasEnd false.
		Intent x = new Intent(this, CountActivity.class);
		if (selected) {
			x.putExtra("startYear", selStartYear);
			x.putExtra("startMonth", selStartMonth);
			x.putExtra("startDate", selStartDate);
			x.putExtra("endYear", selEndYear);
			x.putExtra("endMonth", selEndMonth);
			x.putExtra("endDate", selEndDate);
			x.putExtra("hasEnd", true);
		} else {
			x.putExtra("startYear", chosenYear);
			x.putExtra("startMonth", chosenMonth);
			x.putExtra("startDate", chosenDate);
			x.putExtra("hasEnd", false);
		}
		startActivity(x);
	}

	private void launchProFeatures() {
		// The reply comes back under requestCodeProFeatures and may carry a purchase, a trial
		// expiry or both.
		Intent x=new Intent(this,ProFeaturesActivity.class);
		x.putExtra("allowRewardedVideo",remoteAllowRewardedVideo);
		startActivityForResult(x,requestCodeProFeatures);
	}

	private void showRating() {
		ReviewManager reviewManager= ReviewManagerFactory.create(this);
		Task<ReviewInfo> request=reviewManager.requestReviewFlow();
		request.addOnCompleteListener(task1 -> {
			if (task1.isSuccessful()){
				Utils.log("Successful task");
				ReviewInfo reviewInfo=task1.getResult();
				launchReviewFlow(reviewManager,reviewInfo);
			} else {
				Utils.log("Failed task");
			}
		});
	}

	private void launchReviewFlow(ReviewManager reviewManager, ReviewInfo reviewInfo) {
		Task<Void> flow=reviewManager.launchReviewFlow(this,reviewInfo);
		flow.addOnCompleteListener(task1 -> {

		});
	}

	private void clearCacheAfterAdCrash() {
		// Removes the cache directory itself, not only its contents; any failure is ignored.
		try {
			File cache=this.getCacheDir();
			deleteDir(cache);
		} catch (Exception e){
		}
	}

	/**
	 * Depth-first delete: children go before their directory, and the first failure stops the walk
	 * and returns false. A path that is neither a file nor a directory also returns false.
	 */
	private boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
			return dir.delete();
		} else if (dir!= null && dir.isFile()) {
			return dir.delete();
		} else {
			return false;
		}
	}

	private void startPaydayActivity() {
		// Starts at the selected range, or at the chosen day when nothing is selected.
		Intent x=new Intent(this,PaydayActivity.class);
		putPaydayRange(x);
		startActivityForResult(x,requestCodePaydayActivity);
	}

	/** The selected range, or the chosen day, where the payday screen starts. */
	private void putPaydayRange(Intent x) {
		if (selected) {
			x.putExtra("startYear", selStartYear);
			x.putExtra("startMonth", selStartMonth);
			x.putExtra("startDate", selStartDate);
			x.putExtra("endYear", selEndYear);
			x.putExtra("endMonth", selEndMonth);
			x.putExtra("endDate", selEndDate);
			x.putExtra("hasEnd", true);
		} else {
			x.putExtra("startYear", chosenYear);
			x.putExtra("startMonth", chosenMonth);
			x.putExtra("startDate", chosenDate);
			x.putExtra("hasEnd", false);
		}
	}

	private void startEventsActivity() {
		// Opens the events list at today rather than at the chosen day, with the paging state kept
		// from the last visit.
		Intent x = new Intent(this, EventsActivity.class);
		int year = todayCal.get(Calendar.YEAR);
		int month = todayCal.get(Calendar.MONTH);
		int date = todayCal.get(Calendar.DATE);
		x.putExtra("year", year);
		x.putExtra("month", month);
		x.putExtra("date", date);
		x.putExtra("is24hour", is24hour);
		x.putExtra("eventsEnabled", !classicView);
		x.putExtra("showAmount", eventsShowAmount);
		x.putExtra("startPos", eventsStartPos);
		startActivityForResult(x, requestCodeEventsActivity);
	}

	private void startAlarmSettingsActivity() {
		// showEvent is the inverse of notifyEvent; showAlarm requires pro and the master alarm on.
		Intent x = new Intent(this, AlarmSettingsActivity.class);
		x.putExtra("showEvent",!notifyEvent);
		x.putExtra("showAlarm",proFeaturesActivated()&&masterAlarmActive);
		x.putExtra("useSetAlarmClock",useSetAlarmClock);
		startActivityForResult(x, requestCodeAlarmSettingsActivity);
	}

	private void startMatchActivity() {
		Intent x = new Intent(this, MatchActivity.class);
		startActivityForResult(x, requestCodeMatchActivity);
	}

	/**
	 * Closes whichever of the label bar or unlocker is open, through onBackPressed.
	 */
	private void closeLabelBar() {
		if ((layout.getVisibility() == View.VISIBLE) || (unlocker.getVisibility() == View.VISIBLE)) {
			onBackPressed();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		// Each branch tests RESULT_OK and its own request code, and most fall through to the end.
		// Only the alarm settings, Android 10 warning and payday branches return early.
		super.onActivityResult(requestCode, resultCode, data);
		// Settings' payday button hands the payday screen's result, which holds no settings, on to
		// here under the Settings request code.
		if (requestCode==requestCodeSettingsActivity&&data!=null&&!data.hasExtra("firstDay")) requestCode=requestCodePaydayActivity;
		// The useSetAlarmClock choice is applied only from Android 10 (Q). Both alarms are then
		// rescheduled with force, so AlarmManager takes the new mode even when the alarm time is
		// unchanged.
		if (resultCode==RESULT_OK&&requestCode == requestCodeAlarmSettingsActivity) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				useSetAlarmClock = data.getBooleanExtra("useSetAlarmClock", true);
				getNextLabelAlarm(true);
				getNextEventAlarm(true);
				saveSettings();
			}
			return;
		}
		if (resultCode==RESULT_OK&&requestCode == requestCodeAlarmAndroid10Warning){
			// Seeing the warning screen is one of the conditions
			// android10AlarmNotificationsSetCorrect checks, so the icon is redrawn straight away.
			hasSeenAndroid10AlarmWarning=true;
			saveSettings();
			updateAlarmIcon(false);
			return;
		}
		if (resultCode==RESULT_OK&&requestCode==requestCodeMatchActivity) {
			ArrayList<Integer> list1 = data.getIntegerArrayListExtra("currentLabels");
			ArrayList<Integer> list2 = data.getIntegerArrayListExtra("compareLabels");
			calculateMatches(list1, list2);
		}
		if (resultCode==RESULT_OK&&requestCode==requestCodeProFeatures){
			// A purchase and a trial can arrive together. The trial call also sets tempUnlock and
			// stores the expiry.
			boolean pro = data.getBooleanExtra("proFeatures", false);
			if (pro) {
				unlockProFeatures(true,0L);
			}
			if (data.hasExtra("expireTime")) {
				unlockProFeatures(false,data.getLongExtra("expireTime",0L));
			}
		}
		if (resultCode==RESULT_OK&&requestCode==requestCodeCloudAccountActivity) {
			if (data.hasExtra("currentUser")) {
				currentUser = data.getStringExtra("currentUser");
				invalidateOptionsMenu();
			}
		}
		if (resultCode==RESULT_OK&&requestCode == requestCodeSettingsActivity) {
			// Settings missing from the reply keep their current values; allow2Labels and
			// circleEvents use their current values as defaults. Afterwards the views are
			// recoloured and redrawn and the settings are saved. notifyEvent defaults to
			// isAboveAndroid10 when absent.
			if (data.hasExtra("payDaySymbol")) {
				payDaySymbol = data.getCharExtra("payDaySymbol", '!');
			}
			calView.setPayDaySymbol(payDaySymbol);
			if (data.hasExtra("showNextPrev")) showNextPrev = data.getBooleanExtra("showNextPrev", true);
			calView.setShowNextPrev(showNextPrev);
			if (data.hasExtra("showInfo")) showInfo = data.getBooleanExtra("showInfo", true);
			if (data.hasExtra("showLabels")) {
				showLabels = data.getBooleanExtra("showLabels", true);
				calView.setShowLabels(showLabels);
			}
			if (data.hasExtra("firstDay")) {
				firstDay = data.getIntExtra("firstDay", 2);
			}
			if (data.hasExtra("is24hour")) {
				is24hour = data.getBooleanExtra("is24hour", true);
				eventDataBar.set24hour(is24hour);
			}
			if (data.hasExtra("classicView")) {
				classicView = data.getBooleanExtra("classicView", false);
				if (classicView) {
					eventDataBar.setVisibility(View.GONE);
				} else {
					eventDataBar.setVisibility(View.VISIBLE);
				}
				calView.setClassicView(classicView);
			}
			if (data.hasExtra("lockEnabled")) {
				// Changing the lock setting resets the unlocker, closes any open bar and makes
				// editing locked exactly when the lock is enabled.
				lockEnabled = data.getBooleanExtra("lockEnabled", true);
				unlocker.reset();
				closeLabelBar();
				editLocked = lockEnabled;
			}
			if (data.hasExtra("showWeekNumbers")) {
				showWeekNumbers = data.getBooleanExtra("showWeekNumbers", false);
				if (showWeekNumbers) {
					showWeekNumbersView();
				} else {
					hideWeekNumbersView();
				}
			}
			if (data.hasExtra("saveAsV2")) {
				saveAsV2=data.getBooleanExtra("saveAsV2",false);
			}
			allow2Labels = data.getBooleanExtra("allow2Labels", allow2Labels);
			circleEvents = data.getBooleanExtra("circleEvents", circleEvents);
			calView.setCircleEvents(circleEvents);
			if (data.hasExtra("analyticsEnabled")) {
				analyticsEnabled = data.getBooleanExtra("analyticsEnabled", true);
				crashlytics.setCrashlyticsCollectionEnabled(analyticsEnabled);
				Utils.log("Analytics Enabled: " + analyticsEnabled);
			}
			if (data.hasExtra("forcePortrait")) {
				forcePortrait=data.getBooleanExtra("forcePortrait",false);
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
			notifyEvent=data.getBooleanExtra("notifyEvent",isAboveAndroid10);
			saveSettings();
		}
		if (resultCode==RESULT_OK&&requestCode == requestCodeShifts) {
			// Shift edits can change labels and alarms, so the label alarm is recomputed and the
			// data is marked dirty.
			getNextLabelAlarm();
			labelPicker.useData();
			calView.refreshData();
			updateDataBar();
			saveRequired = true;
		}
		if (resultCode == RESULT_OK && requestCode == requestCodeChooseCalendarActivity) {
			Intent x = data;
            // Drops the cached cloud token before the new account, slots and owners are taken from
            // the result.
            tokenHolder.setToken(null);
			String trialCalendar = x.getStringExtra("currentFile");
			external = x.getBooleanExtra("external", false);
			boolean newCalendar = x.getBooleanExtra("newCal", false);
			currentSlot = x.getIntExtra("currentSlot",0);
			compareSlot = x.getIntExtra("compareSlot",0);
			currentUser=x.getStringExtra("currentUser");
			currentOwner=x.getStringExtra("currentOwner");
			compareOwner=x.getStringExtra("compareOwner");
			compareFile=x.getStringExtra("compareFile");
			boolean reloadCurrent=x.getBooleanExtra("reloadCurrent",false);
			boolean reloadCompare=x.getBooleanExtra("reloadCompare",false);
			// Reloading the current calendar also discards its cloud status, undo history and any
			// recorded upload failure.
			if (reloadCurrent) {
				currentCloudInfo.reset();
				undoButton.setVisibility(ImageButton.GONE);
				undoList.clear();
				removeCloudUploadFailed();
			}
			if (reloadCompare) {
				eventHolder.clearCompare();
				compareCloudInfo.reset();
			}
			if (currentSlot == 0&&compareSlot==0) {
				cloudInfo.setVisibility(ImageButton.GONE);
			}
			currentFile = trialCalendar;
			// A new calendar starts with the three default labels and empty holders, and is saved
			// at once so its file exists.
			if (newCalendar) {
				labelHolder.clear();
				createLabels();
				eventHolder.clear();
				shiftHolder.clear();
				dateHolder.clearCurrent();
				labelPicker.useData();
				calView.refreshData();
				saveRequired=true;
				loadStatus=Constants.LOAD_OKAY;
				saveData();
				updateDataBar();
			} else {
				// A reload empties the holders and views first, then loads fresh with refresh set.
				if (reloadCurrent) {
					saveRequired = false;
					labelHolder.clear();
					eventHolder.clear();
					shiftHolder.clear();
					dateHolder.clearCurrent();
					labelPicker.useData();
					calView.refreshData();
					updateDataBar();
					loadCalendarData(true, true,reloadCurrent);
				}
			}
			if (compareFile.trim().equals("")) {
				compareFile = null;
			}
			// Comparison needs pro and a compare name. Otherwise the compare events are dropped
			// and the view returns to single mode.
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
			// The tutorial prompt is offered only on the very first start, and only when that
			// start created a new calendar.
			if (firstStart && newCalendar) askForVideo();
			firstStart = false;
			saveSettings();
			updateDataBar();
		}
		if (resultCode == RESULT_OK && requestCode == requestCodeDateDetailActivity) {
			// The last event colour is remembered only when it changed; saveSettingsRequired
			// defers writing it to onStop.
			if (data!=null) {
				int colour=data.getIntExtra("lastEventColour",Color.CYAN);
				if (colour!=lastEventColour) {
					lastEventColour = colour;
					saveSettingsRequired=true;
				}
			}
			calView.refreshData();
			saveRequired = true;
			updateDataBar();
			updateFragment();
			getNextEventAlarm();
		} else if (resultCode == RESULT_OK && requestCode == requestCodeEventsActivity) {
			// Returning from the events list moves to the picked date and keeps the list's paging
			// for the next visit.
			int year = data.getIntExtra("year", 2000);
			int month = data.getIntExtra("month", 0);
			int date = data.getIntExtra("date", 1);
			eventsShowAmount = data.getIntExtra("showAmount", 20);
			eventsStartPos = data.getIntExtra("startPos", -999);
			moveCalendarToDate(year, month, date);
		}
		if (resultCode==RESULT_OK&&requestCode==requestCodePaydayActivity) {
			// Payday data lives in the calendar file, so the data is marked dirty; nothing else
			// needs redrawing.
			calView.refreshData();
			saveRequired=true;
			return;
		}
		if (resultCode == RESULT_OK && requestCode == requestCodeLabelActivity) {
			getNextLabelAlarm();
			labelPicker.useData();
			calView.refreshData();
			updateDataBar();
			saveRequired = true;
		} else if (resultCode == RESULT_OK && requestCode == requestCodeShiftSelectActivity) {
			Intent x = data;
			// Extras default to year 0 and day 1 when absent. applyShift fills from the start
			// through the end inclusive, beginning at pattern position offset.
			boolean copy = x.getBooleanExtra("copy", false);
			int index = x.getIntExtra("offset", 0);
			int shiftIndex = x.getIntExtra("shift", 0);
			int endYear = x.getIntExtra("endYear", 0);
			int endMonth = x.getIntExtra("endMonth", 0);
			int endDate = x.getIntExtra("endDate", 1);
			int startYear = x.getIntExtra("startYear", 0);
			int startMonth = x.getIntExtra("startMonth", 0);
			int startDate = x.getIntExtra("startDate", 1);
			applyShift(copy, shiftIndex, index, startYear, startMonth, startDate, endYear, endMonth, endDate);
			calView.cancelSelection();
			updateDataBar();
		}

	}

	/**
	 * Moves both the shown month and the chosen day, so the data bar follows.
	 */
	private void moveCalendarToDate(int year, int month, int date) {
		newDate(year, month, date);
		currentCal.set(year, month, date);
		curYear = year; curMonth = month; curDate = date;
		setTitleButtons();
		calView.setCalendar(year, month);
		calView.selectDate(year, month, date);
		calView.updateWeekNumberView(weekNumberView);
	}

	private void askForVideo() {
		firstStart = false;
		String message = getString(R.string.tutorial_watchMessage);
		// When R.string.english is not "true", a note about the video's language is appended.
		if (!getString(R.string.english).equalsIgnoreCase("true")) {
			message+="(";
			message+=getString(R.string.videoLanguageWarning);
			message+=")";
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.create();
		builder.setTitle(getString(R.string.tutorial_watch));
		builder.setMessage(message);
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							Intent launchURL = new Intent(
									"android.intent.action.VIEW",
									Uri.parse("https://youtu.be/h-31diDb0Ro?rel=0&showinfo=0"));
							startActivity(launchURL);
						} catch (Exception e) {
							Toast.makeText(context, R.string.error_problem,
									Toast.LENGTH_SHORT).show();
						}
					}
				});
		builder.show();
	}

	private void calculateMatches(ArrayList<Integer> list1,
								  ArrayList<Integer> list2) {
		int thisYear;
		int thisMonth;
		int thisDate;
		GregorianCalendar gc = new GregorianCalendar();
		DateInfo dData;
		matchList.clear();
		currentMatchPosition = 0;
		do {
			thisYear = gc.get(Calendar.YEAR);
			thisMonth = gc.get(Calendar.MONTH);
			thisDate = gc.get(Calendar.DATE);
			dData = dateHolder.get(thisYear, thisMonth, thisDate);
			if (matchQuery(dData, list1, list2)) {
				UndoItem u = new UndoItem(thisYear, thisMonth, thisDate, 0);
				matchList.add(u);
			}
			gc.add(Calendar.DATE, 1);
		} while (thisYear <= 2035);
		if (!matchList.isEmpty()) {
			showMatchButtons(true);
		}
		showMatch();
	}

	private void showMatchButtons(boolean show) {
		// While match navigation is shown, the menu, undo and label-bar buttons hide so no edit
		// can start. Hiding the match buttons restores them, and the undo button only when undo
		// history exists.
		matchShown = show;
		if (show) {
			if ((layout.getVisibility() == View.VISIBLE)
					|| (unlocker.getVisibility() == View.VISIBLE))
				onBackPressed();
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

	private boolean matchQuery(DateInfo dd, ArrayList<Integer> l1, ArrayList<Integer> l2) {
		// A day matches only when both calendars have a non-zero label on it and each label is in
		// its own list. Days without DateInfo never match.
		if (dd == null) return false;
		if (dd.getLabelId() == 0) return false;
		if (dd.getCompareLabelId() == 0) return false;
		if (!l1.contains(dd.getLabelId())) return false;
		return l2.contains(dd.getCompareLabelId());
	}

	private void unlockProFeatures(boolean purchase, long expiryTime) {

		if (purchase) {
			proFeaturesPurchased=true;
		} else {
			tempUnlock = true;
			trialProFeaturesExpires=expiryTime;
		}
		getNextLabelAlarm();
		calView.setShowTimes(true);
		saveSettings();
		adLayout.setVisibility(View.GONE);
		invalidateOptionsMenu();
		updateWidget();
	}

	private void lockProFeatures(){
		// Runs when proFeaturesActivated finds a trial lapsed. The compare calendar is dropped,
		// label alarms cancelled, times hidden and ads started again. compareFile becomes "" and
		// compareSlot 0, and saveSettingsRequired defers storing them to onStop.
		trialProFeaturesExpires=0L;
		eventHolder.clearCompare();
		loadSingle=true;

		Toast.makeText(this,"Pro Features Trial Expired",Toast.LENGTH_LONG).show();
		cancelLabelAlarms();
		masterAlarm.setVisibility(View.GONE);
		calView.setShowTimes(false);
		calView.setSingle(true);
		calView.refreshData();
		labelHolder.clearHolder2();
		compareFile="";
		compareSlot=0;
		adLayout.setVisibility(View.VISIBLE);
		initializeAds();
		saveSettingsRequired = true;
		invalidateOptionsMenu();
		updateDataBar();
		updateWidget();
	}

	@Override
	public void onBackPressed() {
		// Back first leaves match navigation, then closes an open unlocker or label bar, and only
		// then saves and finishes. If a save is running, finishing waits for Saver's onPostExecute
		// through finishRequired.
		if (!correctOrientation)return;
		if (matchShown) {
			showMatchButtons(false);
		} else {
			if (editLocked) {
				if ((unlocker != null) && (unlocker.getVisibility() == View.GONE)) {
					saveData();
					if (saving) {
						finishRequired=true;
						return;
					}
					finish();
				} else {
					expandCalView();
					unlocker.startAnimation(animDepart);
					unlocker.setVisibility(View.GONE);
					showHideLabels.startAnimation(animRotateUp);
				}
			} else {
				if (layout.getVisibility() == View.GONE) {
					saveData();
					if (saving) {
						finishRequired=true;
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
		}
	}

	private void showMatch() {
		// currentMatchPosition is kept in range by the match buttons. An empty list only shows a
		// toast.
		if (matchList.isEmpty()) {
			Toast.makeText(this, R.string.match_noneFound, Toast.LENGTH_SHORT).show();
			return;
		}
		calView.cancelSelection();
		UndoItem item = matchList.get(currentMatchPosition);
		int matchYear = item.getStartYear();
		int matchMonth = item.getStartMonth();
		int matchDate = item.getStartDate();
		currentCal.set(matchYear, matchMonth, matchDate);
		setTitleButtons();
		calView.setManualDate(matchYear, matchMonth, matchDate);
		calView.setCalendar(matchYear, matchMonth);
		calView.updateWeekNumberView(weekNumberView);
	}

	private void updateAlarmIcon(boolean includeTask) {
		// Stops early when the event notification warning is shown, without pro, or when
		// getNextLabelAlarm found no alarm and hid the icon. With the master alarm on, the icon is
		// green when alarm notifications are set up, and a pulsing red error icon otherwise.
		// includeTask forces the label alarm to be rescheduled; getNextLabelAlarm calls back here
		// with false, which ends the recursion. With the master alarm off, label alarms are
		// cancelled.
		if (showEventNotificationWarning()) return;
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
			if (includeTask) getNextLabelAlarm(true);
		} else {
			masterAlarm.setColorFilter(null);
			cancelLabelAlarms();
		}
	}

	@Override
	public boolean onLongClick(View view) {
		if (view == masterAlarm) {
			// Long press is the only way to toggle the master alarm; the new state is saved on
			// stop.
			masterAlarmActive = !masterAlarmActive;
			updateAlarmIcon(true);
			updateDataBar();
			saveSettingsRequired = true;
		}
		return true;
	}

	public void onClick(View v) {
		int action = 0;
		// A tap explains rather than toggles. It opens the event notification dialog when that
		// warning is pending, otherwise shows the toggle hint. When alarm notifications are not
		// set up, it shows the Android 10 warning screen the first time and the notification
		// settings dialog after that.
		if (v == masterAlarm) {
			if (showEventNotificationWarning)showAdjustEventNotificationDialog();
			else if (!masterAlarmActive) {
				Toast.makeText(this, R.string.main_alarmToggle, Toast.LENGTH_SHORT).show();
			} else {
				if (android10AlarmNotificationsSetCorrect()) {
					Toast.makeText(this, R.string.main_alarmToggle, Toast.LENGTH_SHORT).show();
				} else {
					if (hasSeenAndroid10AlarmWarning) showAdjustNotificationDialog();
					else {
						Intent x=new Intent(this,AlarmAndroid10WarningActivity.class);
						startActivityForResult(x,requestCodeAlarmAndroid10Warning);
					}
				}
			}
		}
		if (v == matchNext) {
			// The position is stepped back when it runs past the end, so it always names a valid
			// match.
			currentMatchPosition++;
			if (currentMatchPosition >= matchList.size()) {
				currentMatchPosition--;
				Toast.makeText(this, R.string.match_noMoreFound, Toast.LENGTH_SHORT).show();
				return;
			}
			showMatch();
			return;
		}
		if (v == matchPrev) {
			currentMatchPosition--;
			if (currentMatchPosition < 0) {
				currentMatchPosition = 0;
				Toast.makeText(this, R.string.match_noPrevFound, Toast.LENGTH_SHORT).show();
				return;
			}
			if (currentMatchPosition == matchList.size()) {
				Toast.makeText(this, R.string.match_noPrevFound, Toast.LENGTH_SHORT).show();
				return;
			}
			showMatch();
			return;
		}
		if (v == matchAccept) {
			showMatchButtons(false);
		}
		if (v == cloudInfo) {
			// A busy check only reports progress, a problem offers retry, and an idle state offers
			// a refresh.
			if (currentCloudInfo.isBusy() || compareCloudInfo.isBusy()) {
				Toast.makeText(this, R.string.main_checkingCloud, Toast.LENGTH_SHORT).show();
			} else if (currentCloudInfo.hasProblem() || compareCloudInfo.hasProblem())           //Cloud Issue!
			{
				cloudProblem();
			} else
			//Everything fine!
			{
				cloudRefresh();
			}
		}
		if (v == undoButton) {
			showUndoAlert();
			return;
		}
		if (v == editDate) {
			// Shared calendars are read-only, and edits wait while a fresh cloud load runs.
			if (currentOwner != null) {
				showNotOwnedMessage();
				return;
			} else {
				if (disableChanges) {
					showBusyMessage();
					return;
				}
			}
			longPress(chosenYear, chosenMonth, chosenDate);
		}
		if (v == menuButton) {
			menuButton.performLongClick();
		}
		if (v == monthYearTextView) {
			DatePickerDialog dialog=new DatePickerDialog(this,datePickedListener,chosenYear,chosenMonth,chosenDate);
			dialog.setButton(DatePickerDialog.BUTTON_NEUTRAL, getString(R.string.common_today), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// The neutral Today button resets currentCal to now and jumps there, chosen
					// day included.
					currentCal=Calendar.getInstance();
					int year=currentCal.get(Calendar.YEAR);
					int month=currentCal.get(Calendar.MONTH);
					int date=currentCal.get(Calendar.DATE);
					moveCalendarToDate(year,month,date);
				}
			});
			// These bound the picker in epoch milliseconds.
			dialog.getDatePicker().setMaxDate(2082690000000L);
			dialog.getDatePicker().setMinDate(1357016400000L);
			dialog.show();

		}
		if (v == showHideLabels) {
			if (currentOwner != null) {
				showNotOwnedMessage();
				return;
			} else {
				if (disableChanges) {
					showBusyMessage();
					return;
				}
			}
			// When editing is locked the button toggles the unlocker; once unlocked it toggles the
			// label bar. The calendar shrinks or grows to match.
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
			// With no shift patterns yet, a dialog offers to create one instead of opening the
			// picker.
			if (shiftHolder.getCount() == 0) {
				createShiftDialog();
				return;
			}
			startSelectShiftActivity(false);
			return;
		}
		if (v == copyButton) {
			startSelectShiftActivity(true);
			return;
		}
		if (v == next) {
			// Forward stops at December 2035 and back stops at January 2013. Outside those limits
			// action stays 0 and the method returns without redrawing.
			if ((currentCal.get(Calendar.YEAR) < 2035)
					|| (currentCal.get(Calendar.MONTH) != Calendar.DECEMBER)) {
				currentCal.add(Calendar.MONTH, 1);
				action = 1;
			}
		}
		if (v == prev) {
			if ((currentCal.get(Calendar.YEAR) > 2013)
					|| (currentCal.get(Calendar.MONTH) != Calendar.JANUARY)) {
				currentCal.add(Calendar.MONTH, -1);
				action = 2;
			}
		}
		if (action == 0) {
			return;
		}
		// Only the month moves here; the chosen day, and with it the data bar, stays where it was.
		curYear = currentCal.get(Calendar.YEAR);
		curMonth = currentCal.get(Calendar.MONTH);
		setTitleButtons();
		calView.setCalendar(curYear, curMonth);
		calView.animateCalendar(action);
		calView.updateWeekNumberView(weekNumberView);
	}

	DatePickerDialog.OnDateSetListener datePickedListener=new DatePickerDialog.OnDateSetListener() {
		// Sets curDate and the shown month and marks the day with setManualDate; chosenYear and
		// the other chosen fields are not touched here.
		@Override
		public void onDateSet(DatePicker datePicker, int year, int month, int date) {
			currentCal.set(year,month,date);
			curYear=year; curMonth=month; curDate=date;
			setTitleButtons();
			calView.setManualDate(year,month,date);
			calView.setCalendar(year,month);
			calView.updateWeekNumberView(weekNumberView);
		}
	};

	private void showAdjustEventNotificationDialog() {
		// Only from Android 8 (O) and only while app notifications are off. The button opens the
		// app's notification settings page.
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.O) return;
		if (notificationManager.areNotificationsEnabled()) return;
		String notificationDialogMessage=getString(R.string.notificationDialogEnableNotifications);
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.create();
		builder.setTitle(getString(R.string.eventNotificationDialogTitle));
		builder.setMessage(notificationDialogMessage);
		builder.setNegativeButton(android.R.string.cancel,null);
		builder.setPositiveButton(getString(R.string.notificationDialogButton),
				new DialogInterface.OnClickListener() {
					@RequiresApi(api = Build.VERSION_CODES.O)
					public void onClick(DialogInterface dialog, int id) {
						Intent intent=new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra(Settings.EXTRA_APP_PACKAGE,getPackageName());
						startActivity(intent);
					}
				});
		builder.show();
	}

	private void showAdjustNotificationDialog() {
		// With notifications off, the dialog asks to enable them and opens the app's page.
		// Otherwise it asks to raise importance and opens the alarm channel's page directly.
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.O) return;
		String notificationDialogMessage=getString(R.string.notificationDialogIncreaseImportance);
		boolean notificationsDisabled=false;
		if (!notificationManager.areNotificationsEnabled()) {
			notificationDialogMessage=getString(R.string.notificationDialogEnableNotifications);
			notificationsDisabled=true;
		}
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.create();
		builder.setTitle(getString(R.string.notificationDialogTitle));
		builder.setMessage(notificationDialogMessage);
		builder.setNegativeButton(android.R.string.cancel,null);
		boolean finalNotificationsDisabled = notificationsDisabled;
		builder.setPositiveButton(getString(R.string.notificationDialogButton),
				new DialogInterface.OnClickListener() {
					@RequiresApi(api = Build.VERSION_CODES.O)
					public void onClick(DialogInterface dialog, int id) {
						Intent intent=new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra(Settings.EXTRA_APP_PACKAGE,getPackageName());
						if (!finalNotificationsDisabled) intent.putExtra(Settings.EXTRA_CHANNEL_ID,"com.jaldalor.shiftcal.alarm2");
						startActivity(intent);
					}
				});
		builder.show();
	}

	private void hideWeekNumbersView() {
		// Grows the calendar and name bar sideways over the week-number column, then hides the
		// columns when the animation ends. With a calendar 900 px wide and a 60 px column, the
		// scale is 960/900, about 1.07, and the shift is -60 px.
		if (weekNumberView.getVisibility() == View.GONE) return;
		float calViewWidth = calView.getWidth()+weekNumberWidth;
		float scaleFactor = calViewWidth / (calViewWidth-weekNumberWidth);
		AnimationSet set=new AnimationSet(true);
		float toYScale = 1.0f;
		Animation scale = new ScaleAnimation(1, scaleFactor, 1, toYScale);
		scale.setFillAfter(true);
		scale.setDuration(500);
		float toXDelta = 0.0f - weekNumberWidth;
		float toYDelta = 0.0f;
		Animation translate = new TranslateAnimation(0, toXDelta, 0, toYDelta);
		translate.setFillAfter(true);
		translate.setDuration(500);
		set.addAnimation(scale);
		set.addAnimation(translate);
		set.setAnimationListener(new Animation.AnimationListener() {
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
		nameBar.startAnimation(set);
		calView.startAnimation(set);
	}

	private void showWeekNumbersView() {
		// The columns become visible first. The calendar and name bar then animate from the wider
		// scale and a -weekNumberWidth shift back to normal. With a 900 px calendar and a 60 px
		// column, the start scale is 900/840, about 1.07.
		if (weekNumberView.getVisibility() == View.VISIBLE) return;
		float calViewWidth = calView.getWidth()-weekNumberWidth;
		float scaleFactor = calView.getWidth() / calViewWidth;
		weekNumberView.setVisibility(View.VISIBLE);
		weekNumberTopView.setVisibility(View.VISIBLE);
		calView.updateWeekNumberView(weekNumberView);
		AnimationSet set=new AnimationSet(true);
		float toXScale = 1.0f;
		float toYScale = 1.0f;
		Animation scale = new ScaleAnimation(scaleFactor, toXScale, toYScale, toYScale);
		scale.setFillAfter(true);
		scale.setDuration(500);
		float toXDelta = 0.0f;
		float toYDelta = 0.0f;
		Animation translate = new TranslateAnimation(0 - weekNumberWidth, toXDelta, 0, toYDelta);
		translate.setFillAfter(true);
		translate.setDuration(500);
		set.addAnimation(scale);
		set.addAnimation(translate);
		calView.startAnimation(set);
		nameBar.startAnimation(set);
	}

	private void contractCalView() {
		// Built once and cached, so the factor comes from the calendar height at first use. It
		// scales mainLayout vertically from h/(h-L) down to 1; with h 800 and L 200 the start
		// scale is 800/600, about 1.33.
		if (animContract==null) {
			float factor=calView.getHeight()-animLayoutHeight;
			float newFactor=calView.getHeight()/factor;
			animContract=new ScaleAnimation(1.0f, 1.0f, newFactor, 1.0f);
			animContract.setFillAfter(true);
			animContract.setDuration(500);
		}
		mainLayout.startAnimation(animContract);
	}

	private void expandCalView() {
		// Also cached on first use. It starts at h/(h+L), 0.8 for h 800 and L 200, and grows to 1;
		// fill-before applies the start scale before the animation runs.
		if (animExpand==null) {
			float factor=calView.getHeight();
			float newFactor=factor/(factor+animLayoutHeight);
			animExpand=new ScaleAnimation(1.0f, 1.0f, newFactor, 1.0f);
			animExpand.setFillEnabled(true);
			animExpand.setFillBefore(true);
			animExpand.setDuration(500);
		}
		mainLayout.startAnimation(animExpand);
	}

	private void startSelectShiftActivity(boolean copy) {
		Intent x = new Intent(this, SelectShiftActivity.class);
		// Copying turns the selected days into a pattern, using 0 for days without data, and
		// stores it as the copied shift. It needs a selection of at least two days; otherwise
		// nothing opens.
		if (copy) {
			if (!selected) return;
			Shift s = new Shift();
			ArrayList<Integer> arr = new ArrayList<Integer>();
			workCal.set(selStartYear, selStartMonth, selStartDate);
			compCal.set(selEndYear, selEndMonth, selEndDate);
			compCal.add(Calendar.DATE, 1);
			DateInfo dData;
			while (workCal.before(compCal)) {
				dData = dateHolder.get(workCal.get(Calendar.YEAR), workCal
						.get(Calendar.MONTH), workCal.get(Calendar.DATE));
				if (dData != null) {
					arr.add(dData.getLabelId());
				} else
					arr.add(0);
				workCal.add(Calendar.DATE, 1);
			}
			if (arr.size() < 2)
				return;
			s.setShift(arr);
			shiftHolder.setCopiedShift(s);
		}
		// With a selection, the picker gets both ends and no end field; without one it gets only
		// the chosen day and asks for the end.
		if (selected) {
			x.putExtra("copy", copy);
			x.putExtra("year", selStartYear);
			x.putExtra("month", selStartMonth);
			x.putExtra("date", selStartDate);
			x.putExtra("endYear", selEndYear);
			x.putExtra("endMonth", selEndMonth);
			x.putExtra("endDate", selEndDate);
			x.putExtra("showEnd", false);
		} else {
			x.putExtra("year", chosenYear);
			x.putExtra("month", chosenMonth);
			x.putExtra("date", chosenDate);
			x.putExtra("showEnd", true);
		}
		x.putExtra("firstDay", firstDay);
		x.putExtra("autoAdjustShiftCycle",remoteAutoAdjustShiftCycle);
		startActivityForResult(x, requestCodeShiftSelectActivity);
	}

	private void createShiftDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.create();
		builder.setTitle(getString(R.string.main_noShiftPattern));
		builder.setMessage(getString(R.string.main_noShiftMessage));
		builder.setPositiveButton(android.R.string.cancel, null);
		builder.setNeutralButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// OK opens the shift editor; its result is handled like the menu's shift
						// editor.
						Intent x = new Intent(context, ShiftActivity.class);
						startActivityForResult(x, requestCodeShifts);
					}
				});
		builder.show();

	}

	private void showNotOwnedMessage() {
		String message = getString(R.string.main_ownedBy) + " " + currentOwner
				+ ".\n" + getString(R.string.main_noChanges);
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	private void showBusyMessage() {
		Toast.makeText(this, R.string.main_wait, Toast.LENGTH_SHORT).show();
	}

	private void cloudRefresh() {
		// Lists the status of each cloud calendar in use; the blank line appears only when both
		// are listed.
		String message = "";
		if (currentSlot > 0) {
			message = getString(R.string.myCalendars_currentCalendar) + ": \n"
					+ "(" + currentCloudInfo.getCode() + ") "
					+ currentCloudInfo.getMessage();
			if (compareSlot > 0) message += "\n\n";
		}
		if (compareSlot > 0) {
			message += getString(R.string.menu_compare) + ": \n" + "("
					+ compareCloudInfo.getCode() + ") "
					+ compareCloudInfo.getMessage();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.create();
		builder.setTitle(getString(R.string.common_success));
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setNeutralButton(getString(R.string.common_refresh),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Refresh sends modified 0 instead of the local file's time, and downloads
						// the compare calendar only in compare mode.
						if (currentSlot > 0) {
							new GetCalendar(false,true,true).execute();
						}
						if (!loadSingle && compareSlot > 0) {
							new GetCalendar(false,false,true).execute();
						}
					}
				});
		builder.show();
	}

	private void cloudProblem() {
		// Retry goes through Loader with refresh set, so the local file is skipped and GetCalendar
		// runs straight away, but not as a fresh load.
		String message = "";
		if (currentSlot > 0) {
			message = getString(R.string.myCalendars_currentCalendar) + ":\n"
					+ "(" + currentCloudInfo.getCode() + ") "
					+ currentCloudInfo.getMessage();
			if (compareSlot > 0) message += "\n\n";
		}
		if (compareSlot > 0) {
			message += getString(R.string.menu_compare) + ":\n" + "("
					+ compareCloudInfo.getCode() + ") "
					+ compareCloudInfo.getMessage();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.create();
		builder.setTitle(getString(R.string.error_problem));
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.setNeutralButton(getString(R.string.common_retry),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (currentSlot > 0) {
							loadCalendarData(true,true);
						}
						if (!loadSingle && compareSlot > 0) {
							loadCalendarData(false,true);
						}
					}
				});
		builder.show();
	}

	private void showUndoAlert() {
		// Describes the last UndoItem by its type: 1 single label, 2 range, 3 shift pattern. Any
		// other type keeps the plain "Undo " text.
		String message = "Undo ";
		int index = undoList.size() - 1;
		int i = undoList.get(index).getType();
		switch (i) {
			case 1:
				message = getString(R.string.undoLabelInput);
				break;
			case 2:
				message = getString(R.string.undoLabelRange);
				break;
			case 3:
				message = getString(R.string.undoShiftPattern);
				break;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.create();
		builder.setTitle(getString(R.string.common_sure));
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						undo();
					}
				});
		builder.setNegativeButton(getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.show();
	}

	private void undo() {
		// Pops the last UndoItem and writes its stored label ids back day by day from its start
		// date. Days that had no DateInfo before the edit get one with label 0. The calendar then
		// moves to that start date.
		if (undoList.size() == 0)
			return;
		saveRequired = true;
		int i = undoList.size() - 1;
		UndoItem u = undoList.get(i);
		undoList.remove(i);
		if (undoList.size() == 0)
			undoButton.setVisibility(ImageButton.GONE);

		int year, month, day, loop;
		ArrayList<Integer> list = u.getList();
		loop = list.size();
		DateInfo dData;
		workCal.set(u.getStartYear(), u.getStartMonth(), u.getStartDate());
		i = 0;
		do {
			year = workCal.get(Calendar.YEAR);
			month = workCal.get(Calendar.MONTH);
			day = workCal.get(Calendar.DATE);
			int label = (list.get(i).intValue());
			dData = dateHolder.get(year, month, day);
			if (dData == null) {
				dData = new DateInfo();
				dData.setDateInfo(year, month, day);
				dateHolder.add(dData);
			}
			dData.setLabelId(label);
			i++;
			workCal.add(Calendar.DATE, 1);
		} while (i < loop);

		calView.refreshData();
		year = u.getStartYear();
		month = u.getStartMonth();
		day = u.getStartDate();
		currentCal.set(year, month, day);
		setTitleButtons();
		calView.setManualDate(year, month, day);
		calView.setCalendar(year, month);
		calView.updateWeekNumberView(weekNumberView);
		saveRequired = true;
	}

	private void applyShift(boolean copy, int shiftIndex, int index,
							int startYear, int startMonth, int startDate, int endYear,
							int endMonth, int endDate) {
		if (undoButton.getVisibility() == ImageButton.GONE) {
			undoButton.setVisibility(View.VISIBLE);
			undoButton.startAnimation(animButtonAppear);
		}
		Shift s;
		if (copy) {
			s = shiftHolder.getCopiedShift();
		} else {
			s = shiftHolder.getShift(shiftIndex);
		}
		if (s == null)
			return;
		ArrayList<Integer> arr = s.getShift();
		int shiftLength = arr.size();
		if (shiftLength == 0)
			return;
		int labelId;
		int year, month, date;
		workCal.set(startYear, startMonth, startDate);
		compCal.set(endYear, endMonth, endDate);
		compCal.add(Calendar.DATE, 1);
		DateInfo dData = null;

		UndoItem u = new UndoItem(startYear, startMonth, startDate, 3);
		do {
			year = workCal.get(Calendar.YEAR);
			month = workCal.get(Calendar.MONTH);
			date = workCal.get(Calendar.DATE);
			// index wraps to 0 when it reaches the pattern length or is negative. For example, a
			// 4-day pattern with offset 2 over five days uses positions 2, 3, 0, 1, 2.
			if ((index == shiftLength) || (index < 0)) {
				index = 0;
			}
			labelId = arr.get(index).intValue();
			// Each day's previous label, 0 for a day without data, goes into the UndoItem in date
			// order, which is the order undo reads it back.
			dData = dateHolder.get(year, month, date);
			if (dData == null) {
				u.addId(0);
				dData = new DateInfo();
				dData.setDateInfo(year, month, date);
				dateHolder.add(dData);
			} else
				u.addId(dData.getLabelId());
			dData.setLabelId(labelId);

			workCal.add(Calendar.DATE, 1);
			index++;
		} while (workCal.before(compCal));
		calView.refreshData();
		saveRequired = true;
		undoList.add(u);
	}

	private void setTitleButtons() {
		// Borrows currentCal to read the next and previous month names. It moves +1, -2 and +1
		// months so it ends back on the shown month; any change here must keep that sum at zero.
		titleSb.setLength(0);
		titleSb.append(currentCal.getDisplayName(Calendar.MONTH, Calendar.SHORT,
				locale));
		titleSb.append(" ");
		titleSb.append(currentCal.get(Calendar.YEAR));
		monthYearTextView.setText(titleSb.toString());
		currentCal.add(Calendar.MONTH, 1);
		next.setText(currentCal.getDisplayName(Calendar.MONTH, Calendar.SHORT,
				locale));
		currentCal.add(Calendar.MONTH, -2);
		prev.setText(currentCal.getDisplayName(Calendar.MONTH, Calendar.SHORT,
				locale));
		currentCal.add(Calendar.MONTH, 1);
	}

	public void newDate(int year, int month, int date) {
		// Records the chosen day and refreshes the data bar.
		chosenYear = year;
		chosenMonth = month;
		chosenDate = date;
		updateDataBar();
	}

	private void updateDataBar() {
		// Builds the bar text: the date or range first, a holiday note for a single day, then
		// either the total hours for a range or the day's label with its adjustment, alarm and
		// compare label. Events are shown last: only the first one as text in classic view, or
		// handed to the event bar otherwise.
		showHideCopyButton();
		DateInfo dData = dateHolder.get(chosenYear, chosenMonth, chosenDate);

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
		if (!selected && dData!=null && dData.isHoliday()) {
			if (dData.getPublicHolidayString() == null) {
				sb.append(" ("+getString(R.string.common_publicHoliday)+")");
			} else {
				sb.append(" ("+dData.getPublicHolidayString()+")");
			}
		}
		sb.append("\n");
		if (selected) {
			calculateHours(sb);
		} else {
			if (dData != null) {
				LabelData label=labelHolder.findLabelById(dData.getLabelId());
				LabelData label2 = LabelHolder.getHolder2().findLabelById(dData.getCompareLabelId());
				if (label!= null) {
					sb.append(label.getDescription());
					// The adjustment is shown as signed hours and minutes, with pro only. For
					// example, -75 becomes "(-1:15) ".
					int minutesAdjust = dData.getMinutesAdjust();
					if (proFeaturesActivated() && minutesAdjust != 0) {
						sb.append(" (");
						if (minutesAdjust < 0) {
							minutesAdjust *= -1;
							sb.append("-");
						} else sb.append("+");
						int hours = 0;
						while (minutesAdjust >= 60) {
							hours++;
							minutesAdjust -= 60;
						}
						sb.append(hours + ":");
						if (minutesAdjust < 10) {
							sb.append("0");
						}
						sb.append(minutesAdjust + ") ");
					}
					// The alarm time is mentioned only in single mode, with pro and the master
					// alarm on, and only for labels that have an alarm.
					if (loadSingle && proFeaturesActivated() && masterAlarmActive && label.alarmSet()) {
						sb.append(" - ");
						sb.append(getString(R.string.main_alarmSetFor) + " " + getTime(label.getAlarmHour(), label.getAlarmMinute()));
					}
				}
				if (!loadSingle&&label2!=null) {
					sb.append(" / "+label2.getDescription());
				}
			} else {
				sb.append(" ");
			}
		}
		if (classicView) sb.append("\n");
		ArrayList<Event> eList = eventHolder.getEvents(chosenYear, chosenMonth, chosenDate, idList, !loadSingle);
		if (classicView) {
			if (eList.size() > 0) {
				Event x = eList.get(0);
				if (x != null) {
					sb.append(x.getTitle());
					if (x.getDescription()!= null) {
						if (x.getDescription().trim().length() > 0) {
							sb.append(" - ");
							sb.append(x.getDescription());
						}
					}
				}
			}
		} else {
			eventDataBar.setEventList(eList, idList);
		}
		dataTextView.setText(sb.toString());
	}

	private void getDateText(int year, int month, int date, StringBuilder sb) {
		// Formats a day as weekday name, day number, short month name and year in the current
		// locale. It overwrites workCal.
		workCal.set(year, month, date);
		sb.append(workCal.getDisplayName(Calendar.DAY_OF_WEEK,
				Calendar.LONG, locale));
		sb.append(" ");
		sb.append(date);
		sb.append(" ");
		sb.append(workCal.getDisplayName(Calendar.MONTH,
				Calendar.SHORT, locale));
		sb.append(" ");
		sb.append(year);
	}

	public void startSelection(int y, int m, int d) {
		// Anchors a new range at the touched day; selected stays false until endSelection sees an
		// end after the start.
		selected = false;
		selStartYear = y;
		selStartMonth = m;
		selStartDate = d;
		selEndYear = y;
		selEndMonth = m;
		selEndDate = d;
	}

	public void endSelection(int y, int m, int d) {
		// An end on or before the start leaves selected false, so a zero-length or backward range
		// selects nothing.
		selEndYear = y;
		selEndMonth = m;
		selEndDate = d;
		workCal.set(selStartYear, selStartMonth, selStartDate);
		compCal.set(selEndYear, selEndMonth, selEndDate);
		Date workDate = workCal.getTime();
		Date endDate = compCal.getTime();
		if (workDate.before(endDate)) selected = true;
		else selected = false;
	}

	private void showHideCopyButton() {
	}

	private void hideCopyButton() {
		if (copyButton.getVisibility() == View.GONE)
			return;
		copyButton.startAnimation(animButtonDisappear);
		copyButton.setVisibility(ImageButton.GONE);
	}

	private void showCopyButton() {
		if (copyButton.getVisibility() == ImageButton.VISIBLE)
			return;
		copyButton.startAnimation(animButtonAppear);
		copyButton.setVisibility(ImageButton.VISIBLE);
	}

	private void calculateHours(StringBuilder sb) {
		// Pro only. Sums each label's total minutes plus the day's adjustment over the inclusive
		// range. Days with no DateInfo or no label add nothing, and an adjustment counts only on a
		// day that has a label. For example, three 12-hour days (720 minutes each) with one -30
		// adjustment give 2130.
		if (!proFeaturesActivated()) return;
		workCal.set(selStartYear, selStartMonth, selStartDate);
		compCal.set(selEndYear, selEndMonth, selEndDate);
		Date workDate = workCal.getTime();
		Date endDate = compCal.getTime();
		if (!workDate.before(endDate)) return;
		int totalMinutes = 0, hours;
		int year, month, date;
		DateInfo dData;
		do {
			year = workCal.get(Calendar.YEAR);
			month = workCal.get(Calendar.MONTH);
			date = workCal.get(Calendar.DATE);
			dData = dateHolder.get(year, month, date);
			if (dData != null) {
				int adjust = dData.getMinutesAdjust();
				LabelData label = labelHolder.findLabelById(dData.getLabelId());
				if (label != null) totalMinutes += label.getTotalMinutes() + adjust;
			}
			workCal.add(Calendar.DATE, 1);
		} while ((year != selEndYear) || (month != selEndMonth) || (date != selEndDate));
		if (totalMinutes == 0) return;
		hours = 0;
		// Splits the total into hours and minutes by repeated subtraction: 2130 gives 35 hours
		// with 30 left, printed as 35:30.
		do {
			if (totalMinutes >= 60) {
				hours++;
				totalMinutes -= 60;
			}
		} while (totalMinutes >= 60);
		sb.append(getString(R.string.main_totalHours) + " = " + hours + ":");
		if (totalMinutes < 10) {
			sb.append("0" + totalMinutes);
		} else sb.append(totalMinutes);
	}

	private void addPayToHours(StringBuilder sb, int h, int m) {
		float total = h + m / 60;
		total *= 12.5f;
		String s = String.format("%.2f", total);
		sb.append(" (");
		sb.append(payDaySymbol);
		sb.append(s);
		sb.append(")");
	}

	public void longPress(int y, int m, int d) {
		// A selected range opens the detail screen on the whole range; otherwise it opens on the
		// given day.
		Intent x = new Intent(this, DateDetailActivity.class);
		if (selected) {
			x.putExtra("selected", true);
			x.putExtra("year", selStartYear);
			x.putExtra("month", selStartMonth);
			x.putExtra("date", selStartDate);
			x.putExtra("yearTo", selEndYear);
			x.putExtra("monthTo", selEndMonth);
			x.putExtra("dateTo", selEndDate);
		} else {
			x.putExtra("selected", false);
			x.putExtra("year", y);
			x.putExtra("month", m);
			x.putExtra("date", d);
		}
		x.putExtra("classicView",classicView);
		x.putExtra("is24hour",is24hour);
		x.putExtra("payDaySymbol",payDaySymbol);
		x.putExtra("proFeaturesActivated",proFeaturesActivated());
		x.putExtra("lastEventColour",lastEventColour);
		x.putExtra("showLabels",showLabels);
		x.putExtra("allow2Labels",allow2Labels);
		startActivityForResult(x, requestCodeDateDetailActivity);
	}

	public void cancelSelection() {
		selected = false;
		updateDataBar();
	}

	@Override
	public void swipe(boolean next) {
		// A horizontal swipe behaves exactly like tapping the month arrow.
		if (next) onClick(this.next);
		else onClick(this.prev);
	}

	private CharSequence removeSuffix(String f) {
		// Passes null through and removes every ".shft", so "Rota.shft" becomes "Rota".
		if (f == null) return null;
		return f.replace(".shft", "");
	}

	@Override
	public void verticalSwipe(boolean up) {
		// Up stops at December 2035 and down at January 2013. At a limit, action stays 0 and the
		// same month is set again.
		int action = 0;
		if (up) {
			if ((currentCal.get(Calendar.YEAR) != 2035)
					|| (currentCal.get(Calendar.MONTH) != Calendar.DECEMBER)) {
				currentCal.add(Calendar.MONTH, 1);
				action = 3;
			}
		}
		if (!up) {
			if ((currentCal.get(Calendar.YEAR) != 2013)
					|| (currentCal.get(Calendar.MONTH) != Calendar.JANUARY)) {
				currentCal.add(Calendar.MONTH, -1);
				action = 4;
			}
		}
		curYear = currentCal.get(Calendar.YEAR);
		curMonth = currentCal.get(Calendar.MONTH);
		setTitleButtons();
		calView.setCalendar(curYear, curMonth);
		calView.animateCalendar(action);
		calView.updateWeekNumberView(weekNumberView);
	}

	@Override
	public void labelEvent(int index, int value1, int labelId, int value3, int value4) {
		if (index == LabelPickerHorizontal.NEW_LABEL) {
			Intent x = new Intent(this, LabelActivity.class);
			x.putExtra("pro", proFeaturesActivated());
			x.putExtra("is24hour", is24hour);
			x.putExtra("newLabel", true);
			startActivityForResult(x, requestCodeLabelActivity);
		}
		if (index == LabelPickerHorizontal.LABEL_SELECTED) {
			if (undoButton.getVisibility() == ImageButton.GONE) {
				undoButton.setVisibility(View.VISIBLE);
				undoButton.startAnimation(animButtonAppear);
			}
			UndoItem u;
			if (selected) {
				// Range fill runs through the end day inclusive, recording the old labels as a
				// type 2 item, and then clears the selection.
				int thisYear = selStartYear;
				int thisMonth = selStartMonth;
				int thisDate = selStartDate;
				compCal.set(selEndYear, selEndMonth, selEndDate);
				compCal.add(Calendar.DATE, 1);
				u = new UndoItem(thisYear, thisMonth, thisDate, 2);
				do {
					workCal.set(thisYear, thisMonth, thisDate);
					setDateInfoLabel(thisYear, thisMonth, thisDate,
							labelId, u);
					workCal.add(Calendar.DATE, 1);
					thisYear = workCal.get(Calendar.YEAR);
					thisMonth = workCal.get(Calendar.MONTH);
					thisDate = workCal.get(Calendar.DATE);
				} while (workCal.before(compCal));
				undoList.add(u);
				calView.cancelSelection();
			} else {
				u = new UndoItem(chosenYear, chosenMonth, chosenDate, 1);
				setDateInfoLabel(chosenYear, chosenMonth, chosenDate,
						labelId, u);
				// A single-day pick also advances the chosen day by one, so repeated picks fill
				// consecutive days. The calendar moves on when the next day falls in another
				// month.
				int tMonth = chosenMonth;
				currentCal.set(chosenYear, chosenMonth, chosenDate);
				currentCal.add(Calendar.DATE, 1);
				chosenYear = currentCal.get(Calendar.YEAR);
				chosenMonth = currentCal.get(Calendar.MONTH);
				chosenDate = currentCal.get(Calendar.DATE);
				if (chosenMonth != tMonth) {
					calView.setCalendar(chosenYear, chosenMonth);
					calView.updateWeekNumberView(weekNumberView);
				}
				calView.selectDate(chosenYear, chosenMonth, chosenDate);
				updateDataBar();
				setTitleButtons();
				undoList.add(u);
			}
			calView.refreshData();
			saveRequired = true;
		}
	}

	private void setDateInfoLabel(int y, int m, int d, int id, UndoItem u) {
		// Records the day's previous label, 0 when it had no DateInfo, before setting the new one;
		// a missing DateInfo is created.
		DateInfo dData = dateHolder.get(y, m, d);
		if (dData == null) {
			u.addId(0);
			dData = new DateInfo();
			dData.setDateInfo(y, m, d);
			dateHolder.add(dData);
		} else
			u.addId(dData.getLabelId());
		dData.setLabelId(id);

	}

	public void unlocked() {
		// Editing unlocks even when the unlocker is already hidden; in that case nothing is
		// animated.
		editLocked = false;
		if (unlocker.getVisibility() == View.GONE)
			return;
		unlocker.startAnimation(animDepart);
		unlocker.setVisibility(View.GONE);
		layout.startAnimation(animArrive);
		layout.setVisibility(View.VISIBLE);
		invalidateOptionsMenu();
	}

	private void loadSettings() {
		// Reads every setting with its default. Names ending ".test" fall back to the defaults, a
		// stored first day of 0 becomes 7, and the pay symbol is stored as its int char code with
		// the locale default as fallback. The purchased flag is read from the "proFeaturesTrial"
		// key.
		SharedPreferences prefs = getSharedPreferences("shiftCalSettings", Context.MODE_PRIVATE);
		currentFile = prefs.getString("currentFile", defaultFile);
		if (currentFile.endsWith(".test")) currentFile = defaultFile;
		compareFile = prefs.getString("compareFile", "");
		if (compareFile.endsWith(".test")) compareFile = "";
		firstDay = prefs.getInt("dayOfWeek", 2);
		if (firstDay == 0) {
			firstDay = 7;
		}
		trialProFeaturesExpires = prefs.getLong("trialProFeaturesExpires", 0L);
		proFeaturesPurchased = prefs.getBoolean("proFeaturesTrial", false);
        currentUser=prefs.getString("currentUser",null);
		currentSlot = prefs.getInt("currentSlot", 0);
		compareSlot = prefs.getInt("compareSlot", 0);
		currentOwner = prefs.getString("currentOwner", null);
		compareOwner = prefs.getString("compareOwner", null);
		cloudUploadFailed=prefs.getBoolean("cloudUploadFailed",false);
		cloudDownloadFailed = prefs.getBoolean("cloudDownloadFailed", false);
		int index = defaultPay;
		index = prefs.getInt("paySymbol", index);
		payDaySymbol = (char) index;
		masterAlarmActive = prefs.getBoolean("masterAlarmActive", true);
		notifyEvent=prefs.getBoolean("notifyEvent",true);
		firstStart = prefs.getBoolean("firstStart", true);
		showNextPrev = prefs.getBoolean("shownextprev", true);
        showInfo = prefs.getBoolean("showInfo2", false);
        classicView = prefs.getBoolean("classicView", false);
		lastEventColour=prefs.getInt("lastEventColour",Color.CYAN);
		showLabels = prefs.getBoolean("label", true);
		showWeekNumbers = prefs.getBoolean("showWeekNumbers", false);
		allow2Labels = prefs.getBoolean("allow2Labels", false);
		circleEvents = prefs.getBoolean("circleEvents", false);
		analyticsEnabled = prefs.getBoolean("analyticsEnabled", true);
		saveAsV2 = prefs.getBoolean("saveAsV2", false);
        hasSeenAndroid10AlarmWarning=prefs.getBoolean("hasSeenAndroid10Warning",false);
        useSetAlarmClock=prefs.getBoolean("useSetAlarmClock",true);
        lockEnabled = prefs.getBoolean("lockEnabled", false);
		editLocked = lockEnabled;
		// Left true by an ad setup that never reached onStop or onDestroy; see initializeAds.
		android11AdCrashOnPrevious=prefs.getBoolean("adCrashPrevious",false);
		CalendarColour cc = CalendarColour.getColourHolder();
		cc.setBackground(prefs.getInt("colourBackground", Color.WHITE));
		cc.setDateText(prefs.getInt("colourDate", Color.BLACK));
		cc.setLabelText(prefs.getInt("colourLabelText", Color.BLACK));
		cc.setGrid(prefs.getInt("colourGrid", Color.BLACK));
		cc.setDayText(prefs.getInt("colourDayText", Color.BLACK));
		cc.setDayBackground(prefs.getInt("colourDayBackground", Color.LTGRAY));
		cc.setToday(prefs.getInt("colourToday", Color.GRAY));
		cc.setChosen(prefs.getInt("colourChosen", Color.argb(255,255,180,0)));
		cc.setSelected(prefs.getInt("colourSelected", Color.argb(255,255,0,0)));
		cc.setPublicHolidayHightlight(prefs.getInt("colourPublicHolidayHighlight",Color.BLACK));
		cc.setPublicHolidayText(prefs.getInt("colourPublicHolidayText",Color.WHITE));
		cc.setLightLabelText(prefs.getInt("colourLightLabelText", Color.WHITE));

	}

	private File getDir(boolean local) {
        // true gives the directory for device calendars, false the one for local copies of cloud
        // calendars.
        return Utils.getDir(this,local);
	}

	private void saveAdCrashState(boolean value) {
		// commit writes synchronously, so the marker is on disk before ad setup continues.
		SharedPreferences.Editor editor=getSharedPreferences("shiftCalSettings", Context.MODE_PRIVATE).edit();
		editor.putBoolean("adCrashPrevious",value);
		editor.commit();
	}

	private void saveSettings() {
		// Writes the settings under the same keys loadSettings reads, the purchased flag included
		// under "proFeaturesTrial".
		SharedPreferences.Editor editor = getSharedPreferences("shiftCalSettings", Context.MODE_PRIVATE).edit();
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
        editor.putBoolean("notifyEvent",notifyEvent);
		editor.putBoolean("firstStart", firstStart);
		editor.putBoolean("showInfo2", showInfo);
		editor.putBoolean("shownextprev", showNextPrev);
		editor.putBoolean("classicView", classicView);
		editor.putBoolean("lockEnabled", lockEnabled);
		editor.putInt("lastEventColour",lastEventColour);
		editor.putBoolean("label", showLabels);
		editor.putBoolean("showWeekNumbers", showWeekNumbers);
		editor.putBoolean("allow2Labels", allow2Labels);
		editor.putBoolean("circleEvents", circleEvents);
		editor.putBoolean("saveAsV2",saveAsV2);
		editor.putBoolean("analyticsEnabled",analyticsEnabled);
        editor.putBoolean("hasSeenAndroid10Warning",hasSeenAndroid10AlarmWarning);
        editor.putBoolean("useSetAlarmClock",useSetAlarmClock);
        editor.putBoolean("forcePortrait",forcePortrait);

        CalendarColour cc = CalendarColour.getColourHolder();
		editor.putInt("colourBackground", cc.getBackground());
		editor.putInt("colourDate", cc.getDateText());
		editor.putInt("colourLabelText", cc.getLabelText());
		editor.putInt("colourGrid", cc.getGrid());
		editor.putInt("colourDayText", cc.getDayText());
		editor.putInt("colourDayBackground", cc.getDayBackground());
		editor.putInt("colourToday", cc.getToday());
		editor.putInt("colourChosen", cc.getChosen());
		editor.putInt("colourSelected", cc.getSelected());
		editor.putInt("colourPublicHolidayHighlight", cc.getPublicHolidayHightlight());
		editor.putInt("colourPublicHolidayText", cc.getPublicHolidayText());
		editor.putInt("colourLightLabelText", cc.getLightLabelText());
		editor.commit();
	}

	private void saveAlarms() {
		// Stored in the separate "alarms" preferences. The value 1 marks that no alarm is
		// scheduled.
		SharedPreferences.Editor editor = getSharedPreferences("alarms", Context.MODE_PRIVATE).edit();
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

	private void getNextLabelAlarm(boolean forceAlarmManagerUpdate) {
		// The icon is hidden first and shown again only when an alarm is found. Starting today, it
		// checks up to 100 days for the first day whose label has an alarm time still in the
		// future. For example, with now at 09:00, a 07:00 alarm today is skipped and the next
		// labelled day's alarm is used. With none found, any pending alarm is cancelled and 1 is
		// stored.
		masterAlarm.setVisibility(View.GONE);
		if (!proFeaturesActivated()) return;
		if (currentOwner!=null) {
			return;
		}
		long time = System.currentTimeMillis();
		Calendar c = Calendar.getInstance();
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		boolean foundAlarm=false;
		String text = "";
		DateInfo dData;
		LabelData label;
		for (int i = 0; i < 100; i++) {
			dData = dateHolder.get(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
			if (dData != null) label = labelHolder.findLabelById(dData.getLabelId());
			else label = null;
			if (label != null) {
				if (label.alarmSet()) {
					int hour = label.getAlarmHour();
					int minute = label.getAlarmMinute();
					c.set(Calendar.HOUR_OF_DAY, hour);
					c.set(Calendar.MINUTE, minute);
					if (c.getTimeInMillis()>time) {
						foundAlarm=true;
						text=label.getDescription();
						break;
					}
				}
			}
			c.add(Calendar.DATE, 1);
		}
		if (!foundAlarm) {
			cancelLabelAlarms();
			if (alarmHolder.getLabelAlarm()!=1) {
				alarmHolder.setLabelAlarm(1);
				saveAlarms();
			}
			return;
		}
		masterAlarm.setVisibility(View.VISIBLE);
		updateAlarmIcon(false);
		if (!masterAlarmActive) return;
		// An unchanged time is not rescheduled unless forced; updateAlarmIcon and the alarm
		// settings reply force it.
		if ((c.getTimeInMillis() == alarmHolder.getLabelAlarm())&&!forceAlarmManagerUpdate) return;
		alarmHolder.setLabelAlarm(c.getTimeInMillis());
		alarmHolder.setLabelText(text);
		Intent intent = new Intent(this, AlarmReceiver.class);
		intent.setAction("com.jaldalor.shiftcal.LABEL_ALARM");
		intent.putExtra("text", text);
		// The same component, action and request code 0 identify this alarm, so cancelLabelAlarms
		// matches it regardless of extras.
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Utils.setAlarm(am,pi,c.getTimeInMillis(),useSetAlarmClock);
		saveAlarms();
	}

	private boolean android10AlarmNotificationsSetCorrect() {
		// Before Android 10 alarms count as set up. From 10 on, the warning screen must have been
		// seen, notifications must be enabled and the alarm channel must be at least high
		// importance.
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.Q) return true;
		if (!hasSeenAndroid10AlarmWarning) return false;
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.O) return true;
		if (!notificationManager.areNotificationsEnabled()) return false;
		return isAndroid10NotificationImportanceLevelCorrect();
	}

	private boolean isAndroid10NotificationImportanceLevelCorrect() {
		// The channel is built through Utils.getAlarmChannelId with the stored alert sound, or the
		// default alarm sound, when it does not exist yet.
		NotificationChannel channel=notificationManager.getNotificationChannel("com.jaldalor.shiftcal.alarm2");
		if (channel==null) {
			Uri alert2 = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
			SharedPreferences altPrefs = getSharedPreferences("alarms", Context.MODE_PRIVATE);
			String alertPref = altPrefs.getString("alarmAlert", alert2.toString());
			if (alertPref == null) alertPref = alert2.toString();
			Uri alertSound = Uri.parse(alertPref);
			Utils.getAlarmChannelId(context, notificationManager, alertSound);
		}
		if (channel==null) return false;
		int importance=channel.getImportance();
		return importance>=NotificationManager.IMPORTANCE_HIGH;
	}

	private void cancelLabelAlarms() {
		// Matches the label alarm's PendingIntent by component, action and request code 0; extras
		// play no part.
		Intent intent = new Intent(this, AlarmReceiver.class);
		intent.setAction("com.jaldalor.shiftcal.LABEL_ALARM");
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
	}

	private void cancelEventAlarms() {
		Intent intent=new Intent(this,AlarmReceiver.class);
		intent.setAction("com.jaldalor.shiftcal.EVENT_ALARM");
		PendingIntent pi=PendingIntent.getBroadcast(this,0,intent,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am=(AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
	}

	private void getNextEventAlarm() {
		getNextEventAlarm(false);
	}

	private void getNextEventAlarm(boolean force) {
		// Skips shared calendars and classic view, which has no events. An alarmTime of 0 means no
		// upcoming event alarm: any scheduled one is cancelled and 1 is stored, unless 1 is
		// already there.
		showEventNotificationWarning=false;
		if (currentOwner!=null) {
			return;
		}
		if (classicView) {
			return;
		}
		StringBuilder title=new StringBuilder();
		StringBuilder description=new StringBuilder();
		long alarmTime=eventHolder.getNextEventAlarm(context,title,description,is24hour);
		int id=eventHolder.getEventAlarmId();
		if (alarmTime==0L) {
			if (alarmHolder.getEventAlarm()==1L) {
				return;
			}
			cancelEventAlarms();
			alarmHolder.setEventAlarm(1);
			saveAlarms();
			return;
		}
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
			// From Android 7 (N), disabled notifications raise the warning that updateAlarmIcon
			// shows in place of the alarm icon.
			if (!notificationManager.areNotificationsEnabled()) {
				showEventNotificationWarning=true;
			}
		}
		// Compared in whole seconds, so times differing only in milliseconds, such as 5000123 and
		// 5000999, count as the same alarm and are not rescheduled.
		if ((alarmTime/1000L==alarmHolder.getEventAlarm()/1000L)&&!force) {
			return;
		}
		alarmHolder.setEventAlarm(alarmTime);
		alarmHolder.setEventText(title.toString());
		alarmHolder.setEventDescription(description.toString());
		Calendar c=Calendar.getInstance();
		c.setTimeInMillis(alarmTime);
		long eventTime=eventHolder.getEventStartTime();
		Intent intent=new Intent(this,AlarmReceiver.class);
		intent.setAction("com.jaldalor.shiftcal.EVENT_ALARM");
		intent.putExtra("title",title.toString());
		intent.putExtra("description",description.toString());
		intent.putExtra("time",eventTime);
		intent.putExtra("id",id);
		intent.putExtra("notifyEvent",false);
		PendingIntent pi=PendingIntent.getBroadcast(this,0,intent,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am=(AlarmManager) getSystemService(Context.ALARM_SERVICE);
		boolean setAlarmClock=useSetAlarmClock;
		// When notifyEvent is set, the alarm is never set as an alarm clock, whatever
		// useSetAlarmClock says.
		if (notifyEvent) setAlarmClock=false;
		Utils.setAlarm(am,pi,c.getTimeInMillis(),setAlarmClock);
		saveAlarms();

	}

	private boolean showEventNotificationWarning() {
		// Shows the red pulsing error icon only while the warning is pending on Android 7 or later
		// and notifications are still off; returns whether it did.
		if (!showEventNotificationWarning) return false;
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.N) return false;
		if (notificationManager.areNotificationsEnabled()) return false;
		masterAlarm.setVisibility(View.VISIBLE);
		masterAlarm.setImageResource(R.drawable.ic_error_outline);
		masterAlarm.setColorFilter(Color.argb(255,255,0,0));
		masterAlarm.startAnimation(errorPulse);
		return true;
	}

	private String getTime(int hour, int minute) {
		// In 12-hour form, hour 0 shows as 12 and hours after 12 drop 12; hour 12 stays 12 and is
		// pm. For example, 0:05 gives "12:05 am" and 13:05 gives "1:05 pm".
		StringBuilder sb=new StringBuilder();
		if (is24hour){
			sb.append(hour);
		} else {
			if (hour>12)sb.append(hour-12);
			else if (hour==0) sb.append("12");
				else sb.append(hour);
		}
		sb.append(":");
		if (minute<10)sb.append("0");
		sb.append(minute);
		if (!is24hour) if (hour>=12) sb.append(" "+getString(R.string.pm)); else sb.append(" "+getString(R.string.am));
		return sb.toString();
	}

	private static boolean isPlainFileName(String name) {
		// Accepts only a bare name: no separators, no NUL, and not "." or "..". "../rota" fails on
		// '/', while "rota.shft" passes.
		if (name == null || name.isEmpty()) return false;
		if (name.equals(".") || name.equals("..")) return false;
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
	}

	private String getMessage(int code, String response) {
		// Code 413 is shown as not authorised; any other code shows the server text.
		if (code==413)return getString(R.string.error_notAuthorised);
		return response;
	}

	public void updateCloudInfo() {
		// Later checks override earlier ones: busy replaces the problem icon, and done shows only
		// when neither calendar is busy or failing.
		cloudInfo.setVisibility(ImageButton.VISIBLE);
		cloudInfo.clearAnimation();
		if (currentCloudInfo.hasProblem() || compareCloudInfo.hasProblem())
			cloudInfo.setImageResource(R.drawable.ic_cloud_off_white_24dp);        //Cloud Problem

		if (currentCloudInfo.isBusy() || compareCloudInfo.isBusy()) {
			cloudInfo.setImageResource(R.drawable.ic_cloud_download_white_24dp);
			cloudInfo.startAnimation(animPulse);
		}
		if (!currentCloudInfo.isBusy() && !currentCloudInfo.hasProblem()&&!compareCloudInfo.isBusy() && !compareCloudInfo.hasProblem()) {
			cloudInfo.setImageResource(R.drawable.ic_cloud_done_white_24dp);
		}
	}

	/**
	 * Downloads one calendar, current or compare, into its local cloud file, then runs Loader on
	 * it. freshLoad decides whether a failure blocks editing and records cloudDownloadFailed;
	 * refresh asks for the whole file regardless of the local copy.
	 */
	public class GetCalendar extends AsyncTask<Void, Void, CloudResponse> {
		CloudResponse cloudResponse = new CloudResponse();
		String mResponse = "Problem unknown";
		String calendarData = "";
		boolean getCurrent, downloadFail, freshLoad, refresh;

		GetCalendar(boolean freshLoad,boolean getCurrent, boolean refresh) {
			this.freshLoad=freshLoad;
			// downloadFail starts equal to freshLoad and is cleared only on a 200 reply, so only a
			// failed fresh load records cloudDownloadFailed as true.
			this.downloadFail=freshLoad;
			this.getCurrent = getCurrent;
			this.refresh = refresh;
		}


		@Override
		protected void onPreExecute() {
			// A fresh load of the current calendar closes the label bar and blocks edits until
			// onPostExecute.
			CloudInfo c;
			if (getCurrent) {
				c = currentCloudInfo;
				c.setBusy(true);
				c.setProblem(false);
				cloudReloadProblem=false;
				if (freshLoad) {
					closeLabelBar();
					disableChanges=true;
				}
			} else {
				c = compareCloudInfo;
				c.setBusy(true);
				c.setProblem(false);
			}
			super.onPreExecute();
			updateCloudInfo();
			cloudResponse.setResponseCode(0);

		}

		@Override
		protected CloudResponse doInBackground(Void... params) {
			// Spins until no other download holds cloudBusy, then claims it; onPostExecute
			// releases it.
			while (cloudBusy){
			}
			cloudBusy=true;
            // Missing account, network or token each end the task with code 0, which onPostExecute
            // treats as a problem.
            if (currentUser==null) {
                cloudResponse.setResponseMessage(getString(R.string.error_noAccount));
                return cloudResponse;
            }
			if (!Utils.isNetworkAvailable(context)) {                                    //Check Network
                Utils.log("Checking Network");
				cloudResponse.setResponseMessage(getString(R.string.error_noNetwork));
				return cloudResponse;
			}
			Utils.obtainToken(activity,currentUser);
			if (tokenHolder.getToken()==null) {
				cloudResponse.setResponseMessage(getString(R.string.error_noToken));
				return cloudResponse;
			}
			File dir = getDir(false), f;
			if (getCurrent) {
				f = new File(dir, "cloud" + currentSlot + ".shft");
			} else {
				f = new File(dir, "comp" + compareSlot + ".shft");
			}
			long lastMod = 0L;
			// Without refresh, the local file's modified time goes to the server; 0 when there is
			// no file or refresh is set.
			if (!refresh) {
				if (f.exists()) {
					lastMod = f.lastModified();
				}
			}
			String url = Constants.SERVER + "getcalendar2";
			boolean sharedCalendar = false;
			if (getCurrent) {
				if (currentOwner != null) sharedCalendar = true;
			} else {
				if (compareOwner != null) sharedCalendar = true;
			}
			// Shared calendars come from their own URL and also send the owner.
			if (sharedCalendar) url = Constants.GET_SHARED_CALENDAR;
			ArrayList<QueryData> arr=new ArrayList<>();
			int slot = getCurrent ? currentSlot : compareSlot;
			arr.add(new QueryData("token",tokenHolder.getToken()));
			arr.add(new QueryData("slot",""+slot));
			arr.add(new QueryData("modified",""+lastMod));
			if (getCurrent && currentOwner != null) {
				arr.add(new QueryData("owner",currentOwner));
			} if (!getCurrent && compareOwner != null) {
				arr.add(new QueryData("owner",compareOwner));
			}
			cloudResponse = Utils.cloudRequest(context, url, arr);
			// 412 means the local copy is current; nothing is written and no problem is recorded.
			if (cloudResponse.getResponseCode() == 412) {
				cloudResponse.setResponseMessage(getString(R.string.common_calendaruptoDate));
				return cloudResponse;
			}
			mResponse = "";
			if (cloudResponse.getResponseCode() == 200) {
				String response = cloudResponse.getResponseMessage();
				int n1, n2;
				String filename;
				// Response format: !filename!base64data
				n1 = response.indexOf('!');
				// For "!Rota.shft!xyz", n1 is 0 and n2 is 10, giving the file name "Rota.shft" and
				// the data "xyz".
				n2 = response.indexOf('!', 1);
				if ((n1 > -1) && (n2 > -1)) {
					filename = response.substring(n1 + 1, n2);
					calendarData = response.substring(n2 + 1);
					if (!isPlainFileName(filename)) {
						// Keep the existing calendar name when the reported one is not a plain file name
					} else if (getCurrent) {
						String tempFile = currentFile;
						currentFile = filename;
						// A changed name is saved to settings straight away.
						if (!tempFile.equals(currentFile)) saveSettings();
					} else {
						String tempFile = compareFile;
						compareFile = filename;
						if (!compareFile.equals(tempFile)) saveSettings();
					}
				}
			}
			if (cloudResponse.getResponseCode() != 200) return cloudResponse;
			// The Base64 payload is written to the local cloud file as is; Loader then reads it as
			// gzip.
			byte[] dataInBytes = Base64.decode(calendarData, Base64.NO_WRAP);
			OutputStream os = null;
			try {
				os = new FileOutputStream(f);
				DataOutputStream dout = new DataOutputStream(os);
				dout.write(dataInBytes);
			} catch (FileNotFoundException e) {
				recordException(e);
				cloudResponse.setResponseMessage("Cloud File Not Found");
				return cloudResponse;
			} catch (IOException e) {
				recordException(e);
				cloudResponse.setResponseMessage("Failed to Save");
				return cloudResponse;
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						recordException(e);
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
			CloudInfo c;
			int code;
			// Edits are allowed again and the download slot is released whatever the outcome.
			disableChanges=false;
			String message;
			cloudBusy=false;
			if (getCurrent) {
				c = currentCloudInfo;
			} else {
				c = compareCloudInfo;
			}
			code = cloudResponse.getResponseCode();
			message = getMessage(code,cloudResponse.getResponseMessage());
			c.setBusy(false);
			c.setCode(code);
			c.setMessage(message);
			if (cloudResponse.getResponseCode() == 200) {
				// Loader runs with cloudRequired false, so reading the new file does not start
				// another download.
				new Loader(false,getCurrent,false,false).run();
				downloadFail=false;
			}
			// Persisted so the next start knows the last fresh download failed.
			cloudDownloadFailed = downloadFail;
			SharedPreferences.Editor editor = getSharedPreferences("shiftCalSettings", Context.MODE_PRIVATE).edit();
			editor.putBoolean("cloudDownloadFailed", cloudDownloadFailed);
			editor.commit();
			// Any code other than 200 or 412 is a problem. For a fresh load of the current
			// calendar it also blocks saving and shows the retry dialog.
			if ((cloudResponse.getResponseCode() != 200) && (cloudResponse.getResponseCode() != 412)) {
				c.setProblem(true);
				if (getCurrent) {
					if (freshLoad){
						cloudReloadProblem=true;
						cloudProblemMessage();
					}
				}
			} else {
				if (getCurrent) {
					if (currentOwner!=null) {
						snack(getString(R.string.common_account)+": "+currentUser+"\n"+getString(R.string.common_calendar)+": "+removeSuffix(currentFile)+" ("+currentOwner+")");
					} else
						snack(getString(R.string.common_account)+": "+currentUser+"\n"+getString(R.string.common_calendar)+": "+removeSuffix(currentFile));
				}
			}
			updateCloudInfo();
		}
	}


	private void showSaveNotification(boolean cloud) {
		// Starts KillWarningService with an upload or save action and posts an ongoing
		// low-importance notification under Constants.NOTIFICATION_ID_SAVE;
		// dismissSaveNotification ends both.
		Intent intent=new Intent(this,KillWarningService.class);
		if (cloud) {
			intent.setAction("com.jaldalor.shiftcal.ACTION_UPLOAD");
		} else {
			intent.setAction("com.jaldalor.shiftcal.ACTION_SAVE");
		}
		startService(intent);

		String title=getString(R.string.saveNotificationSavingData);
		if (cloud) title=getString(R.string.saveNotificationUploadingData);
		String description=getString(R.string.saveNotificationDescription);
		String channelId=getChannelId(notificationManager);
		NotificationCompat.Builder builder=new NotificationCompat.Builder(this,channelId);
		int icon=R.drawable.ic_save;
		if (cloud) icon=R.drawable.ic_cloud_upload;
		builder.setSmallIcon(icon);
		builder.setContentText(description);
		builder.setAutoCancel(true);
		builder.setOngoing(true);
		builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
		builder.setContentTitle(title);

		Notification notification=builder.build();
		notificationManager.notify(Constants.NOTIFICATION_ID_SAVE,notification);
	}

	private void dismissSaveNotification() {
		// Tells the service the work is done and removes the notification.
		Intent intent=new Intent(this,KillWarningService.class);
		intent.setAction("com.jaldalor.shiftcal.ACTION_DONE");
		startService(intent);
		notificationManager.cancel(Constants.NOTIFICATION_ID_SAVE);
	}

	private String getChannelId(NotificationManager nm) {
		// Below Android 8 (O) no channel is needed and "" is returned. Otherwise the
		// low-importance save channel is registered on each call and its id returned.
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.O) return "";
		String id="com.jaldalor.shiftcal.save";
		CharSequence name=context.getString(R.string.saveChannelName);
		String description=getString(R.string.saveChannelDescription);
		int importance= NotificationManager.IMPORTANCE_LOW;
		NotificationChannel channel=new NotificationChannel(id,name,importance);
		channel.setDescription(description);
		nm.createNotificationChannel(channel);
		return id;
	}

	private void snack(String message) {
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
	}

	/**
	 * Reads one calendar file into the holders. Despite the AsyncTask-style names, run calls the
	 * three steps in turn on the calling thread. Afterwards it may start GetCalendar when the
	 * cloud is required.
	 */
	private class Loader {
		boolean freshLoad;
		boolean getCurrent,refresh,cloudRequired;
		public Loader(boolean freshLoad, boolean getCurrent, boolean cloudRequired, boolean refresh) {
			this.getCurrent=getCurrent;
			this.freshLoad=freshLoad;
			this.refresh=refresh;
			this.cloudRequired=cloudRequired;
		}

		private void run() {
			onPreExecute();
			boolean success=doInBackground();
			onPostExecute(success);
		}

		protected void onPreExecute() {

			loadStatus = Constants.LOAD_OKAY;
		}

		protected boolean doInBackground() {
			// A cloud refresh skips the local file and succeeds at once; onPostExecute then starts
			// the download.
			if (cloudRequired&&refresh) return true;
			// Waits for any running Saver to finish writing before the file is opened.
			while (OverWatch.saving) {
			}
			// A current file name ending in ".none" (the defaultFile value) means no calendar has
			// been chosen yet. LOAD_NONE makes loadComplete open the chooser instead of showing
			// an error.
			if (currentFile.endsWith(".none")) {
				loadStatus = Constants.LOAD_NONE;
				return false;
			}
			problem = "";
			DataInputStream stream = null;
			FileInputStream fis = null;
			try {
				if (getCurrent) {
					File f;
					File dir;
					String filename;
					// A cloud calendar is read from its local copy cloud<slot>.shft; a device
					// calendar from currentFile in the device directory.
					if (currentSlot > 0) {
						filename = "cloud" + currentSlot + ".shft";
						dir = getDir(false);
					} else {
						filename = currentFile;
						dir = getDir(true);
					}
					// problem names the current step so a failure message says where reading
					// stopped.
					problem = "New File";
					f = new File(dir, filename);
					problem = "New FileInputStream";
					fis = new FileInputStream(f);
					problem = "New GZIPInputStream";
					GZIPInputStream gis = new GZIPInputStream(fis, 65536);
					problem = "New DataInputStream";
					stream = new DataInputStream(gis);
					problem = "din.read()";
					// The file starts with a 0 byte and a version from 0 to 2. An empty stream
					// (first read -1) fails with problem still "din.read()".
					int firstValue = stream.read();
					int fileVersion = stream.read();
					if (firstValue == -1) {
						loadStatus = Constants.LOAD_FAILED;
						return false;
					}
					if (firstValue != 0 || fileVersion < 0 || fileVersion > 2) {
						loadStatus = Constants.LOAD_FAILED;
						problem = "Wrong File Version";
						return false;
					}
					problem = "Labels";
					// Sections are read in the order Saver writes them: labels, days, events,
					// shifts.
					labelHolder.loadData(stream, fileVersion);
					problem = "dateInfo";
					dateHolder.loadData(stream, fileVersion);
					problem = "events";
					eventHolder.loadData(stream, fileVersion, false);
					problem = "shifts";
					shiftHolder.loadData(stream, fileVersion);
				} else   //Get second calendar
				{
					File f;
					File dir;
					String filename;
					if (compareSlot > 0) {
						// Comparison reads only labels into the second label holder, days through
						// compareData and events flagged as compare; shifts are not read.
						dir = getDir(false);
						filename = "comp" + compareSlot + ".shft";
					} else {
						dir = getDir(true);
						filename = compareFile;
					}
					f = new File(dir, filename);
					fis = new FileInputStream(f);
					InputStream is = new GZIPInputStream(fis, 65536);
					stream = new DataInputStream(is);
					int firstValue = stream.read();
					int fileVersion = stream.read();
					if (firstValue != 0 || fileVersion < 0 || fileVersion > 2) {
						problem = "Wrong File Version";
						loadStatus = Constants.LOAD_FAILED;
						return false;
					}
					LabelHolder.getHolder2().loadData(stream, fileVersion);
					problem = "dateInfo";
					dateHolder.clearCompare();
					dateHolder.compareData(stream, fileVersion);
					problem = "Compare Events";
					eventHolder.loadData(stream, fileVersion, true);
				}
				stream.close();
				// Builds the event lookup once both event sets are in place.
				eventHolder.createMap();
			} catch (FileNotFoundException e) {
				recordException(e);
				problem = "File Not Found";
				loadStatus = Constants.LOAD_FILE_NOT_FOUND;
				return false;
			} catch (IOException e) {
				recordException(e);
				problem += " IOException";
				loadStatus = Constants.LOAD_FAILED;
				return false;
			} finally {
				// Closing the outer stream closes the file too; the file stream is closed directly
				// only when the wrapper was never built.
				if (stream != null || fis != null) {
					try {
						if (stream != null) stream.close();
						else fis.close();
					} catch (IOException e) {
						recordException(e);
					}
				}
			}
			return true;
		}

		protected void onPostExecute(boolean success) {
			// A failure that set no status counts as LOAD_FAILED.
			if (!success && loadStatus == Constants.LOAD_OKAY) loadStatus = Constants.LOAD_FAILED;
			progressBar.setVisibility(View.INVISIBLE);
			OverWatch.running = true;
			loadComplete(getCurrent, success, problem);
			// While an upload failure is recorded, no download is started, so the local copy stays
			// as loaded.
			if (cloudUploadFailed) {
				return;
			}
			if (cloudRequired) {
				if (getCurrent) {
					new GetCalendar(freshLoad,true,refresh).execute();          //Get Current Calendar from the Cloud...
				} else {
					new GetCalendar(false,false,refresh).execute();         //Get Compare Calendar from Cloud...
				}
			}
		}

	}

	/**
	 * Writes the current calendar to a temporary file, renames it over the real one, keeps a
	 * rollback snapshot for device calendars and uploads owned cloud calendars. saving and
	 * OverWatch.saving stay true until doInBackground ends; onPostExecute reports errors and
	 * finishes a deferred back press.
	 */
	private class Saver extends AsyncTask<Void, Void, Boolean> {
		String problem = "";
		CloudResponse cloudResponse = new CloudResponse();
		int numberOfSaves;

		public Saver(int numberOfSaves) {
			this.numberOfSaves = numberOfSaves;
		}

		protected void onPreExecute() {
			// OverWatch.saving makes Loader and onCreate wait while the file is being rewritten.
			saving = true;
			OverWatch.saving = true;
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		protected Boolean doInBackground(Void... params) {
			boolean success = true;
			File f, newf, dir;
			// The loop runs numberOfSaves + 1 passes; only the final pass renames the temporary
			// file over the target.
			for (int i = 0; i <= numberOfSaves; i++) {
				problem = "Start";
				if (currentSlot == 0) {
					dir = getDir(true);
					newf = new File(dir, "tempCalData");
					f = new File(dir, currentFile);
				} else {     //Cloud file
					dir = getDir(false);
					newf = new File(dir, "tempCalData");
					f = new File(dir, "cloud" + currentSlot + ".shft");
				}

				DataOutputStream dout = null;
				FileOutputStream fos = null;
				try {
					problem = "New file output tempFile";
					fos = new FileOutputStream(newf);
					problem = "New GZIP output fos";
					GZIPOutputStream gos = new GZIPOutputStream(fos, 65536);
					problem = "labels";
					dout = new DataOutputStream(gos);
					// Header: a 0 byte, then version 2 when saveAsV2 or the remote flag asks for
					// it, else version 1.
					dout.write(0);
					boolean saveAsV2Local=false;
					if (saveAsV2||remoteForceSaveV2) saveAsV2Local=true;
					Utils.log("Saving V2: "+ saveAsV2Local);
					if (saveAsV2Local) dout.write(2);
					else dout.write(1);
					labelHolder.saveData(dout, saveAsV2Local);
					problem = "dateInfo";
					// Day data is tidied before writing.
					dateHolder.tidy();
					dateHolder.saveData(dout, saveAsV2Local);
					problem = "Events";
					eventHolder.saveData(dout, saveAsV2Local);
					problem = "Shifts";
					shiftHolder.saveData(dout, saveAsV2Local);
				} catch (FileNotFoundException e) {
					recordException(e);
					OverWatch.saving = false;
					saving = false;
					return false;
				} catch (IOException e) {
					recordException(e);
					OverWatch.saving = false;
					saving = false;
					return false;
				} finally {
					try {
						if (dout != null) dout.close();
						else if (fos != null) fos.close();
					} catch (IOException e) {
						recordException(e);
						problem = "Close";
						OverWatch.saving = false;
						saving = false;
						return false;
					}
				}

				// The rename is the only step that replaces the real file, so an error before it
				// leaves the previous file intact.
				if (i == numberOfSaves) success = newf.renameTo(f);
				// A saved device calendar leaves a snapshot in <name>_rb, named by its modified time
				// as RollBackActivity reads it.
				if (i == numberOfSaves && success && currentSlot == 0) {
					File snapshot = new File(Utils.getRollBackDir(context, removeSuffix(currentFile).toString()), Long.toString(f.lastModified()));
					try {
						Utils.copy(f, snapshot);
						snapshot.setLastModified(f.lastModified());
					} catch (IOException e) {
						recordException(e);
					}
				}

				if (!success) problem = getString(R.string.error_dataNotSaved);
				// Only owned cloud calendars are uploaded; a failed upload turns the result into a
				// failure with the server's message.
				if (currentOwner == null && currentSlot > 0 && success) {
					showSaveNotification(true);
					cloudResponse = sendToCloud(f);     //Send To Cloud
					if (cloudResponse.getResponseCode() != 200) {
						problem = getString(R.string.error_cloudUploadProblem) + ": " + cloudResponse.getResponseMessage();
						success = false;
					}
				}
			}
			OverWatch.saving = false;
			saving = false;
			return success;
		}

		private CloudResponse sendToCloud(File f) {
			long modified = 0L;
			cloudResponse.setResponseCode(0);
            // The failure flag is raised before any check and cleared only after a 200 reply, so
            // every early return leaves it set for onPostExecute to persist.
            cloudUploadFailed =true;
            if (currentUser==null) {
                cloudResponse.setResponseMessage(getString(R.string.error_noAccount));
                return cloudResponse;
            }
			if (!Utils.isNetworkAvailable(context)) {
				cloudResponse.setResponseMessage(getString(R.string.error_noNetwork));
				return cloudResponse;
			}
			Utils.obtainToken(activity,currentUser);
			if (tokenHolder.getToken()==null) {
				cloudResponse.setResponseMessage(getString(R.string.error_noToken));
				return cloudResponse;
			}
			if (f.exists()) modified = f.lastModified();
			DataInputStream din = null;
			byte[] dataInBytes;
			try {
				InputStream is = new FileInputStream(f);
				din = new DataInputStream(is);
				// The whole file is read into memory and sent Base64-encoded together with its
				// modified time, slot and calendar name.
				dataInBytes = new byte[(int) f.length()];
				din.readFully(dataInBytes);
			} catch (FileNotFoundException e) {
				recordException(e);
				cloudResponse.setResponseMessage(getString(R.string.error_fileNotFound));
				return cloudResponse;
			} catch (IOException e) {
				recordException(e);
				cloudResponse.setResponseMessage(getString(R.string.error_failed));
				return cloudResponse;
			} finally {
				if (din != null) {
					try {
						din.close();
					} catch (IOException e) {
						recordException(e);
						e.printStackTrace();
					}
				}
			}
			String calData = Base64.encodeToString(dataInBytes, Base64.NO_WRAP);
			String url = Constants.SEND_CALENDAR;
			ArrayList<QueryData> arr=new ArrayList<>();
			arr.add(new QueryData("token",tokenHolder.getToken()));
			arr.add(new QueryData("data",""+calData));
			arr.add(new QueryData("slot",""+currentSlot));
			arr.add(new QueryData("modified",""+modified));
			arr.add(new QueryData("name",removeSuffix(currentFile).toString()));
			cloudResponse = Utils.cloudRequest(context, url, arr);
			if (cloudResponse.getResponseCode() != 200) return cloudResponse;
			cloudUploadFailed =false;
			return cloudResponse;
		}

		protected void onPostExecute(Boolean success) {
			// The stored upload-failure flag always follows the last attempt.
			if (!success) {
				Toast.makeText(context, problem, Toast.LENGTH_LONG).show();
			}
            SharedPreferences.Editor editor=getSharedPreferences("shiftCalSettings",Context.MODE_PRIVATE).edit();
            editor.putBoolean("cloudUploadFailed", cloudUploadFailed);
            editor.commit();
			super.onPostExecute(success);
			// The progress bar and notification are cleared once no save is marked as running.
			if (!saving) {
				progressBar.setVisibility(View.INVISIBLE);
				dismissSaveNotification();
			}
			// Set by onBackPressed when back was pressed mid-save; the activity finishes now that
			// the save has ended.
			if (finishRequired){
				finish();
			}
		}
	}

	public void sendAnalytics(String action) {
	}
}
