/*
 * Draws a month as a grid of seven columns and four to six rows in a custom Android view, with day
 * labels from one or two label holders, event bars or a comment icon, holiday and payday marks,
 * and borders for today, the chosen date and a range selection. setData fills the shared drawData
 * cells from the event and date-info holders, and myDraw paints those cells onto an offscreen
 * bitmap: primary for the current state, secondary for a snapshot of the previous state. onDraw
 * copies primary to the screen, or slides both bitmaps during an animation. onSizeChanged derives
 * a shrink factor from the tallest height seen and recomputes every font and margin, caching
 * per-label horizontal text scales so drawing avoids measuring. Touches become taps, swipes and a
 * 750 ms long press, all reported through CalendarEventListener; setCalendar snapshots the old
 * month into secondary before drawing the new one, so animateCalendar must follow it for a slide.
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
import com.jaldalor.shiftcal.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * All geometry is derived from fullWidth and fullHeight, so none of the drawing methods give
 * usable output until onSizeChanged has run at least once.
 */
public class CalendarViewW2 extends View {

    /**
     * onSizeChanged compares each new height against this value; whenever the view is shorter,
     * factor becomes maxHeight divided by the current height.
     */
    public int maxHeight = 0; // largest height seen so far
    public int minHeight = 0;
    boolean classicView = false;
    boolean showNextPrev = true;
    boolean fullDisplay = true;
    boolean includeEvents = true;
    /**
     * Drawn centred on payday cells; calculateSizes fits its horizontal scale to the cell width.
     */
    char payDaySymbol = '\u20ac';
    /**
     * Replaced in calculateSizes by half of the calendar_selector dimension; it pads the holiday
     * highlight box around the date text.
     */
    float holDateMargin = 3;
    Rect bounds = new Rect();
    float padding; // calculated padding top and bottom
    float halfPadding;
    /**
     * Only grows: calculateSizes keeps the largest standardBlockHeight ever computed, so padding,
     * pay symbol size and label font caps follow the tallest layout rather than shrinking with the
     * view.
     */
    float constantStandardBlockHeight;
    Calendar calendar;
    GregorianCalendar workCalendar;
    int nowYear;
    int nowMonth;
    int nowDate;
    Paint border, chosenPaint, selectedPaint, todayPaint, bitmapPaint, dateText, centreDateText, bigCentreDataText,
            underLinePaint, labelTextPaint, labelLightTextPaint, labelPaint, publicHolidayHighlight, hoursText,
            holDateText, alpha, payPaint, eventPaint, hideNextPrevPaint;
    Bitmap primary; // bitmap holding static of current calendar
    Bitmap secondary; // bitmap holding static of next/previous calendar
    Bitmap commentImage;
    Rect commentSrc = new Rect();
    Rect commentDst = new Rect();
    float dateTextOffset;
    /**
     * Replaced by drawEvents with the event list of the cell currently being drawn.
     */
    ArrayList<EventId> idList = new ArrayList<>();
    DateInfoHolder dateInfoHolder;
    EventHolder eventHolder;
    LabelHolder labelHolder;
    LabelHolder labelHolder2;
    DateInfo dateInfo;
    /**
     * startSelection and endSelection are encoded as year * 10000 + month * 100 + date with a
     * zero-based month, so month 2 and date 15 add 215 to year * 10000; because month and date
     * each stay below 100, plain integer comparison in myDraw orders the days correctly.
     */
    int endSelection;
    int startSelection;
    Canvas primaryCanvas;
    Canvas secondaryCanvas;
    /**
     * Set on the first size change so calendarReady reaches the listener only once.
     */
    boolean ready = false;
    /**
     * topRowFull and bottomRowFull are computed by setData for the month just loaded and decide
     * whether a vertical slide overlaps one row of the old and new grids.
     */
    boolean bottomRowFull = false;
    boolean topRowFull = false;
    float labelHeight;
    /**
     * maxLabelTextSize is the label font at full height; labelTextSize is the smaller font
     * (maxLabelTextSize divided by factor) stored by getLabelXScaleForFactor and used whenever
     * factor is not 1.
     */
    float maxLabelTextSize = 20;
    float labelTextSize = 20;
    /**
     * Half of ascent plus descent for the label font; subtracting it from a centre line puts the
     * text's visual middle on that line.
     */
    float fontOffset;
    LabelData labelData = new LabelData();
    Context context;
    /**
     * longPressed, longX and longY are written by the long-press runnable on the UI thread and
     * consumed, then cleared, by the next onDraw.
     */
    boolean longPressed = false;
    CountThread thread;
    int longX = -1;
    int longY = -1;
    int animDirection = 0; // 1 = left, 2 = right, 3 = up, 4 = down
    /**
     * Pixels per second, chosen by animateCalendar; stage is the distance slid so far in pixels.
     */
    float animSpeed = 0;
    float stage = 0;
    boolean animating = false;
    int borderWidth = 10;
    int backgroundColour = Color.WHITE;

    /**
     * Minimum finger travel for a swipe; calculateSizes replaces both with a third of the view's
     * width and height.
     */
    float scrollSpecX = 200, scrollSpecY = 200;

    Rect animSourceRect = new Rect();
    Rect animDestRect = new Rect();
    CalendarColour calendarColour;
    float blockWidth;
    float blockHeight;
    float prevBlockHeight;
    float standardBlockHeight;

    /**
     * Label margins are offsets from a cell's top and bottom edge, set by resize; the second pair
     * is used only when two labels share a cell.
     */
    int labelMarginTop;
    int labelMarginBottom;
    int secondLabelMarginTop;
    int secondLabelMarginBottom;
    float labelCornerRadius;
    int commentLeftInset;
    int commentTopInset;
    int commentWidth;
    int commentHeight;
    /**
     * Recomputed in calculateSizes as a twentieth of the block width; keeps labels off the grid
     * lines.
     */
    int labelMarginSide = 2;
    // referenced a lot so calculated before drawing to save time
    Map<Integer, LabelDrawData> labelDrawDataMap = new HashMap<>();
    /**
     * Same cache as labelDrawDataMap but for labels from labelHolder2, read when singleCalendar is
     * false.
     */
    Map<Integer, LabelDrawData> labelDrawDataMap2 = new HashMap<>();
    /**
     * Factor for which the small scales in both label maps were last computed; 0 until
     * calculateSizes sees a factor above 1 or forceFactorRecalculation sets it.
     */
    float calculatedFactor = 0;
    /**
     * maxHeight divided by the current height, so 1 at the tallest size and above 1 when shorter;
     * fonts are divided by it and then stretched horizontally back to their full-size width.
     */
    float factor = 1;
    /**
     * True draws one label filling the lower part of each cell; false stacks a labelHolder label
     * above a labelHolder2 label.
     */
    boolean singleCalendar = true;
    boolean showLabels = true;
    float selectedOffset; // the offset for selected boxes
    int calendarFirstDay = Calendar.MONDAY;
    /**
     * initialX and initialY hold the touch-down point for swipe distance; pressedX and pressedY
     * hold the touched cell, with -1 meaning no tap is in progress.
     */
    float initialX = -1;
    float initialY = -1;
    int pressedX = -1;
    int pressedY = -1;
    /**
     * The selected date is the fixed anchor of a range selection, while the chosen date is the
     * current date the user picked; -1 means none.
     */
    int selectedYear = -1;
    int selectedMonth = -1;
    int selectedDate = -1;
    int chosenYear = -1;
    int chosenMonth = -1;
    int chosenDate = -1;
    /**
     * Month follows Calendar numbering, zero-based.
     */
    int displayedYear;
    int displayedMonth;
    CalendarEventListener listener;
    /**
     * Number of grid rows the displayed month needs; setData sets it to the row of the month's
     * last day plus one, which works out to 4, 5 or 6.
     */
    int rows;
    RectF rect;
    boolean showTimes;
    /**
     * Indexed [column][row]; all 42 cells are filled by setData even when fewer rows are drawn.
     */
    CalendarData[][] drawData = new CalendarData[7][6];
    String holText;


    /**
     * Rows start at the maximum six until setData computes the month's real count.
     */
    public CalendarViewW2(Context context) {
        super(context);
        rows = 6;
        init(context);
    }

    public CalendarViewW2(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = 6;
        init(context);
    }

    public CalendarViewW2(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
        rows = 6;
        init(context);
    }

    public void setCalendarEventListener(CalendarEventListener listener) {
        this.listener = listener;
    }

    /**
     * Rebuilds both label scale caches from scratch, so removed labels drop out and every id maps
     * to a scale at full size and a scale for the given factor. Each getLabelXScale call also
     * changes labelTextPaint's size and scale and may update labelTextSize, so myDraw sets the
     * label font again before drawing.
     */
    public void calculateLabelTextXScales(float factor) {
        labelDrawDataMap.clear();
        int count = labelHolder.getCount();
        for (int i = 0; i < count; i++) {
            LabelData label = labelHolder.getLabel(i);
            if (label != null) {
                int id = label.getId();
                float xScaleLarge = getLabelXScale(label.getLabel(), 1);
                float xScaleSmall = getLabelXScale(label.getLabel(), factor);

                LabelDrawData data = new LabelDrawData(xScaleLarge, xScaleSmall);
                labelDrawDataMap.put(id, data);

            }
        }

        labelDrawDataMap2.clear();
        int count2 = labelHolder2.getCount();
        for (int i = 0; i < count2; i++) {
            LabelData label = labelHolder2.getLabel(i);
            if (label != null) {
                int id = label.getId();
                float xScaleLarge = getLabelXScale(label.getLabel(), 1);
                float xScaleSmall = getLabelXScale(label.getLabel(), factor);

                LabelDrawData data = new LabelDrawData(xScaleLarge, xScaleSmall);
                labelDrawDataMap2.put(id, data);

            }
        }

    }


    /**
     * Loads the comments.png asset drawn on cells with events in classic view, takes the shared
     * holders, and creates every paint with default colours that setColours later overwrites from
     * the palette.
     */
    private void init(Context context) {

        calendarColour = CalendarColour.getColourHolder();
        AssetManager assetManager = context.getAssets();
        InputStream inputStream = null;

        try {
            inputStream = assetManager.open("comments.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        commentImage = BitmapFactory.decodeStream(inputStream);
        commentSrc.set(0, 0, commentImage.getWidth(), commentImage.getHeight());

        labelHolder = LabelHolder.getHolder();
        labelHolder2 = LabelHolder.getHolder2();
        eventHolder = EventHolder.getHolder();
        dateInfoHolder = DateInfoHolder.getHolder();
        dateInfo = new DateInfo();

        // colour detail
        labelTextPaint = new Paint();
        labelTextPaint.setColor(Color.BLACK);
        labelTextPaint.setTextAlign(Paint.Align.CENTER);
        labelTextPaint.setAntiAlias(true);

        labelLightTextPaint = new Paint();
        labelLightTextPaint.setColor(Color.WHITE);
        labelLightTextPaint.setTextAlign(Paint.Align.CENTER);
        labelLightTextPaint.setAntiAlias(true);

        labelPaint = new Paint();
        labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        labelPaint.setColor(Color.GREEN);
        labelPaint.setAntiAlias(true);

        this.context = context;
        // Today's date is read once here and compared with each cell in myDraw to place the today
        // border.
        calendar = Calendar.getInstance();
        nowYear = calendar.get(Calendar.YEAR);
        nowMonth = calendar.get(Calendar.MONTH);
        nowDate = calendar.get(Calendar.DATE);
        workCalendar = new GregorianCalendar();
        border = new Paint();
        border.setStyle(Paint.Style.STROKE);
        border.setColor(Color.BLACK);
        chosenPaint = new Paint();
        chosenPaint.setStyle(Paint.Style.STROKE);
        chosenPaint.setColor(Color.argb(255, 255, 180, 0));
        chosenPaint.setStrokeWidth(borderWidth);
        selectedPaint = new Paint();
        selectedPaint.setStyle(Paint.Style.STROKE);
        selectedPaint.setColor(Color.argb(255, 255, 0, 0));
        selectedPaint.setStrokeWidth(borderWidth);
        todayPaint = new Paint();
        todayPaint.setStyle(Paint.Style.STROKE);
        todayPaint.setColor(Color.GRAY);
        todayPaint.setAlpha(180);
        todayPaint.setStrokeWidth(borderWidth);
        bitmapPaint = new Paint();
        alpha = new Paint();
        alpha.setAntiAlias(true);
        alpha.setStyle(Paint.Style.FILL_AND_STROKE);
        alpha.setColor(Color.argb(100, 0, 0, 0));
        eventPaint = new Paint();
        eventPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        eventPaint.setColor(Color.argb(180, 0, 100, 255));
        dateText = new Paint();
        dateText.setTextAlign(Paint.Align.LEFT);
        dateText.setColor(Color.BLACK);
        dateText.setAntiAlias(true);
        centreDateText = new Paint();
        centreDateText.setTextAlign(Paint.Align.CENTER);
        centreDateText.setColor(Color.BLACK);
        centreDateText.setAntiAlias(true);
        centreDateText.setTextSize(20);
        bigCentreDataText = new Paint();
        bigCentreDataText.setTextAlign(Paint.Align.CENTER);
        bigCentreDataText.setColor(Color.rgb(200, 200, 200));
        bigCentreDataText.setFakeBoldText(true);
        bigCentreDataText.setAntiAlias(true);
        bigCentreDataText.setTextSize(20);
        underLinePaint = new Paint();
        underLinePaint.setColor(Color.BLACK);
        underLinePaint.setStrokeWidth(3);

        publicHolidayHighlight = new Paint();
        publicHolidayHighlight.setTextAlign(Paint.Align.LEFT);
        publicHolidayHighlight.setColor(Color.BLACK);
        publicHolidayHighlight.setAntiAlias(true);

        hoursText = new Paint();
        hoursText.setTextAlign(Paint.Align.LEFT);
        hoursText.setColor(Color.DKGRAY);
        hoursText.setAntiAlias(true);

        holDateText = new Paint();
        holDateText.setTextAlign(Paint.Align.LEFT);
        holDateText.setColor(Color.WHITE);
        holDateText.setAntiAlias(true);

        hideNextPrevPaint = new Paint();
        hideNextPrevPaint.setColor(Color.DKGRAY);
        hideNextPrevPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        payPaint = new Paint();
        payPaint.setAntiAlias(true);
        payPaint.setAlpha(80);
        payPaint.setTextAlign(Paint.Align.CENTER);

        // All 42 cells are allocated once; setData resets and refills them instead of allocating.
        for (int y = 0; y < 6; y++)
            for (int x = 0; x < 7; x++) {
                drawData[x][y] = new CalendarData();
            }

        rect = new RectF();

    }


    /**
     * Replaces the palette and pushes its colours into the paints, which also schedules a redraw.
     */
    public void setCalendarColour(CalendarColour calendarColour) {
        this.calendarColour = calendarColour;
        setColours();
    }

    /**
     * Copies palette colours into the paints that depend on them; centreDateText is also
     * recoloured per cell in myDraw, so its colour here is only a starting value.
     */
    public void setColours() {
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
     * Measures the text at maxLabelTextSize with no stretch, then shrinks the font to
     * maxLabelTextSize / factor and widens the horizontal scale until the text regains that width.
     * For example, with a 20 size and factor 2 the font becomes 10, and a label about 60 px wide
     * ends up with a scale near 2. Factors below 0.1 return 1 without touching the paint;
     * labelTextSize is updated only when the label paint is used.
     */
    private float getLabelXScaleForFactor(Paint paint, String text, float factor) {
        if (factor < 0.1) return 1;
        paint.setTextSize(maxLabelTextSize);
        paint.setTextScaleX(1);
        float newFont = paint.getTextSize() / factor;
        Utils.log("GetLabelXScaleFF maxlabtextsiz: " + maxLabelTextSize + ", " + factor + ", newFont: " + newFont);
        float labelTextWidth = measureText(paint, text);
        paint.setTextSize(newFont);

        float retVal = extendFont(stripEmoji(text), paint, labelTextWidth);
        paint.setTextScaleX(retVal);
        if (paint == labelTextPaint) {
            labelTextSize = newFont;
        }
        return retVal;
    }

    private float measureText(Paint paint, String text) {
        return paint.measureText(text);
    }


    /**
     * Same stretch for general paints, starting from the paint's current size and scale; callers
     * reset the scale to 1 first so the measured width is the unstretched one. The paint is left
     * at the reduced size and stretched scale.
     */
    private float getXScaleForFactor(Paint paint, String text, float factor) {
        float labelTextWidth = measureText(paint, stripEmoji(text));
        float newFont = paint.getTextSize() / factor;
        paint.setTextSize(newFont);
        float retVal = extendFont(text, paint, labelTextWidth);
        paint.setTextScaleX(retVal);
        return retVal;
    }

    /**
     * Raises the horizontal scale in 0.01 steps until the measured width reaches the target. If,
     * after more than five tries, the width still equals the first measurement, the text does not
     * respond to scaling and 1 is returned instead of looping forever.
     */
    private float extendFont(String text, Paint paint, float width) {
        float textWidth;
        int counter = 0;
        float lastWidth = -50;
        do {
            textWidth = measureText(paint, text);
            if (lastWidth < 0) lastWidth = textWidth;
            // give up after a few tries when the width does not change
            if (counter > 5 && textWidth == lastWidth) {
                return 1;
            }
            if (textWidth < width) {
                increaseFont(paint);
            }
            counter++;
        } while (textWidth < width);
        return paint.getTextScaleX();
    }

    /**
     * A step of 0.01 means reaching a scale of 1.5 from 1 takes fifty measurements.
     */
    private void increaseFont(Paint paint) {
        float scaleX = paint.getTextScaleX();
        scaleX += .01f;
        paint.setTextScaleX(scaleX);

    }

    /**
     * Derives every size from the view size: grid blocks, padding, fonts, stretch scales for the
     * reduced height, then row margins through resize and stroke widths. Label fonts are based on
     * five standard rows, whatever the month's actual row count.
     */
    private void calculateSizes() {

        // For a 1080 px wide view a horizontal swipe must travel more than 360 px.
        scrollSpecX = fullWidth / 3;
        scrollSpecY = fullHeight / 3;

        // One pixel is left out for the outer frame drawn at width - 1; for a 1081 px view each
        // block is 1080 / 7, about 154.3 px.
        blockWidth = (fullWidth - 1) / 7;
        standardBlockHeight = (fullHeight - 1) / 5;
        if (standardBlockHeight > constantStandardBlockHeight)
            constantStandardBlockHeight = standardBlockHeight;

        padding = constantStandardBlockHeight / 10;
        halfPadding = padding / 2;
        holDateMargin = getResources().getDimension(R.dimen.calendar_selector);
        holDateMargin = holDateMargin / 2;

        // Labels take 60% of a standard block, with corners rounded to a fifth of that height.
        labelHeight = standardBlockHeight * 0.6f;
        labelCornerRadius = labelHeight / 5;
        selectedOffset = halfPadding * .75f;

        centreDateText.setTextSize(blockWidth / 2.5f);
        float bigFont = (blockWidth / 2) + borderWidth / 2;
        bigCentreDataText.setTextSize(bigFont);


        // The pay symbol is sized to nearly a full block height, squeezed until it fits blockWidth
        // - padding, then adjusted for the current factor.
        payPaint.setTextSize(constantStandardBlockHeight - padding);
        float newScale = getXScaleForWidth("" + payDaySymbol, payPaint, 1);
        payPaint.setTextScaleX(newScale);
        getXScaleForFactor(payPaint, "" + payDaySymbol, factor);

        // Fonts are capped at blockWidth / 2.5 so narrow cells do not overflow.
        float maxFontSize = blockWidth / 2.5f;
        if (singleCalendar) {
            maxLabelTextSize = constantStandardBlockHeight / 3f;
            if (maxLabelTextSize > maxFontSize) maxLabelTextSize = maxFontSize;

            float bestFont = Math.min(blockWidth / 3.5f, constantStandardBlockHeight / 4f);
            dateText.setTextSize(bestFont);
            holDateText.setTextSize(bestFont);
        } else {
            labelCornerRadius = labelCornerRadius / 2;

            maxLabelTextSize = constantStandardBlockHeight / 4f;
            if (maxLabelTextSize > maxFontSize) maxLabelTextSize = maxFontSize;

            float bestFont = Math.min(blockWidth / 3.5f, constantStandardBlockHeight / 5f);
            dateText.setTextSize(bestFont);
            holDateText.setTextSize(bestFont);
        }
        centreDateText.setTextScaleX(1);
        getXScaleForFactor(centreDateText, "28", factor);
        bigCentreDataText.setTextScaleX(1);
        getXScaleForFactor(bigCentreDataText, "28", factor);

        // The light label paint copies the dark one's current size so both draw labels alike.
        labelLightTextPaint.setTextSize(labelTextPaint.getTextSize());
        dateText.setTextScaleX(1);
        holDateText.setTextScaleX(1);
        getXScaleForFactor(dateText, "28", factor);
        getXScaleForFactor(holDateText, "28", factor);
        // ascent is negative, so myDraw's yCoord - dateTextOffset places the date baseline one
        // ascent below the cell top.
        dateTextOffset = dateText.ascent();

        hoursText.setTextSize(blockWidth / 6);
        hoursText.setTextScaleX(1);
        getXScaleForFactor(hoursText, "+1:00", factor);

        fontOffset = getFontOffset(labelTextPaint);

        // Must run after dateText's size is final because the two-label layout in resize reads its
        // ascent.
        resize();


        borderWidth = (int) getResources().getDimension(R.dimen.calendar_selector);

        selectedPaint.setStrokeWidth(borderWidth);
        chosenPaint.setStrokeWidth(borderWidth);
        todayPaint.setStrokeWidth(borderWidth);
        labelMarginSide = (int) (blockWidth / 20);

        // extra checks incase factor already bigger than calculated
        if (factor > 1 && calculatedFactor < factor) {
            calculateLabelTextXScales(factor);
            calculatedFactor = factor;
        }

    }

    /**
     * Rebuilds the label caches for a given factor, bypassing the greater-than check in
     * calculateSizes.
     */
    public void forceFactorRecalculation(float factor) {
        calculatedFactor = factor;
        calculateLabelTextXScales(factor);
    }

    /**
     * For example, with maxHeight 1600 a new height of 800 gives factor 2, and returning to 1600
     * gives factor 1 again. Sizes are recomputed before the bitmaps are recreated, and the
     * listener hears calendarReady after the first size is known.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        int definingHeight = h;
        int definingWidth = w;
        // oldh is 0 on the first layout, so the positive check keeps zero from becoming the
        // minimum.
        int minH = Math.min(h, oldh);
        if (minH > 0 && (minH < minHeight || minHeight == 0)) {
            minHeight = minH;
        }

        if (definingHeight > maxHeight) maxHeight = definingHeight;

        super.onSizeChanged(definingWidth, definingHeight, oldw, oldh);


        fullWidth = w;
        fullHeight = h;
        if (maxHeight == definingHeight) {
            factor = 1;
        } else {
            factor = maxHeight / (float) definingHeight;
        }

        calculateSizes();
        createBitmaps((int) fullWidth, (int) fullHeight);

        if (!ready) {
            ready = true;
            if (listener != null) listener.calendarReady();
        }
    }

    /**
     * Measured with no horizontal stretch because ascent and descent come from the font size. With
     * ascent -18 and descent 5 the result is -6.5, so subtracting it lowers the baseline 6.5 px
     * below the centre line.
     */
    private float getFontOffset(Paint paint) {
        float realScale = paint.getTextScaleX();
        paint.setTextScaleX(1);
        float fontAscentCorrection = (paint.ascent() + paint.descent()) / 2 * 1;
        paint.setTextScaleX(realScale);
        return fontAscentCorrection;
    }

    /**
     * Existing bitmaps are kept when the width matches and they are at least as tall, so a shorter
     * view reuses the taller bitmaps. Both bitmaps are created and replaced together, which the
     * recycle step relies on.
     */
    private void createBitmaps(int width, int height) {
        if (width == 0 || height == 0) return;
        if (primary != null) {
            if (primary.getHeight() < height || primary.getWidth() != width) {
                primary.recycle();
                primary = null;
                secondary.recycle();
                secondary = null;
            }
        }
        if (primary == null) {
            primary = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            primaryCanvas = new Canvas(primary);
        }
        if (secondary == null) {
            secondary = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            secondaryCanvas = new Canvas(secondary);
        }
    }

    /**
     * Splits the height among the month's actual rows and places the comment icon and label areas
     * within a block. The previous block height is kept for vertical animations.
     */
    private void resize() {
        prevBlockHeight = blockHeight;
        blockHeight = (fullHeight - 1) / rows;
        commentLeftInset = (int) (blockWidth / 1.6);
        commentTopInset = (int) (standardBlockHeight / 35);
        commentWidth = (int) (blockWidth / 3);
        commentHeight = (int) (standardBlockHeight / 4);

        if (singleCalendar) {
            labelMarginBottom = (int) (standardBlockHeight / 20);
            labelMarginTop = (int) (blockHeight - labelHeight);
        } else {
            labelMarginTop = (int) (dateText.ascent());
            labelMarginTop = -labelMarginTop;
            labelMarginTop += halfPadding;
            int remainder = (int) (blockHeight - labelMarginTop) / 2;
            labelMarginBottom = (int) (remainder + halfPadding);
            secondLabelMarginBottom = (int) (halfPadding);
            secondLabelMarginTop = labelMarginTop + remainder;
        }
    }


    /**
     * Reloads cells for the same month and schedules a redraw.
     */
    public void refreshData() {
        setData();
        invalidate();
    }

    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
    }

    public void setShowNextPrev(boolean showNextPrev) {
        this.showNextPrev = showNextPrev;
    }

    public void setClassicView(boolean classicView) {
        this.classicView = classicView;
    }

    public void setPayDaySymbol(char payDaySymbol) {
        this.payDaySymbol = payDaySymbol;
    }

    /**
     * Switches to another month without snapshot or animation.
     */
    public void dataChanged(int year, int month) {
        displayedYear = year;
        displayedMonth = month;
        setData();
        invalidate();
    }

    /**
     * Draws the old state into secondary before loading the new month into primary;
     * animateCalendar then slides between the two.
     */
    public void setCalendar(int year, int month) {
        lockCanvas();
        displayedYear = year;
        displayedMonth = month;
        setData();
        myDraw(primaryCanvas);
        invalidate();
    }

    /**
     * @param direction 1 = to left, 2 = to right, 3 = to up, 4 =  to down
     */
    public void animateCalendar(int direction) {
        if (direction == 0) return;
        boolean portrait = fullHeight > fullWidth;

        if (direction < 3)
            animSpeed = fullWidth * 1.5f;
        else animSpeed = fullHeight * 2;


        if (portrait) animSpeed = (float) ((fullWidth + fullHeight) / 2 * 1.75);
        myDraw(primaryCanvas);
        animDirection = direction;
        animating = true;
        stage = 0;
        // Starting time for the first frame's elapsed-time step in onDraw.
        time = System.currentTimeMillis();
        invalidate();

    }

    float fullHeight, fullWidth;
    long time;


    /**
     * Defaults the target width to the block width minus padding.
     */
    private float getXScaleForWidth(String text, Paint paint, float factor) {
        return getXScaleForWidth(text, paint, blockWidth - padding, factor);
    }

    /**
     * Starts the paint at the given scale and lowers it in 0.01 steps until the text fits the
     * width, returning the final scale. Widths below 0.1 return 1 without touching the paint.
     */
    private float getXScaleForWidth(String text, Paint paint, float width, float factor) {
        if (width < 0.1) return 1;
        paint.setTextScaleX(factor);
        float targetWidth = width;
        float textWidth;
        do {
            textWidth = measureText(paint, text);
            if (textWidth > targetWidth) {
                reduceFont(paint);
            }
        } while (textWidth > targetWidth);
        return paint.getTextScaleX();
    }

    private void reduceFont(Paint paint) {
        paint.setTextScaleX(paint.getTextScaleX() - .01f);
    }

    /**
     * For full size the label is squeezed from scale 1 at maxLabelTextSize; for any other
     * correction it first gets the stretched scale at the reduced font, then is squeezed from
     * there so it still fits the cell.
     */
    private float getLabelXScale(String label, float correction) {
        String newLabel = stripEmoji(label);
        float keepWidth = 1;
        if (correction != 1) keepWidth = getLabelXScaleForFactor(labelTextPaint, newLabel, correction);
        labelTextPaint.setTextSize(correction == 1 ? maxLabelTextSize : labelTextSize);
        return getXScaleForWidth(newLabel, labelTextPaint, keepWidth);
    }


    /**
     * The grid starts on the configured first weekday on or before the 1st. If the 1st is a
     * Wednesday (DAY_OF_WEEK 4) and weeks start on Monday (2), the offset is 2; with Saturday (7)
     * it is 4 - 7 + 7 = 4. Events are fetched once from the grid's first day and filtered per
     * cell.
     */
    private void setData() {

        workCalendar.set(displayedYear, displayedMonth, 1, 0, 0, 0);
        int maxDate = workCalendar.getActualMaximum(GregorianCalendar.DATE);

        int offset = workCalendar.get(GregorianCalendar.DAY_OF_WEEK) - calendarFirstDay;
        if (offset < 0) offset = offset + 7;
        offset *= -1; // make negative

        workCalendar.add(GregorianCalendar.DATE, offset);
        topRowFull = false;
        bottomRowFull = false;
        int calendarStartDate = workCalendar.get(GregorianCalendar.DATE);
        int calendarStartMonth = workCalendar.get(GregorianCalendar.MONTH);
        int calendarStartYear = workCalendar.get(GregorianCalendar.YEAR);
        ArrayList<EventId> events = new ArrayList<>();
        ArrayList<EventId> calendarEvents = new ArrayList<>();
        eventHolder.getCalendarEvents(calendarStartYear, calendarStartMonth, calendarStartDate, calendarEvents, !singleCalendar);

        for (int y = 0; y < 6; y++) {
            for (int x = 0; x < 7; x++) {
                int date = workCalendar.get(GregorianCalendar.DATE);
                int month = workCalendar.get(GregorianCalendar.MONTH);
                int year = workCalendar.get(GregorianCalendar.YEAR);
                drawData[x][y].reset();
                drawData[x][y].setYearMonthDate(year, month, date);
                events.clear();
                for (int i = 0; i < calendarEvents.size(); i++) {
                    EventId eventId = calendarEvents.get(i);
                    if (eventId != null) {
                        // test to ensure date is in event
                        long startTime = eventId.getStartTime() - 86400000L; // minus 24 hours
                        long endTime = eventId.getFinishTime();
                        long cellTime = workCalendar.getTimeInMillis();
                        if (cellTime > startTime && cellTime < endTime) events.add(eventId);
                    }
                }
                if (events.size() > 0) {
                    drawData[x][y].setList(events);
                }
                dateInfo = dateInfoHolder.get(year, month, date);
                if (dateInfo != null) {
                    drawData[x][y].setPayday(dateInfo.isPayday());
                    drawData[x][y].setHoliday(dateInfo.isHoliday());
                    drawData[x][y].setLabelId(dateInfo.getLabelId());
                    drawData[x][y].setLabel2Id(dateInfo.getLabel2Id());
                    drawData[x][y].setMinutesAdjust(dateInfo.getMinutesAdjust());
                } else {
                    // -1 marks a cell with no label; myDraw draws the first label only for ids
                    // above 0.
                    drawData[x][y].setLabelId(-1);
                    drawData[x][y].setLabel2Id(-1);
                }
                // The grid begins exactly on the 1st, so row 0 holds no days of the previous
                // month.
                if (y == 0 && x == 0 && workCalendar.get(GregorianCalendar.DATE) == 1)
                    topRowFull = true;

                // Only rows from index 3 on are checked, since the last day can never fall
                // earlier.
                if (y > 2 && workCalendar.get(GregorianCalendar.DATE) == maxDate) {
                    rows = y + 1;
                }
                // The month's last day sits in the last column, so the bottom row holds no days of
                // the next month.
                if (y > 2 && x == 6 && workCalendar.get(GregorianCalendar.DATE) == maxDate)
                    bottomRowFull = true;
                workCalendar.add(GregorianCalendar.DATE, 1);
            }
        }

        // rows may have changed, so block height and label margins are recomputed before drawing.
        resize();

        Utils.log("Calculated Factor: " + calculatedFactor);

        // Before any factor is known calculatedFactor is 0, so the small scales are squeezed from
        // scale 1 at the last stored labelTextSize.
        calculateLabelTextXScales(calculatedFactor);

    }

    /**
     * Picks the full-size or reduced-size cached scale to match the current factor; ids with no
     * cache entry draw unstretched.
     */
    private float getLabelXScaleFromStore(int id, boolean label1) {
        LabelDrawData data = label1 ? labelDrawDataMap.get(id) : labelDrawDataMap2.get(id);
        if (data != null) return factor == 1 ? data.getxScaleLarge() : data.getxScaleSmall();
        else return 1;
    }

    /**
     * For Saturday and Sunday starts, it reads the cell one or two columns in, which is the Monday
     * of the first row; otherwise it reads the first column. The week number comes from the
     * default GregorianCalendar rules.
     */
    public void updateWeekNumberView(WeekNumber weekNumberView) {
        if (weekNumberView.getVisibility() == GONE) return;
        int col;
        col = 0;
        if (calendarFirstDay == Calendar.SATURDAY) col = 2;
        if (calendarFirstDay == Calendar.SUNDAY) col = 1;
        workCalendar.set(drawData[col][0].getYear(), drawData[col][0].getMonth(), drawData[col][0].getDate());
        weekNumberView.setData(rows,
                workCalendar.get(GregorianCalendar.WEEK_OF_YEAR),
                workCalendar.getActualMaximum(GregorianCalendar.WEEK_OF_YEAR),
                dateText.getTextSize());

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!fullDisplay) return true;
        boolean retVal = false;
        float x = event.getX();
        float y = event.getY();
        // Coordinates map to a cell by division, clamped to the grid; x = 500 with 154 px blocks
        // gives column 3.
        int xSelect = (int) (x / blockWidth);
        int ySelect = (int) (y / blockHeight);
        if (xSelect < 0) xSelect = 0;
        if (ySelect < 0) ySelect = 0;
        if (xSelect > 6) xSelect = 6;
        if (ySelect > 5) ySelect = 5;

        // A press arms the 750 ms long-press timer and remembers the start point for swipe
        // distance.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pressedX = xSelect;
            pressedY = ySelect;
            initialX = x;
            initialY = y;
            startTiming();
            retVal = true;
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            pressedX = -1;
            pressedY = -1;
            stopTiming();
            retVal = false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (xSelect != pressedX || ySelect != pressedY) {
                pressedX = -1;
                pressedY = -1;
                stopTiming();
            }
            retVal = true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            stopTiming();

            // Tapping the anchor again cancels the selection; tapping the chosen date again makes
            // it the anchor; tapping any other date makes it the chosen date and, while a
            // selection is active, the range end.
            if (pressedX == xSelect && pressedY == ySelect) {
                pressedX = pressedY = -1;
                int currentYear = drawData[xSelect][ySelect].getYear();
                int currentMonth = drawData[xSelect][ySelect].getMonth();

                // Days of other months are hidden in this mode, so tapping them is swallowed.
                if (!showNextPrev && currentMonth != displayedMonth) return true;

                int currentDate = drawData[xSelect][ySelect].getDate();
                int currentYearMonth = drawData[xSelect][ySelect].getYearMonth();
                // Tapping a day from an earlier month reports verticalSwipe(false) and a later
                // month verticalSwipe(true), letting the listener change months.
                int sentDate = displayedYear * 100 + displayedMonth;
                if (selectedYear == currentYear && selectedMonth == currentMonth && selectedDate == currentDate) {
                    selectedYear = -1;
                    selectedMonth = -1;
                    selectedDate = -1;
                    selected = false;
                    if (listener != null) listener.cancelSelection();
                } else if (chosenYear == currentYear && chosenMonth == currentMonth
                        && chosenDate == currentDate) {
                    selectedYear = currentYear;
                    selectedMonth = currentMonth;
                    selectedDate = currentDate;
                    selected = true;
                    startSelection = currentYear * 10000 + currentMonth * 100 + currentDate;
                    if (listener != null) {
                        listener.startSelection(currentYear, currentMonth, currentDate);
                        listener.newDate(chosenYear, chosenMonth, chosenDate);
                    }
                }

                // After the anchor branch the chosen date already equals the tapped one, so this
                // block runs only for a different date.
                if (chosenYear != currentYear || chosenMonth != currentMonth
                        || chosenDate != currentDate) {
                    chosenYear = currentYear;
                    chosenMonth = currentMonth;
                    chosenDate = currentDate;
                    endSelection = currentYear * 10000 + currentMonth * 100 + currentDate;
                    if (listener != null) {
                        if (selected) listener.endSelection(currentYear, currentMonth, currentDate);
                        listener.newDate(chosenYear, chosenMonth, chosenDate);
                    }
                }

                if (currentYearMonth < sentDate) {
                    if (listener != null) listener.verticalSwipe(false);
                }
                if (currentYearMonth > sentDate) {
                    if (listener != null) listener.verticalSwipe(true);
                }

                invalidate();
                retVal = true;
            } else {
                // Positive values mean the finger moved left or up; horizontal travel is checked
                // first, so a diagonal swipe past both thresholds counts as horizontal.
                float adjX = initialX - x;
                float adjY = initialY - y;
                if (adjX > scrollSpecX) {
                    if (listener != null) listener.swipe(true);
                    retVal = true;
                } else if (adjX * -1 > scrollSpecX) {
                    if (listener != null) listener.swipe(false);
                    retVal = true;
                } else if (adjY > scrollSpecY) {
                    if (listener != null) listener.verticalSwipe(true);
                    retVal = true;
                } else if (adjY * -1 > scrollSpecY) {
                    if (listener != null) listener.verticalSwipe(false);
                    retVal = true;
                }
            }
        }
        return retVal;
    }

    private void stopTiming() {
        if (thread != null) thread.stopThread();
        thread = null;
    }

    private void startTiming() {
        thread = new CountThread();
        thread.start();
    }

    /**
     * Sleeps 750 ms and then hands the long press to the UI thread; stopThread clears running so a
     * press released or moved before then does nothing.
     */
    public class CountThread extends Thread {

        boolean running;

        @Override
        public void run() {
            running = true;
            try {
                Thread.sleep(750);

                // The rest runs on the UI thread, so it never interleaves with touch handling
                // there, and a release handled first stops it.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (!running) return;
                        longPressed = true;
                        longX = pressedX;
                        longY = pressedY;
                        // longX and longY are copied before this cancel, because the cancel branch
                        // of onTouchEvent resets pressedX and pressedY to -1 and stops this
                        // thread's timer.
                        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                        dispatchTouchEvent(event);
                        // Listener calls for the long press are left to onDraw.
                        postInvalidate();
                    }
                });
            } catch (InterruptedException e) {

            }
        }

        synchronized void stopThread() {
            running = false;
        }
    }

    /**
     * Takes a Calendar day constant; it changes the grid at the next setData.
     */
    public void setFirstDay(int day) {
        calendarFirstDay = day;

    }

    public void setFullDisplay(boolean fullDisplay) {
        this.fullDisplay = fullDisplay;
    }

    public void setIncludeEvents(boolean includeEvents) {
        this.includeEvents = includeEvents;
    }


    /**
     * A pending long press is reported here, once, then cleared. When idle, primary is redrawn and
     * copied each frame; while animating, each frame advances by elapsed time and invalidates
     * again until updateAnimations ends the slide.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        if (longPressed) {

            int x = longX;
            int y = longY;
            if (listener != null && x >= 0 && y >= 0) {
                chosenYear = drawData[x][y].getYear();
                chosenMonth = drawData[x][y].getMonth();
                chosenDate = drawData[x][y].getDate();
                endSelection = chosenYear * 10000 + chosenMonth * 100 + chosenDate;
                if (selected) listener.endSelection(chosenYear, chosenMonth, chosenDate);
                listener.newDate(chosenYear, chosenMonth, chosenDate);
                listener.newDate(drawData[x][y].getYear(), drawData[x][y].getMonth(), drawData[x][y].getDate());
                listener.longPress(drawData[x][y].getYear(), drawData[x][y].getMonth(), drawData[x][y].getDate());
            }
            longPressed = false;
        }

        if (!animating) {
            myDraw(primaryCanvas);
            if (primary != null) canvas.drawBitmap(primary, 0, 0, bitmapPaint);
        }
        // animating
        else {
            // A 16 ms frame gives 0.016 s, which at 2625 px per second moves the slide 42 px.
            updateAnimations(canvas, (System.currentTimeMillis() - time) / 1000f);
            time = System.currentTimeMillis();
            invalidate();
        }
    }


    /**
     * Left draws the old month over the new one and slides it off leftwards; right slides the new
     * month in from the left over the old one. Vertical slides move both bitmaps together, and
     * when the new month's edge row holds days of a neighbouring month they stop one old row short
     * so that shared row lines up. For example, a 1000 px slide with 200 px rows ends at 800.
     */
    private void updateAnimations(Canvas canvas, float time) {
        stage += animSpeed * time;
        // left
        if (animDirection == 1) {
            if (stage > fullWidth) {
                stage = fullWidth;
                animating = false;
            }
            if (primary != null) canvas.drawBitmap(primary, 0, 0, bitmapPaint);
            if (secondary != null) canvas.drawBitmap(secondary, -stage, 0, bitmapPaint);

        }
        // right
        if (animDirection == 2) {
            if (stage > fullWidth) {
                stage = fullWidth;
                animating = false;
            }
            if (secondary != null) canvas.drawBitmap(secondary, 0, 0, bitmapPaint);
            if (primary != null)
                canvas.drawBitmap(primary, stage - fullWidth, 0, bitmapPaint);
        }
        // up
        if (animDirection == 3) {
            // prevBlockHeight is the old month's row height, saved by resize during setData.
            float fontSwap =
                    topRowFull ? 0 : prevBlockHeight;
            if (stage > fullHeight - fontSwap) {
                stage = fullHeight - fontSwap;
                animating = false;
            }
            if (secondary != null) canvas.drawBitmap(secondary, 0, -stage, bitmapPaint);
            if (primary != null)
                canvas.drawBitmap(primary, 0, -stage + fullHeight - fontSwap, bitmapPaint);
        }
        // down
        if (animDirection == 4) {
            float fontSwap =
                    bottomRowFull ? 0 : prevBlockHeight;

            if (stage > fullHeight - fontSwap) {
                stage = fullHeight - fontSwap;
                animating = false;
            }
            if (secondary != null) canvas.drawBitmap(secondary, 0, stage, bitmapPaint);
            if (primary != null) {
                animSourceRect.set(0, 0, (int) fullWidth, (int) fullHeight);
                animDestRect.set(animSourceRect);
                animDestRect.offset(0, (int) (stage - fullHeight + fontSwap));
                canvas.drawBitmap(primary, animSourceRect, animDestRect, bitmapPaint);
            }
        }

    }

    /**
     * Snapshots the current state into secondary so a following month change has something to
     * slide away.
     */
    public void lockCanvas() {
        myDraw(secondaryCanvas);
    }

    /**
     * Each visible cell is painted in layers: grid border, event bars, second then first label,
     * date with holiday highlight, time adjustment, today, chosen and selected borders, pay
     * symbol, selection shade, comment icon, the border again, and a dim overlay for days of other
     * months. Only the month's rows are drawn.
     */
    private void myDraw(Canvas canvas) {
        if (canvas == null) return;

        // Label fonts are reset here because computing label scales changes the label paint's
        // size.
        labelTextPaint.setTextSize(factor == 1 ? maxLabelTextSize : labelTextSize);
        labelLightTextPaint.setTextSize(factor == 1 ? maxLabelTextSize : labelTextSize);
        fontOffset = getFontOffset(labelTextPaint);
        canvas.drawColor(backgroundColour);

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < 7; x++) {

                int yearMonthDate = drawData[x][y].getYearMonthDate();

                float xCoord = x * blockWidth;
                float rightPos = xCoord + blockWidth;
                // Cell edges within 3 px of the view edge snap to it, so rounding leaves no gap;
                // with width 1081 the last cell ends at 1080 and snaps to 1081.
                rightPos = fullWidth - rightPos < 3 ? fullWidth : rightPos;
                float yCoord = y * blockHeight;
                float bottomPos = yCoord + blockHeight;
                bottomPos = fullHeight - bottomPos < 3 ? fullHeight : bottomPos;

                // days outside the displayed month are hidden unless showNextPrev is set
                boolean drawItem = showNextPrev || drawData[x][y].getMonth() == displayedMonth;

                if (!drawItem) {
                    canvas.drawRect(xCoord, yCoord, rightPos, bottomPos, hideNextPrevPaint);

                } else {

                    if (showNextPrev || drawData[x][y].getMonth() == displayedMonth)
                        canvas.drawRect(xCoord, yCoord, rightPos, bottomPos, border);
                    if (showLabels)
                        drawEvents(canvas, drawData[x][y], xCoord, yCoord, rightPos, bottomPos);
                    // A cell without labels draws its date in the plain label text colour, not in
                    // the previous cell's.
                    labelData = null;
                    if (!singleCalendar) {

                        // The second label fills the lower area, or without labels the lower half
                        // of the cell.
                        labelData = labelHolder2.findLabelById(drawData[x][y].getLabel2Id());
                        if (labelData != null) {
                            labelPaint.setColor(labelData.getColour());
                            rect.set(xCoord + labelMarginSide, yCoord + secondLabelMarginTop, rightPos - labelMarginSide, bottomPos - secondLabelMarginBottom);
                            if (showLabels)
                                canvas.drawRoundRect(rect, labelCornerRadius, labelCornerRadius,
                                        labelPaint);
                            else
                                canvas.drawRect(xCoord, (yCoord + bottomPos) / 2, rightPos, bottomPos,
                                        labelPaint);
                            float scale = getLabelXScaleFromStore(drawData[x][y].getLabel2Id(), false);
                            labelTextPaint.setTextScaleX(scale);
                            labelLightTextPaint.setTextScaleX(scale);
                            Paint paint = labelTextPaint;

                            if (showLabels) {
                                paint = labelData.isLightText() ? labelLightTextPaint : labelTextPaint;
                                canvas.drawText(labelData.getLabel(), (xCoord + rightPos) / 2,
                                        ((yCoord + secondLabelMarginTop + bottomPos - secondLabelMarginBottom) / 2) - fontOffset,
                                        paint);
                            }
                        }
                    }

                    // rect also serves as the selection shade area further down, so it is set here
                    // even when the cell has no first label.
                    rect.set(xCoord + labelMarginSide, yCoord + labelMarginTop, rightPos - labelMarginSide, bottomPos - labelMarginBottom);

                    if (drawData[x][y].getLabelId() > 0) {
                        labelData = labelHolder.findLabelById(drawData[x][y].getLabelId());
                        if (labelData != null) {
                            labelPaint.setColor(labelData.getColour());
                            if (showLabels)
                                canvas.drawRoundRect(rect, labelCornerRadius, labelCornerRadius, labelPaint);
                            else if (singleCalendar)
                                canvas.drawRect(xCoord, yCoord, rightPos, bottomPos, labelPaint);
                            else
                                canvas.drawRect(xCoord, yCoord, rightPos, (yCoord + bottomPos) / 2, labelPaint);

                            float scale = getLabelXScaleFromStore(drawData[x][y].getLabelId(), true);

                            labelTextPaint.setTextScaleX(scale);
                            labelLightTextPaint.setTextScaleX(scale);

                            Paint paint = labelTextPaint;
                            if (showLabels) {
                                paint = labelData.isLightText() ? labelLightTextPaint : labelTextPaint;
                                canvas.drawText(labelData.getLabel(), (xCoord + rightPos) / 2,
                                        ((yCoord + labelMarginTop + bottomPos - labelMarginBottom) / 2) - fontOffset,
                                        paint);

                            }

                        }
                    }

                    String drawText = "" + drawData[x][y].getDate();
                    holText = drawText;

                    int labelWidth, labelHeight;
                    // Text bounds are measured with the same paint that will draw the date; they
                    // size the holiday box and place the time adjustment after the date.
                    if (showLabels) {
                        dateText.getTextBounds(drawText, 0, drawText.length(), bounds);
                    }
                    else if (drawData[x][y].hasEvent() && classicView) {
                        bigCentreDataText.getTextBounds(holText, 0, holText.length(), bounds);
                    }
                    else {
                        centreDateText.getTextBounds(holText, 0, holText.length(), bounds);
                    }
                    labelWidth = bounds.width();
                    labelHeight = bounds.height();
                    int labelRight = bounds.right;
                    // Without labels the event bars go after the label fill so it does not cover
                    // them.
                    if (!showLabels)
                        drawEvents(canvas, drawData[x][y], xCoord, yCoord, rightPos, bottomPos);
                    // holiday (box color)
                    if (drawData[x][y].isHoliday()) {
                        if (showLabels) {
                            // The holiday box sits behind the top-left date, starting one text
                            // height plus margin above the baseline, but never above the cell top.
                            float top = (yCoord - dateTextOffset - labelHeight - holDateMargin / factor);
                            if (top < yCoord) top = yCoord;

                            canvas.drawRect(xCoord + borderWidth - holDateMargin , top,
                                    xCoord + borderWidth + labelRight + holDateMargin, (yCoord - dateTextOffset + holDateMargin  / factor),
                                    publicHolidayHighlight);

                            canvas.drawText(holText, xCoord + borderWidth,
                                    yCoord - dateTextOffset, holDateText);
                        }
                        else {
                            float center = (xCoord + rightPos) / 2;
                            float centerV = (yCoord + bottomPos) / 2;

                            canvas.drawRect(center - labelWidth / 2 - (float)holDateMargin, centerV - labelHeight / 2 - holDateMargin,
                                    center + labelWidth / 2 + (float)holDateMargin, centerV + labelHeight / 2 + holDateMargin,
                                    publicHolidayHighlight);
                            // The shared centre paint takes the holiday text colour only for this
                            // call and gets the normal date colour back afterwards.
                            centreDateText.setColor(calendarColour.getPublicHolidayText());
                            Paint paint;
                            float fontOffset = getFontOffset(centreDateText);
                            if (drawData[x][y].hasEvent() && classicView && includeEvents) {
                                paint = bigCentreDataText;
                                fontOffset = getFontOffset(bigCentreDataText);
                            } else {
                                paint = centreDateText;
                            }

                            canvas.drawText(holText, center, centerV - fontOffset, paint);
                            centreDateText.setColor(calendarColour.getDateText());
                        }
                    } else {
                        if (showLabels)
                            canvas.drawText("" + drawData[x][y].getDate(), xCoord + borderWidth,
                                    yCoord - dateTextOffset, dateText);
                        else {
                            Paint paint;
                            float fontOffset = getFontOffset(centreDateText);
                            if (drawData[x][y].hasEvent() && classicView && includeEvents) {
                                paint = bigCentreDataText;
                                fontOffset = getFontOffset(bigCentreDataText);
                            } else {
                                paint = centreDateText;
                                CalendarColour calendarColour = CalendarColour.getColourHolder();
                                // labelData was reset for this cell, so the light or dark date
                                // colour follows whichever label the cell drew last, or the plain
                                // label text colour when it has none.
                                int colour = labelData != null && labelData.isLightText() ? calendarColour.getLightLabelText() : calendarColour.getLabelText();
                                centreDateText.setColor(colour);
                            }
                            canvas.drawText("" + drawData[x][y].getDate(), (xCoord + rightPos) / 2,
                                    (yCoord + bottomPos) / 2 - fontOffset, paint);

                        }
                    }

                    String adjustTime = drawData[x][y].getMinutesAdjust();

                    // Time adjustments appear only with showTimes on; with labels they go right of
                    // the date, otherwise in the top-left corner.
                    if (adjustTime != null && fullDisplay && (showNextPrev || drawData[x][y].getMonth() == displayedMonth)) {
                        if (showTimes) {
                            if (showLabels) {
                                canvas.drawText(adjustTime, xCoord + borderWidth + labelWidth + holDateMargin + borderWidth,
                                        yCoord - dateTextOffset, hoursText);
                            } else {
                                canvas.drawText(adjustTime, xCoord + borderWidth,
                                        yCoord - hoursText.ascent(), hoursText);
                            }
                        }
                    }


                    // Borders draw in the order today, chosen, selected, so the selection anchor's
                    // border is on top.
                    if (fullDisplay && (showNextPrev || drawData[x][y].getMonth() == displayedMonth)) {
                        if (drawData[x][y].getYear() == nowYear && drawData[x][y].getMonth() == nowMonth
                                && drawData[x][y].getDate() == nowDate) {
                            drawDateBorder(canvas, xCoord, yCoord, rightPos, bottomPos, todayPaint);

                        }
                        if (drawData[x][y].getYear() == chosenYear && drawData[x][y].getMonth() == chosenMonth
                                && drawData[x][y].getDate() == chosenDate) {
                            drawDateBorder(canvas, xCoord, yCoord, rightPos, bottomPos, chosenPaint);

                        }

                        if (drawData[x][y].getYear() == selectedYear && drawData[x][y].getMonth() == selectedMonth
                                && drawData[x][y].getDate() == selectedDate) {
                            drawDateBorder(canvas, xCoord, yCoord, rightPos, bottomPos, selectedPaint);

                        }
                    }

                    if (fullDisplay && (showNextPrev || drawData[x][y].getMonth() == displayedMonth) && drawData[x][y].isPayday()) {
                        canvas.drawText("" + payDaySymbol, (xCoord + rightPos) / 2, (yCoord + bottomPos) / 2 - getFontOffset(payPaint), payPaint);

                    }

                    if (fullDisplay && (showNextPrev || drawData[x][y].getMonth() == displayedMonth))
                        if (selected && (yearMonthDate >= startSelection && yearMonthDate <= endSelection)) {
                            rect.set(rect.left + selectedOffset, rect.top + selectedOffset, rect.right - selectedOffset, rect.bottom - selectedOffset);
                            if (showLabels) {
                                canvas.drawRoundRect(rect, labelCornerRadius, labelCornerRadius, alpha);
                            } else if (singleCalendar) {
                                canvas.drawRect(xCoord + selectedOffset,
                                        yCoord + selectedOffset,
                                        rightPos - selectedOffset,
                                        bottomPos - selectedOffset,
                                        alpha);
                            } else {
                                canvas.drawRect(xCoord + selectedOffset,
                                        yCoord + selectedOffset,
                                        rightPos - selectedOffset,
                                        (yCoord + bottomPos) / 2 - selectedOffset,
                                        alpha);
                            }
                        }

                    // The comment icon marks event days only in classic view with labels shown;
                    // without labels classic view uses the large date font instead.
                    if (classicView && includeEvents && (drawData[x][y].hasEvent())) {
                        if (showLabels) {
                            commentDst.set((int) xCoord + commentLeftInset,
                                    (int) yCoord + commentTopInset, (int) (xCoord + commentLeftInset + commentWidth),
                                    (int) (yCoord + commentTopInset + commentHeight));
                            canvas.drawBitmap(commentImage, commentSrc, commentDst, bitmapPaint);
                        }
                    }

                    // draw border again over the cell

                    if (showNextPrev || drawData[x][y].getMonth() == displayedMonth)
                        canvas.drawRect(xCoord, yCoord, rightPos, bottomPos, border);
                    if (drawData[x][y].getMonth() != displayedMonth) {
                        if (showNextPrev)
                            canvas.drawRect(xCoord, yCoord, rightPos, bottomPos, alpha);
                        else
                            canvas.drawRect(xCoord, yCoord, rightPos, bottomPos, hideNextPrevPaint);

                    }
                }

            }
        }
        // Outer frame drawn last, one pixel inside the bitmap edge.
        canvas.drawRect(0, 0, fullWidth - 1, fullHeight - 1, border);
    }

    /**
     * Event bars run along the top of the cell, each an equal share of its width, 150 px shared by
     * 3 events gives 50 px each, and calview_event_height divided by factor tall. In classic view
     * events known to the holder draw no bar.
     */
    private void drawEvents(Canvas canvas, CalendarData cd,
                            float xCoord, float yCoord, float rightPos, float bottomPos) {
        if (includeEvents && cd.hasEvent()) {
            idList = cd.getList();
            float eventHeight = getResources().getDimension(R.dimen.calview_event_height) / factor;
            for (int i = 0; i < idList.size(); i++) {
                float eventWidth = (rightPos - xCoord) / (float) idList.size();
                if (eventHolder.get(idList.get(i)) != null && classicView) {
                    continue;
                }
                if (eventHolder.get(idList.get(i)) != null) {
                    eventPaint.setColor(eventHolder.get(idList.get(i)).getColour());
                    eventPaint.setAlpha(255);
                    canvas.drawRect(xCoord + i * eventWidth, yCoord, xCoord + eventWidth *
                            (i + 1), yCoord + eventHeight, eventPaint);

                }
            }
        }

    }

    /**
     * Inset by half the stroke width so the whole stroke stays inside the cell.
     */
    private void drawDateBorder(Canvas canvas, float xCoord, float yCoord,
                                float rightPos, float bottomPos, Paint chosenPaint) {
        float border = borderWidth / 2;

        canvas.drawRect(xCoord + border, yCoord + border, rightPos - border, bottomPos - border,
                chosenPaint);
    }

    /**
     * True while a range selection is active, from anchoring until a cancel.
     */
    boolean selected;

    /**
     * Moves the chosen date without listener calls or a redraw.
     */
    public void selectDate(int year, int month, int day) {
        chosenYear = year;
        chosenMonth = month;
        chosenDate = day;
    }

    /**
     * Clears the anchor and tells the listener; no redraw is scheduled here.
     */
    public void cancelSelection() {
        selected = false;
        selectedYear = -1;
        selectedMonth = -1;
        selectedDate = -1;
        if (listener != null) listener.cancelSelection();
    }

    /**
     * All dates passed to the listener use zero-based months, matching drawData.
     */
    public static interface CalendarEventListener {

        public void swipe(boolean left);

        public void verticalSwipe(boolean direction);

        public void calendarReady();

        public void startSelection(int year, int month, int day);

        public void endSelection(int year, int month, int day);

        public void newDate(int year, int month, int day);

        public void longPress(int year, int month, int day);

        public void cancelSelection();

    }

    /**
     * Drops the view's references to its bitmaps.
     */
    public void releaseResources() {
        primary = null;
        secondary = null;
        commentImage = null;
    }

    /**
     * Holds whatever myDraw last rendered into primary.
     */
    public Bitmap getBitmap() {
        return primary;
    }

    /**
     * Acts like tapping a different date: moves the chosen date, extends an active range to it,
     * and notifies the listener, but schedules no redraw.
     */
    public void setManualDate(int year, int month, int day) {
        chosenYear = year;
        chosenMonth = month;
        chosenDate = day;
        if (selected) endSelection = chosenYear * 10000 + chosenMonth * 100 + chosenDate;
        if (listener != null) {
            if (selected) listener.endSelection(chosenYear, chosenMonth, chosenDate);
            listener.newDate(chosenYear, chosenMonth, chosenDate);
        }
    }

    public void setShowTimes(boolean showTimes) {
        this.showTimes = showTimes;
        invalidate();
    }

    /**
     * Switching between one and two labels changes font caps, corner radius and margins, so all
     * sizes are recomputed.
     */
    public void setSingle(boolean single) {
        singleCalendar = single;
        calculateSizes();
        invalidate();
    }

    private String stripEmoji(String input) {
        return input;
    }
}
