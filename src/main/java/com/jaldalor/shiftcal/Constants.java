/*
 * Collects the app's fixed values in one place: build switches, date and year limits, the
 * roll-back retention period, highlight colours, cloud endpoint addresses, file naming, load
 * result codes, network timeouts and notification identifiers. Values with literal initializers
 * are compile-time constants. The colours come from Color.argb calls, and the cloud endpoints are
 * joined onto a server root read from a system property, so those values are computed when the
 * class is first initialized.
 */
package com.jaldalor.shiftcal;

import android.graphics.Color;

public class Constants {

    // compile time debug options
    public static final boolean LOGGING         = false;
    public static final String TAG              = "ShiftWorkCalendar ";

    // ===============================================
    //  Build options
    // ===============================================

    public static final boolean SHOW_BOTTOM_LABELS_ON_MAIN  = true;
    /**
     * This and the neighbouring switches are static final booleans with literal values, so Java
     * inlines them into every class that reads them, and changing one only takes effect once those
     * classes are recompiled.
     */
    public static final boolean QR_CODE_DISABLED             = true;
    public static final boolean AUTO_NAME_NEW_CALENDAR       = true;

    // compile time options
    public static final boolean MY_CALENDARS_DEMO_DATA  = false;
    public static final boolean SHOW_TAPS               = false;
    public static final boolean FORCE_NON_PRO        = false;
    public static final boolean FORCE_ADS               = false;
    public static final String purchaseName             = "remove_ads_1";
    public static final String faqsUrl                  = "https://shiftsite.example/index.html#faqs";
    public static final String termsUrl                 = "https://shiftsite.example/index.html#termsandconditions";

    public static final String videoGettingStarted      = "https://youtu.be/SsHLt-k1FkQ?rel=0&showinfo=0";
    public static final String videoProFeatures         = "https://youtu.be/i5nq_KFNnJ0?rel=0&showinfo=0";
    public static final String videoCloudShare          = "https://youtu.be/yJqy4I5yoXY?rel=0&showinfo=0";

    public static final String DEVICE_FIRST_USE         = "test1.txt";
    public static final int versionRequired             = 0;

    // ===============================================
    // Android version compatibility
    // These ids keep track of version dependent
    // sections of code
    // ================================================
    public static final int ANDROID_VERSION_AD_CRASH        = 30;
    public static final int ANDROID_VERSION_POPUP_ALARM     = 29;
    public static final int ANDROID_VERSION_STORAGE_CHANGE  = 30;


    // ===============================================
    //  Dates
    // ===============================================
    public static final long    MIN_DATE                    = 1357016400000L;
    /**
     * Both millisecond bounds are long literals because they exceed the int maximum of
     * 2,147,483,647; without the L suffix the code would not compile.
     */
    public static final long    MAX_DATE                    = 2082690000000L;
    public static final int     MIN_YEAR                    = 2013;
    public static final int     MAX_YEAR                    = 2035;
    public static final int     EVENT_START_POS_USE_DATE    = -999;
    public static final int     EVENT_DEFAULT_AMOUNT_SHOWN  = 20;

    // roll back suffix and retain period
    public static final String  ROLL_BACK_SUFFIX            = "_rb";
    public static final int     ROLL_BACK_RETAIN_DAYS       = 7;
    /**
     * The cast to long before multiplying makes the whole product long arithmetic: 7 * 24 * 60 *
     * 60 * 1000 = 604,800,000 ms still fits an int, but a 25 day retention (2,160,000,000 ms)
     * would overflow int without the cast.
     */
    public static final long    ROLL_BACK_RETAIN_PERIOD_MILLIS = (long)ROLL_BACK_RETAIN_DAYS * 24 * 60 * 60 * 1000;


    // ===============================================
    //  Colours and UI
    // ===============================================
    public static final int currentTextSelectedColour = Color.argb(255, 0, 255, 0);
    /**
     * The HTML attribute and the int below name the same colour: hex 33, b5 and e5 are 51, 181 and
     * 229. A change to one must be copied to the other, or HTML text and drawn text will no longer
     * match.
     */
    public static final String compareTextSelectedColourHtml = "color='#33b5e5'";
    public static final int compareTextSelectedColour = Color.argb(255, 51, 181, 229);
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms is computed in int and fits under the int maximum; a
     * duration longer than about 24 days would need long arithmetic, as in the roll-back period.
     */
    public static final int PRO_FEATURES_TRIAL_EXPIRE_DURATION = (24 * 60 * 60 * 1000); // 24 hours


    // ===============================================
    //  Cloud stuff and data sharing
    // ===============================================
    // The cloud server: a setting (system property shiftcal.server) whose default is the app's own server.
    public static final String SERVER                   = System.getProperty("shiftcal.server", "https://shiftcal.example/");
    /**
     * Each endpoint is the server root with a path appended, so a root supplied through the
     * property must end with a slash for the path to form its own segment. Because the root is
     * read at run time, these strings are fixed when Constants is initialized rather than inlined
     * into callers.
     */
    public static final String CHECK_USER_REGISTRATION  = SERVER + "checkuserregistration";
    public static final String REGISTER_USER            = SERVER + "registeruser2";
    public static final String UNREGISTER_USER          = SERVER + "eraseuser";
    public static final String UPLOAD_PREVIOUS          = SERVER + "uploadprevious";
    public static final String UPLOAD_ANALYSIS          = SERVER + "uploadanalysis2";
    public static final String UPLOAD_TRANSLATION       = SERVER + "uploadtranslation2";
    public static final String SEND_CALENDAR            = SERVER + "sendcalendar2";
    public static final String DELETE_CALENDAR          = SERVER + "deletecalendar2";
    public static final String RENAME_CALENDAR          = SERVER + "renamecalendar2";
    public static final String GET_CALENDAR             = SERVER + "getcalendar_nov25";
    public static final String SET_SHARED_LIST          = SERVER + "setsharedlist2";
    public static final String GET_LIST                 = SERVER + "getlist2";
    public static final String GET_SHARED_LIST          = SERVER + "igetsharedlist_s25";
    public static final String GET_SHARED_CALENDAR      = SERVER + "getsharedcalendar2";
    public static final String GET_ACCESS_LIST          = SERVER + "getaccesslist2";
    public static final String SET_SHARED_WRITE_LIST    = SERVER + "setsharedlist3";
    public static final String GET_WRITE_ACCESS_LIST    = SERVER + "getaccesslist3";
    public static final String GET_SHARED_WRITE_LIST    = SERVER + "getsharedlist3";
    public static final String GET_SHARED_WRITE_CALENDAR= SERVER + "getsharedcalendar3";
    public static final String SEND_WRITE_CALENDAR      = SERVER + "sendcalendar3";
    public static final String GET_CALENDAR_3           = SERVER + "getcalendar3";
    public static final String ACTIVATE_SHARED_LINK      = SERVER + "sharewithlink";
    public static final String GENERATE_LINK            = SERVER + "generatelink";
    public static final String REVOKE_LINK              = SERVER + "revokelink";
    public static final String DEMO_ACCOUNT_NAME        = "demo.user@mail.example";
    public static final String REMOTE_CONFIG_URL        = "https://config.example/update_config";
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    public static final int REMOTE_TIMEOUT_MILLIS = 24*60*60*1000; // 1 Day

    public static final String LINK                 = "https://shiftsite.example/share/";
    public static final String ACTION_UPLOAD        = "com.jaldalor.shiftcal.ACTION_UPLOAD";
    public static final String ACTION_SAVE          = "com.jaldalor.shiftcal.ACTION_SAVE";
    public static final String ACTION_DONE          = "com.jaldalor.shiftcal.ACTION_DONE";

    public static final int FILE_VERSION            = 0;
    public static final int FILE_SUBVERSION         = 1;
    public static final String FILE_SUFFIX          = ".shft";

    /**
     * Token scope string in the audience:server:client_id form, which requests a token whose
     * audience is the named server client.
     */
    public static final String scope                 = "audience:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com";

    /**
     * Like every endpoint, this is declared after SERVER; Java rejects a forward reference to
     * SERVER from a field declared above it, so new endpoints must go below SERVER.
     */
    public static final String AGREE_CLOUD_TERMS     = SERVER + "agree_cloud_terms";

    // load result codes
    public static final int LOAD_OKAY           = 0;
    /**
     * Each load outcome has its own value, so callers can tell a missing file apart from a failed
     * read; success is 0.
     */
    public static final int LOAD_FILE_NOT_FOUND = 1;
    public static final int LOAD_FAILED         = 2;
    public static final int LOAD_NONE           = 3;
    public static final int LOAD_EVENTS_FAILED  = 4;

    // connection and read timeouts in milliseconds
    public static final int CONNECTION_TIMEOUT  = 10000;
    /**
     * Both timeouts are in milliseconds: 10,000 gives 10 seconds to connect and 11,000 gives 11
     * seconds to wait for data.
     */
    public static final int READ_TIMEOUT        = 11000;


    // ===============================================
    // Notifications
    // ===============================================
    public static final String POPUP_ALARM_CHANNEL_ID = "com.jaldalor.shiftcal.alarm2";

    public static final String EVENT_ALARM        = "com.jaldalor.shiftcal.EVENT_ALARM";
    public static final String LABEL_ALARM        = "com.jaldalor.shiftcal.LABEL_ALARM";

    /**
     * Each id is distinct because Android replaces a posted notification that has the same app and
     * id; reusing an id would make one kind of notification overwrite another.
     */
    public static final int NOTIFICATION_ID_WIDGET      = 1;
    public static final int NOTIFICATION_ID_ALARM       = 2;
    public static final int NOTIFICATION_ID_ANDROID10ALARM = 3;
    public static final int NOTIFICATION_ID_ANDROID10EVENT = 4;
    public static final int NOTIFICATION_ID_EVENT_START = 5;
    public static final int NOTIFICATION_ID_SAVE        = 6;


}
