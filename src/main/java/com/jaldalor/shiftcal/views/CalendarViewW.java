/*
 * Draws one month as a grid of 7 columns by 4 to 6 rows into an off-screen bitmap and copies it to
 * the screen, with one or two shift labels per day, event strips, holiday highlights, a pay-day
 * symbol, optional time text and borders for today, the chosen date and a selected range.
 * onSizeChanged derives the text sizes and cell layout through calculateSizes and createBitmaps,
 * then fires calendarReady once. setCalendar, dataChanged and refreshData fill the shared drawData
 * grid from the label, event and date-info holders through setData, and myDraw renders that grid.
 * A month change is animated by drawing the outgoing month into secondary (lockCanvas) before
 * setData, drawing the incoming one into primary, and sliding both in updateAnimations on each
 * onDraw. onTouchEvent turns presses into taps, range selection, swipes, or a 750 ms long press
 * that CountThread flags and onDraw reports through CalendarEventListener.
 */
package com.jaldalor.shiftcal.views;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.data.CalendarColour;
import com.jaldalor.shiftcal.data.CalendarData;
import com.jaldalor.shiftcal.data.DateInfo;
import com.jaldalor.shiftcal.data.DateInfoHolder;
import com.jaldalor.shiftcal.data.EventHolder;
import com.jaldalor.shiftcal.data.EventId;
import com.jaldalor.shiftcal.data.LabelData;
import com.jaldalor.shiftcal.data.LabelDrawData;
import com.jaldalor.shiftcal.data.LabelHolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/*
Entire month in a single view, with either a single label per day or dual labels.
 */

public class CalendarViewW extends View
{
    /**
     * Tallest and smallest heights seen by onSizeChanged; maxHeight sets factor, and minHeight
     * ignores zero heights, so the first layout (where oldh is 0) does not record 0.
     */
    public int maxHeight = 0, minHeight = 0;
    Context context;

    /**
     * Direction codes for animateCalendar; the two horizontal codes sit below VERTICAL_TOP, and
     * animateCalendar picks the speed by comparing against that value.
     */
    static final int HORIZONTAL_LEFT = 1;
    static final int HORIZONTAL_RIGHT = 2;
    static final int VERTICAL_TOP = 3;
    static final int VERTICAL_BOTTOM = 4;

    /**
     * Bound to primary and secondary by createBitmaps; they stay null until a non-zero size
     * arrives, and myDraw returns at once for a null canvas.
     */
    Canvas primaryCanvas;
    Canvas secondaryCanvas;
    /**
     * primary holds the month being shown; secondary holds the month captured by lockCanvas and is
     * only drawn while a slide animation runs.
     */
    Bitmap primary;
    Bitmap secondary;
    /**
     * Image from the comments.png asset, scaled into commentDst on classic-view days that have
     * events while labels are shown.
     */
    Bitmap commentImage;

    /**
     * commentSrc is set once in init to cover the whole image; commentDst is recomputed for each
     * cell that draws the image.
     */
    Rect commentSrc=new Rect();
    Rect commentDst=new Rect();

    /**
     * When true, drawEvents skips events the holder knows about, and event days get the comment
     * image or the large bold date instead.
     */
    boolean classicView=false;
    boolean showNextPrev=true;    // Shows days from next/ previous month
    boolean fullDisplay=true;   // Show date borders, times and selection; enables touch
    /**
     * Gates drawEvents, the comment image and the large-date style for event days.
     */
    boolean includeEvents=true;

    CalendarColour calendarColour;

    /**
     * Drawn centred in pay-day cells; payPaint's x scale for it is only recomputed in
     * calculateSizes.
     */
    char payDaySymbol=(char)0x20AC;
    /**
     * Position and size of the comment image inside a cell, recomputed in resize from block sizes.
     */
    int commentLeftInset, commentTopInset;
    int commentWidth, commentHeight;

    /**
     * Range ends packed as year*10000+month*100+date with a zero-based month, so plain int
     * comparison orders dates; month index 2 and date 5 of year Y give Y*10000+205.
     */
    int startSelection, endSelection;

    Calendar calendar;

    /**
     * Insets of the label rectangles from the cell's top and bottom; the second pair places the
     * lower label in dual mode, and resize sets all of them.
     */
    int labelMarginTop, labelMarginBottom, secondLabelMarginBottom, secondLabelMarginTop;

    /**
     * blockHeight divides the height by rows (4 to 6), so cells are taller in short months;
     * standardBlockHeight always divides by 5, so text and label sizes do not depend on the month.
     */
    float blockWidth, blockHeight;
    float standardBlockHeight;
    /**
     * Derived from the largest standard height seen, so padding does not shrink when the view gets
     * shorter.
     */
    float padding;
    float halfPadding;

    /**
     * labelHeight is 60% of the standard height; the corner radius is a fifth of it, halved in
     * dual mode; selectedOffset insets the selection overlay.
     */
    float labelHeight;
    float labelCornerRadius;
    float selectedOffset;

    /**
     * Half of the calendar_selector dimension once calculateSizes runs; it is the margin around
     * the holiday highlight behind the date.
     */
    float holDateMargin=3;

    /**
     * Scratch rectangle filled by getTextBounds for each cell's date text.
     */
    Rect bounds=new Rect();

    Paint border, chosenPaint, selectedPaint, todayPaint, labelPaint, labelTextPaint, labelLightTextPaint;
    Paint dateText, holDateText, centreDateText, bigCentreDataText, hoursText, publicHolidayHighlight;
    Paint underLinePaint;
    Paint eventPaint, alpha;
    Paint bitmapPaint;
    Paint payPaint = new Paint();
    Paint hideNextPrevPaint=new Paint();

    /**
     * Replaced with the event list of the cell being drawn on each drawEvents call.
     */
    ArrayList<EventId> idList=new ArrayList<>();

    /**
     * Scratch calendar shared by setData and updateWeekNumberView; after setData it points past
     * the last grid cell, so every use sets it first.
     */
    GregorianCalendar workCalendar;
    DateInfo dateInfo;
    /**
     * Reused as the last label found in the current cell; myDraw reads it later to choose the date
     * text colour.
     */
    LabelData labelData=new LabelData();

    /**
     * Scratch text of the current cell's day number.
     */
    String holText;

    /**
     * Set on the first size change so calendarReady fires once, after the sizes and bitmaps exist.
     */
    boolean ready=false;

    /**
     * maxHeight divided by the current height, 1 at the tallest size; a view seen at 1200 px and
     * now 800 px has factor 1.5, and text is then drawn smaller but stretched back to its full
     * width.
     */
    float factor=1;
    float constantStandardBlockHeight; // Largest standard block height seen so far.

    /**
     * The listener may stay null; every callback site checks it. The holders come from static
     * getters in init.
     */
    CalendarEventListener listener;
    LabelHolder labelHolder, labelHolder2;
    EventHolder eventHolder;
    DateInfoHolder dateInfoHolder;

    /**
     * Today's date, read once in init and used for the today border.
     */
    int nowDate, nowYear, nowMonth;

    /**
     * Current view size, set in onSizeChanged and used for all layout.
     */
    float fullWidth, fullHeight;

    /**
     * The dateText ascent, which is negative; drawing at t - dateTextOffset places the top of the
     * digits at the cell top.
     */
    float dateTextOffset;

    /**
     * Half of ascent plus descent at x scale 1; subtracting it from a centre y centres text
     * vertically.
     */
    float fontOffset;

    /**
     * Month on show, zero-based as in Calendar; cells from other months are dimmed or hidden
     * against it.
     */
    int displayedYear, displayedMonth;

    /**
     * Set by setData for the incoming month: topRowFull when the grid starts on the 1st,
     * bottomRowFull when the last day ends the last row; vertical slides use them to overlap a
     * shared week.
     */
    boolean bottomRowFull=false, topRowFull=false;
    /**
     * Block height before the latest resize, so a vertical slide can allow for one row of the
     * outgoing month's height.
     */
    float prevBlockHeight;

    /**
     * maxLabelTextSize is used at factor 1; labelTextSize is the reduced size set by
     * getLabelXScaleForFactor and used otherwise.
     */
    float maxLabelTextSize=20, labelTextSize=20;

    /**
     * Cell recorded by CountThread when a press is held, read and cleared in onDraw.
     */
    int longX=-1, longY=-1;
    boolean longPressed=false;

    /**
     * animSpeed is in pixels per second, stage is the distance travelled so far, and animating
     * keeps onDraw requesting frames.
     */
    int animDirection=0;
    float animSpeed=0;
    float stage=0;
    boolean animating=false;
    CountThread thread;
    /**
     * Starts at 10 and is replaced by the calendar_selector dimension in calculateSizes; it sets
     * the stroke of the three date borders and the date text inset.
     */
    int borderWidth=10;
    int backgroundColour=0xFFFFFFFF;

    // A drag must be longer than scrollSpec to count as a swipe

    float scrollSpecX =200, scrollSpecY =200;
    /**
     * Scratch rectangles for the downward slide, which draws primary through a rectangle copy.
     */
    Rect animSourceRect=new Rect();
    Rect animDestRect=new Rect();
    /**
     * When true and fullDisplay is set, a cell's minutes-adjust text is drawn next to or above the
     * date.
     */
    boolean showTimes;
    /**
     * True for one label per day; false switches to two stacked labels with smaller fonts and
     * different margins.
     */
    boolean singleCalendar=true;
    /**
     * True once a range start has been fixed by tapping the chosen date again; then later date
     * changes also move endSelection.
     */
    boolean selected;
    boolean showLabels=true;

    /**
     * Calendar.DAY_OF_WEEK value of the first column; setData and updateWeekNumberView read it.
     */
    int calendarFirstDay=Calendar.MONDAY;
    /**
     * Position of the latest ACTION_DOWN, compared on ACTION_UP to detect swipes.
     */
    float initialX=-1, initialY=-1;
    /**
     * Timestamp in milliseconds of the last animation frame.
     */
    long time;

    /**
     * Cell of the latest ACTION_DOWN; -1 once the finger leaves that cell or the press is
     * cancelled, so ACTION_UP no longer counts it as a tap.
     */
    int pressedX=-1, pressedY=-1;

    /**
     * Start date of the selected range, or -1 in each field when nothing is selected.
     */
    int selectedYear=-1, selectedMonth=-1, selectedDate=-1;

    /**
     * Date drawn with the chosen border and reported through newDate.
     */
    int chosenYear=-1, chosenMonth=-1, chosenDate=-1;

    /**
     * Indexed [column][row]; all 42 cells are created once in init and reset and refilled by
     * setData.
     */
    CalendarData[][] drawData=new CalendarData[7][6];

    /**
     * Number of rows the displayed month uses (4 to 6), set by setData; rows beyond it are filled
     * but not drawn.
     */
    int rows=6;

    /**
     * Side inset of label rectangles, set to a twentieth of the block width in calculateSizes.
     */
    int labelMarginSide=2;

    /**
     * Per label id, the x scales that fit that label's text in a cell at factor 1 and at the
     * computed factor; the second map serves labelHolder2.
     */
    Map<Integer, LabelDrawData> labelDrawDataMap = new HashMap<>();

    Map<Integer, LabelDrawData> labelDrawDataMap2 = new HashMap<>();

    /**
     * Factor for which the label maps were last computed; 0 until calculateSizes or
     * forceFactorRecalculation sets it.
     */
    float calculatedFactor =0;

    /**
     * Each constructor passes straight to init; no sizes exist until onSizeChanged.
     */
    public CalendarViewW(Context context)
    {
        super(context);
        init(context);
    }

    public CalendarViewW(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        init(context);
    }

    public CalendarViewW(Context context, AttributeSet attributeSet, int defaultStyle)
    {
        super(context, attributeSet, defaultStyle);
        init(context);
    }

    public interface CalendarEventListener
    {
        /**
         * left is true when the finger moved left by more than scrollSpecX.
         */
        void swipe(boolean left);
        void longPress(int yearI, int monthI, int dateI);
        /**
         * up is true for an upward drag, and taps on a later month's cell also report true; taps
         * on an earlier month's cell report false.
         */
        void verticalSwipe(boolean up);
        void newDate(int yearI, int monthI, int dateI);
        void startSelection(int yearI, int monthI, int dateI);
        void endSelection(int yearI, int monthI, int dateI);
        void cancelSelection();
        /**
         * Fired once, after the first onSizeChanged has laid out the view and built the bitmaps.
         */
        void calendarReady();
    }

    /**
     * calendarReady only fires on the first size change, so a listener set afterwards misses it.
     */
    public void setCalendarEventListener(CalendarEventListener calendarEventListener)
    {
        this.listener = calendarEventListener;
    }

    /**
     * Rebuilds both label-scale maps: for each label in each holder, one scale at factor 1 and one
     * at the given factor, keyed by label id; null entries in a holder are skipped.
     */
    public void calculateLabelTextXScales(float factor)
    {
        int labelCount;
        LabelData labelData;
        int id;
        float xScaleSmall;
        float xScaleLarge;
        LabelDrawData labelDrawData;

        // Clearing first means ids no longer in the holder lose their entries, and
        // getLabelXScaleFromStore then falls back to a scale of 1.
        labelDrawDataMap.clear();
        labelCount = labelHolder.getCount();

        for (int i = 0; i < labelCount; i++)
        {
            labelData = labelHolder.getLabel(i);
            if (labelData != null)
            {
                id = labelData.getId();
                xScaleSmall = getLabelXScale(labelData.getLabel(), 1);
                xScaleLarge = getLabelXScale(labelData.getLabel(), factor);
                labelDrawData = new LabelDrawData(xScaleSmall, xScaleLarge);
                labelDrawDataMap.put(id, labelDrawData);
            }
        }

        labelDrawDataMap2.clear();
        labelCount = labelHolder2.getCount();

        for (int i = 0; i < labelCount; i++)
        {
            labelData = labelHolder2.getLabel(i);
            if (labelData != null)
            {
                id = labelData.getId();
                xScaleSmall = getLabelXScale(labelData.getLabel(), 1);
                xScaleLarge = getLabelXScale(labelData.getLabel(), factor);
                labelDrawData = new LabelDrawData(xScaleSmall, xScaleLarge);
                labelDrawDataMap2.put(id, labelDrawData);
            }
        }
    }

    /**
     * Loads the comment image, fetches the shared holders and builds the paints; sizes depend on
     * the view size, so they are set later in calculateSizes.
     */
    private void init(Context context)
    {
        InputStream is;
        Bitmap commentImageR;
        calendarColour = CalendarColour.getColourHolder();
        AssetManager am = context.getAssets();
        try
        {
            is=am.open("comments.png");
        }
        catch (IOException e)
        {
            e.printStackTrace();
            is=null;
        }
        commentImageR = BitmapFactory.decodeStream(is);
        commentImage=commentImageR;
        // The source rectangle covers the whole image; each cell scales it into its own
        // destination rectangle.
        commentSrc.set(0, 0, commentImage.getWidth(), commentImage.getHeight());

        labelHolder = LabelHolder.getHolder();
        labelHolder2 = LabelHolder.getHolder2();
        eventHolder = EventHolder.getHolder();
        dateInfoHolder =DateInfoHolder.getHolder();
        dateInfo =new DateInfo();

        labelTextPaint=new Paint();
        labelTextPaint.setColor(Color.BLACK);
        labelTextPaint.setTextAlign(Paint.Align.CENTER);
        labelTextPaint.setAntiAlias(true);

        labelLightTextPaint=new Paint();
        labelLightTextPaint.setColor(Color.WHITE);

        labelLightTextPaint.setTextAlign(Paint.Align.CENTER);
        labelLightTextPaint.setAntiAlias(true);

        labelPaint=new Paint();
        labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        labelPaint.setColor(Color.GREEN);
        labelPaint.setAntiAlias(true);

        this.context=context;

        // Today's date is taken here once and used by myDraw for the today border.
        calendar=Calendar.getInstance();

        nowYear=calendar.get(Calendar.YEAR);
        nowMonth=calendar.get(Calendar.MONTH);
        nowDate=calendar.get(Calendar.DATE);
        workCalendar=new GregorianCalendar();

        border=new Paint();
        border.setStyle(Paint.Style.STROKE);
        border.setColor(Color.BLACK);

        chosenPaint=new Paint();
        chosenPaint.setStyle(Paint.Style.STROKE);
        chosenPaint.setColor(Color.argb(255, 255, 180, 0));
        chosenPaint.setStrokeWidth(borderWidth);

        selectedPaint=new Paint();
        selectedPaint.setStyle(Paint.Style.STROKE);
        selectedPaint.setColor(Color.argb(255, 255, 0, 0));
        selectedPaint.setStrokeWidth(borderWidth);

        todayPaint=new Paint();
        todayPaint.setStyle(Paint.Style.STROKE);
        todayPaint.setColor(Color.GRAY);
        todayPaint.setAlpha(180);
        todayPaint.setStrokeWidth(borderWidth);

        bitmapPaint=new Paint();

        alpha=new Paint();
        alpha.setAntiAlias(true);
        alpha.setStyle(Paint.Style.FILL_AND_STROKE);
        alpha.setColor(Color.argb(100, 0, 0, 0));

        eventPaint=new Paint();
        eventPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        eventPaint.setColor(Color.argb(180, 0, 100, 255));

        dateText=new Paint();
        dateText.setTextAlign(Paint.Align.LEFT);
        dateText.setColor(Color.BLACK);
        dateText.setAntiAlias(true);

        centreDateText=new Paint();
        centreDateText.setTextAlign(Paint.Align.CENTER);
        centreDateText.setColor(Color.BLACK);
        centreDateText.setAntiAlias(true);
        centreDateText.setTextSize(20);

        bigCentreDataText=new Paint();
        bigCentreDataText.setTextAlign(Paint.Align.CENTER);
        bigCentreDataText.setColor(Color.rgb(200, 200, 200));
        bigCentreDataText.setFakeBoldText(true);
        bigCentreDataText.setAntiAlias(true);
        bigCentreDataText.setTextSize(20);

        underLinePaint=new Paint();
        underLinePaint.setColor(Color.BLACK);
        underLinePaint.setStrokeWidth(3);

        publicHolidayHighlight=new Paint();
        publicHolidayHighlight.setTextAlign(Paint.Align.LEFT);
        publicHolidayHighlight.setColor(Color.BLACK);
        publicHolidayHighlight.setAntiAlias(true);

        hoursText=new Paint();
        hoursText.setTextAlign(Paint.Align.LEFT);
        hoursText.setColor(Color.DKGRAY);
        hoursText.setAntiAlias(true);

        holDateText=new Paint();
        holDateText.setTextAlign(Paint.Align.LEFT);
        holDateText.setColor(Color.WHITE);
        holDateText.setAntiAlias(true);

        hideNextPrevPaint.setColor(Color.DKGRAY);
        hideNextPrevPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        payPaint.setAntiAlias(true);
        payPaint.setAlpha(80);
        payPaint.setTextAlign(Paint.Align.CENTER);

        // All 42 grid cells are created once here; setData only resets and refills them.
        for(int iy=0; iy<6; iy++)
        {
            for (int ix=0; ix < 7; ix++)
            {
                drawData[ix][iy]=new CalendarData();
            }
        }

        // Shared label rectangle; after the first label pass of a cell it also positions that
        // cell's selection overlay.
        rect=new RectF();
    }

    RectF rect;

    /**
     * Stores the colour set and pushes its colours into the paints at once.
     */
    public void setCalendarColour(CalendarColour calendarColour)
    {
        this.calendarColour=calendarColour;
        setColours();
    }

    /**
     * Copies colours into the paints and redraws; bigCentreDataText, hoursText and eventPaint are
     * not set here.
     */
    public void setColours()
    {
        backgroundColour = calendarColour.getBackground();
        todayPaint.setColor(calendarColour.getToday());
        dateText.setColor(calendarColour.getDateText());
        centreDateText.setColor(calendarColour.getDateText());
        underLinePaint.setColor(calendarColour.getDateText());
        border.setColor(calendarColour.getGrid());
        labelTextPaint.setColor(calendarColour.getLabelText());
        labelLightTextPaint.setColor(calendarColour.getLightLabelText());
        chosenPaint.setColor(calendarColour.getChosen());
        selectedPaint.setColor(calendarColour.getSelected());
        holDateText.setColor(calendarColour.getPublicHolidayText());
        publicHolidayHighlight.setColor(calendarColour.getPublicHolidayHightlight());

        invalidate();
    }

    /**
     * Measures the label at maxLabelTextSize, divides the size by factor, then widens the x scale
     * until the label is as wide as before. With max 20 and factor 1.5 the size becomes about 13.3
     * and the scale climbs in 0.01 steps to near 1.5. Reached through getLabelXScale, which passes
     * labelTextPaint, so labelTextSize is set as a side effect.
     */
    private float getLabelXScaleForFactor(Paint textPaint, String testLabel, float factor)
    {
        float trialXScale, scaledWidth, xScale;

        textPaint.setTextSize(maxLabelTextSize);
        textPaint.setTextScaleX(1);

        trialXScale=textPaint.getTextSize()/factor;

        scaledWidth=measureText(textPaint, testLabel);

        textPaint.setTextSize(trialXScale);

        xScale=extendFont(stripEmoji(testLabel), textPaint, scaledWidth);

        textPaint.setTextScaleX(xScale);

        if(textPaint==labelTextPaint)
        {
            labelTextSize=trialXScale;
        }

        return xScale;
    }

    /**
     * From API level 29 on, each character that is not a letter, number, punctuation, separator or
     * combining mark becomes "A", so emoji and symbols are measured like a letter; older levels
     * return the text unchanged.
     */
    private String stripEmoji(String testLabel)
    {
        String rv=testLabel;
        if(Build.VERSION.SDK_INT<29)
        {
            return testLabel;
        }

        // The negated class means anything outside these Unicode categories is replaced, including
        // currency and other symbols.
        rv=rv.replaceAll("[^\\p{L}\\p{N}\\p{P}\\p{Z}\\p{M}]","A");
        return rv;
    }

    private float measureText(Paint textPaint, String testLabel)
    {
        float width;
        width = textPaint.measureText(testLabel);
        return(width);
    }

    /**
     * Like getLabelXScaleForFactor but starts from the paint's current size: measures the text,
     * divides the size in place by factor and widens the scale back to that width. Since the size
     * shrinks on each call, callers reset the base size just before; with factor 1 and matching
     * widths the current scale comes back unchanged.
     */
    private float getXScaleForFactor(Paint textPaint, String testLabel, float factor)
    {
        float trialXScale, scaledWidth, xScale;

        scaledWidth=measureText(textPaint, stripEmoji(testLabel));

        trialXScale=textPaint.getTextSize()/factor;

        textPaint.setTextSize(trialXScale);
        xScale=extendFont(testLabel, textPaint, scaledWidth);

        textPaint.setTextScaleX(xScale);

        return xScale;
    }

    /**
     * Raises the x scale in 0.01 steps until the text is at least scaledWidth wide and returns
     * that scale. If after six steps the width still equals the first measurement, as with text
     * whose width does not change, it gives up and returns 1.
     */
    private float extendFont(String testLabel, Paint textPaint, float scaledWidth)
    {
        float xScale, width, oldWidth=-50;

        for(int i=0;;++i)
        {
            width=measureText(textPaint, testLabel);
            if(oldWidth < 0)
            {
                oldWidth=width;
            }

            if(i>5 && width == oldWidth)
            {
                xScale = 1;
                break;
            }

            if(width >= scaledWidth)
            {
                xScale=textPaint.getTextScaleX();
                break;
            }

            increaseFont(textPaint);
        }

        return xScale;
    }

    private void increaseFont(Paint textPaint)
    {
        textPaint.setTextScaleX(textPaint.getTextScaleX()+0.01f);
    }

    /**
     * Derives all sizes from fullWidth, fullHeight and factor. Text sizes come before resize
     * because dual-label margins use the dateText ascent, and the label-scale maps are only
     * rebuilt when factor exceeds 1 and the last computed factor.
     */
    private void calculateSizes()
    {
        // A drag needs more than a third of the view's width or height to count as a swipe.
        scrollSpecX =fullWidth/3;
        scrollSpecY =fullHeight/3;

        // Allow for border pixel

        blockWidth =(fullWidth -1)/7;

        // Always divides by 5 rows; a 1001 px high view gives 200 whatever the month's row count.
        standardBlockHeight =(fullHeight -1)/5;

        if(standardBlockHeight > constantStandardBlockHeight)
        {
            constantStandardBlockHeight = standardBlockHeight;
        }

        padding = constantStandardBlockHeight /10;
        halfPadding=padding/2;

        // Half the selector dimension goes on each side of the holiday highlight.
        holDateMargin=getResources().getDimension(R.dimen.calendar_selector);
        holDateMargin=(float) holDateMargin/2;

        labelHeight = (float) (standardBlockHeight *0.6);
        labelCornerRadius=labelHeight/5;
        selectedOffset=(float) (halfPadding *0.75);

        // At a 140 px block the centred date text is 56 px; the highlighted size adds half the
        // stroke width.
        centreDateText.setTextSize((float) (blockWidth /2.5));
        float highlightedSize=(float) ((blockWidth /2.0)+borderWidth/2);
        bigCentreDataText.setTextSize(highlightedSize);
        // Pay symbol fills the cell height minus padding, is narrowed to fit the block width minus
        // padding, then gets the same factor compression as other text.
        payPaint.setTextSize(constantStandardBlockHeight-padding);
        payPaint.setTextScaleX(getXScaleForWidth(payDaySymbol+"", payPaint, 1));
        getXScaleForFactor(payPaint, payDaySymbol+"", factor);

        float xScale, maxTextWidth=(float) (blockWidth /2.5);

        // Single mode: label text is a third of the standard height and the date text a quarter,
        // each capped by width. With height 200 and block width 140, 66.7 is capped at 56 and 50
        // at 40. Dual mode uses a quarter and a fifth so two labels and the date fit.
        if(singleCalendar)
        {
            maxLabelTextSize = (float) (constantStandardBlockHeight/3);
            if (maxLabelTextSize > maxTextWidth)
            {
                maxLabelTextSize = maxTextWidth;
            }
            float temp3 = (float) (blockWidth/3.5);
            xScale = constantStandardBlockHeight / 4;
            if (xScale > temp3)
            {
                xScale = temp3;
            }

            dateText.setTextSize(xScale);
            holDateText.setTextSize(xScale);
        }
        else
        {
            // Dual labels are shorter, so their corners are rounder at half the radius.
            labelCornerRadius/=2;
            maxLabelTextSize = (float) (constantStandardBlockHeight / 4);
            if(maxLabelTextSize>maxTextWidth)
            {
                maxLabelTextSize=maxTextWidth;
            }
            float temp3=(float) (blockWidth/3.5);
            xScale=constantStandardBlockHeight/5;
            if(xScale>temp3)
            {
                xScale=temp3;
            }
            dateText.setTextSize(xScale);
            holDateText.setTextSize(xScale);
        }

        // Each paint's scale is reset to 1 before getXScaleForFactor so the measured width is the
        // unstretched one; "28" serves as a two-digit sample.
        centreDateText.setTextScaleX(1);
        getXScaleForFactor(centreDateText, "28", factor);

        bigCentreDataText.setTextScaleX(1);
        getXScaleForFactor(bigCentreDataText, "28", factor);

        // myDraw sets both label paints' sizes again before each pass, so this only keeps them
        // equal until then.
        labelLightTextPaint.setTextSize(labelTextPaint.getTextSize());

        dateText.setTextScaleX(1);
        holDateText.setTextScaleX(1);
        getXScaleForFactor(dateText, "28", factor);
        getXScaleForFactor(holDateText, "28", factor);
        // Taken after the factor compression so the date baseline matches the reduced text size.
        dateTextOffset=dateText.ascent();

        // Time text is a sixth of the block width, sized on a sample adjustment string.
        hoursText.setTextSize(blockWidth/6);

        hoursText.setTextScaleX(1);
        getXScaleForFactor(hoursText, "+1:00", factor);

        fontOffset=getFontOffset(labelTextPaint);

        // Runs after the text sizes above, which the dual-mode margins in resize depend on.
        resize();

        // The stroke width for the date borders comes from the calendar_selector dimension, the
        // same one as the holiday margin.
        borderWidth = (int) getResources().getDimension(R.dimen.calendar_selector);

        selectedPaint.setStrokeWidth(borderWidth);
        chosenPaint.setStrokeWidth(borderWidth);
        todayPaint.setStrokeWidth(borderWidth);

        // A twentieth of the block width, e.g. 7 px for a 140 px block.
        labelMarginSide= (int) (blockWidth/20);

        // Heights 1200 then 800 give factor 1.5 and a rebuild; back at 1200 the factor is 1 and
        // the maps stay as computed.
        if(factor>1 && calculatedFactor < factor)
        {
            calculateLabelTextXScales(factor);
            calculatedFactor =factor;
        }
    }

    /**
     * Rebuilds the label maps at the given factor without the check in calculateSizes and records
     * it as the calculated factor.
     */
    public void forceFactorRecalculation(float factor)
    {
        calculatedFactor =factor;
        calculateLabelTextXScales(factor);
    }
    
    /**
     * Records the height range, derives factor, redoes sizes and bitmaps, then signals readiness
     * on the first call. A first layout at 1200 px gives factor 1; a later 800 px height gives
     * 1200/800 = 1.5.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // oldh is 0 on the first layout, so the minimum stays unset until a second non-zero size
        // arrives.
        int temp=Math.min(h, oldh);
        if(temp>0 && (temp<minHeight ||  minHeight==0))
        {
            minHeight=temp;
        }
        if(h>maxHeight)
        {
            maxHeight=h;
        }
        super.onSizeChanged(w, h, oldw, oldh);

        fullWidth=w;
        fullHeight=h;
        if(maxHeight==fullHeight)
        {
            factor=1;
        }
        else
        {
            factor= (float) maxHeight / fullHeight;
        }
        calculateSizes();
        createBitmaps((int) fullWidth,(int) fullHeight);
        if(!ready)
        {
            ready=true;
            if(listener!=null)
            {
                listener.calendarReady();
            }
        }
    }

    /**
     * Measured at x scale 1 and restored afterwards. With ascent -30 and descent 8 the offset is
     * -11, so drawing at centre minus it puts the baseline 11 px below centre and the glyphs sit
     * centred.
     */
    private float getFontOffset(Paint paint)
    {
        float temp = paint.getTextScaleX();
        paint.setTextScaleX(1);
        float offset=1*(paint.ascent()+paint.descent())/2f;
        paint.setTextScaleX(temp);
        return(offset);
    }

    /**
     * Zero sizes are skipped. Both bitmaps are replaced together when the width changes or the
     * height grows; a smaller height keeps the larger bitmaps, so returning to a height up to that
     * size needs no new allocation.
     */
    private void createBitmaps(int width, int height)
    {
        if(width==0 || height == 0)
            return;

        if(primary != null)
        {
            if(primary.getHeight()<height || primary.getWidth()!=width)
            {
                primary.recycle();
                primary=null;
                secondary.recycle();
                secondary=null;
            }
        }

        if(primary==null)
        {
            primary=Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            primaryCanvas=new Canvas(primary);
        }
        if(secondary==null)
        {
            secondary=Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            secondaryCanvas=new Canvas(secondary);
        }
    }

    /**
     * Applies the month's row count: saves the old block height for animations, then sets block
     * height, comment image box and label margins. In single mode the label sits in the bottom
     * labelHeight of the cell. In dual mode, with block 200, ascent -30 and halfPadding 10, the
     * first label spans 40 to 110 and the second 120 to 190.
     */
    private void resize()
    {
        prevBlockHeight= blockHeight;
        blockHeight =(fullHeight -1)/rows;

        commentLeftInset= (int) (blockWidth/1.6);
        commentTopInset= (int) (standardBlockHeight /35);
        commentWidth= (int) (blockWidth/3);
        commentHeight= (int) (standardBlockHeight /4);

        if(singleCalendar)
        {
            labelMarginBottom =(int) (standardBlockHeight /20);
            labelMarginTop =(int) (blockHeight - labelHeight);
        }
        else
        {
            // The dual labels start below the date text, so the top margin is the text height
            // above the baseline plus half padding.
            labelMarginTop=(int)dateText.ascent();
            labelMarginTop*=-1;
            labelMarginTop=(int)(labelMarginTop+halfPadding);
            labelMarginBottom =(int) ((blockHeight - labelMarginTop)/2);
            labelMarginBottom= (int) (labelMarginBottom+halfPadding);

            secondLabelMarginBottom =(int) halfPadding;
            secondLabelMarginTop=(int) (labelMarginTop+(blockHeight-labelMarginTop)/2);
        }
    }

    /**
     * Reloads the current month from the holders and redraws without animation.
     */
    public void refreshData() {
        setData();
        invalidate();
    }

    /**
     * These setters only store the flag; it applies on the next redraw.
     */
    public void setShowLabels(boolean showLabels)
    {
        this.showLabels=showLabels;
    }

    public void setShowNextPrev(boolean showNextPrev)
    {
        this.showNextPrev=showNextPrev;
    }

    public void setClassicView(boolean classicView)
    {
        this.classicView=classicView;
    }

    /**
     * payPaint's x scale for the new symbol is only refitted at the next calculateSizes.
     */
    public void setPayDaySymbol(char payDaySymbol)
    {
        this.payDaySymbol=payDaySymbol;
    }

    /**
     * Unlike setCalendar this does not capture the old month into secondary or draw primary at
     * once; onDraw redraws from the new data.
     */
    public void dataChanged(int yearValue, int monthValue) {
        displayedYear=yearValue;
        displayedMonth=monthValue;
        setData();
        invalidate();
    }

    /**
     * lockCanvas must run before setData replaces drawData so secondary keeps the outgoing month;
     * the new month then goes into primary, ready for animateCalendar.
     */
    public void setCalendar(int yearValue, int monthValue) {
        lockCanvas();
        displayedYear=yearValue;
        displayedMonth=monthValue;
        setData();
        myDraw(primaryCanvas);
        invalidate();
    }

    /**
     * Starts a slide; direction 0 does nothing. Speed in pixels per second is 1.5 times the width
     * for horizontal moves or 2 times the height for vertical ones, but a view taller than wide
     * uses 1.75 times the mean of width and height, e.g. 1080 by 1500 gives 2257.5.
     */
    public void animateCalendar(int direction) {
        if (direction != 0) {
            boolean horizontal;

            horizontal = fullHeight <= fullWidth;

            if (direction < VERTICAL_TOP) {
                animSpeed = fullWidth;
                animSpeed=(float) (fullWidth*1.5);
            } else {
                animSpeed = fullHeight;
                animSpeed=(float) (fullHeight*2);
            }

            if (!horizontal) {
                animSpeed = (fullWidth + fullHeight) / 2;
                animSpeed = (float) (animSpeed * 1.75);
            }

            // Redraws primary from the current data so the incoming image matches before frames
            // start.
            myDraw(primaryCanvas);
            animDirection = direction;
            animating = true;
            stage = 0;
            time = System.currentTimeMillis();
            invalidate();
        }
    }

    /**
     * Fits to the cell width minus padding.
     */
    private float getXScaleForWidth(String txt, Paint textPaint, float startXScale)
    {
        return(getXScaleForWidth(txt, textPaint, blockWidth- padding, startXScale));
    }

    /**
     * Starting from startXScale, lowers the x scale by 0.01 until the text fits width, and returns
     * it; widths under 0.1, as before layout, return 1. A 150 px text at scale 1.5 and a 120 px
     * target ends near 1.2.
     */
    private float getXScaleForWidth(String txt, Paint textPaint, float width, float startXScale)
    {
        float scaledWidth;
        float xScale=1;

        if(width<0.1)
            return(1);

        textPaint.setTextScaleX(startXScale);

        while(true)
        {
            scaledWidth=measureText(textPaint, txt);
            if(scaledWidth<=width)
            {
                xScale=textPaint.getTextScaleX();
                break;
            }
            reduceFont(textPaint);
        }
        return(xScale);
    }

    private void reduceFont(Paint textPaint)
    {
        float xScale=textPaint.getTextScaleX();
        xScale-=0.01f;
        textPaint.setTextScaleX(xScale);
    }

    /**
     * Fits a label into a cell: strips emoji, and for a factor other than 1 gets a widened start
     * scale at the reduced labelTextSize; at factor 1 it uses maxLabelTextSize from scale 1.
     * Either way it then narrows the scale until the text fits the block width, leaving
     * labelTextPaint at that size.
     */
    private float getLabelXScale(String labelText, float factor)
    {
        float xScale=1;
        float startXScale;

        labelText=stripEmoji(labelText);
        startXScale=1;

        if(factor!=1)
        {
            startXScale=getLabelXScaleForFactor(labelTextPaint, labelText, factor);
        }

        if(factor==1)
        {
            labelTextPaint.setTextSize(maxLabelTextSize);
        }
        else
        {
            labelTextPaint.setTextSize(labelTextSize);
        }

        xScale = getXScaleForWidth(labelText, labelTextPaint, startXScale);

        return xScale;
    }

    /**
     * Fills the 7 by 6 grid starting at the first-column weekday on or before the 1st. With Monday
     * first and the 1st on a Wednesday, DAY_OF_WEEK 4 minus 2 moves back 2 days; with the 1st on a
     * Sunday, 1 minus 2 is -1, wrapped to 6 days back.
     */
    private void setData()
    {
        workCalendar.set(displayedYear,displayedMonth, 1, 0, 0, 0);
        int maxDate =workCalendar.getActualMaximum(Calendar.DATE);
        int rawFirstColDiff=workCalendar.get(Calendar.DAY_OF_WEEK)- calendarFirstDay;
        if (rawFirstColDiff < 0)
        {
            rawFirstColDiff += 7;
        }

        int firstColDiff=(rawFirstColDiff*-1);
        workCalendar.add(Calendar.DATE,firstColDiff);

        bottomRowFull=false;
        topRowFull=false;

        int day, month, year;
        int listValue;

        int dayValue= workCalendar.get(Calendar.DAY_OF_MONTH);
        int monthValue= workCalendar.get(Calendar.MONTH);
        int yearValue= workCalendar.get(Calendar.YEAR);

        ArrayList<EventId> list;
        ArrayList<EventId> listOfEvents;
        list=new ArrayList<>();
        listOfEvents=new ArrayList<>();

        // Events are fetched once from the first grid day; each cell then filters that list.
        eventHolder.getCalendarEvents(yearValue, monthValue, dayValue, listOfEvents, !singleCalendar);

        // All six rows are filled even when the month uses fewer, so touch clamping to row 5 still
        // finds data.
        for(int row=0;row<6;row++)
        {
            for(int ix=0; ix <7; ix++)
            {
                day= workCalendar.get(Calendar.DAY_OF_MONTH);
                month=workCalendar.get(Calendar.MONTH);
                year=workCalendar.get(Calendar.YEAR);
                drawData[ix][row].reset();
                drawData[ix][row].setYearMonthDate(year, month, day);

                list.clear();
                for(listValue =0; listValue <listOfEvents.size(); listValue++)
                {
                    EventId elem= listOfEvents.get(listValue);
                    if(elem!=null)
                    {
                        // Keep events that run over this day

                        long startTime=elem.getStartTime()-(24L *60*60*1000);
                        // An event from 14:00 to 22:00 is kept for its own day, whose midnight is
                        // within the 24 hours before the start and before the finish, and not for
                        // the next day, whose midnight is after the finish.
                        long finishTime=elem.getFinishTime();
                        long displayTime=workCalendar.getTimeInMillis();
                        if(displayTime>startTime && displayTime<finishTime)
                        {
                            list.add(elem);
                        }
                    }
                }

                listValue=list.size();
                if(listValue> 0)
                {
                    drawData[ix][row].setList(list);
                }

                // With no date info the cell gets -1 for both labels, which myDraw draws as no
                // label.
                dateInfo = dateInfoHolder.get(year, month, day);

                if(dateInfo !=null)
                {
                    drawData[ix][row].setPayday( dateInfo.isPayday());
                    drawData[ix][row].setHoliday( dateInfo.isHoliday());
                    drawData[ix][row].setLabelId( dateInfo.getLabelId());
                    drawData[ix][row].setLabel2Id( dateInfo.getLabel2Id());
                    drawData[ix][row].setMinutesAdjust( dateInfo.getMinutesAdjust());
                }
                else
                {
                    drawData[ix][row].setLabelId(-1);
                    drawData[ix][row].setLabel2Id(-1);
                }

                // The incoming month starts on the grid's very first cell, so its top row shares
                // no week with the previous month.
                if(row==0 && ix==0 && workCalendar.get(Calendar.DAY_OF_MONTH)==1)
                {
                    topRowFull=true;
                }

                // The last day can only fall in rows 3 to 5, so rows becomes 4 to 6. A 30-day
                // month with offset 6 puts its last day at index 35, row 5, giving 6 rows.
                if(row >2 && workCalendar.get(Calendar.DAY_OF_MONTH)==maxDate)
                {
                    rows =row+1;
                }

                if(row >2 && ix ==6 && workCalendar.get(Calendar.DAY_OF_MONTH)==maxDate)
                {
                    bottomRowFull=true;
                }
                workCalendar.add(Calendar.DATE,1);
            }
        }
        // Layout depends on the new row count, and the label maps are rebuilt for the current
        // labels at the last computed factor.
        resize();
        calculateLabelTextXScales(calculatedFactor);
    }

    /**
     * Looks up the precomputed x scale for a label id, picking the large scale when factor is 1
     * and the small one otherwise; an unknown id gives 1.
     */
    private float getLabelXScaleFromStore(int labelId, boolean primary)
    {
        float scale=1;
        Map<Integer, LabelDrawData> map;

        if(primary)
        {
            map= labelDrawDataMap;
        }
        else
        {
            map= labelDrawDataMap2;
        }
        LabelDrawData store = map.get(labelId);

        if(store !=null)
        {
            if(factor ==1)
            {
                scale = store.getxScaleLarge();
            }
            else
            {
                scale = store.getxScaleSmall();
            }
        }
        return scale;
    }

    // Week number is taken from the Monday column, whether the first column is Sunday, Monday
    // or Saturday.

    public void updateWeekNumberView(WeekNumber weekNumberView)
    {
        // The Monday column is 0 when Monday is first, 1 when Sunday is first, 2 when Saturday is
        // first; its first-row date gives the first week number, sent with the row count, the
        // year's week count and the date text size.
        int column;

        if(weekNumberView.getVisibility()==View.GONE)
        {
            return;
        }
        column=0;
        if(calendarFirstDay ==Calendar.SATURDAY)
        {
            column=2;
        }
        if(calendarFirstDay ==Calendar.SUNDAY)
        {
            column=1;
        }

        workCalendar.set(drawData[column][0].getYear(), drawData[column][0].getMonth(), drawData[column][0].getDate());

        weekNumberView.setData(rows, workCalendar.get(Calendar.WEEK_OF_YEAR), workCalendar.getActualMaximum(Calendar.WEEK_OF_YEAR), dateText.getTextSize());
    }

    /**
     * Maps the touch to a cell and tracks the press from down to up: the same cell at release is a
     * tap, a long enough drag is a swipe, and a held press is turned into a cancel by CountThread.
     * Without fullDisplay, events are consumed and ignored.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if(!fullDisplay)
        {
            return true;
        }

        float x= event.getX();
        float y= event.getY();

        // Cell indexes are clamped to 0 to 6 and 0 to 5, so touches on the edge or past the last
        // row still hit a filled cell.
        int xc= (int) (x/ blockWidth);
        int yc= (int) (y/ blockHeight);

        if(xc <0) xc=0;
        if(yc <0) yc=0;
        if(xc >6) xc=6;
        if(yc >5) yc=5;

        // Starts the 750 ms long-press timer and keeps the start point for swipe distances.
        if(event.getAction()== MotionEvent.ACTION_DOWN)
        {
            pressedX=xc;
            pressedY=yc;
            initialX=x;
            initialY=y;
            startTiming();
            return true;
        }

        // Also reached by the synthetic cancel from CountThread; clearing the press makes the
        // later release fall through to the swipe checks instead of counting as a tap.
        if(event.getAction()==MotionEvent.ACTION_CANCEL)
        {
            pressedX=-1;
            pressedY=-1;
            stopTiming();
            return false;
        }

        // Leaving the pressed cell ends both tap and long press, but a swipe is still judged at
        // release from the first point.
        if(event.getAction()==MotionEvent.ACTION_MOVE)
        {
            if(xc!=pressedX || yc!=pressedY)
            {
                pressedX=-1;
                pressedY=-1;
                stopTiming();
            }
            return true;
        }

        if(event.getAction()==MotionEvent.ACTION_UP)
        {
            stopTiming();

            if(pressedX==xc && pressedY==yc)
            {
                pressedX=-1;
                pressedY=-1;

                int year=drawData[xc][yc].getYear();
                int month=drawData[xc][yc].getMonth();

                if(showNextPrev==false && month!=displayedMonth)   // Block outside month if nextprev = false
                {
                    return true;
                }

                int date=drawData[xc][yc].getDate();

                // Compared against displayedYear*100+displayedMonth to tell whether the tapped
                // cell belongs to an earlier or later month.
                int calendarDate=drawData[xc][yc].getYearMonth();
                int displayedDate=displayedYear*100+displayedMonth;

                // Tap sequence: tap A makes A chosen; tap A again makes it the range start; tap B
                // makes B chosen and the range end; tapping the range start again cancels the
                // selection.
                if(selectedYear==year && selectedMonth==month && selectedDate==date) // User chooses same date - cancel.
                {
                    selectedYear=-1;
                    selectedMonth=-1;
                    selectedDate=-1;
                    selected=false;
                    if(listener!=null)
                    {
                        listener.cancelSelection();
                    }
                }
                else
                {
                    if(chosenYear==year && chosenMonth==month && chosenDate==date)
                    {
                        selectedYear=year;
                        selectedMonth=month;
                        selectedDate=date;
                        selected=true;
                        startSelection=year*10000+month*100+date;
                        if(listener!=null)
                        {
                            listener.startSelection(year, month, date);
                            // This branch leaves chosen unchanged, so the block below does not
                            // also fire for the same tap.
                            listener.newDate(chosenYear, chosenMonth, chosenDate);
                        }
                    }
                }

                if(chosenYear!=year || chosenMonth!=month || chosenDate!=date)
                {
                    chosenYear=year;
                    chosenMonth=month;
                    chosenDate=date;
                    endSelection=year*10000+month*100+date;
                    if (listener != null)
                    {
                        if(selected)
                        {
                            listener.endSelection(year, month, date);
                        }
                        listener.newDate(chosenYear, chosenMonth, chosenDate);
                    }
                }

                // After updating the chosen date, a tap on a neighbouring month's cell asks the
                // listener to move to that month.
                if(calendarDate<displayedDate)
                {
                    if(listener !=null)
                    {
                        listener.verticalSwipe(false);
                    }
                }
                if(calendarDate>displayedDate)
                {
                    if(listener !=null)
                    {
                        listener.verticalSwipe(true);
                    }
                }

                invalidate();
                return true;
            }

            // Horizontal swipes are checked first; a positive difference means the finger moved
            // left or up.
            float xdiff=initialX-x;
            float ydiff=initialY-y;

            if(xdiff> scrollSpecX)
            {
                if(listener!=null)
                {
                    listener.swipe(true);
                }
                return true;
            }

            xdiff*=-1;

            if(xdiff> scrollSpecX)
            {
                if(listener!=null)
                {
                    listener.swipe(false);
                }
                return true;
            }

            if(ydiff> scrollSpecY)
            {
                if(listener !=null)
                {
                    listener.verticalSwipe(true);
                }
                return true;
            }

            ydiff*=-1;

            if(ydiff> scrollSpecY)
            {
                if(listener !=null)
                {
                    listener.verticalSwipe(false);
                }
                return true;
            }
        }

        // Releases that are neither a tap nor a long enough drag, and any other action, return
        // false.
        return false;
    }

    private void stopTiming()
    {
        if(thread !=null)
        {
            thread.stopThread();
        }
        thread =null;
    }

    /**
     * A fresh timer thread starts on each press; stopTiming marks it stopped and drops the
     * reference.
     */
    private void startTiming()
    {
        thread =new CountThread();
        thread.start();
    }

    /**
     * Sleeps 750 ms, then posts the long-press work to the UI thread unless stopThread was called
     * first.
     */
    public class CountThread extends Thread
    {
        boolean running;

        @Override
        public void run()
        {
            running=true;
            try
            {
                sleep(750);
                // The rest runs on the UI thread, so it never interleaves with touch handling
                // there, and a release handled first stops it.
                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(!running)
                            return;
                        longPressed=true;
                        // The cell is copied before the cancel below, because handling the cancel
                        // resets pressedX and pressedY to -1.
                        longX=pressedX;
                        longY=pressedY;
                        // Dispatching a cancel stops the timer and clears the press, so the
                        // finger's later release is not taken as a tap.
                        MotionEvent motionEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0f, 0f, 0);
                        dispatchTouchEvent(motionEvent);
                        // The long-press result is applied in onDraw, where the listener calls
                        // are made.
                        postInvalidate();
                    }
                });
            }
            catch(InterruptedException e)
            {

            }
        }

        synchronized void stopThread()
        {
            running = false;
        }
    }

    // First day relates to the first column - can be Sunday, Monday or Saturday.

    public void setFirstDay(int firstDay)
    {
        // Takes effect at the next setData.
        this.calendarFirstDay =firstDay;
    }

    // fullDisplay allows us to show (or not) the date borders, times and selection, and enables touch

    public void setFullDisplay(boolean fullDisplay)
    {
        this.fullDisplay=fullDisplay;
    }

    /**
     * Off hides event strips, the comment image and the large-date style.
     */
    public void setIncludeEvents(boolean includeEvents)
    {
        this.includeEvents=includeEvents;
    }

    /**
     * First reports a pending long press: the held cell becomes chosen and, while selecting, the
     * range end. Then, without an animation, it redraws primary from drawData and copies it;
     * during one, it draws a frame from the elapsed time and requests another until
     * updateAnimations clears animating.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (longPressed)
        {
            int xc = longX;
            int yc = longY;

            if (listener != null)
            {
                if (xc >= 0 && yc >= 0)
                {
                    chosenYear =drawData[xc][yc].getYear();
                    chosenMonth =drawData[xc][yc].getMonth();
                    chosenDate =drawData[xc][yc].getDate();
                    endSelection=chosenYear*10000+chosenMonth*100+chosenDate;
                    if(selected)
                    {
                        listener.endSelection(chosenYear, chosenMonth, chosenDate);
                    }
                    listener.newDate(chosenYear, chosenMonth, chosenDate);
                    listener.newDate(drawData[xc][yc].getYear(), drawData[xc][yc].getMonth(), drawData[xc][yc].getDate());
                    listener.longPress(drawData[xc][yc].getYear(), drawData[xc][yc].getMonth(), drawData[xc][yc].getDate());
                }

            }
            longPressed = false;
        }

        if (!animating)
        {
            myDraw(primaryCanvas);
            if (primary != null)
            {
                canvas.drawBitmap(primary, 0, 0, bitmapPaint);
            }
        }
        else
        {
            // Elapsed seconds since the last frame; 16 ms at 1620 px/s moves stage about 26 px.
            float delta = (float) (System.currentTimeMillis() - time) / 1000;
            updateAnimations(canvas, delta);
            time = System.currentTimeMillis();
            invalidate();
        }
    }

    /**
     * Advances stage and clamps it to the travel distance, which ends the animation. Left: old
     * month slides left off over the new one. Right: new month slides in from the left over the
     * old one. Up and down: both move together, with the new grid following the old.
     */
    private void updateAnimations(Canvas canvas, float delta)
    {
        stage+=animSpeed*delta;
        if (animDirection == HORIZONTAL_LEFT)
        {
            if(stage>fullWidth)
            {
                stage = fullWidth;
                animating = false;
            }
            if(primary!=null)
            {
                canvas.drawBitmap(primary, 0, 0, bitmapPaint);
            }
            if(secondary!=null)
            {
                canvas.drawBitmap(secondary, -stage, 0, bitmapPaint);
            }
        }

        if (animDirection == HORIZONTAL_RIGHT)
        {
            if(stage>fullWidth)
            {
                stage = fullWidth;
                animating = false;
            }
            if(secondary!=null)
            {
                canvas.drawBitmap(secondary, 0, 0, bitmapPaint);
            }
            if(primary!=null)
            {
                canvas.drawBitmap(primary, stage - fullWidth, 0, bitmapPaint);
            }
        }

        if (animDirection == VERTICAL_TOP)
        {
            // When the incoming grid's first row has previous-month days, travel is one old row
            // shorter, so the new first row overlays the old last row and the shared week stays in
            // place.
            float lastRowAllowance=0;
            if(!topRowFull)
            {
                lastRowAllowance= prevBlockHeight;
            }
            if(stage>fullHeight- lastRowAllowance)
            {
                stage = fullHeight- lastRowAllowance;
                animating = false;
            }
            if(secondary!=null)
            {
                canvas.drawBitmap(secondary, 0, -stage, bitmapPaint);
            }
            if(primary!=null)
            {
                canvas.drawBitmap(primary, 0, -stage+ fullHeight - lastRowAllowance, bitmapPaint);
            }
        }

        if (animDirection == VERTICAL_BOTTOM)
        {
            // Same allowance at the top: when the incoming grid's last row is not full, the new
            // last row overlays the old first row.
            float lastRowAllowance=0;
            if(!bottomRowFull)
            {
                lastRowAllowance= prevBlockHeight;
            }
            if(stage>fullHeight- lastRowAllowance)
            {
                stage = fullHeight- lastRowAllowance;
                animating = false;
            }
            if(secondary!=null)
            {
                canvas.drawBitmap(secondary, 0, stage, bitmapPaint);
            }
            if(primary!=null)
            {
                animSourceRect.set(0, 0, (int) fullWidth, (int) fullHeight);
                animDestRect.set(animSourceRect);
                animDestRect.offset(0, (int) (stage - fullHeight + lastRowAllowance));
                canvas.drawBitmap(primary, animSourceRect, animDestRect, bitmapPaint);
            }
        }
    }

    /**
     * Captures the current grid into secondary as the outgoing image of the next slide.
     */
    public void lockCanvas()
    {
        myDraw(secondaryCanvas);
    }

    /**
     * Renders drawData for rows 0 to rows-1. Per cell: grid, event strips, second and first label,
     * date with holiday highlight, time text, today, chosen and selected borders, pay symbol,
     * selection overlay, comment image, grid again, other-month dimming; then the outer frame.
     */
    private void myDraw(Canvas canvas)
    {
        int typicalWidth;

        int day;
        if(canvas==null) return;

        // Scale fitting leaves the label paints at other sizes, so both are reset from factor
        // before each pass.
        labelTextPaint.setTextSize(factor ==1 ? maxLabelTextSize : labelTextSize);
        labelLightTextPaint.setTextSize(factor ==1 ? maxLabelTextSize : labelTextSize );

        fontOffset = getFontOffset(labelTextPaint);

        canvas.drawColor(backgroundColour);

        for(int row=0;row<rows;row++)
        {
            for (int col = 0; col < 7; col++)
            {
                int calendarYMD=drawData[col][row].getYearMonthDate();
                float l = blockWidth * col;
                float r = l + blockWidth;
                // Edges within 3 px of the view edge are snapped to it so float rounding leaves no
                // gap.
                if (fullWidth - r < 3) r = fullWidth;
                float t = blockHeight * row;
                float b = t + blockHeight;
                if (fullHeight - b < 3) b = fullHeight;

                boolean displayMonth=true;

                if(!showNextPrev && drawData[col][row].getMonth()!=displayedMonth)
                {
                    displayMonth=false;
                }

                // With neighbouring months hidden, their cells are filled dark and nothing else is
                // drawn.
                if(!displayMonth)
                {
                    canvas.drawRect(l,t,r,b, hideNextPrevPaint);
                    continue;
                }

                if(showNextPrev || drawData[col][row].getMonth() == displayedMonth)
                {
                    canvas.drawRect(l, t, r, b, border);
                }
                // With labels shown, strips go under the labels; with labels hidden they are drawn
                // later, over the coloured cell fill.
                if(showLabels)
                {
                    drawEvents(canvas, drawData[col][row], l, t, r, b);
                }

                // A cell without labels draws its date in the plain label text colour, not in the
                // previous cell's.
                labelData = null;
                // The dual-mode second label fills the lower part of the cell, or the whole lower
                // half when labels are hidden, and is drawn before the first.
                if(!singleCalendar)
                {
                    labelData = labelHolder2.findLabelById(drawData[col][row].getLabel2Id());
                    if (labelData != null)
                    {
                        labelPaint.setColor(labelData.getColour());
                        rect.set(l + labelMarginSide, t + secondLabelMarginTop, r - labelMarginSide, b - secondLabelMarginBottom);

                        if(showLabels)
                        {
                            canvas.drawRoundRect(rect, labelCornerRadius, labelCornerRadius, labelPaint);
                        }
                        else
                        {
                            canvas.drawRect(l, (t+b)/2f, r, b, labelPaint);
                        }


                        float xValue = getLabelXScaleFromStore(drawData[col][row].getLabel2Id(), false);

                        labelTextPaint.setTextScaleX(xValue);
                        labelLightTextPaint.setTextScaleX(xValue);

                        if(showLabels)
                        {
                            Paint textPaint = labelTextPaint;
                            if (labelData.isLightText())
                            {
                                textPaint = labelLightTextPaint;
                            }

                            canvas.drawText(labelData.getLabel(), (l + r) / 2.0f, (t + secondLabelMarginTop + b - secondLabelMarginBottom) / 2.0f - fontOffset, textPaint);
                        }
                    }
                }

                // Set even when the cell has no first label, since the selection overlay later
                // shrinks this rectangle.
                rect.set(l+labelMarginSide, t+labelMarginTop, r-labelMarginSide, b-labelMarginBottom);

                // Only positive ids are looked up; -1 means no label.
                if(drawData[col][row].getLabelId() > 0)
                {
                    labelData = labelHolder.findLabelById(drawData[col][row].getLabelId());
                    if (labelData != null)
                    {
                        labelPaint.setColor(labelData.getColour());

                        if(showLabels)
                        {
                            canvas.drawRoundRect(rect, labelCornerRadius, labelCornerRadius, labelPaint);
                        }
                        else
                        {
                            // With labels hidden, the colour fills the whole cell in single mode
                            // or the top half in dual mode.
                            if(singleCalendar)
                            {
                                canvas.drawRect(l, t, r, b, labelPaint);
                            }
                            else
                            {
                                canvas.drawRect(l, t, r, (t+b)/2f, labelPaint);
                            }
                        }

                        float xValue = getLabelXScaleFromStore(drawData[col][row].getLabelId(), true);

                        labelTextPaint.setTextScaleX(xValue);
                        labelLightTextPaint.setTextScaleX(xValue);

                        if(showLabels)
                        {
                            Paint textPaint = labelTextPaint;
                            if (labelData.isLightText())
                            {
                                textPaint = labelLightTextPaint;
                            }

                            canvas.drawText(labelData.getLabel(), (l + r) / 2.0f, (t + labelMarginTop + b - labelMarginBottom) / 2.0f - fontOffset, textPaint);
                        }
                    }
                }

                day=drawData[col][row].getDate();
                holText=day+"";
                Paint textPaint = centreDateText;

                // Bounds come from the paint the date will be drawn with; their width also
                // positions the time text.
                if(showLabels)
                {
                    dateText.getTextBounds(holText, 0, holText.length(), bounds);
                }
                else
                {
                    if (drawData[col][row].hasEvent() && classicView)
                    {
                        textPaint = bigCentreDataText;
                        textPaint.getTextBounds(holText, 0, holText.length(), bounds);
                    }
                    else
                    {
                        textPaint.getTextBounds(holText, 0, holText.length(), bounds);
                    }
                }

                int textUnderLineHeight=bounds.height();
                typicalWidth=bounds.width();

                int right = bounds.right;

                if(!showLabels)
                {
                    drawEvents(canvas, drawData[col][row], l, t, r, b);
                }
                // Labels shown: a highlight box behind the top-left date, its top clamped to the
                // cell and margins divided by factor to match compressed text. Labels hidden: a
                // box centred on the date, drawn in the holiday text colour before restoring the
                // normal one.
                if(drawData[col][row].isHoliday())
                {
                    if(showLabels)
                    {
                        float holiTop=t-dateTextOffset-textUnderLineHeight-holDateMargin/factor;
                        if(holiTop<t)
                        {
                            holiTop=t;
                        }
                        canvas.drawRect(borderWidth+l-holDateMargin, holiTop, borderWidth+l+ right +holDateMargin, t-dateTextOffset+holDateMargin/factor, publicHolidayHighlight);

                        canvas.drawText(holText, borderWidth+l, t-dateTextOffset, holDateText);
                    }
                    else
                    {
                        float cx = (l + r) / 2;
                        float cy = (t + b) / 2;

                        float left=cx-(typicalWidth /2+holDateMargin);
                        float right2=cx+typicalWidth /2+holDateMargin;
                        float top=cy-(textUnderLineHeight /2+holDateMargin);
                        float bottom=cy+textUnderLineHeight /2+holDateMargin;

                        canvas.drawRect(left, top, right2, bottom, publicHolidayHighlight);

                        centreDateText.setColor(calendarColour.getPublicHolidayText());

                        if(drawData[col][row].hasEvent() && classicView && includeEvents)
                        {
                            canvas.drawText(holText, cx, cy - getFontOffset(bigCentreDataText), bigCentreDataText);
                        }
                        else
                        {
                            canvas.drawText(holText, cx, cy - getFontOffset(centreDateText), centreDateText);
                        }
                        centreDateText.setColor(calendarColour.getDateText());
                    }
                }
                else
                {
                    if(showLabels)
                    {
                        canvas.drawText(drawData[col][row].getDate() + "", borderWidth+l, t - dateTextOffset, dateText);
                    }
                    else
                    {
                        if (drawData[col][row].hasEvent() && classicView && includeEvents)
                        {
                            canvas.drawText(drawData[col][row].getDate() + "", (l + r) / 2.0f, (t + b) / 2.0f - getFontOffset(bigCentreDataText), bigCentreDataText);
                        }
                        else
                        {
                            // The centred date takes light or dark label text colour from the last
                            // label found in this cell.
                            int colour;
                            if(labelData != null && labelData.isLightText())
                            {
                                colour=CalendarColour.getColourHolder().getLightLabelText();
                            }
                            else
                            {
                                colour=CalendarColour.getColourHolder().getLabelText();
                            }

                            centreDateText.setColor(colour);
                            canvas.drawText(drawData[col][row].getDate() + "", (l + r) / 2.0f, (t + b) / 2.0f - getFontOffset(centreDateText), centreDateText);
                        }
                    }
                }

                // Times, borders, pay symbol and selection are drawn only with fullDisplay and for
                // cells in the month unless neighbours are shown.
                String timeDiff =drawData[col][row].getMinutesAdjust();
                if(fullDisplay && (showNextPrev || drawData[col][row].getMonth() == displayedMonth))
                {
                    if(showTimes)
                    {
                        if(timeDiff !=null)
                        {
                            if(showLabels)
                            {
                                canvas.drawText(timeDiff, borderWidth+l + typicalWidth + holDateMargin + borderWidth , t - dateTextOffset, hoursText);
                            }
                            else
                            {
                                canvas.drawText(timeDiff, borderWidth+l, t-hoursText.ascent(), hoursText);
                            }
                        }
                    }
                    // Today, chosen and selected borders are drawn in that order, so the selected
                    // border ends on top.
                    if (drawData[col][row].getYear() == nowYear && drawData[col][row].getMonth() == nowMonth && drawData[col][row].getDate() == nowDate)
                    {
                        drawDateBorder(canvas, l, t, r, b, todayPaint);
                    }
                    if (drawData[col][row].getYear() == chosenYear && drawData[col][row].getMonth() == chosenMonth && drawData[col][row].getDate() == chosenDate)
                    {
                        drawDateBorder(canvas, l, t, r, b, chosenPaint);
                    }
                    if (drawData[col][row].getYear() == selectedYear && drawData[col][row].getMonth() == selectedMonth && drawData[col][row].getDate() == selectedDate)
                    {
                        drawDateBorder(canvas, l, t, r, b, selectedPaint);
                    }
                    if (drawData[col][row].isPayday())
                    {
                        canvas.drawText(payDaySymbol+"", (l + r) / 2.0f, (t + b) / 2.0f - getFontOffset(payPaint), payPaint);
                    }

                    // Cells whose packed date lies in startSelection..endSelection get a
                    // translucent overlay; it reuses the label rectangle shrunk in place by
                    // selectedOffset.
                    if (selected && (calendarYMD >= startSelection && calendarYMD <= endSelection))
                    {
                        rect.set(rect.left+ selectedOffset, rect.top+ selectedOffset, rect.right- selectedOffset, rect.bottom- selectedOffset);

                        if(showLabels)
                        {
                            canvas.drawRoundRect(rect, labelCornerRadius, labelCornerRadius, alpha);
                        }
                        else
                        {
                            if(singleCalendar)
                            {
                                canvas.drawRect(l+ selectedOffset, t+ selectedOffset, r- selectedOffset, b- selectedOffset, alpha);
                            }
                            else
                            {
                                canvas.drawRect(l+ selectedOffset, t+ selectedOffset, r- selectedOffset, (t+b)/2-selectedOffset, alpha);
                            }
                        }
                    }
                }

                if (classicView && includeEvents && drawData[col][row].hasEvent() && showLabels)
                {
                    commentDst.set((int) l+commentLeftInset, (int) t+commentTopInset, (int) (l+commentLeftInset+commentWidth), (int) (t+commentTopInset+commentHeight));
                    canvas.drawBitmap(commentImage, commentSrc, commentDst, bitmapPaint);
                }

                // The grid is drawn again so label and highlight fills do not cover the cell
                // lines.
                if(showNextPrev || drawData[col][row].getMonth()==displayedMonth)
                {
                    canvas.drawRect(l, t, r, b, border);
                }

                // Neighbouring-month cells get a translucent black wash when shown.
                if(drawData[col][row].getMonth()!=displayedMonth)
                {
                    if(showNextPrev)
                    {
                        canvas.drawRect(l, t, r, b, alpha);
                    }
                    else
                    {
                        canvas.drawRect(l, t, r, b, hideNextPrevPaint);
                    }
                }
            }
        }
        canvas.drawRect(0, 0, fullWidth -1, fullHeight -1, border);
    }

    /**
     * Draws a strip across the cell top, calview_event_height divided by factor tall, split
     * equally per event: three events in a 150 px cell give 50 px each. In classic view events the
     * holder finds are skipped and their slot stays empty.
     */
    private void drawEvents(Canvas canvas, CalendarData calendarData, float l, float t, float r, float b)
    {
        EventId eventId;
        float width, bottom;

        if(!includeEvents)
        {
            return;
        }

        if(calendarData.hasEvent())
        {
            idList =calendarData.getList();
            width=r-l;
            bottom=getResources().getDimension(R.dimen.calview_event_height)/factor;

            for(int iy = 0; iy < idList.size(); iy++)
            {
                float subd = width / idList.size();

                if(eventHolder.get(idList.get(iy)) != null && classicView)
                {
                    continue;
                }

                eventId = eventHolder.get(idList.get(iy));
                if(eventId!=null)
                {
                    eventPaint.setColor(eventId.getColour());
                    // The colour's own alpha is overridden so strips are always opaque.
                    eventPaint.setAlpha(255);
                    canvas.drawRect(l+iy* subd, t, l+subd*(iy+1), t+bottom, eventPaint);
                }

            }
        }
    }

    /**
     * Insets by half the stroke width so the whole stroke stays inside the cell.
     */
    private void drawDateBorder(Canvas canvas, float l, float t, float r, float b, Paint dtPaint)
    {
        float offset=borderWidth/2;
        canvas.drawRect(l+offset, t+offset, r-offset, b-offset, dtPaint);
    }

    /**
     * Sets the chosen date only; no listener call and no redraw.
     */
    public void selectDate(int yearV, int monthV, int dateV)
    {
        chosenYear =yearV;
        chosenMonth =monthV;
        chosenDate =dateV;
    }

    /**
     * Clears the selected range and notifies the listener; the change shows at the next redraw.
     */
    public void cancelSelection()
    {
        selected=false;
        selectedYear=-1;
        selectedMonth=-1;
        selectedDate=-1;
        if (listener != null)
        {
            listener.cancelSelection();
        }
    }

    /**
     * Drops the view's references; createBitmaps allocates new bitmaps at the next size change.
     */
    public void releaseResources() {
        primary=null;
        secondary=null;
        commentImage=null;
    }

    /**
     * The current month image; null before the first non-zero layout.
     */
    public Bitmap getBitmap() {
        return primary;
    }

    /**
     * Same effect as tapping a new date: it becomes chosen, moves the range end while selecting,
     * and is reported.
     */
    public void setManualDate(int yearV, int monthV, int dateV)
    {
        chosenYear =yearV;
        chosenMonth =monthV;
        chosenDate =dateV;
        if(selected)
        {
            endSelection=chosenYear*10000+chosenMonth*100+chosenDate;
        }
        if(listener!=null)
        {
            if(selected)
            {
                listener.endSelection(chosenYear, chosenMonth, chosenDate);
            }
            listener.newDate(chosenYear, chosenMonth, chosenDate);
        }
    }

    /**
     * Stores the flag and redraws at once.
     */
    public void setShowTimes(boolean showTimes)
    {
        this.showTimes=showTimes;
        invalidate();
    }

    /**
     * Font sizes and label margins depend on the mode, so sizes are recomputed before redrawing.
     */
    public void setSingle(boolean single)
    {
        this.singleCalendar=single;
        calculateSizes();
        invalidate();
    }
}
