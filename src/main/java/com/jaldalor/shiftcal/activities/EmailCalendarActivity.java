/*
 * Lets the user email a shift calendar. The user picks a start month, a count of one to twelve
 * months, a format (image, plain text or HTML) and whether events are included. Image mode draws
 * the month header, name bar and CalendarView into JPEG files under the cache "email" folder and
 * shares them through a FileProvider. The text modes build day-by-day listings from the date,
 * label and event holders. An AsyncUpdate rebuilds the text preview when the text format, month
 * count, events switch or start date changes. The builders share cal, subject and the start fields
 * with the UI thread and lock on the activity. Settings are saved to preferences on Done or Cancel
 * and read back in onCreate.
 */
package com.jaldalor.shiftcal.activities;

import android.app.DatePickerDialog;
import android.content.Context;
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

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.jaldalor.shiftcal.R;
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

/**
 * The activity is its own listener for the seek bar, both spinners, the buttons, the calendar view
 * and the events switch, so each callback below first checks which view called it.
 */
public class EmailCalendarActivity extends ComponentActivity implements
        SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener,
        View.OnClickListener, CalendarView.CalendarEventListener, CompoundButton.OnCheckedChangeListener {

    NameBar nameBar;
    CalendarView calView;
    ImageButton done, cancel;
    /**
     * startDate is always 1, because only a month is chosen; endMonth and endYear are only valid
     * after getEnd has run for the current months value.
     */
    int startDate, startMonth, startYear, endDate, endMonth, endYear;
    Spinner spinner, monthSpinner;
    ProgressBar progress;
    TextView htmlWarn;
    /**
     * is24hour picks the event time format in appendEventBreakdown; plain picks plain text over
     * HTML and only matters while showImage is false.
     */
    boolean is24hour = true, plain = false;
    /**
     * locale is used for dateText (file names and the header text), while here is used for the
     * subjects and text bodies.
     */
    Locale locale, here = Locale.getDefault();
    SharedPreferences prefs;
    ArrayAdapter<String> adapter, monthAdapter;
    ArrayList<String> adapterList = new ArrayList<>(), monthString = new ArrayList<>();
    Switch emailEventsSwitch;
    /**
     * showImage is set from the format spinner; classicView makes appendEvents list only the first
     * event of a day.
     */
    private boolean showNextPrev = true, showImage = true, classicView = false, showLabels = true;
    /**
     * These holders are obtained through getHolder, so this screen reads the same date, label and
     * event data that the rest of the app uses.
     */
    private DateInfoHolder dateInfoHolder = DateInfoHolder.getHolder();
    private LabelHolder labelHolder = LabelHolder.getHolder();
    private EventHolder eventHolder = EventHolder.getHolder();
    /**
     * workCal is a scratch calendar that appendEventBreakdown reuses to split event start and
     * finish times into hours and minutes.
     */
    Calendar workCal = new GregorianCalendar();
    /**
     * dateInfo and labelData are overwritten for every day by createEmail and createHtml, so they
     * carry no meaning between calls.
     */
    private DateInfo dateInfo;
    private LabelData labelData;
    private Event event;

    /**
     * months is the month spinner position plus one, so it runs from 1 to 12; it is written under
     * the activity lock because the background builders read it.
     */
    int months = 1;
    /**
     * subject is rewritten by createEmail, createHtml and sendEmailMultipleImage, so the value
     * sent is whatever the last of these set.
     */
    String subject = "";
    /**
     * cal is shared by the builders and the senders, and each of them sets its fields before
     * reading from it.
     */
    GregorianCalendar cal = new GregorianCalendar();
    TextView qualityText, textView, text;
    SeekBar seekBar;
    LinearLayout imageLayout, textLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When Utils.setOrientation returns false, set-up stops here and no layout, views or
        // listeners are attached.
        if (!Utils.setOrientation(this)) {
            return;
        }
        EdgeToEdge.enable(this);
        setContentView(R.layout.email_calendar);
        LinearLayout main = findViewById(R.id.emailMainLayout);
        WindowInsetsControllerCompat wic = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        wic.setAppearanceLightStatusBars(false);
        // Pads the root layout by the system bar and cutout insets so content stays clear of them,
        // and returns CONSUMED so the insets are not passed on to child views.
        ViewCompat.setOnApplyWindowInsetsListener(main, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        prefs = getPreferences(Context.MODE_PRIVATE);
        progress = findViewById(R.id.emailProgress);
        emailEventsSwitch = findViewById(R.id.emailCalendarEventsSwitch);
        // The saved value is applied before the listener is attached, so restoring it does not
        // trigger onCheckedChanged or a preview rebuild.
        emailEventsSwitch.setChecked(prefs.getBoolean("includeEvents", false));
        emailEventsSwitch.setOnCheckedChangeListener(this);
        imageLayout = findViewById(R.id.emailImageLayout);
        // The image options stay hidden until the format spinner reports position 0.
        imageLayout.setVisibility(View.INVISIBLE);
        textLayout = findViewById(R.id.emailTextLayout);

        text = findViewById(R.id.emailText);
        spinner = findViewById(R.id.emailSpinner);
        monthSpinner = findViewById(R.id.emailMonthSpinner);
        qualityText = findViewById(R.id.emailTextQuality);
        htmlWarn = findViewById(R.id.emailHtmlWarn);
        htmlWarn.setVisibility(View.GONE);
        seekBar = findViewById(R.id.emailSeekBar);
        seekBar.setOnSeekBarChangeListener(this);
        locale = Locale.getDefault();
        Intent intent = getIntent();
        // Each extra falls back to the default given here when the caller did not supply it.
        int firstDay = intent.getIntExtra("firstDay", Calendar.MONDAY);
        startDate = 1;
        startMonth = intent.getIntExtra("Month", 0);
        startYear = intent.getIntExtra("Year", 2013);
        showNextPrev = intent.getBooleanExtra("showNextPrev", true);
        is24hour = intent.getBooleanExtra("is24hour", true);
        showLabels = intent.getBooleanExtra("showLabels", true);
        classicView = intent.getBooleanExtra("classicView", false);
        boolean circleEvents = intent.getBooleanExtra("circleEvents", false);
        char payDaySymbol = intent.getCharExtra("payDaySymbol", '@');
        // This local cal hides the field of the same name and is used only for the first subject
        // and header text.
        Calendar cal = Calendar.getInstance();
        cal.set(startYear, startMonth, startDate);
        textView = findViewById(R.id.emailCalendarStartDate);
        textView.setOnClickListener(this);
        // This first subject is used for a single-image email; the text builders and the
        // multi-image sender replace it.
        subject = getString(R.string.email_subject) + " " + dateText(cal);
        textView.setText(dateText(cal));

        done = findViewById(R.id.emailCalendarAccept);
        done.setOnClickListener(this);
        cancel = findViewById(R.id.emailCalendarCancel);
        cancel.setOnClickListener(this);
        nameBar = findViewById(R.id.emailCalendarNameBar);
        nameBar.setFirstDay(firstDay);

        calView = findViewById(R.id.emailCalendarView);
        calView.setShowLabels(showLabels);
        calView.setClassicView(classicView);

        calView.setShowNextPrev(showNextPrev);
        calView.setIncludeEvents(emailEventsSwitch.isChecked());
        calView.setFullDisplay(false);
        calView.setPayDaySymbol(payDaySymbol);
        calView.setFirstDay(firstDay);
        // The view first shows January 2013; calendarReady moves it to startYear and startMonth
        // once the view reports it is ready.
        calView.setCalendar(2013, 0);
        calView.setCalendarEventListener(this);
        calView.setColours();
        calView.setCircleEvents(circleEvents);
        calView.setSingle(true);
        // Both adapters wrap lists that setList fills, and setList then notifies them, so the
        // adapters must exist before setList is called.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, adapterList);
        monthAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, monthString);
        setList();
        monthSpinner.setAdapter(monthAdapter);
        // The stored position is clamped to 0..11, the range of the twelve month entries, so a bad
        // stored value cannot select a missing item.
        int monthSpinnerPosition = prefs.getInt("monthSpinnerPosition", 0);
        if (monthSpinnerPosition < 0) {
            monthSpinnerPosition = 0;
        }
        if (monthSpinnerPosition > 11) {
            monthSpinnerPosition = 11;
        }
        monthSpinner.setSelection(monthSpinnerPosition);
        monthSpinner.setOnItemSelectedListener(this);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
        // This is clamped to 0..2 to match the three format entries: image, plain text and HTML.
        int spinnerPosition = prefs.getInt("spinnerPosition", 0);
        if (spinnerPosition < 0) {
            spinnerPosition = 0;
        }
        if (spinnerPosition > 2) {
            spinnerPosition = 2;
        }
        spinner.setSelection(spinnerPosition);
        // Attachments from earlier runs are removed at each start; files written during this run
        // stay for the receiving mail app until the next onCreate.
        deleteCache();
    }

    /**
     * Deletes only the files directly inside the cache "email" folder and ignores any file that
     * fails to delete.
     */
    private void deleteCache() {
        // Delete files left over from earlier email attachments.
        File files = new File(getCacheDir(), "email");
        if (files.exists()) {
            File[] deleteFiles = files.listFiles();
            for (File file : deleteFiles) {
                try {
                    file.delete();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * The format entries must stay in this order, because onItemSelected treats position 0 as
     * image, 1 as plain text and 2 as HTML. Month entry i is the plural string for i, so spinner
     * position p means p + 1 months.
     */
    private void setList() {
        adapterList.clear();
        adapterList.add(getString(R.string.email_image));
        adapterList.add(getString(R.string.email_plainText));
        adapterList.add(getString(R.string.email_htmlText));
        monthString.clear();
        Resources resources = getResources();
        for (int i = 1; i <= 12; i++) {
            monthString.add(resources.getQuantityString(R.plurals.months, i, i));
        }
        monthAdapter.notifyDataSetChanged();
        adapter.notifyDataSetChanged();
    }

    /**
     * Produces the short month name in the default locale, a space, then the year; this is both
     * the header text and the attachment file name stem.
     */
    private String dateText(Calendar date) {
        String dText = date.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale) + " " + date.get(Calendar.YEAR);
        dText = "" + dText;
        return dText;
    }

    /**
     * Generate the file that will act as the email attachment.
     *
     * @param filename Name of the image file.
     * @param b        Bitmap for the image.
     * @return File answer can be a file, can be null.
     */
    public File generateFile(String filename, Bitmap b) {
        // The mkdir result is not checked; if the folder cannot be made, opening the stream throws
        // an IOException and the method returns null.
        File dir = new File(getCacheDir(), "email");
        dir.mkdir();
        File answer = new File(dir, filename);
        try {
            FileOutputStream fos = new FileOutputStream(answer);
            // The seek bar progress is passed as the JPEG quality, which Bitmap.compress takes as
            // 0 to 100; higher values give larger, sharper files.
            b.compress(Bitmap.CompressFormat.JPEG, seekBar.getProgress(), fos);
            fos.close();
        } catch (IOException fe) {
            answer = null;
        }
        return answer;
    }

    /**
     * Chooses between the single-image, multiple-image and text senders. It is synchronized on the
     * activity, so it does not run while a background builder holds the lock over the shared
     * fields.
     */
    private synchronized void sendEmail() {
        if (showImage) {
            if (months == 1) {
                sendEmailImage();
            } else {
                sendEmailMultipleImage();
            }
        } else {
            sendEmailText();
        }
    }

    private void sendEmailText() {
        CharSequence message;
        // setType clears the data set by the constructor, so the intent carries only the
        // message/rfc822 type, and the user's chooser shows the apps that accept that type.
        Intent mailer = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
        mailer.setType("message/rfc822");
        mailer.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        boolean includeEvents = emailEventsSwitch.isChecked();
        // Plain text is sent as a String; the HTML is turned into styled text with Html.fromHtml,
        // using FROM_HTML_MODE_LEGACY on Android N and later, where the one-argument form is
        // deprecated.
        if (plain) {
            message = createEmail(false, includeEvents);
            mailer.putExtra(Intent.EXTRA_TEXT, message.toString());
        } else {
            message = createHtml(false, includeEvents);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mailer.putExtra(Intent.EXTRA_TEXT, Html.fromHtml((String) message, Html.FROM_HTML_MODE_LEGACY));
            } else {
                mailer.putExtra(Intent.EXTRA_TEXT, Html.fromHtml((String) message));
            }
        }
        // The subject is set after the builder call because createEmail and createHtml rewrite it
        // to describe the chosen range.
        mailer.putExtra(Intent.EXTRA_SUBJECT, subject);
        try {
            startActivity(mailer);
        } catch (Exception e) {
            Toast.makeText(this, R.string.error_problem, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Captures the calendar exactly as it is laid out on screen, so the attachment shows whatever
     * month calView currently displays.
     */
    private void sendEmailImage() {
        // Build calendar, first as one bitmap, then as a file.
        Bitmap b = constructBitmap();
        File myAttachment;
        Intent mailer = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
        mailer.setType("message/rfc822");
        mailer.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mailer.putExtra(Intent.EXTRA_SUBJECT, subject);
        // cal is reset to the start month so the file name matches the chosen start.
        cal.set(startYear, startMonth, 1);
        myAttachment = generateFile(dateText(cal) + ".jpg", b);
        if (myAttachment != null) {
            // The authority string must match the FileProvider the app declares, or getUriForFile
            // throws; the read grant flag lets the mail app open the file.
            Uri emailFileURI = FileProvider.getUriForFile(this, "com.jaldalor.shiftcal.provider", myAttachment);
            mailer.putExtra(Intent.EXTRA_STREAM, emailFileURI);
            try {
                startActivity(mailer);
            } catch (Exception e) {
                Toast.makeText(this, R.string.error_problem, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, R.string.error_problem, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes one image per month and sends them together. For example, three months starting in
     * November name November to January of the next year in the subject.
     */
    private void sendEmailMultipleImage() {
        // Build separate calendar images, then save each one as a file.
        cal.set(startYear, startMonth, 1);
        // Set the subject to mention the start and end months.
        subject = getString(R.string.email_shifts) + " " +
                cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, here) +
                " " + cal.get(Calendar.YEAR) + " " + getString(R.string.email_to) + " ";
        // Adding months - 1 moves cal to the last month, and Calendar carries the year over; from
        // November with months = 3 it lands on January.
        cal.add(Calendar.MONTH, months - 1);
        subject += cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, here) +
                " " + cal.get(Calendar.YEAR);
        Bitmap b;
        File myAttachment;
        Intent mailer = new Intent(Intent.ACTION_SEND_MULTIPLE, Uri.parse("mailto:"));
        mailer.setType("message/rfc822");
        mailer.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mailer.putExtra(Intent.EXTRA_SUBJECT, subject);
        ArrayList<Uri> uri = new ArrayList<>();
        // cal is moved back to the start month after the end-month step so the loop begins at the
        // first month.
        cal.set(startYear, startMonth, 1);
        for (int i = 0; i < months; i++) {
            // Each pass switches calView and the header text to that month before capturing,
            // because constructBitmap draws whatever the views currently show.
            calView.setCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH));
            textView.setText(dateText(cal));
            b = constructBitmap();
            myAttachment = generateFile(dateText(cal) + ".jpg", b);
            // If one file cannot be written, nothing is sent, and files already written stay in
            // the cache until the next deleteCache.
            if (myAttachment == null) {
                Toast.makeText(this, R.string.error_problem, Toast.LENGTH_SHORT).show();
                return;
            }
            Uri emailFileURI = FileProvider.getUriForFile(this, "com.jaldalor.shiftcal.provider", myAttachment);
            uri.add(emailFileURI);
            // Calendar.add rolls the year, so December moves on to January of the next year.
            cal.add(Calendar.MONTH, 1);
        }
        // ACTION_SEND_MULTIPLE expects a list of URIs under EXTRA_STREAM, one attachment per
        // month.
        mailer.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uri);
        try {
            startActivity(mailer);
        } catch (Exception e) {
            Toast.makeText(this, R.string.error_problem, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stacks the header text, a gap, the name bar and the calendar from top to bottom. The width
     * is the name bar's and the height is the sum of the parts: with a header of 60, a name bar of
     * 40 (gap 20) and a calendar of 600, the image is 720 high, the name bar starts at 80 and the
     * calendar at 120.
     */
    private Bitmap constructBitmap() {
        int h0 = calView.getHeight();
        int w0 = calView.getWidth();
        int h1 = nameBar.getHeight();
        int w1 = nameBar.getWidth();
        // The views must already be laid out, because Bitmap.createBitmap throws an
        // IllegalArgumentException when a width or height is zero.
        int gap = (h1 / 2);
        int h2 = textView.getHeight();
        int w2 = textView.getWidth();
        // Create the bitmap.
        Bitmap combinationBitmap = Bitmap.createBitmap(w1, h0 + h1 + h2 + gap, Bitmap.Config.ARGB_8888);
        Bitmap bitmap2 = Bitmap.createBitmap(w2, h2, Bitmap.Config.ARGB_8888);
        Canvas c2 = new Canvas(bitmap2);
        textView.draw(c2);
        Bitmap bitmap1 = Bitmap.createBitmap(w1, h1, Bitmap.Config.ARGB_8888);
        Canvas c1 = new Canvas(bitmap1);
        nameBar.draw(c1);
        Canvas combinationCanvas = new Canvas(combinationBitmap);
        Paint paint = new Paint();
        // The header is centred on the calendar's width: with w0 = 1000 and w2 = 300 it is drawn
        // at x = 350.
        combinationCanvas.drawBitmap(bitmap2, (w0 / 2) - (w2 / 2), 0, paint);
        combinationCanvas.drawBitmap(bitmap1, 0, h2 + gap, paint);
        combinationCanvas.drawBitmap(calView.getBitmap(), 0, h2 + h1 + gap, paint);
        return combinationBitmap;
    }

    /**
     * Each call starts a new AsyncUpdate. With AsyncTask's default serial executor, the tasks run
     * one at a time in call order, so the preview ends with the latest request.
     */
    private void update(boolean andRedraw, boolean includeEvents) {
        AsyncUpdate a = new AsyncUpdate(includeEvents);
        a.execute();
    }

    /**
     * Selections, presses and swipes on the calendar are ignored here; the view is only shown and
     * captured.
     */
    @Override
    public void startSelection(int date, int column, int row) {
    }

    @Override
    public void endSelection(int date, int column, int row) {
    }

    @Override
    public void cancelSelection() {
    }

    @Override
    public void longPress(int date, int column, int row) {
    }

    @Override
    public void swipe(boolean up) {
    }

    @Override
    public void newDate(int date, int month, int year) {
    }

    @Override
    public void verticalSwipe(boolean left) {
    }

    /**
     * Builds the plain-text body: a heading line, then for each month a title and one line per day
     * shaped as weekday, day number, labels and optional events. It is synchronized on the
     * activity with createHtml and sendEmail, because all of them change cal, subject and the
     * per-day fields.
     */
    private synchronized CharSequence createEmail(boolean lengthy, boolean includeEvents) {
        // lengthy means label descriptions are used instead of the short labels.
        StringBuilder builder = new StringBuilder();
        String space = " ";
        int month, year, day, monthLength;
        month = startMonth;
        year = startYear;
        // getEnd must run first so endMonth and endYear match the current months value before they
        // are compared and printed.
        getEnd();
        cal.set(year, month, 1);
        // Only months are compared, but a single month is the only case where they match: with 12
        // months, the end month is the month before the start.
        if (startMonth == endMonth) {
            builder.append(getString(R.string.email_shiftsFor) + space +
                    cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, here) + space + year + ":\n");
            subject = getString(R.string.email_shiftsForShort) + space +
                    cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, here) +
                    space + year;
        } else {
            builder.append(getString(R.string.email_shiftsFrom) + space +
                    cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, here) +
                    space + year + space + getString(R.string.email_to) + space);
            subject = getString(R.string.email_shifts) + space +
                    cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, here) +
                    space + year + space + getString(R.string.email_to) + space;
            // cal is moved to the end month to read its name, then moved back so the loop below
            // starts from the first month.
            cal.set(endYear, endMonth, 1);
            builder.append(cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, here) +
                    space + endYear + ":\n");
            subject += cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, here) +
                    space + endYear;
            cal.set(startYear, startMonth, 1);
        }
        month = startMonth;
        year = startYear;
        for (int i = 0; i < months; i++) {
            // Listing stops once the year passes 2035, and the text built so far is returned
            // without the final newline; starting in November 2035 with three months lists only
            // November and December.
            if (year > 2035) {
                return builder.toString();
            }
            cal.set(year, month, 1);
            builder.append("\n" + cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, here) + space +
                    year + "\n\n");
            // getActualMaximum gives the real length of that month, so February has 29 days in a
            // leap year.
            monthLength = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            for (day = 1; day <= monthLength; day++) {
                cal.set(year, month, day);
                builder.append(cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, here) + space + day + ": ");
                dateInfo = dateInfoHolder.get(year, month, day);
                // When no DateInfo is returned, the line has only its weekday and number, plus any
                // events.
                if (dateInfo != null) {
                    // Null when no label has this id.
                    labelData = labelHolder.findLabelById(dateInfo.getLabelId());
                    if (labelData != null) {
                        String txt;
                        if (lengthy) {
                            txt = labelData.getDescription();
                        } else {
                            txt = labelData.getLabel();
                        }
                        builder.append(txt);
                    }
                    // The bottom label follows " / " only when its text is not blank, while the
                    // top label is appended even when empty.
                    labelData = labelHolder.findLabelById(dateInfo.getBottomLabelId());
                    if (labelData != null) {
                        String txt;
                        if (lengthy) {
                            txt = labelData.getDescription();
                            if (!txt.isBlank())
                                builder.append(" / ").append(txt);
                        } else {
                            txt = labelData.getLabel();
                            if (!txt.isBlank())
                                builder.append(" / ").append(txt);
                        }
                    }
                }
                // Events come after the labels on the same line, so each day stays on one line.
                if (includeEvents) {
                    appendEvents(day, month, year, builder);
                }
                builder.append("\n");
            }
            month++;
            if (month > 11) {
                month = 0;
                year++;
            }
        }
        builder.append("\n");
        return builder.toString();
    }

    /**
     * Appends the start and finish times as "start to end", or just the all-day text. In 12-hour
     * mode, hour 0 shows as 12 AM, 12 as 12 PM and 13 as 1 PM, and minutes are padded to two
     * digits, so 13:05 becomes "1:05 PM".
     */
    private void appendEventBreakdown(Event event, StringBuilder builder) {
        Calendar calendar = workCal;
        if (event.isAllDay()) {
            builder.append(getString(R.string.common_allDay));
            return;
        }
        calendar.setTimeInMillis(event.getStartTime());
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        boolean isAM = true;
        // AM is decided from the 24-hour value before it is reduced, because after reduction 12
        // could be either noon or midnight.
        if (!is24hour) {
            if (hour >= 12) {
                isAM = false;
            }
            if (hour > 12) {
                hour -= 12;
            }
            if (hour == 0) {
                hour = 12;
            }
        }
        builder.append(hour);
        builder.append(":");
        int min = calendar.get(Calendar.MINUTE);
        if (min < 10) {
            builder.append("0");
        }
        builder.append(min);
        if (!is24hour) {
            builder.append(" ");
            if (isAM) {
                builder.append(getString(R.string.am));
            } else {
                builder.append(getString(R.string.pm));
            }
        }
        builder.append(" ");
        builder.append(getString(R.string.email_to));
        builder.append(" ");
        calendar.setTimeInMillis(event.getFinishTime());
        int endHour = calendar.get(Calendar.HOUR_OF_DAY);
        if (!is24hour) {
            // The AM flag is worked out again from the finish hour, so an event running from
            // morning into afternoon shows AM then PM.
            isAM = endHour < 12;
            if (endHour > 12) {
                endHour -= 12;
            }
            if (endHour == 0) {
                endHour = 12;
            }
        }
        builder.append(endHour);
        builder.append(":");
        int endMin = calendar.get(Calendar.MINUTE);
        if (endMin < 10) {
            builder.append("0");
        }
        builder.append(endMin);
        if (!is24hour) {
            builder.append(" ");
            if (isAM) {
                builder.append(getString(R.string.am));
            } else {
                builder.append(getString(R.string.pm));
            }
        }
    }

    /**
     * Adds " - " and the event titles for one day, or nothing when the day has no events.
     */
    private void appendEvents(int day, int month, int year, StringBuilder builder) {
        ArrayList<EventId> eventIds = new ArrayList<>();
        eventHolder.getEvents(year, month, day, eventIds);
        // Returning here keeps days with no events free of the " - " separator.
        if (eventIds.size() < 1) {
            return;
        }
        builder.append(" - ");
        // Classic view shows only the first event's title, with no times.
        if (classicView) {
            Event event = eventHolder.get(eventIds.get(0));
            if (event != null) {
                builder.append(event.getTitle());
            }
        } else {
            // Titles are separated by commas, and events that start and end on the same day get
            // their times in brackets.
            for (int i = 0; i < eventIds.size(); i++) {
                Event event = eventHolder.get(eventIds.get(i));
                if (event != null) {
                    if (i > 0) {
                        builder.append(", ");
                    }
                    builder.append(event.getTitle());
                    if (event.isSameDay()) {
                        builder.append(" (");
                        appendEventBreakdown(event, builder);
                        builder.append(")");
                    }
                }
            }
        }
    }

    /**
     * Mirrors createEmail but marks up the text in HTML: an h3 heading, an underlined h4 per month
     * and <br> after each day. The result is passed to Html.fromHtml both for the preview and for
     * the email body.
     */
    private synchronized CharSequence createHtml(boolean lengthy, boolean includeEvents) {
        // lengthy means label descriptions are used instead of the short labels.
        StringBuilder builder = new StringBuilder();
        String space = " ";
        int month, year, day, monthLength;
        month = startMonth;
        year = startYear;
        getEnd();
        cal.set(year, month, 1);
        // As in createEmail, the months match only when a single month is chosen.
        if (startMonth == endMonth) {
            builder.append("<h3>" + getString(R.string.email_shiftsFor) + space +
                    cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, here) +
                    space + year + ":</h3>");
            subject = getString(R.string.email_shiftsForShort) + space +
                    cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, here) +
                    space + year;
        } else {
            builder.append("<h3>" + getString(R.string.email_shiftsFrom) + space +
                    cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, here) +
                    space + year + space + getString(R.string.email_to) + space);
            subject = getString(R.string.email_shifts) + space +
                    cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, here) +
                    space + year + space + getString(R.string.email_to) + space;
            cal.set(endYear, endMonth, 1);
            builder.append(cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, here) +
                    space + endYear + ":</h3>");
            subject += cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, here) +
                    space + endYear;
            cal.set(startYear, startMonth, 1);
        }
        month = startMonth;
        year = startYear;
        for (int i = 0; i < months; i++) {
            // The same 2035 limit as in createEmail; the partial HTML is returned without its
            // final <br>.
            if (year > 2035) {
                return builder.toString();
            }
            cal.set(year, month, 1);
            // The leading <br> separates each month's heading from the previous month's last day.
            builder.append("<br><h4><u>" + cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, here) + space +
                    year + "</u></h4>");
            monthLength = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            for (day = 1; day <= monthLength; day++) {
                cal.set(year, month, day);
                builder.append(cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, here) + space + day + ": ");
                dateInfo = dateInfoHolder.get(year, month, day);
                if (dateInfo != null) {
                    labelData = labelHolder.findLabelById(dateInfo.getLabelId());
                    if (labelData != null) {
                        String txt;
                        if (lengthy) {
                            txt = labelData.getDescription();
                        } else {
                            txt = labelData.getLabel();
                        }
                        builder.append(txt);
                    }
                    labelData = labelHolder.findLabelById(dateInfo.getBottomLabelId());
                    if (labelData != null) {
                        String txt;
                        if (lengthy) {
                            txt = labelData.getDescription();
                            if (!txt.isBlank())
                                builder.append(" / ").append(txt);
                        } else {
                            txt = labelData.getLabel();
                            if (!txt.isBlank())
                                builder.append(" / ").append(txt);
                        }
                    }
                }
                if (includeEvents) {
                    appendEvents(day, month, year, builder);
                }
                builder.append("<br>");
            }
            month++;
            if (month > 11) {
                month = 0;
                year++;
            }
        }
        builder.append("<br>");
        return builder.toString();
    }

    private String getResString(int id) {
        Resources r = getResources();
        return r.getString(id);
    }

    /**
     * Counts forward months - 1 times from the start, wrapping December into January of the next
     * year: starting at month 10 with months = 3 gives month 0 of the following year.
     */
    private void getEnd() {
        // Work out the ending month and year.
        endYear = startYear;
        endMonth = startMonth;
        if (months > 1) {
            for (int i = 1; i < months; i++) {
                endMonth++;
                if (endMonth > 11) {
                    endMonth = 0;
                    endYear++;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The three ifs are independent, but a view matches at most one of them.
        if (v == textView) {
            showDatePickerDialog();
        }
        // Cancel also saves the settings, so the chosen format, month count and events switch
        // persist even when nothing is sent.
        if (v == cancel) {
            saveSettings();
            finish();
        }
        if (v == done) {
            // The email is handed off before finish; image files stay in the cache so the mail app
            // can still read them after this screen closes.
            saveSettings();
            sendEmail();
            finish();
        }
    }

    /**
     * commit writes synchronously, so the values are stored before finish runs; onCreate reads
     * them back under the same keys.
     */
    private void saveSettings() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("includeEvents", emailEventsSwitch.isChecked());
        editor.putInt("spinnerPosition", spinner.getSelectedItemPosition());
        editor.putInt("monthSpinnerPosition", monthSpinner.getSelectedItemPosition());
        editor.commit();
    }

    /**
     * Moves the calendar from its first month to the requested start month once the view is ready.
     */
    @Override
    public void calendarReady() {
        calView.setCalendar(startYear, startMonth);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        // Position 0 shows the image options without a rebuild; positions 1 and 2 choose plain
        // text or HTML, show the warning for HTML only, and rebuild the preview.
        if (parent == spinner) {
            // What type of email to send.
            if (position == 0) {
                textLayout.setVisibility(View.GONE);
                imageLayout.setVisibility(View.VISIBLE);
                showImage = true;
                htmlWarn.setVisibility(View.GONE);
            } else {
                showImage = false;
                imageLayout.setVisibility(View.GONE);
                textLayout.setVisibility(View.VISIBLE);
                if (position == 1) {
                    plain = true;
                    htmlWarn.setVisibility(View.GONE);
                }
                if (position == 2) {
                    plain = false;
                    htmlWarn.setVisibility(View.VISIBLE);
                }
                // The preview is rebuilt because switching between plain text and HTML changes
                // both the builder and how the result is shown.
                update(true, emailEventsSwitch.isChecked());
            }
        }
        if (parent == monthSpinner) {
            synchronized (this) {
                // Written under the activity lock, the same lock the synchronized builders hold
                // while they read months.
                months = position + 1;
            }
            update(true, emailEventsSwitch.isChecked());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing at this point
    }

    /**
     * Only the year and month picked are used; the day is ignored because listings always start on
     * the first.
     */
    private void showDatePickerDialog() {
        // 01/01/13 is 1357016400000
        // 01/01/2036 is 2082690000000
        DatePickerDialog dialog = new DatePickerDialog(this, datePickedListener, startYear, startMonth, 1);
        dialog.getDatePicker().setMaxDate(2082690000000L);
        dialog.getDatePicker().setMinDate(1357016400000L);
        dialog.show();
    }

    DatePickerDialog.OnDateSetListener datePickedListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Holding the activity lock keeps a running builder from seeing startYear changed
            // without startMonth; update only queues the task, so calling it inside the lock does
            // not block.
            synchronized (EmailCalendarActivity.this) {
                calView.setCalendar(year, month);
                startYear = year;
                startMonth = month;
                update(true, emailEventsSwitch.isChecked());
                cal.set(startYear, startMonth, 1);
                textView.setText(dateText(cal));
            }
        }
    };

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Shows the quality label followed by the percentage, so progress 80 displays the label
        // text and "80%".
        qualityText.setText(getString(R.string.emailCalendar_quality) + progress + "%");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Do nothing
    }

    @Override
    public void onStopTrackingTouch(SeekBar arg0) {
        // Do nothing
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The calendar view is redrawn with or without events for the image, and the text preview
        // is rebuilt to match.
        calView.setIncludeEvents(isChecked);
        calView.invalidate();
        update(true, isChecked);
    }

    /**
     * Builds the preview text off the UI thread and shows it in onPostExecute on the UI thread.
     * lengthy is never changed here, so the preview always uses short labels.
     */
    private class AsyncUpdate extends AsyncTask<Void, Void, String> {
        boolean lengthy = false;
        boolean includeEvents;

        AsyncUpdate(boolean includeEvents) {
            this.includeEvents = includeEvents;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner appears only in the text modes; onPostExecute hides it in every case.
            if (!showImage) {
                progress.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(Void... v) {
            // plain is read when the task runs, not when it was created, so the newest format
            // choice is used.
            if (!plain) {
                return (String) createHtml(lengthy, includeEvents);
            } else {
                return (String) createEmail(lengthy, includeEvents);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Same handling as in sendEmailText, so the preview shows the HTML the way the email
            // will carry it.
            if (!plain) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    text.setText(Html.fromHtml(result, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    text.setText(Html.fromHtml(result));
                }
            } else {
                text.setText(result);
            }
            // Hidden after the text is set, so the spinner clears even when the preview was
            // started while in image mode.
            progress.setVisibility(View.GONE);
            return;
        }
    }
}
