/*
 * Lays out one month as a grid of seven columns and four to six week rows, fills each cell from
 * shared event, label and date-info holders, and paints the grid into an off-screen bitmap that
 * onDraw copies to the screen or slides during month-change animations. setData walks a
 * GregorianCalendar across 42 cells to fill drawData and to set rows, topRowFull and
 * bottomRowFull. onSizeChanged and calculateSizes derive block, text and label sizes from the view
 * size, and myDraw paints every visible cell onto whichever canvas it is given. Touches become
 * chosen dates, range selections, swipes or, through a timer thread that posts back to the UI
 * thread, long presses that onDraw reports to the listener. For an animation, setCalendar first
 * draws the old data into secondary and the new month into primary, and animateCalendar then lets
 * onDraw move the two bitmaps until the stage reaches its limit.
 */
package com.jaldalor.shiftcal.views;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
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

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class CalendarViewO extends View{

	/**
	 * Largest height ever passed to onSizeChanged; the font factor is this divided by the current
	 * height.
	 */
	public int maxHeight = 0;
	/**
	 * Smallest positive value of the new or old height seen in onSizeChanged; the first call,
	 * whose old height is 0, leaves it unchanged.
	 */
	public int minHeight = 0;
	/** Listener object for events on the calendar  */
	CalendarEventListener listener; 

	/**
	 * commentSrc covers the whole comment image and is set once in init; commentDst is recomputed
	 * for each cell that shows the icon.
	 */
	Rect commentSrc = new Rect();
	Rect commentDst = new Rect();

	/**
	 * When true, a day with events shows the comment icon (labels shown) or its date in
	 * bigCentreDataText (labels hidden), and drawEvents draws no bars.
	 */
	boolean classicView = false;
	/** Stores whether to draw next month and previous month or grey them out */
	boolean showNextPrev = true;

	/** Whether to draw or hide interactive aspects */
	boolean fullDisplay = true;

	/**
	 * When false, drawEvents draws nothing and the classic-view event styling is off as well.
	 */
	boolean includeEvents = true;

	// UI
	char payDaySymbol = '\u20ac';

	/** Colours used to draw the calendar */
	CalendarColour calendarColour;
	
	/** The height of each calendar day block */
	float blockHeight;
	/**
	 * blockHeight from before the latest resize; the vertical animations use it as the height of
	 * the week row shared by the old and new month.
	 */
	float prevBlockHeight;
	
	/** The width of each day block */
	float blockWidth;
	/** The padding around filled in date block */
	float halfPadding;

	float fullHeight; //The total available height
	float fullWidth; //The  total available width


	/**
	 * Ascent of dateText, which is negative, so topLine - dateTextOffset puts the date baseline
	 * one ascent below the top of the cell.
	 */
	float dateTextOffset;

	float standardBlockHeight; //Height when there are five rows in calendar
	/**
	 * Only ever grows, so padding, the pay symbol size and the label text sizes derived from it do
	 * not shrink when the view gets shorter.
	 */
	float constantStandardBlockHeight; //Largest standard block height seen so far

	/**
	 * Size and offsets of the comment icon inside a cell, recomputed in resize.
	 */
	int commentHeight;
	int commentWidth;
	int commentTopInset;
	int commentLeftInset;

	/**
	 * Today's date, read once in init; the today border compares each cell against it.
	 */
	int nowDate;
	int nowMonth;
	int nowYear;

	/**
	 * Overwritten in calculateSizes with half the calendar_selector dimension; it is the extra
	 * margin around a highlighted holiday date.
	 */
	float holDateMargin = 3;

	/**
	 * Reused to measure the date text of each cell.
	 */
	Rect bounds = new Rect();

	Context context;

	Paint labelTextPaint;
	Paint labelLightTextPaint;
	Paint labelPaint;
	Paint todayPaint;
	Paint chosenPaint;
	Paint selectedPaint;
	Paint dateText;
	Paint holDateText;
	Paint hoursText;
	Paint publicHolidayHighlight;
	
	/** Font size to write calendar date number */
	Paint centreDateText;

	/** Large font, used for days with events in classic view */
	Paint bigCentreDataText;
	/**
	 * Translucent black fill, used over the selected range and over days of other months when they
	 * are shown.
	 */
	Paint alpha;
	Paint eventPaint;
    Paint border;
    Paint payPaint = new Paint();
    /**
     * Solid fill that covers days of other months when showNextPrev is false.
     */
    Paint hideNextPrevPaint = new Paint();
    

	/**
	 * Scratch calendar reused by setData and updateWeekNumberView; each call overwrites its state.
	 */
	GregorianCalendar workCalendar;
	Calendar calendar;
	
	Bitmap commentImage;
	/**
	 * Points at the event list of the cell that drawEvents is currently drawing.
	 */
	ArrayList<EventId> idList = new ArrayList<EventId>();

	EventHolder eventHolder;
	LabelHolder labelHolder;
	/**
	 * Holder for the second label of a day, read only when singleCalendar is false.
	 */
	LabelHolder labelHolder2;
	DateInfo dateInfo;
	DateInfoHolder dateInfoHolder;
	
	boolean ready = false; 
	/**
	 * Set by setData: bottomRowFull when the month's last day falls in the seventh column,
	 * topRowFull when the first cell is the 1st, which happens when the month starts in column 0.
	 */
	boolean bottomRowFull = false;
	boolean topRowFull = false;

	/**
	 * Starts at 10 and is replaced by the calendar_selector dimension in calculateSizes.
	 */
	int borderWidth = 10;
	float labelHeight;
	float labelCornerRadius;
	float padding;

	/**
	 * Pixel insets of the first and second label rectangles from the top and bottom of a cell,
	 * recomputed in resize.
	 */
	int labelMarginTop, labelMarginBottom;
	int secondLabelMarginTop, secondLabelMarginBottom;
	
	float selectedOffset;
	
	String holText;
	
	/**
	 * Timer thread used to detect long presses
	 */
	CountThread thread;

	/**
	 * Label text size at factor 1; labelTextSize holds the reduced size used when the factor
	 * differs from 1, set in getLabelXScaleForFactor.
	 */
	float maxLabelTextSize = 20;
	float labelTextSize = 20;



	/**
	 * Shared scratch reference; within one cell of myDraw it ends up as the last label found,
	 * which sets the centred date colour.
	 */
	LabelData labelData = new LabelData();

	/**
	 * Cell of a pending long press, written by CountThread and read and cleared by onDraw.
	 */
	int longX=-1;
	int longY=-1;
	boolean longPressed = false;

    /**
     * animDirection is 1 to 4 as handled in updateAnimations, animSpeed is in pixels per second,
     * stage is the distance moved so far, and time is the timestamp of the previous frame in
     * milliseconds.
     */
    int animDirection = 0;
    float animSpeed = 0;
    float stage = 0;
    boolean animating = false;
    long time;
    /**
     * Half of ascent plus descent; subtracting it from a centre y places the text's vertical
     * middle on that y.
     */
    float fontOffset;

    //Bitmaps to support animations
    Bitmap primary;
    /**
     * Off-screen buffers: primary holds the newest drawing and secondary holds what was drawn
     * before a data change.
     */
    Bitmap secondary;

    Canvas primaryCanvas;
    Canvas secondaryCanvas;

    Paint bitmapPaint;

    int backgroundColour = Color.WHITE;

    /**
     * Drag distance needed for a swipe; calculateSizes sets it to a third of the width and height.
     */
    float scrollSpecX = 200;
	float scrollSpecY = 200;

	//Calendar animations
	Rect animSourceRect = new Rect();
	Rect animDestRect = new Rect();

	/** Scale factor for fonts */
	float factor = 1;
	/**
	 * When false, each cell shows two stacked labels and smaller label and date text.
	 */
	boolean singleCalendar = true;
	boolean showLabels = true;
	boolean showTimes;
	
	/**
	 * Sleeps 750 ms after a press and then, on the UI thread, records the pressed cell as a long
	 * press unless stopThread has been called.
	 */
	public class CountThread extends Thread{
		/**
		 * Cleared by stopThread and checked on the UI thread before the long press is recorded.
		 */
		boolean running;
		@Override
		public void run() {
			running=true;
			try {
				sleep(750);
				// The rest runs on the UI thread, so it never interleaves with touch handling
				// there, and a release handled first stops it.
				CalendarViewO.this.post(new Runnable() {
					@Override
					public void run() {
						// stopTiming only clears this flag. A thread that is already asleep still
						// wakes after 750 ms, and the flag is checked before a long press is
						// reported.
						if (!running)
							return;
						longPressed=true;
						longX = pressedX;
						// The cell that was under the finger is recorded here, and the listener
						// calls are left to onDraw.
						longY = pressedY;
							
						// A synthetic cancel is dispatched to this view so onTouchEvent clears
						// pressedX and pressedY; the finger's later ACTION_UP then no longer
						// matches the pressed cell and is not taken as a tap.
						MotionEvent m = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
						CalendarViewO.this.dispatchTouchEvent(m);
						// Schedules onDraw, which passes the recorded long press to the listener.
						CalendarViewO.this.postInvalidate();
					}
				});
			} catch (InterruptedException e) {

			}
		}

		synchronized void stopThread(){
			running = false;
		}

	}

	/**
	 * A Calendar day-of-week constant; setData shifts the grid so that this day is column 0.
	 */
	int calendarFirstDay = Calendar.MONDAY;

	/**
	 * Each constructor ends in init, which builds paints, loads the comment image and fetches the
	 * shared holders.
	 */
	public CalendarViewO(Context context) {
		super(context);
		init(context);
	}

	public CalendarViewO(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CalendarViewO(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void setCalendarEventListener(
			CalendarEventListener calendarEventListener) {
		listener = calendarEventListener;
	}
	
    /**
     * Rebuilds both label scale maps from scratch: for each label of each holder it stores the x
     * scale at factor 1 and at aFactor, keyed by label id, and getLabelXScaleFromStore later picks
     * one of the two by the current factor. Computing the scales changes labelTextPaint's size and
     * scale, which myDraw sets again before drawing.
     */
    public void calculateLabelTextXScales(float aFactor){
    	
        
    	labelDrawDataMap.clear();
        LabelData labelData;
        LabelDrawData aLabelDrawData;
        int id;
      
        // Null entries in a holder are skipped and get no map entry, so their lookup falls back to
        // a scale of 1.
        int labelCount=labelHolder.getCount();
        for(int i=0;i<labelCount;i++){
            labelData=labelHolder.getLabel(i);
            if(labelData!=null){
                id=labelData.getId();
                float normal = getLabelXScale(labelData.getLabel(), 1);
                float scaled = getLabelXScale(labelData.getLabel(), aFactor);
                aLabelDrawData = new LabelDrawData(normal, scaled);
                labelDrawDataMap.put(id,aLabelDrawData);
            }
        }
        
        labelDrawDataMap2.clear();
        labelCount=labelHolder2.getCount();
        for(int i=0;i<labelCount;i++){
            labelData = labelHolder2.getLabel(i);
            if(labelData != null){
                id=labelData.getId();
                float normal = getLabelXScale(labelData.getLabel(), 1);
                float scaled = getLabelXScale(labelData.getLabel(), aFactor);
                aLabelDrawData = new LabelDrawData(normal, scaled);
                labelDrawDataMap2.put(id, aLabelDrawData);
            }
        }
        
    }
    
	/**
	 * Must run before any layout or drawing, because every paint, the comment image and the 42
	 * cells of drawData are created here.
	 */
	private void init(Context context){

		calendarColour = CalendarColour.getColourHolder();
		AssetManager assetManager = context.getAssets();
		InputStream is=null;
		try {
			is = assetManager.open("comments.png");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		commentImage = BitmapFactory.decodeStream(is);
		// The source rectangle is the whole image, so it is scaled into commentDst when drawn.
		commentSrc.set(0, 0, commentImage.getWidth(), commentImage.getHeight());
		labelHolder = LabelHolder.getHolder();
		labelHolder2 = LabelHolder.getHolder2();
		eventHolder = EventHolder.getHolder();
		dateInfoHolder = DateInfoHolder.getHolder();
		dateInfo = new DateInfo();

		labelTextPaint = new Paint();
		labelTextPaint.setColor(Color.BLACK);
		labelTextPaint.setTextAlign(Align.CENTER);
		labelTextPaint.setAntiAlias(true);

		labelLightTextPaint = new Paint();
		labelLightTextPaint.setColor(Color.WHITE);
		labelLightTextPaint.setTextAlign(Align.CENTER);
		labelLightTextPaint.setAntiAlias(true);

		labelPaint = new Paint();
		labelPaint.setStyle(Style.FILL_AND_STROKE);
		labelPaint.setColor(Color.GREEN);
		labelPaint.setAntiAlias(true);

		this.context=context;

		// Today is taken from the default Calendar once; the today border does not move if the
		// view lives past midnight.
		calendar=Calendar.getInstance();
		nowYear = calendar.get(Calendar.YEAR);
		nowMonth=calendar.get(Calendar.MONTH);
		nowDate=calendar.get(Calendar.DATE);

		workCalendar = new GregorianCalendar();

		border = new Paint();
		border.setStyle(Style.STROKE);
		border.setColor(Color.BLACK);



		chosenPaint = new Paint();
		chosenPaint.setStyle(Style.STROKE);
		chosenPaint.setColor(Color.argb(255, 255, 180, 0));
		chosenPaint.setStrokeWidth(borderWidth);

		selectedPaint = new Paint();
		selectedPaint.setStyle(Style.STROKE);
		selectedPaint.setColor(Color.argb(255, 255, 0, 0));
		selectedPaint.setStrokeWidth(borderWidth);

		todayPaint = new Paint();
		todayPaint.setStyle(Style.STROKE);
		todayPaint.setColor(Color.GRAY);
		todayPaint.setAlpha(180);
		todayPaint.setStrokeWidth(borderWidth);

		bitmapPaint = new Paint();

		alpha = new Paint();
		alpha.setAntiAlias(true);
		alpha.setStyle(Style.FILL_AND_STROKE);
		alpha.setColor(Color.argb(100, 0, 0, 0));

		eventPaint = new Paint();
		eventPaint.setStyle(Style.FILL_AND_STROKE);
		eventPaint.setColor(Color.argb(180, 0, 100, 255));

		dateText = new Paint();
		dateText.setTextAlign(Align.LEFT);
		dateText.setColor(Color.BLACK);
		dateText.setAntiAlias(true);

		centreDateText = new Paint();
		centreDateText.setTextAlign(Align.CENTER);
		centreDateText.setColor(Color.BLACK);
		centreDateText.setAntiAlias(true);
		centreDateText.setTextSize(20);

		bigCentreDataText = new Paint();
		bigCentreDataText.setTextAlign(Align.CENTER);
		bigCentreDataText.setColor(Color.rgb(200, 200, 200));
		bigCentreDataText.setFakeBoldText(true);
		bigCentreDataText.setAntiAlias(true);
		bigCentreDataText.setTextSize(20);

		underLinePaint = new Paint();
		underLinePaint.setColor(Color.BLACK);
		underLinePaint.setStrokeWidth(3);

		publicHolidayHighlight = new Paint();
		publicHolidayHighlight.setTextAlign(Align.LEFT);
		publicHolidayHighlight.setColor(Color.BLACK);
		publicHolidayHighlight.setAntiAlias(true);

		hoursText = new Paint();
		hoursText.setTextAlign(Align.LEFT);
		hoursText.setColor(Color.DKGRAY);
		hoursText.setAntiAlias(true);

		holDateText = new Paint();
		holDateText.setTextAlign(Align.LEFT);
		holDateText.setColor(Color.WHITE);
		holDateText.setAntiAlias(true);

		hideNextPrevPaint.setColor(Color.DKGRAY);
		hideNextPrevPaint.setStyle(Style.FILL_AND_STROKE);

		payPaint.setAntiAlias(true);
		payPaint.setAlpha(80);
		payPaint.setTextAlign(Align.CENTER);

		// The 42 CalendarData objects are created once and reused; setData resets each one instead
		// of replacing it.
		for (int y = 0; y < 6; y++) {
			for (int x = 0; x < 7; x++) {
				drawData[x][y] = new CalendarData();
			}
		}

		rect = new RectF();
	}

	public void setCalendarColour(CalendarColour calColour){
		this.calendarColour =  calColour;
		setColours();
	}

	/**
	 * Copies the current CalendarColour into the paints and redraws; public holiday dates get
	 * their own text and highlight colours.
	 */
	public void setColours(){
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
	 * Keeps a label as wide at a reduced font as at full size. Example: maxLabelTextSize 20 and
	 * factor 2 measure width W at size 20 and scale 1, drop the size to 10, and extendFont raises
	 * the scale in 0.01 steps until the width reaches W, near 2.0. The paint is left at the
	 * reduced size and found scale, and for labelTextPaint the reduced size is stored in
	 * labelTextSize.
	 */
	private float getLabelXScaleForFactor(Paint paint, String label, float aFactor){
        
        paint.setTextSize(maxLabelTextSize);
        paint.setTextScaleX(1);
		float smallFontSize = paint.getTextSize()/aFactor;
        float desiredLabelWidth = paint.measureText(label);
        paint.setTextSize(smallFontSize);
        
        float scrollRatio=extendFont(label, paint, desiredLabelWidth);
        paint.setTextScaleX(scrollRatio);
        if(paint==labelTextPaint){
            labelTextSize=smallFontSize;
        }
        return scrollRatio;
    }
    
	/**
	 * Like getLabelXScaleForFactor but starts from the paint's current size and scale; with factor
	 * 1 the size is unchanged, the loop stops at once and the current scale comes back. Callers
	 * reset the scale to 1 first.
	 */
	private float getXScaleForFactor(Paint paint, String label, float aFactor){
        float desiredLabelWidth = paint.measureText(label);
		paint.setTextSize(paint.getTextSize()/aFactor);
        float scrollRatio=extendFont(label, paint, desiredLabelWidth);
        paint.setTextScaleX(scrollRatio);
        return scrollRatio;
    }

    /**
     * Raises the horizontal text scale by 0.01 per pass until the measured width is at least
     * desiredLabelWidth, then returns the final scale; going from 1.0 to 2.0 takes about 100
     * measurements.
     */
    private float extendFont(String label, Paint paint, float desiredLabelWidth) {
        float labelWidth;
        do{
            labelWidth = paint.measureText(label);
            if(labelWidth<desiredLabelWidth){
                increaseFont(paint);
            }
        }
        while(labelWidth<desiredLabelWidth);
        return paint.getTextScaleX();
    }
    
    private void increaseFont(Paint paint){
        float f = paint.getTextScaleX();
        paint.setTextScaleX(f+0.01f);
    }

	/**
	 * Derives every size from fullWidth and fullHeight. Example: a 701 by 501 view gives
	 * blockWidth and standardBlockHeight of 100, padding 10 and halfPadding 5 (if 100 is the
	 * largest height seen), labelHeight 60, corner radius 12, selectedOffset 3.75, centre date
	 * text 40, and swipe thresholds of about 234 by 167.
	 */
	private void calculateSizes(){
    	scrollSpecX = fullWidth/3;
    	scrollSpecY = fullHeight/3;
		blockWidth=(fullWidth-1)/7;
		standardBlockHeight=(fullHeight-1)/5;
		if(standardBlockHeight > constantStandardBlockHeight){
			constantStandardBlockHeight=standardBlockHeight;
		}
		padding=constantStandardBlockHeight/10;
		halfPadding = padding/2f;

		// The dimension is read in pixels and halved on the next line.
		holDateMargin = getResources().getDimension(R.dimen.calendar_selector);

		holDateMargin = holDateMargin/2f;
		labelHeight=standardBlockHeight*.6f;

		labelCornerRadius = labelHeight/5;
		selectedOffset = halfPadding*.75f;

		centreDateText.setTextSize(blockWidth/2.5f);

		// borderWidth is an int, so borderWidth/2 is integer division: 10 gives 5, 7 gives 3.
		float tmp = blockWidth/2.00f+borderWidth/2;
		bigCentreDataText.setTextSize(tmp);

		// The pay symbol is sized to the block height less padding, then squeezed horizontally
		// until it fits blockWidth - padding, then adjusted for the font factor.
		payPaint.setTextSize(constantStandardBlockHeight-padding);
		payPaint.setTextScaleX(getXScaleForWidth(""+payDaySymbol, payPaint, 1));

		getXScaleForFactor(payPaint, ""+payDaySymbol, factor);
		float tmp4 = blockWidth/2.5f;

		float tmp5;
		// Takes the smaller of two limits for each text size. Example with blockWidth 100 and
		// height 100: one label per day gives label text min(33.3, 40) = 33.3 and date text
		// min(28.6, 25) = 25; two labels per day give min(25, 40) = 25 and min(28.6, 20) = 20, and
		// half the corner radius.
		if(singleCalendar){
			maxLabelTextSize = constantStandardBlockHeight/3;
			if(maxLabelTextSize>tmp4){
				maxLabelTextSize=tmp4;
			}

			tmp5 = blockWidth/3.5f;
			tmp = constantStandardBlockHeight/4f;
			if(!(tmp>tmp5)){
				tmp5 = tmp;
			}
			
			dateText.setTextSize(tmp5);
			holDateText.setTextSize(tmp5);
		}
		else{
			labelCornerRadius=labelCornerRadius/2f;
			maxLabelTextSize = constantStandardBlockHeight/4;
			if(maxLabelTextSize>tmp4){
				maxLabelTextSize=tmp4;
			}

			tmp5 = blockWidth/3.5f;
			tmp = constantStandardBlockHeight/5f;

			if(!(tmp>tmp5)){
				tmp5 = tmp;
			}

			dateText.setTextSize(tmp5);
			holDateText.setTextSize(tmp5);
		}

		// Scales are reset to 1 before the factor adjustment, because getXScaleForFactor starts
		// from the paint's current scale.
		centreDateText.setTextScaleX(1);
		getXScaleForFactor(centreDateText,"28", factor);
		bigCentreDataText.setTextScaleX(1);
		getXScaleForFactor(bigCentreDataText,"28", factor);

		labelLightTextPaint.setTextSize(labelTextPaint.getTextSize());
		dateText.setTextScaleX(1);
		holDateText.setTextScaleX(1);
		getXScaleForFactor(dateText,"28", factor);
		getXScaleForFactor(holDateText,"28", factor);

		// Read after the date text is resized, so the baseline offset matches the final size.
		dateTextOffset = dateText.ascent();

		hoursText.setTextSize(blockWidth/6f);
		hoursText.setTextScaleX(1);
		getXScaleForFactor(hoursText,"+1:00", factor);

		fontOffset = getFontOffset(labelTextPaint);

		// resize needs blockWidth, labelHeight and dateText from the steps above.
		resize();

		// Stroke width of the three date borders; drawDateBorder insets each border by half of it
		// so the stroke stays inside the cell.
		borderWidth = (int)getResources().getDimension(R.dimen.calendar_selector);
		selectedPaint.setStrokeWidth(borderWidth);
		chosenPaint.setStrokeWidth(borderWidth);
		todayPaint.setStrokeWidth(borderWidth);
		
		 labelMarginSide = (int) (blockWidth/20);

		
		// Label scales are rebuilt only when the view is shorter than its tallest size and the
		// factor is larger than the last one computed. Example: heights 1000 then 500 give factor
		// 2 and a rebuild; returning to 1000 gives factor 1 and no rebuild, and lookups then use
		// the stored factor-1 scales.
		if(factor > 1 && (calculatedFactor < factor)){
	            calculateLabelTextXScales(factor);
	            calculatedFactor = factor;
	     }
		
    }

	float calculatedFactor = 0f;
	
    /**
     * Rebuilds the label scale maps for newFactor now and records it, so calculateSizes skips the
     * rebuild unless a larger factor comes later.
     */
    public void forceFactorRecalculation(float newFactor){
        calculatedFactor = newFactor;
        calculateLabelTextXScales(newFactor);
    }
    
	/**
	 * This method maintains the correct scaling of the display
	 * using a factor based on the largest height seen so far
	 * @param w
	 * @param h
	 * @param oldw
	 * @param oldh
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		// The first call has oldh 0, so y is 0 and minHeight is left unchanged.
		int y = Math.min(h, oldh);
		if(y>0){
			if(y<minHeight||minHeight==0){
				minHeight=y;
			}
		}
		if(h>maxHeight){
			maxHeight=h;
		}
		
		super.onSizeChanged(w, h, oldw, oldh);
		fullWidth=w;
		fullHeight=h;
		
		// Example: the tallest height seen is 1000 and the view is now 800, so factor is 1.25 and
		// the fonts are shrunk by that amount and stretched horizontally to keep their widths.
		if(maxHeight==fullHeight){
			factor = 1;
		}
		else{
			factor = maxHeight/(float)fullHeight;
		}
		
		calculateSizes();

		createBitmaps((int)fullWidth, (int)fullHeight);

		// calendarReady is sent once, after the first layout has sizes and bitmaps.
		if(!ready){
			ready=true;
			if(listener!=null){
				listener.calendarReady();
			}
		}
	}

	/**
	 * Measured at scale 1 and the scale restored afterwards. Example: ascent -15 and descent 5
	 * give -5, so subtracting it moves the baseline 5 pixels below the centre.
	 */
	private float getFontOffset(Paint paint){
		float x = paint.getTextScaleX();
		paint.setTextScaleX(1f);
		float tmp =  (paint.ascent()+paint.descent())/2*1f;
		paint.setTextScaleX(x);
		return tmp;
	}

	/**
	 * Creates the main layout bitmap used for drawing and animation.
	 * This is two (primary and secondary)
	 * @param width
	 * @param height
	 */
	private void createBitmaps(int width, int height){
		// A zero-sized layout creates no bitmap, so the canvases may still be null and myDraw
		// returns early for them.
		if(width==0||height==0){return;}

		// Buffers are rebuilt when they are shorter than the view or differ in width; a taller
		// existing pair is kept. Both are recycled together whenever primary is.
		if(primary!=null && (primary.getHeight()<height||(primary.getWidth()!=width))){
			primary.recycle();
			primary = null;
			secondary.recycle();
			secondary = null;
		}


		if(primary==null){
			primary = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888 );
			primaryCanvas = new Canvas(primary);
		}

		if(secondary==null){
			secondary = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888 );
			secondaryCanvas = new Canvas(secondary);
		}

	}

	/**
	 * Recomputes the per-row geometry after rows or sizes change. Example: fullHeight 501 gives
	 * blockHeight 83.3 for six rows and 100 for five. With two labels, the space under the date
	 * text is split in two, the first label above and the second below, each with a halfPadding
	 * gap.
	 */
	private void resize(){
		prevBlockHeight = blockHeight;
		
		blockHeight=(fullHeight-1)/(float)rows;

		commentLeftInset = (int) (blockWidth/1.6);
		commentTopInset = (int) (standardBlockHeight/35f);
		commentWidth = (int) (blockWidth/3);
		commentHeight = (int) (standardBlockHeight/4);

		if(singleCalendar){
			labelMarginBottom = (int) (standardBlockHeight/20f);
			// With one label per day, the label occupies the bottom labelHeight of the cell, less
			// a twentieth of the standard height below it.
			labelMarginTop = (int) (blockHeight-labelHeight);
		}
		else{
			labelMarginTop = (int) dateText.ascent();
			labelMarginTop = labelMarginTop*-1;
			labelMarginTop = (int) (labelMarginTop+halfPadding);
			labelMarginBottom = (int) ((int)(blockHeight-labelMarginTop)/2+halfPadding);
			secondLabelMarginBottom=(int) (halfPadding);
			secondLabelMarginTop = labelMarginTop+(int)(blockHeight-labelMarginTop)/2;
		}

	}
	/**
	 * Reloads the calendar data and redraws
	 */
	public void refreshData() {
		setData();
		invalidate();
	}

	public void setShowLabels(boolean aShow){
		showLabels=aShow;
	}

	public void setShowNextPrev(boolean nextprev){
		showNextPrev=nextprev;
	}

	public void setClassicView(boolean classic){
		classicView=classic;
	}
	
	public void setPayDaySymbol(char c){
		payDaySymbol=c;
	}

	public void dataChanged(int year, int month){
		displayedYear = year;
		displayedMonth = month;
		setData();
		invalidate();
	}

	/**
	 * lockCanvas draws the current data into secondary before setData switches month, so a
	 * following animateCalendar can slide the old month against the new one in primary.
	 */
	public void setCalendar(int year, int month){
		lockCanvas();
		displayedYear = year;
		displayedMonth = month;

		setData();

		myDraw(primaryCanvas);

		invalidate();
	}

    /**
     * Direction 0 is ignored. Example: a 720 by 1280 portrait view moves at (720 + 1280) / 2 *
     * 1.75 = 1750 pixels per second, so a horizontal slide of 720 pixels takes about 0.41 s.
     */
    public void animateCalendar(int direction){

        if(direction == 0){
            return;
        }
       
        boolean portrait = fullHeight>fullWidth;

        if(direction<3){
            animSpeed = fullWidth; 
            animSpeed = (float) (animSpeed * 1.5);
        }
        else{
            animSpeed = fullHeight;
            animSpeed = animSpeed * 2;
        }
       
        if(portrait){
            animSpeed = (fullWidth + fullHeight)/2;
            animSpeed = (float) (animSpeed * 1.75);
        }
       
        // primary is redrawn so the animation starts from the current data.
        myDraw(primaryCanvas);
        animDirection = direction;
        animating = true;
        stage = 0;
        time = System.currentTimeMillis();
        invalidate();
    }

    private float getXScaleForWidth(String label, Paint paint, float factor){
        return getXScaleForWidth(label, paint, blockWidth-padding, factor);
    }

    /**
     * Starts at scale factor and lowers it by 0.01 until the label fits maxWidth. A width under
     * 0.1, as before the first layout, returns 1 without measuring.
     */
    private float getXScaleForWidth(String label, Paint paint, float maxWidth, float factor) {
        if(maxWidth<0.1f){
            return 1f;
        }
        paint.setTextScaleX(factor);
        float labelWidth;
        do{
            labelWidth = paint.measureText(label);
            if(labelWidth>maxWidth){
                reduceFont(paint);
            }
        }while(labelWidth>maxWidth);

        return paint.getTextScaleX();

    }

    private void reduceFont(Paint paint){
        float f = paint.getTextScaleX();
        paint.setTextScaleX(f-0.01f);
    }

    /**
     * At factor 1 the label is drawn at maxLabelTextSize and its scale is only shrunk to fit the
     * cell; otherwise the stretched scale from getLabelXScaleForFactor is the starting point, at
     * labelTextSize, and is then shrunk to fit.
     */
    private float getLabelXScale(String label, float factorToUse){
    	float smallFont = 1;
    	if(factorToUse != 1){
    		smallFont = getLabelXScaleForFactor(labelTextPaint, label, factorToUse);
    	}
    	labelTextPaint.setTextSize(factorToUse==1?maxLabelTextSize:labelTextSize);
    	return getXScaleForWidth(label, labelTextPaint, smallFont);
    }

	/**
	 * Start date of a range selection; -1 in each field means there is none.
	 */
	int selectedYear = -1;
	int selectedMonth = -1;
	int selectedDate = -1;

	/**
	 * The date outlined with chosenPaint; it is also the end of a range when one is active.
	 */
	int chosenYear = -1;
	int chosenMonth = -1;
	int chosenDate = -1;

	/**
	 * Fills all 42 cells starting on the calendarFirstDay on or before the 1st. Example: a month
	 * starting on Wednesday (DAY_OF_WEEK 4) with Monday first (2) gives dayNumber 2, so the grid
	 * starts two days before the 1st.
	 */
	private void setData(){
		workCalendar.set(displayedYear, displayedMonth, 1, 0, 0, 0);

		int dayNumber;
		int date;
		int month;
		int year;
		int daysInCurrentMonth = workCalendar.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
		dayNumber = workCalendar.get(GregorianCalendar.DAY_OF_WEEK)-calendarFirstDay;
		if(dayNumber<0){dayNumber+=7;}

		workCalendar.add(GregorianCalendar.DAY_OF_MONTH, -dayNumber);
		bottomRowFull=false;
		topRowFull=false;


		int startDate = workCalendar.get(GregorianCalendar.DATE);
		int startMonth = workCalendar.get(GregorianCalendar.MONTH);
		int startYear = workCalendar.get(GregorianCalendar.YEAR);

		ArrayList<EventId> biglist = new ArrayList<EventId>();
		ArrayList<EventId> todayList = new ArrayList<EventId>();

		// Events are fetched from the first cell's date onward and then matched to each cell
		// below.
		eventHolder.getCalendarEvents(startYear, startMonth, startDate, biglist, !singleCalendar);
		EventId eventId;
		long startTime;
		long endTime;
		long now ;
		
		for(int i=0;i<6;i++){
			for(int j=0;j<7;j++){
				date = workCalendar.get(GregorianCalendar.DATE);
				month = workCalendar.get(GregorianCalendar.MONTH);
				year = workCalendar.get(GregorianCalendar.YEAR);
				drawData[j][i].reset();
				drawData[j][i].setYearMonthDate(year,month,date);
			
				todayList.clear();
				for(int k=0;k<biglist.size();k++){
					eventId = biglist.get(k);
					if(eventId!=null){
						// An event counts for a cell when the cell's midnight lies strictly
						// between one day before the start and the finish. Example: an event from
						// 10:00 to 18:00 on a Tuesday includes Tuesday's midnight, which is after
						// Monday 10:00 and before Tuesday 18:00, but not Wednesday's midnight.
						startTime = eventId.getStartTime()-86400000L;
						 endTime = eventId.getFinishTime();
						now = workCalendar.getTimeInMillis();
						if ((now > startTime) && (now < endTime)) {
							todayList.add(eventId);
						}
					}
				}
				
				if(todayList.size()>0){
					drawData[j][i].setList(todayList);
				}
				dateInfo = dateInfoHolder.get(year, month, date);
				if(dateInfo!=null){
					drawData[j][i].setPayday(dateInfo.isPayday());
					drawData[j][i].setHoliday(dateInfo.isHoliday());
					drawData[j][i].setLabelId(dateInfo.getLabelId());
					drawData[j][i].setLabel2Id(dateInfo.getLabel2Id());
					drawData[j][i].setMinutesAdjust(dateInfo.getMinutesAdjust());
				}
				else{
					// Days without date info get label ids of -1, which myDraw does not draw.
					drawData[j][i].setLabelId(-1);
					drawData[j][i].setLabel2Id(-1);
				}
				
				if(i==0&&j==0&&workCalendar.get(GregorianCalendar.DATE)==1){
					topRowFull=true;
				}
				// Only rows from index 3 on are checked, because an early row can hold the
				// previous month's day with the same number. The month's last day always lands in
				// row 3 or later, so rows ends at 4, 5 or 6.
				if(i>2&&workCalendar.get(GregorianCalendar.DATE)==daysInCurrentMonth){
					rows = i+1;
				}

				if(i>2&&j==6&&workCalendar.get(GregorianCalendar.DATE)==daysInCurrentMonth){
					bottomRowFull=true;
				}

				workCalendar.add(GregorianCalendar.DATE, 1);
			}
		}
		// rows may have changed, so the row height and label margins are recomputed.
		resize();

		calculateLabelTextXScales(calculatedFactor);
	}
	
	Map<Integer, LabelDrawData> labelDrawDataMap = new HashMap<Integer, LabelDrawData>();
	Map<Integer, LabelDrawData> labelDrawDataMap2 = new HashMap<Integer, LabelDrawData>();

	/**
	 * Returns the stored scale for a label id at factor 1 or the reduced one otherwise; an id
	 * missing from the map gives 1.
	 */
	private float getLabelXScaleFromStore(int labelId, boolean useFirstLabel){
		Map<Integer, LabelDrawData> mapToUse = null;
		if(useFirstLabel){
			mapToUse = labelDrawDataMap;
		}else{
			mapToUse = labelDrawDataMap2;
		}
		
		LabelDrawData d = mapToUse.get(labelId);
		if(d != null){
			if(factor==1){
				return d.getxScaleLarge();
			}
			return d.getxScaleSmall();
		}
		return 1;
	}
	
	public void updateWeekNumberView(WeekNumber w){
		if(w.getVisibility() == View.GONE){
			return;
		}
		// Picks the cell that falls on a Monday when the week starts on Saturday, Sunday or
		// Monday, and reads the week number of that date from workCalendar.
		int column = 0;
		if(calendarFirstDay==GregorianCalendar.SATURDAY){
			column = 2;
		}
		if(calendarFirstDay==GregorianCalendar.SUNDAY){
			column = 1;
		}			
		workCalendar.set(drawData[column][0].getYear(),drawData[column][0].getMonth(),drawData[column][0].getDate());
		w.setData(rows, workCalendar.get(GregorianCalendar.WEEK_OF_YEAR), workCalendar.getActualMaximum(GregorianCalendar.WEEK_OF_YEAR),dateText.getTextSize());
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(!fullDisplay){ //Make sure the other user interaction does nothing
			return true;
		}
		
		//don't show long tap if user has scrolled finger
		float x = event.getX();
		float y = event.getY();
		// The touched cell is derived from the position and clamped to columns 0 to 6 and rows 0
		// to 5.
		int x2 = (int) (x/blockWidth);
		int y2 = (int) (y/blockHeight);
		if(x2<0){
			x2=0;
		}
		if(y2<0){
			y2=0;
		}
		if(x2>6){
			x2=6;
		}
		if(y2>5){
			y2=5;
		}

		// A press records the cell and the starting point and starts the long-press timer.
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			pressedX=x2;
			pressedY=y2;
			initialX = x;
			initialY=y;
			startTiming();
			return true;
		}

		else if(event.getAction()==MotionEvent.ACTION_CANCEL){
			pressedX=-1;
			pressedY=-1;
			stopTiming();
			return false;
		}
		else if(event.getAction()==MotionEvent.ACTION_MOVE){
			if(x2!=pressedX||y2!=pressedY){
				pressedX=-1;
				pressedY=-1;
				stopTiming();
			}
			return true;
		}
		else if(event.getAction()==MotionEvent.ACTION_UP){
			stopTiming();
			if((pressedX == x2)&&(pressedY==y2)){
				pressedX=-1;
				pressedY=-1;

				int year = drawData[x2][y2].getYear();
				int month = drawData[x2][y2].getMonth();
				// Taps on days of other months are ignored while those days are hidden.
				if(!(showNextPrev||month==displayedMonth)){
					return true;
				}
				int date = drawData[x2][y2].getDate();
				int yearmonth = drawData[x2][y2].getYearMonth();
				int yearmonth2 = displayedYear*100+displayedMonth;
				
				// Tapping the start of the current range cancels the range.
				if(selectedYear==year && selectedMonth==month && selectedDate==date){
					//deselect previous selection
					selectedYear=-1;
					selectedMonth=-1;
					selectedDate=-1;
					selected=false;
					if(listener!=null){
						listener.cancelSelection();
					}
				}
				else if(chosenYear==year && chosenMonth==month && chosenDate==date){
					//second press on chosen date
					selectedYear=year;
					selectedMonth=month;
					selectedDate=date;
					selected = true;
					startSelection = year*10000+month*100+date;
					if(listener!=null){
						listener.startSelection(year, month, date);
						listener.newDate(chosenYear, chosenMonth, chosenDate);
					}
				}
				// A tap on any other date makes it the chosen date and, while a range is active,
				// the end of that range.
				if(!(chosenYear==year && chosenMonth==month && chosenDate==date)){
					chosenYear=year;
					chosenMonth=month;
					chosenDate=date;
					endSelection = year*10000+month*100+date;
					if(listener!=null){
						if(selected){
							listener.endSelection(year, month, date);
						}
						listener.newDate(chosenYear, chosenMonth, chosenDate);
					}
				}
				// The cell's getYearMonth is compared with the displayed year*100 + month; a
				// smaller value calls verticalSwipe(false) and a larger one verticalSwipe(true).
				if(yearmonth<yearmonth2){
					if(listener!=null){
						listener.verticalSwipe(false);
					}
				}
				if(yearmonth>yearmonth2){
					if(listener!=null){
						listener.verticalSwipe(true);
					}
				}

				invalidate();
				return true;
			}
			else{
				// Distances are start minus end, so a drag to the left gives a positive x5.
				// Example: on a 720-pixel-wide view a drag of more than 240 pixels to the left
				// calls swipe(true).
				float x5 = initialX-x;
				float y5 = initialY-y;
				
				if(x5>(scrollSpecX)){
					if(listener!=null){
						listener.swipe(true);
					}
					return true;
				}
				if((x5*-1)>(scrollSpecX)){
					if(listener!=null){
						listener.swipe(false);
					}
					return true;
				}
				if(y5>(scrollSpecY)){
					//swipe up
					if(listener!=null){
						listener.verticalSwipe(true);
					}
					return true;
				}
				if((y5*-1)>(scrollSpecY)){
					//swipe down
					if(listener!=null){
						listener.verticalSwipe(false);
					}
					return true;
				}
			}
		}

		// Other actions, and releases that are neither a tap nor a long enough drag, are not
		// consumed.
		return false;

	}

	private void stopTiming(){
		if(thread!=null){
			thread.stopThread();
		}
		thread = null;
	}

	/**
	 * Each press starts a new CountThread and keeps a reference to it so stopTiming can stop it.
	 */
	private void startTiming() {
		thread = new CountThread();
		thread.start();
	}

	int pressedX=-1;
	int pressedY=-1;

	float initialX=-1;
	float initialY=-1;


	/**
	 * Number of week rows drawn and used for blockHeight; setData sets it to 4, 5 or 6.
	 */
	int rows = 6;

	public interface CalendarEventListener{
		public void endSelection(int year, int month, int day);
		public void startSelection(int year, int month, int day);
		public void cancelSelection();
		public void newDate(int year, int month, int day);
		public void longPress(int year, int month, int day);
		/** flick left or right*/
		public void swipe(boolean right);
		/**flick up or down */
		public void verticalSwipe(boolean up);
		public void calendarReady();
	}

	/** The day which starts each week. For example, SUNDAY or
	 * MONDAY. 
	 * @see java.util.Calendar */
	public void setFirstDay(int day){
		calendarFirstDay=day;
	}

	public void setFullDisplay(boolean b) {
		fullDisplay = b;
	}

	/**Hide events from display*/
	public void setIncludeEvents(boolean include){
		includeEvents = include;
	}

	/**
	 * Indexed as [column][row].
	 */
	CalendarData[][] drawData = new CalendarData[7][6]; 
	Paint underLinePaint;
	int displayedYear;
	int displayedMonth;

	/**
	 * Ends of the range selection in the same encoding; myDraw shades cells whose getYearMonthDate
	 * lies between them.
	 */
	int startSelection;
	int endSelection;
	boolean selected;

	int labelMarginSide = 2;

	/**
	 * Reused for every label; after the labels it holds the first-label rectangle of the cell,
	 * from which the selection overlay is inset.
	 */
	RectF rect;

	@Override 
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// A long press is reported here on the UI thread: the pressed cell becomes the chosen
		// date, ends any active range, and the listener receives newDate and then longPress.
		if(longPressed){
			int x = longX;
			int y = longY;

			if(listener!=null){	
				if(x>=0 && y>=0){
					chosenYear = drawData[x][y].getYear();
					chosenMonth = drawData[x][y].getMonth();
					chosenDate = drawData[x][y].getDate();
					endSelection = chosenYear*10000+chosenMonth*100+chosenDate;
					if(selected){
						listener.endSelection(chosenYear, chosenMonth, chosenDate);
					}
					listener.newDate(chosenYear, chosenMonth, chosenDate);
					listener.newDate(drawData[x][y].getYear(), drawData[x][y].getMonth(), drawData[x][y].getDate());
					listener.longPress(drawData[x][y].getYear(), drawData[x][y].getMonth(), drawData[x][y].getDate());
				}
			}
			longPressed=false;
		}

		// Without an animation, primary is redrawn each frame and then copied to the screen.
		if(!animating){
			myDraw(primaryCanvas);
			if(primary != null){
				canvas.drawBitmap(primary, 0, 0, bitmapPaint);
			}
		}
		else{
			//This means we are animating!
			float timeSinceMove = (System.currentTimeMillis()-time)/1000f;

			updateAnimations(canvas, timeSinceMove);

			time=System.currentTimeMillis();
			// Keeps frames coming until updateAnimations clears animating.
			invalidate();
		}
	}

	private void updateAnimations(Canvas canvas, float timeSinceMove) {

		// Example: at 1750 pixels per second, a 16 ms frame advances the stage by 28 pixels.
		stage = stage + (animSpeed*timeSinceMove);
		if(animDirection==1){ //slide secondary off to the left
			if(stage>fullWidth){
				stage=fullWidth;
				animating=false;
			}
			if(primary!=null){
				canvas.drawBitmap(primary, 0, 0, bitmapPaint);
			}
			if(secondary!=null){
				canvas.drawBitmap(secondary, -stage, 0, bitmapPaint);
			}
		}

		if(animDirection==2){ //slide primary in from the left
			if(stage>fullWidth){
				stage=fullWidth;
				animating=false;
			}
			if(secondary!=null){
				canvas.drawBitmap(secondary, 0, 0, bitmapPaint);
			}
			if(primary!=null){
				canvas.drawBitmap(primary, stage-fullWidth, 0, bitmapPaint);
			}
		}

		// When the new month does not start in column 0, its first row is the same week as the old
		// month's last row, so primary starts one previous row height higher and the shared row
		// lines up. Example: fullHeight 600 and prevBlockHeight 100 stop the stage at 500.
		if(animDirection==3){ //slide both upwards
			float correction;
			if(topRowFull){
				correction=0;	
			}
			else{correction = prevBlockHeight; }
			
			if(stage>(fullHeight-correction)){
				stage=fullHeight-correction;
				animating=false;
			}
			if(secondary!=null){
				canvas.drawBitmap(secondary, 0, -stage, bitmapPaint);
			}

			if(primary!=null){
				canvas.drawBitmap(primary, 0, -stage+fullHeight-correction, bitmapPaint);
			}
		}

		// Mirrors the upward slide, using bottomRowFull to decide whether one row overlaps.
		if(animDirection==4){ //slide both downwards
			float correction;
			if(bottomRowFull){
				correction=0;	
			}
			else{correction = prevBlockHeight; }
			
			if(stage>(fullHeight-correction)){
				stage=fullHeight-correction;
				animating=false;
			}
			if(secondary!=null){
				canvas.drawBitmap(secondary, 0, stage, bitmapPaint);
			}

			if(primary!=null){
				animSourceRect.set(0,0,(int)fullWidth,(int)fullHeight);
				animDestRect.set(animSourceRect);
				animDestRect.offset(0, (int)(stage-fullHeight+correction));
				canvas.drawBitmap(primary, animSourceRect, animDestRect, bitmapPaint);
			}
		}

	}

	public void lockCanvas() {
		myDraw(secondaryCanvas);
	}


	/**
	 * Paints the whole grid in one pass per cell: grid lines, event bars, labels, date text, hour
	 * adjustment, today, chosen and range borders, pay symbol, selection shading, comment icon and
	 * other-month shading. A null canvas, as before the first layout, draws nothing.
	 */
	private void myDraw(Canvas drawCanvas) {
		if(drawCanvas==null){
			return;
		}

		// Label paints are set to the size for the current factor each draw, because computing
		// label scales changes their size.
		labelTextPaint.setTextSize(factor==1?maxLabelTextSize:labelTextSize);
        labelLightTextPaint.setTextSize(factor==1?maxLabelTextSize:labelTextSize);
		
		 fontOffset = getFontOffset(labelTextPaint);
		 
		drawCanvas.drawColor(backgroundColour);

		for(int y = 0; y < rows; y++){
			for(int x = 0; x < 7; x++){
				int y1=drawData[x][y].getYearMonthDate();

				float leftLine = x*blockWidth;
				float rightLine = leftLine + blockWidth;
				float topLine = y*blockHeight;
				float bottomLine = topLine+blockHeight;

				// Edges within 3 pixels of the view edge are snapped to it, so the fractional
				// block sizes leave no gap.
				if(fullWidth-rightLine<3){
					rightLine=fullWidth;
				}

				if(fullHeight-bottomLine<3){
					bottomLine=fullHeight;
				}

				boolean dayInDisplayedMonth = true;

				if((showNextPrev==false)&&!(drawData[x][y].getMonth()==displayedMonth)){
					dayInDisplayedMonth=false;
				}

				if(!dayInDisplayedMonth){
					drawCanvas.drawRect(leftLine, topLine, rightLine, bottomLine,hideNextPrevPaint);
				}
				else{
					if(showNextPrev||drawData[x][y].getMonth()==displayedMonth){
						drawCanvas.drawRect(leftLine, topLine, rightLine, bottomLine , border);
					}
					// With labels shown, event bars are drawn first and labels drawn over them;
					// with labels hidden, bars are drawn later, over the label fill.
					if(showLabels){	
						drawEvents(drawCanvas,drawData[x][y],leftLine,topLine,rightLine,bottomLine);
					}

				

					// A cell without labels draws its date in the plain label text colour, not in the
					// previous cell's.
					labelData = null;
					// The second label goes in the lower part of the cell, or fills the bottom
					// half when labels are hidden.
					if(!singleCalendar){
						labelData = labelHolder2.findLabelById(drawData[x][y].getLabel2Id());
						if(labelData != null){
							labelPaint.setColor(labelData.getColour());
							rect.set(labelMarginSide+leftLine, topLine+secondLabelMarginTop, rightLine-labelMarginSide, bottomLine-secondLabelMarginBottom);
							if(showLabels){
								drawCanvas.drawRoundRect(rect, labelCornerRadius, labelCornerRadius,  labelPaint);
							}
							else{
								drawCanvas.drawRect(leftLine, (topLine+bottomLine)/2, rightLine, bottomLine,  labelPaint);
							}
							float scrollRatio = getLabelXScaleFromStore(drawData[x][y].getLabel2Id(), false);
							labelTextPaint.setTextScaleX(scrollRatio);
							labelLightTextPaint.setTextScaleX(scrollRatio);
							if(showLabels){
								Paint paint = labelTextPaint;
								if(labelData.isLightText()){
									paint = labelLightTextPaint;
								}
								drawCanvas.drawText(labelData.getLabel(), (leftLine+rightLine)/2, (topLine+secondLabelMarginTop+bottomLine-secondLabelMarginBottom)/2-fontOffset, paint);
							}
						}
					}
					// Set even when there is no first label, because the range overlay below is
					// inset from it.
					rect.set(labelMarginSide+leftLine, topLine+labelMarginTop, rightLine-labelMarginSide, bottomLine-labelMarginBottom);
					// Only ids above 0 are looked up, so the -1 from setData draws nothing.
					if(drawData[x][y].getLabelId()>0){
						labelData = labelHolder.findLabelById(drawData[x][y].getLabelId());
						if(labelData !=null ){
							labelPaint.setColor(labelData.getColour());
							if(showLabels){
								drawCanvas.drawRoundRect(rect, labelCornerRadius, labelCornerRadius,  labelPaint);
							}
							else{
								if(singleCalendar){
									drawCanvas.drawRect(leftLine, topLine, rightLine, bottomLine,  labelPaint);
								}else{
									drawCanvas.drawRect(leftLine, topLine, rightLine, (topLine+bottomLine)/2,  labelPaint);
								}
							}
							float scrollRatio = getLabelXScaleFromStore(drawData[x][y].getLabelId(), true);
							labelTextPaint.setTextScaleX(scrollRatio);
							labelLightTextPaint.setTextScaleX(scrollRatio);
							if(showLabels){
								Paint paint = labelTextPaint;
								if(labelData.isLightText()){
									paint = labelLightTextPaint;
								}

								drawCanvas.drawText(labelData.getLabel(), (leftLine+rightLine)/2, (topLine+labelMarginTop+bottomLine-labelMarginBottom)/2-fontOffset, paint);
							}
						}
					}

					holText = drawData[x][y].getDate()+"";

					int textWidth=0;	
					int textHeight=0;
					int holtextright=0;

					// The date is measured with the same paint that will draw it, so the holiday
					// highlight fits the text.
					if(showLabels){
						dateText.getTextBounds(holText, 0, holText.length(), bounds);
					}
					else{
						if(!(drawData[x][y].hasEvent() && classicView)){
							centreDateText.getTextBounds(holText, 0, holText.length(), bounds);
						}
						else{
							bigCentreDataText.getTextBounds(holText, 0, holText.length(), bounds);
						}
					}
					textWidth = bounds.width();
					textHeight =bounds.height();
					holtextright=bounds.right;

					if(!showLabels){
						drawEvents(drawCanvas,drawData[x][y],leftLine,topLine,rightLine,bottomLine);
					}

					if(drawData[x][y].isHoliday()){
						if(showLabels){
							// The highlight box grows upward by the margin but never above the top
							// of the cell.
							float minY = topLine-dateTextOffset-textHeight-holDateMargin/factor;
							if(minY<topLine){minY=topLine;}
							drawCanvas.drawRect(borderWidth+leftLine-holDateMargin, minY , borderWidth+leftLine+holtextright+holDateMargin, topLine-dateTextOffset+holDateMargin/factor, publicHolidayHighlight);
							drawCanvas.drawText(holText, borderWidth+leftLine, topLine-dateTextOffset, holDateText);
						}
						else{
							float leftx = (leftLine+rightLine)/2;
							float litop = (topLine+bottomLine)/2;
							drawCanvas.drawRect(leftx-textWidth/2-holDateMargin, litop-textHeight/2-holDateMargin, leftx+textWidth/2+holDateMargin, litop+textHeight/2+holDateMargin, publicHolidayHighlight);
                            // The holiday text colour is set only for this draw and set back right
                            // after, so later cells keep the normal date colour.
                            centreDateText.setColor(calendarColour.getPublicHolidayText());
							if(drawData[x][y].hasEvent() && classicView && includeEvents){
								drawCanvas.drawText(holText, leftx,litop-getFontOffset(bigCentreDataText) , bigCentreDataText);
							}
							else{
								drawCanvas.drawText(holText, leftx,litop-getFontOffset(centreDateText) , centreDateText);
							}
                            centreDateText.setColor(calendarColour.getDateText());
						}
					}
					else{
						if(showLabels){
							drawCanvas.drawText(drawData[x][y].getDate()+"", borderWidth+leftLine, topLine-dateTextOffset, dateText);
						} 
						else{
							if(drawData[x][y].hasEvent() && classicView && includeEvents){
								drawCanvas.drawText(drawData[x][y].getDate()+"", (leftLine+rightLine)/2,(topLine+bottomLine)/2-getFontOffset(bigCentreDataText) , bigCentreDataText);
							}
							else{

								// A centred date takes the light or dark label text colour, to
								// contrast with the label fill behind it.
								centreDateText.setColor(labelData != null && labelData.isLightText()?CalendarColour.getColourHolder().getLightLabelText():CalendarColour.getColourHolder().getLabelText());
								drawCanvas.drawText(drawData[x][y].getDate()+"", (leftLine+rightLine)/2,(topLine+bottomLine)/2-getFontOffset(centreDateText) , centreDateText);
							}
						}
					}

					String minutesAdjust = drawData[x][y].getMinutesAdjust();
					// Overlays are drawn only in full display and for days that are visible.
					if(fullDisplay && (showNextPrev||drawData[x][y].getMonth()==displayedMonth)){
						if(showTimes && minutesAdjust!=null){
							if(showLabels){
								drawCanvas.drawText(minutesAdjust,(leftLine+borderWidth)+textWidth+holDateMargin+borderWidth,topLine-dateTextOffset,hoursText);
							}
							else{
								drawCanvas.drawText(minutesAdjust,(leftLine+borderWidth),topLine-hoursText.ascent() , hoursText);
							}
						}

						// Today, chosen and range-start borders are drawn in that order, so a
						// later one covers an earlier one on the same day.
						if(drawData[x][y].getYear() == nowYear&&drawData[x][y].getMonth() == nowMonth&&drawData[x][y].getDate() == nowDate){
							drawDateBorder(drawCanvas, leftLine, topLine, rightLine, bottomLine, todayPaint);
						}
						if(drawData[x][y].getYear() == chosenYear&&drawData[x][y].getMonth() == chosenMonth&&drawData[x][y].getDate() == chosenDate){
							drawDateBorder(drawCanvas, leftLine, topLine, rightLine, bottomLine, chosenPaint);
						}
						if(drawData[x][y].getYear() == selectedYear&&drawData[x][y].getMonth() == selectedMonth&&drawData[x][y].getDate() == selectedDate){
							drawDateBorder(drawCanvas, leftLine, topLine, rightLine, bottomLine, selectedPaint);
						}

						if(drawData[x][y].isPayday()){
							drawCanvas.drawText(""+payDaySymbol, (leftLine+rightLine)/2, (topLine+bottomLine)/2-getFontOffset(payPaint), payPaint); 
						}

						if(selected){
							if((y1>=startSelection)&&y1<=(endSelection)){
								// rect is shrunk in place; it is set again for the next cell, so
								// the shrink does not build up.
								rect.set(rect.left+selectedOffset, rect.top+selectedOffset, rect.right-selectedOffset, rect.bottom-selectedOffset);
								if(showLabels){
									drawCanvas.drawRoundRect(rect, labelCornerRadius, labelCornerRadius, alpha);
								}
								else{
									if(singleCalendar){
										drawCanvas.drawRect(leftLine+selectedOffset,topLine+selectedOffset,rightLine-selectedOffset,bottomLine-selectedOffset,alpha);
									}
									else{
										drawCanvas.drawRect(leftLine+selectedOffset,topLine+selectedOffset,rightLine-selectedOffset,(topLine+bottomLine)/2-selectedOffset,alpha);
									}
								}
							}
						}
					}

					if(classicView && includeEvents){
						if(drawData[x][y].hasEvent() && showLabels){
							commentDst.set((int) leftLine+commentLeftInset, (int) topLine+commentTopInset, (int)(leftLine+commentLeftInset+commentWidth), (int)(topLine+commentTopInset+commentHeight));
							drawCanvas.drawBitmap(commentImage, commentSrc, commentDst, bitmapPaint);
						}
					}


					// Grid lines are drawn again so the fills above do not cover them.
					if(showNextPrev||drawData[x][y].getMonth()==displayedMonth){
						drawCanvas.drawRect(leftLine, topLine, rightLine, bottomLine , border);
					}


					if(!(drawData[x][y].getMonth() == displayedMonth)) { 
						if(showNextPrev){
							drawCanvas.drawRect(leftLine,topLine,rightLine,bottomLine,alpha);
						}
						else{
							drawCanvas.drawRect(leftLine,topLine,rightLine,bottomLine,hideNextPrevPaint);
						}
					}


				}
			}	
		}

		// Outer frame, one pixel inside the view.
		drawCanvas.drawRect(0, 0, fullWidth-1, fullHeight-1, border);
	}

	/**
	 * Draws one bar per event across the top of the cell, each an equal share of the width, at
	 * calview_event_height divided by factor. Example: a 100-pixel-wide cell with four events gets
	 * four 25-pixel bars.
	 */
	private void drawEvents(Canvas drawCanvas, CalendarData calData, float left,
			float top, float right, float bottom) {

		if(includeEvents && calData.hasEvent()){
			idList = calData.getList();

			float y = getResources().getDimension(R.dimen.calview_event_height)/factor;

			for(int i=0;i<idList.size();i++){
				float eventWidth;
				eventWidth = (right-left)/idList.size();

				// Ids without an event in the holder are skipped, and in classic view no bar is
				// drawn.
				if((eventHolder.get(idList.get(i)) == null)||!classicView){
					if(eventHolder.get(idList.get(i))!=null){
						eventPaint.setColor(eventHolder.get(idList.get(i)).getColour());
						eventPaint.setAlpha(255);
						drawCanvas.drawRect(left+(i*eventWidth), top, left+(eventWidth*(i+1)), top+y, eventPaint);
					}
				}

			}
		}
	}

	/**
	 * The border is inset by half the stroke width so the whole stroke stays inside the cell.
	 */
	private void drawDateBorder(Canvas canvas, float left, float top, float right, float bottom, Paint paint){
		left = left+borderWidth/2;
		top = top+borderWidth/2;
		right = right-borderWidth/2;
		bottom = bottom-borderWidth/2;
		canvas.drawRect(left, top, right, bottom, paint);	
	}

	/**
	 * Changes only the chosen date; it neither calls the listener nor redraws.
	 */
	public void selectDate(int c_year, int c_month, int c_day){
		this.chosenYear=c_year;
		this.chosenMonth=c_month;
		this.chosenDate=c_day;
	}


	/**
	 * Clears the range locally and always notifies the listener, even when no range was active.
	 */
	public void cancelSelection(){
		selected=false;
		selectedYear=-1;
		selectedMonth=-1;
		selectedDate=-1;
		if(listener!=null){
			listener.cancelSelection();
		}
	}



	/**
	 * Clears the references to both buffers and the comment image; createBitmaps makes new buffers
	 * on the next size change because primary is then null.
	 */
	public void releaseResources() {
		primary = null;
		secondary = null;
		commentImage = null;
	}

	/**
	 * The most recent drawing of the displayed month, or null before the first layout.
	 */
	public Bitmap getBitmap() {
		return primary;
	}

	/**
	 * Behaves like a tap on a different date: the date becomes chosen, ends any active range, and
	 * the listener is notified, but nothing is redrawn here.
	 */
	public void setManualDate(int year, int month, int day) {
		this.chosenYear=year;
		this.chosenMonth=month;
		this.chosenDate=day;
		if(selected){
			endSelection = year*10000+month*100+day;
		}

		if(listener!=null){
			if(selected){
				listener.endSelection(year, month, day);
			}
			
			listener.newDate(chosenYear, chosenMonth, chosenDate);
		}
	}

	public void setShowTimes(boolean showTimes) {
		this.showTimes=showTimes;
		invalidate();
	}

	/**
	 * Sizes are recalculated because the text sizes and label layout depend on the number of
	 * labels per day.
	 */
	public void setSingle(boolean b) {
		singleCalendar=b;
		calculateSizes();
		invalidate();
	}

}
