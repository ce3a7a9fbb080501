/*
 * Draws a month as a grid of up to six rows by seven columns into an off-screen bitmap and turns
 * touches on that grid into taps, range selections, long presses and swipes, all reported through
 * CalendarEventListener. onSizeChanged records the smallest and largest heights seen and derives
 * factor from them, then calculateSizes sizes every paint and calls resize, and createBitmaps
 * makes the primary and secondary bitmaps. dataChanged or setCalendar calls setData, which fills
 * drawData from the shared event, date-info and label holders; myDraw then paints drawData into
 * primaryCanvas. onDraw copies primary to the screen, or during a page change slides primary
 * against secondary, which lockCanvas filled with the outgoing month. Label text widths are cached
 * per label id in two maps so that drawing never measures label text.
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

/**
 * A view that draws a calendar. 
 * 
 *
 */
public class CalendarView extends View
{
	//Listener used for communicating with the parent class
	CalendarEventListener listener;
	//Parent class must implement this class
	public interface CalendarEventListener {
		//user selected a new date
		public void newDate(int year, int month, int day);
		//user long pressed a date
		public void longPress(int year, int month, int day);
		//user swiped
		public void swipe(boolean left);
		//user making selection
		public void startSelection(int year, int month, int day);
		//user finished selection
		public void endSelection(int year, int month, int day);
		//user cancelled selection process
		public void cancelSelection();
		//user is swiping vertically
		public void verticalSwipe(boolean up);
		//calendar view is ready after sizing
		public void calendarReady();
	}
	
	//Set the parent class listener
	public void setCalendarEventListener(CalendarEventListener listener)
	{
		// Only one listener is held, and every call site checks it for null, so passing null
		// silences all callbacks.
		this.listener = listener;
	}
	
	/**
	 * maxHeight is the tallest height passed to onSizeChanged and minHeight the shortest non-zero
	 * one; factor is derived from maxHeight.
	 */
	public int maxHeight = 0;
	public int minHeight = 0;
		
	/**
	 * The month on show, as a Calendar month constant; cells from any other month are shaded or
	 * hidden.
	 */
	int displayedYear;
	int displayedMonth;
	
	/**
	 * Today's date, read in init and again by updateToday; the cell matching it gets the
	 * todayPaint border.
	 */
	int nowYear;
	int nowMonth;
	int nowDate;

	Context context;
	Calendar calendar;
	/**
	 * Scratch calendar shared by setData and updateWeekNumberView, which both overwrite its date.
	 */
	GregorianCalendar workCalendar;
	
	float fullWidth;
	float fullHeight;
	/**
	 * blockWidth is (width - 1) / 7 and blockHeight is (height - 1) / rows, so cells shrink or
	 * grow with the number of visible weeks.
	 */
	float blockWidth;
	float blockHeight;
	
	Paint border;
	Paint chosenPaint;
	Paint selectedPaint;
	Paint todayPaint;
	Paint dateText;
	Paint centreDateText;
	Paint bigCentreDataText;
	CalendarColour calendarColour;
	Paint holDateText;
	String holText;
	Paint publicHolidayHighlight;
	Paint hoursText;

	/**
	 * primary holds the month currently shown and is what onDraw blits; secondary holds the
	 * previous month, captured by lockCanvas so it can slide out.
	 */
	Bitmap primary, secondary;
	Bitmap commentImage;
	Canvas primaryCanvas, secondaryCanvas;
	int commentWidth;
	int commentHeight;
	int commentLeftInset;
	int commentTopInset;
	/**
	 * commentSrc covers the whole comment image; commentDst is reset for each cell that shows it.
	 */
	Rect commentSrc = new Rect();
	Rect commentDst = new Rect();
	/**
	 * Also darkens cells of adjacent months when those are shown.
	 */
	Paint alpha; //square event highlight aplha paint
	Paint eventPaint;
	boolean classicView = false;
	boolean showNextPrev = true;
	boolean fullDisplay = true;
	boolean includeEvents = true;
	/**
	 * Drawn at the centre of payday cells, with its x scale shrunk to fit the cell width.
	 */
	char payDaySymbol = '€';
	float labelCornerRadius;
	float labelCornerRadius2Labels;
	float labelHeight;
	float selectedOffset;
	float padding; //calculated padding
	/**
	 * standardBlockHeight always assumes five rows, whatever the month needs.
	 */
	float standardBlockHeight;
	float constantStandardBlockHeight; //block height may be mofified for animations, but this
												//is the complete screen view block height
	float factor = 1.0F; //difference between max and current screen height
	/**
	 * Half of ascent plus descent, which is negative; subtracting it from a centre line moves the
	 * baseline down so the glyphs are centred.
	 */
	float fontOffset; //will hold the offset for the largest label font e.g. half the height
	/**
	 * Top and bottom insets of the label slots inside a cell; resize computes them.
	 */
	int firstLabelMarginTop;
	int firstLabelMarginBottom;
	int fullLabelMarginTop;
	int fullLabelMarginBottom;
	int secondLabelMarginTop;
	int secondLabelMarginBottom;
	float halfPadding;
	/**
	 * Vertical animations end this far short of a full height, so one week row is shared by both
	 * months.
	 */
	float prevBlockHeight; // block height previous to creating new bitmaps
	/**
	 * The ascent of dateText, which is negative, so top - dateTextOffset puts the baseline just
	 * below the cell top.
	 */
	float dateTextOffset; //used to offset the date text for alignment
	Rect bounds = new Rect();
	/**
	 * Replaced in calculateSizes by half the selector dimension.
	 */
	float holDateMargin = 3.0F;
	/**
	 * Reused for every cell; after a cell's labels are drawn it holds the last label found, which
	 * sets the colour of the centred date.
	 */
	LabelData labelData = new LabelData();
	LabelHolder labelHolder;
	LabelHolder labelHolder2;
	EventHolder eventHolder;
	DateInfoHolder dateInfoHolder;
	DateInfo dateInfo;
	Paint labelTextPaint;
	Paint labelLightTextPaint;
	Paint labelPaint;

	Paint payPaint = new Paint();
	Paint hideNextPrevPaint = new Paint();
	Paint underLinePaint;
	/**
	 * Reassigned in drawEvents to the list of the cell being drawn.
	 */
	ArrayList<EventId> idList = new ArrayList<EventId>();
	boolean showLabels = true;
	/**
	 * While selected is true, a range runs from startSelection to endSelection, both stored as
	 * year*10000 + month*100 + day so that integer order is date order; for example
	 * 5*10000+11*100+30 = 51130 sorts below 60001.
	 */
	boolean selected;
	int startSelection;
	int endSelection;
	RectF rect;
	/**
	 * Becomes true on the first size change and is never reset, so calendarReady fires once.
	 */
	boolean ready = false;
	/**
	 * setData sets these when the first row starts on the 1st or the last day lands in the last
	 * column; vertical animations then skip the shared row.
	 */
	boolean bottomRowFull = false;
	boolean topRowFull = false;
	//These hold the label content size used for calculating scaling for the label font
	//the size cap is then based on this font scaling
	float maxLabelTextSize = 20;
	/**
	 * labelTextSize is the reduced font size computed for a factor above 1; it is used whenever
	 * factor is not 1.
	 */
	float labelTextSize = 20;
	/**
	 * Starts at 10 and is replaced by the selector dimension near the end of calculateSizes, after
	 * bigCentreDataText has already used it.
	 */
	int borderWidth = 10;
	
	
	/**
	 * Needs fullWidth and fullHeight from onSizeChanged and the paints from init. For a 701 x 501
	 * view: blockWidth 100, standardBlockHeight 100, padding 10, labelHeight 60 and label corner
	 * radius 12.
	 */
	private void calculateSizes()
	{
		// A swipe must cover a third of the view in its direction.
		scrollSpecX = fullWidth/3F;
		scrollSpecY = fullHeight/3F;
		// The single pixel taken off keeps the outer border, drawn at fullWidth - 1, inside the
		// last column.
		blockWidth = (fullWidth - 1F)/7;
		standardBlockHeight = (fullHeight - 1F)/5;
		//check if this is the largest seen so far
		if (standardBlockHeight > constantStandardBlockHeight)
		{
			constantStandardBlockHeight = standardBlockHeight;
		}
		padding = constantStandardBlockHeight/10; //ten percent padding
		halfPadding = padding/2;
		holDateMargin = this.getResources().getDimension(R.dimen.calendar_selector)/2;
		labelHeight = standardBlockHeight*0.6F;
		labelCornerRadius = labelHeight/5;
		labelCornerRadius2Labels = labelCornerRadius/2;
		selectedOffset = halfPadding*0.75F;
		
		centreDateText.setTextSize(blockWidth/2.5F);
		float tmp = blockWidth/2F + borderWidth / 2;
		bigCentreDataText.setTextSize(tmp);
		payPaint.setTextSize(constantStandardBlockHeight - padding);
		// The symbol is first narrowed to fit blockWidth - padding, then shortened by factor and
		// widened back to its width.
		payPaint.setTextScaleX(getXScaleForWidth(payDaySymbol + "", payPaint, 1F));
		getXScaleForFactor(payPaint, payDaySymbol + "", factor);

		float tempSize;
		float tempSize2;
		float tempBlock = blockWidth/2.5F;
		
		//if a single calendar is in use then use a slightly larger label font
		if (singleCalendar)
		{
			tempSize = constantStandardBlockHeight/3F;
	
			if (tempSize > tempBlock)
			{
				tempSize = tempBlock;
			}
			maxLabelTextSize = tempSize;

			//Now set the date text size
			tempSize = blockWidth/3.5F;
			tempSize2 = constantStandardBlockHeight/4F;
			if (tempSize2 < tempSize)
			{
				tempSize = tempSize2;
			}
			dateText.setTextSize(tempSize);
			holDateText.setTextSize(tempSize);
		}
		else
		{
			tempSize = constantStandardBlockHeight/4F;
			if (tempSize > tempBlock)
			{
				tempSize = tempBlock;
			}
			maxLabelTextSize = tempSize;

		
			//Now set the date text size
			tempSize = blockWidth/3.5F;
			tempSize2 = constantStandardBlockHeight/5F;
			if (tempSize2 < tempSize)
			{
				tempSize = tempSize2;
			}
	
			dateText.setTextSize(tempSize);
			holDateText.setTextSize(tempSize);
		}
		
		//Centre display full width (font width = 1)
		centreDateText.setTextScaleX(1);
		//Centre display text size adjusted to fit 28 (full width (font width = 1)
		getXScaleForFactor(centreDateText, "28", factor);

		bigCentreDataText.setTextScaleX(1);
		getXScaleForFactor(bigCentreDataText, "28", factor);
		
		labelLightTextPaint.setTextSize(labelTextPaint.getTextSize());
		//reset the date text as the scale may have been modified
		dateText.setTextScaleX(1F);
		holDateText.setTextScaleX(1F);
		//set the date text size as based on 28 for wide factor display
		getXScaleForFactor(dateText, "28", factor);
		getXScaleForFactor(holDateText, "28", factor);
		
		// Read after factor scaling, because the ascent depends on the reduced size.
		dateTextOffset = dateText.ascent();
		
		hoursText.setTextSize(blockWidth/6);
		hoursText.setTextScaleX(1F);
		getXScaleForFactor(hoursText, "+1:00", factor);
		fontOffset = getFontOffset(labelTextPaint);
		// resize needs blockWidth, standardBlockHeight, labelHeight, halfPadding and the final
		// dateText size, all set above.
		resize();
		borderWidth = (int) this.getResources().getDimension(R.dimen.calendar_selector);
		selectedPaint.setStrokeWidth(borderWidth);
		chosenPaint.setStrokeWidth(borderWidth);
		todayPaint.setStrokeWidth(borderWidth);
		labelMarginSide = (int) (blockWidth/20F);
		// calculatedFactor is a high-water mark: label scales are rebuilt only for a factor
		// strictly between 1 and 2 that exceeds the last one handled.
		if (factor > 1F && factor < 2F && calculatedFactor < factor)
		{
			calculateLabelTextXScales(factor);
			calculatedFactor = factor;
		}
	}

	/**
	 * Rebuilds label scales for the given factor, skipping the range and high-water checks in
	 * calculateSizes.
	 */
	public void forceFactorRecalculation(float factor)
	{
		this.calculatedFactor = factor;
		calculateLabelTextXScales(factor);
	}

	//This loop is used to determine what the label font size should be so that all labels are displayed to the saem scale
	//then as the window is scrolled, the labels can be adjusted with one font size.  The size is recalcuated if the factor increases
	public void calculateLabelTextXScales(float scaleFactor)
	{

		String label;
		LabelData data;
		int labelId;
		float scale1;
		float scale2;
		// Clearing first drops entries for labels that are no longer in the holder.
		labelDrawDataMap.clear();
		int limit = labelHolder.getCount();
		for (int i = 0; i < limit; i++)
		{
			data = labelHolder.getLabel(i);
			if (data != null)
			{
				labelId = data.getId();
				label = data.getLabel();
				scale1 = getLabelXScale(label, 1F);
				scale2 = getLabelXScale(label, scaleFactor);
				LabelDrawData labelDrawData = new LabelDrawData(scale1, scale2);
				labelDrawDataMap.put(labelId, labelDrawData);
			}	
		}
		
		labelDrawDataMap2.clear();
		limit = labelHolder2.getCount();
		for (int i = 0; i < limit; i++)
		{
			data = labelHolder2.getLabel(i);
			if (data != null)
			{
				labelId = data.getId();
				label = data.getLabel();
				scale1 = getLabelXScale(label, 1F);
				scale2 = getLabelXScale(label, scaleFactor);
				LabelDrawData labelDrawData = new LabelDrawData(scale1, scale2);
				labelDrawDataMap2.put(labelId, labelDrawData);
			}	
		}
	}
	
	/**
	 * All three constructors go through init, so paints, holders and drawData cells exist before
	 * any size or draw callback.
	 */
	public CalendarView(Context context)
	{
		super(context);
		init(context);
	}

	public CalendarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public CalendarView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Refreshes the today fields only; nothing is redrawn until the next invalidate.
	 */
	public void updateToday()
	{
		//get todays date
		calendar = Calendar.getInstance();
		nowYear = calendar.get(Calendar.YEAR);
		nowMonth = calendar.get(Calendar.MONTH);
		nowDate = calendar.get(Calendar.DAY_OF_MONTH);
	}
	
	//Use this to pause the drawing process maybe when this open performing another operation involving the calendar
	boolean paused;
	public void pause()
	{
		paused = true;
	}
	
	public void resume()
	{
		paused = false;
	}
	
	/**
	 * When set, drawEvents draws a row of circles instead of coloured strips.
	 */
	boolean circleEvents;
	public void setCircleEvents(boolean circle)
	{
		circleEvents = circle;
		invalidate();
	}
	
	Paint circleOutlinePaint = new Paint();
	/**
	 * comments.png must be present in the assets, because the decoded bitmap's width and height
	 * are read right away. The colours set here are fixed defaults until setColours or
	 * setCalendarColour applies calendarColour.
	 */
	private void init(Context context)
	{
		calendarColour = CalendarColour.getColourHolder();

		InputStream istr = null;
		
		AssetManager assets = context.getAssets();
		try
		{
			istr = assets.open("comments.png");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		commentImage = BitmapFactory.decodeStream(istr);
		commentSrc.set(0, 0, commentImage.getWidth(), commentImage.getHeight());

		labelHolder = LabelHolder.getHolder();
		labelHolder2 = LabelHolder.getHolder2(); //holds calendar 2 labels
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
		this.context = context;
		calendar = Calendar.getInstance();
		nowYear = calendar.get(Calendar.YEAR);
		nowMonth = calendar.get(Calendar.MONTH);
		nowDate =  calendar.get(Calendar.DATE);
		workCalendar = new GregorianCalendar();
		border = new Paint();
		border.setStyle(Paint.Style.STROKE);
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
		alpha.setColor(Color.argb(100, 0,  0,  0));
		alpha.setColor(Color.argb(85, 0,  0,  0));
		
		eventPaint = new Paint();
		eventPaint.setStyle(Style.FILL_AND_STROKE);
		eventPaint.setColor(Color.argb(180, 0,  100,  255));
		
		dateText = new Paint();
		dateText.setTextAlign(Align.LEFT);
		dateText.setColor(Color.BLACK);
		dateText.setAntiAlias(true);
		centreDateText = new Paint();
		centreDateText.setTextAlign(Align.CENTER);
		centreDateText.setColor(Color.BLACK);
		centreDateText.setAntiAlias(true);
		centreDateText.setTextSize(20F);
		bigCentreDataText = new Paint();
		bigCentreDataText.setTextAlign(Align.CENTER);
		bigCentreDataText.setColor(Color.rgb(200, 200, 200));
		bigCentreDataText.setFakeBoldText(true);
		bigCentreDataText.setAntiAlias(true);
		bigCentreDataText.setTextSize(20F);
		underLinePaint = new Paint();
		underLinePaint.setColor(Color.BLACK);
		underLinePaint.setStrokeWidth(3F);
		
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

		// Fills all 42 cells, indexed [column][row]; setData resets them rather than replacing
		// them, so they must exist before the first setData.
		for (int y = 0; y < 6; y++)
		{
			for (int x = 0; x < 7; x++)
			{
				drawData[x][y] = new CalendarData();
			}
		}
		
		rect = new RectF();
		
		//set up crop circle paint
		circleOutlinePaint.setColor(Color.BLACK);
		circleOutlinePaint.setStyle(Style.STROKE);
		circleOutlinePaint.setAntiAlias(true);
	}
	
	public void setCalendarColour(CalendarColour calendarColour)
	{
		this.calendarColour = calendarColour;
		setColours();
	}
	
	Paint bitmapPaint;
	//Update the paints with the new colours (extracted for transferability)
	public void setColours()
	{
		backgroundColour = calendarColour.getBackground();
		circleOutlinePaint.setColor(calendarColour.getBackground());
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
	
	/*
	 * Exclusively used for getting label scaling with actual factor scaling
	 */
	private float getLabelXScaleForFactor(Paint paint, String content, float factor)
	{
		if (factor < 0.1F)
		{
			return(1F);
		}
		
		float targetPercent;
		float tmpTextSize;

		paint.setTextSize(maxLabelTextSize);
		paint.setTextScaleX(1F);
		
		tmpTextSize = paint.getTextSize();
		targetPercent = tmpTextSize/factor;
		tmpTextSize = targetPercent;
		
		float width = paint.measureText(content);
		paint.setTextSize(tmpTextSize);
		float scale = extendFont(content, paint, width);
		paint.setTextScaleX(scale);
		if (paint == labelTextPaint)
		{
			labelTextSize = tmpTextSize;
		}
		return(scale);
	}
	
	/*
	 * Moidfied to work with larger total screen viewing fators i.e. 3 screens able to fill the screen
	 */
	private float getXScaleForFactor(Paint paint, String content, float factor)
	{

		
		float width = paint.measureText(content);
		float tmpTextSize = paint.getTextSize();
		tmpTextSize /= factor;
		paint.setTextSize(tmpTextSize);
		float scale = extendFont(content, paint, width);
		paint.setTextScaleX(scale);

		
		return(scale);
	}
	
	//Extend font to full scale
	private float extendFont(String content, Paint paint, float originalWidth)
	{
		float width = originalWidth;
		int i = 0;
		float lastWidth = -50F;
		
		do
		{
			width = paint.measureText(content);
			if (lastWidth < 0)
			{
				lastWidth = width;
			}
			if (i > 10 && width == lastWidth)
			{
				return(1F);
			}
			if (width < originalWidth)
			{
				increaseFont(paint);
			}
			i++;
		} while (width < originalWidth);

		return(paint.getTextScaleX());
	}
	
	/**
	 * A 0.01 step, so going from 1 to 1.5 takes about 50 measurements.
	 */
	private void increaseFont(Paint paint)
	{
		paint.setTextScaleX(paint.getTextScaleX() + 0.01F);
	}
	
	//Used to temporarily store the currently calculated factor (used as dirty test to change if a new larger view is seen
	float calculatedFactor = 0;
	
	/**
	 * Example: a maximum of 1200 and a new height of 400 give factor 3. Sizes and bitmaps are
	 * rebuilt on every change, and calendarReady is sent only on the first.
	 */
	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
	{

		// A zero height, as oldHeight is on the first layout, is ignored so that minHeight never
		// becomes 0.
		if (Math.min(height, oldHeight) > 0 && (Math.min(height, oldHeight) < minHeight || minHeight == 0))
		{
			minHeight = Math.min(height, oldHeight);
		}
		if (height > maxHeight)
		{
			maxHeight = height;
		}
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		fullWidth = width;
		fullHeight = height;
		if (maxHeight == fullHeight)
		{
			factor = 1F;
		}
		else
		{
			factor = (float) maxHeight / fullHeight;
		}
		calculateSizes();
		createBitmaps(width, height);

		/*
		 * We set this view as ready after the calendar has resized for the first time
		 * We do this so that the main begins to know which loaded earliest
		 */
		if (!ready)
		{
			ready = true; //set ready
			//notify the main class of the ready event
			if (listener != null)
			{
				listener.calendarReady();
			}
		}
	}
	
	/*
	 * Return the difference required to move drawing code by
	 */
	private float getFontOffset(Paint p)
	{
		float tmp = p.getTextScaleX();
		p.setTextScaleX(1F);
		float offset = ((p.ascent() + p.descent())/ 2) * 1F;
		p.setTextScaleX(tmp);
		return(offset);
	}
	
	/**
	 * Zero sizes return early, leaving the bitmaps null; myDraw and onDraw check for that.
	 */
	private void createBitmaps(int width, int height)
	{
		if (width == 0 || height == 0)
		{
			return;
		}
		//must be recreated if the height is less than height or width doesn't match
		if ((primary != null) && (primary.getHeight() < height || primary.getWidth() != width))
		{
			primary.recycle();
			primary = null;
			secondary.recycle();
			secondary = null;
		}
		//primary is painted on screen
		if (primary == null)
		{
			primary = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			primaryCanvas = new Canvas(primary);
		}
		//secondary used to hold part of next calendar
		if (secondary == null)
		{
			secondary = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			secondaryCanvas = new Canvas(secondary);
		}

	}

	/**
	 * stage counts the pixels moved so far, animSpeed is in pixels per second, and time holds the
	 * timestamp of the previous frame.
	 */
	int animDirection = 0; //1=left 2=right 3=up 4=down
	float animSpeed = 0F; //how many pixels per second for animation
	float stage = 0F;
	long time;
	boolean animating = false;
	//Update the rectangle that holds the drawn grid viewing area (finds the new block height too)
	private void resize()
	{
		prevBlockHeight = blockHeight;
		blockHeight = ((fullHeight - 1F) / rows);
		commentLeftInset = (int) (blockWidth/1.6);
		commentTopInset = (int) (standardBlockHeight/35F);
		commentWidth = (int) (blockWidth/3F);
		commentHeight = (int) (standardBlockHeight/4F);
		fullLabelMarginBottom = (int) (standardBlockHeight/20F);
		fullLabelMarginTop = (int) (blockHeight - labelHeight);
		firstLabelMarginTop = (int) (((int) dateText.ascent() * -1) + halfPadding);
		firstLabelMarginBottom = (int) (((int) (blockHeight - firstLabelMarginTop) / 2) + halfPadding);
		secondLabelMarginBottom = (int) (halfPadding);
		secondLabelMarginTop = firstLabelMarginTop + ((int) (blockHeight - firstLabelMarginTop) / 2);
	}
	
	/**
	 * Defaults only; calculateSizes replaces them with a third of the view's width and height.
	 */
	float scrollSpecX = 200F;
	float scrollSpecY = 200F;
	
	/**
	 * Where ACTION_DOWN landed; ACTION_UP measures swipe distance from here.
	 */
	float initialX = -1F;
	float initialY = -1F;
	
	/**
	 * The cell pressed; -1 means no press is in progress, so a later ACTION_UP is not a tap.
	 */
	int pressedX = -1;
	int pressedY = -1;
	/**
	 * The anchor of a range selection, that is the date tapped a second time; -1 when no range is
	 * active.
	 */
	int selectedYear = -1;
	int selectedMonth = -1;
	int selectedDate = -1;
	/**
	 * The chosen date, outlined with chosenPaint and reported through newDate.
	 */
	int chosenYear = -1;
	int chosenMonth = -1;
	int chosenDate = -1;
	
	CountThread thread;
	/**
	 * Long-press timer: after 750 ms, if not stopped, it flags a long press at the pressed cell,
	 * sends a cancel event through the view so the coming release is not taken as a tap, and asks
	 * for a redraw in which onDraw reports it.
	 */
	public class CountThread extends Thread
	{
		boolean running; 
		@Override
		public void run()
		{
			running = true;
			try
			{
				Thread.sleep(750);
				// The rest runs on the UI thread, so it never interleaves with touch handling
				// there, and a release handled first stops it.
				CalendarView.this.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (running)
						{
							longPressed = true;
							longX = pressedX;
							longY = pressedY;
							
							// This runs through onTouchEvent's cancel branch, which clears
							// pressedX/pressedY and this timer, so the later ACTION_UP fails the
							// same-cell test.
							MotionEvent me = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
							CalendarView.this.dispatchTouchEvent(me);
							// The long press is only flagged here. onDraw reports it to the
							// listener.
							CalendarView.this.postInvalidate();
						}
					}
				});
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
		/**
		 * Clears the flag only; the thread still sleeps out its delay, and the posted runnable
		 * reads the flag.
		 */
		synchronized void stopThread()
		{
			running = false;
		}
	}
	
	/**
	 * The long-pressed cell, copied before the cancel event clears pressedX and pressedY.
	 */
	int longX = -1;
	int longY = -1;
	boolean longPressed = false;
	
	private void stopTiming()
	{
		if (thread != null) { thread.stopThread(); }
		thread = null;
	}
	
	/**
	 * A fresh timer starts with each press; stopTiming on cancel, moving to another cell, or
	 * release is what prevents a long press.
	 */
	private void startTiming()
	{
		thread = new CountThread();
		thread.start();
	}
	/**
	 * The touch maps to a cell by dividing by the block size, clamped to columns 0..6 and rows
	 * 0..5. A release on the pressed cell is a tap, and any other release is tested as a swipe;
	 * horizontal swipes are checked before vertical ones.
	 */
	public boolean onTouchEvent(MotionEvent me)
	{
		// With fullDisplay off, every touch is consumed and ignored.
		if (!fullDisplay)
		{
			return(true);
		}
		float x = me.getX();
		float y = me.getY();
	
		// For example, x = 250 with blockWidth 100 gives column 2.
		int chosenX = (int) (x / blockWidth);
		int chosenY = (int) (y / blockHeight);
		if (chosenX < 0)
		{
			chosenX = 0;
		}
		if (chosenY < 0)
		{
			chosenY = 0;
		}
		if (chosenX > 6)
		{
			chosenX = 6;
		}
		if (chosenY > 5)
		{
			chosenY = 5;
		}
		if (me.getAction() == MotionEvent.ACTION_DOWN)
		{
			pressedX = chosenX;
			pressedY = chosenY;
			initialX = x;
			initialY = y;
			startTiming();
			return(true);
		}
		else if (me.getAction() == MotionEvent.ACTION_CANCEL)
		{
			pressedX = -1;
			pressedY = -1;
			stopTiming();
			return(false);
		}
		else if (me.getAction() == MotionEvent.ACTION_MOVE)
		{
			if (chosenX == pressedX && chosenY == pressedY)
			{
				return(true);
			}
			else
			{
				pressedX = -1;
				pressedY = -1;
				stopTiming();
				return(true);
			}
		}
		else if (me.getAction() == MotionEvent.ACTION_UP)
		{
			stopTiming();
			//here handle actual press
			if (pressedX == chosenX && pressedY == chosenY)
			{
				pressedX = -1;
				pressedY = -1;
				int cy = drawData[chosenX][chosenY].getYear();
				int cm = drawData[chosenX][chosenY].getMonth();
				// Taps on hidden adjacent-month cells do nothing.
				if (!showNextPrev && cm != displayedMonth)
				{
					return(true);
				}
				int cd = drawData[chosenX][chosenY].getDate();
				// The cell's year-month value is compared with displayedYear*100 + displayedMonth:
				// a smaller value means an earlier month and sends verticalSwipe(false), a larger
				// one verticalSwipe(true).
				int cyminus = drawData[chosenX][chosenY].getYearMonth();
				int cym = displayedYear * 100 + displayedMonth;
				//check if double cliked or long pressed
				if (selectedYear == cy && selectedMonth == cm && selectedDate == cd)
				{
					//cancel selection
					selectedYear = -1;
					selectedMonth = -1;
					selectedDate = -1;
					selected = false;
				
					if (listener != null) { listener.cancelSelection(); }
				}
				else if (chosenYear == cy && chosenMonth == cm && chosenDate == cd)
				{
					selectedYear = cy;
					selectedMonth = cm;
					selectedDate = cd;
					selected = true;
					startSelection = cy * 10000 + cm * 100 + cd;
					if (listener != null)
					{
						listener.startSelection(cy, cm, cd);
						listener.newDate(chosenYear, chosenMonth, chosenDate);
					}
				}
				if (chosenYear != cy || chosenMonth != cm || chosenDate != cd)
				{
					chosenYear = cy;
					chosenMonth = cm;
					chosenDate = cd;
					// myDraw shades only dates from startSelection to endSelection inclusive, so
					// an end earlier than the start shades no cells.
					endSelection = cy * 10000 + cm * 100 + cd;
					if (listener != null)
					{
						if (selected)
						{
							listener.endSelection(cy, cm, cd);
						}
						listener.newDate(chosenYear, chosenMonth, chosenDate);
					}
				}
				if (cyminus < cym)
				{
					if (listener != null)
					{
						listener.verticalSwipe(false);
					}
				}
				if (cyminus > cym)
				{
					if (listener != null)
					{
						listener.verticalSwipe(true);
					}
				}
				invalidate();
				return(true);
			}
			// Positive difX means the finger moved left: on a 700-wide view, pressing at 600 and
			// releasing at 300 gives 300, above 233.3, so swipe(true) is sent.
			float difX = initialX - x;
			float difY = initialY - y;
			if (difX > scrollSpecX)
			{
				if (listener != null)
				{
					listener.swipe(true);
				}
				return(true);
			}
			if (difX*-1F > scrollSpecX)
			{
				if (listener != null)
				{
					listener.swipe(false);
				}
				return(true);
			}
			// A positive difY means the finger moved up, which sends verticalSwipe(true).
			if (difY > scrollSpecY)
			{
				if (listener != null)
				{
					listener.verticalSwipe(true);
				}
				return(true);
			}
			if (difY*-1F > scrollSpecY)
			{
				if (listener != null)
				{
					listener.verticalSwipe(false);
				}
				return(true);
			}
		}
		// Reached for other actions and for releases that moved less than a third of the view.
		return(false);
	}

	/**
	 * A Calendar day-of-week constant; 2 is Calendar.MONDAY.
	 */
	int calendarFirstDay = 2;
	public void setFirstDay(int day)
	{
		this.calendarFirstDay = day;
	}

	/**
	 * A long press flagged by CountThread is reported here: the cell becomes the chosen date and,
	 * when a range is active, its end, and the listener then gets newDate and longPress. Without
	 * an animation, primary is repainted and blitted; during one, each frame advances by the
	 * elapsed time and calls invalidate to request the next frame.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if (longPressed)
		{
			int tx = longX;
			int ty = longY;
			if (listener != null && tx >= 0 && ty >= 0)
			{
				chosenYear = drawData[tx][ty].getYear();
				chosenMonth = drawData[tx][ty].getMonth();
				chosenDate = drawData[tx][ty].getDate();
				endSelection = chosenYear * 10000 + chosenMonth * 100 + chosenDate;
				if (selected)
				{
					listener.endSelection(chosenYear, chosenMonth, chosenDate);
				}
				listener.newDate(chosenYear, chosenMonth, chosenDate);
				listener.newDate(drawData[tx][ty].getYear(), drawData[tx][ty].getMonth(), drawData[tx][ty].getDate());
				listener.longPress(drawData[tx][ty].getYear(), drawData[tx][ty].getMonth(), drawData[tx][ty].getDate());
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
			// Seconds since the previous frame; 16 ms at 1050 px/s moves the pages 16.8 pixels.
			float diff = ((float)(System.currentTimeMillis() - time) / 1000F);
			updateAnimations(canvas, diff);
			time = System.currentTimeMillis();
			invalidate();
		}
	}

	/**
	 * Directions 1 and 2 slide horizontally and stop at fullWidth. Directions 3 and 4 slide
	 * vertically and stop one previous row short of fullHeight unless the edge row is full, so the
	 * shared week row stays in place. Clamping stage clears animating, which ends the frames.
	 */
	private void updateAnimations(Canvas canvas, float diff)
	{
		stage += (animSpeed * diff);
		// Direction 1 keeps the new month fixed while the old one in secondary slides off to the
		// left over it.
		if (animDirection == 1)
		{
			if(stage > fullWidth)
			{
				stage = fullWidth;
				animating = false;
			}
			if (primary != null)
			{
				canvas.drawBitmap(primary, 0, 0, bitmapPaint);
			}
			if (secondary != null)
			{
				canvas.drawBitmap(secondary, -stage, 0, bitmapPaint);
			}
		}
		// Direction 2 keeps the old month fixed while the new one slides in from the left.
		if (animDirection == 2)
		{
			if(stage > fullWidth)
			{
				stage = fullWidth;
				animating = false;
			}
			if (secondary != null)
			{
				canvas.drawBitmap(secondary, 0, 0, bitmapPaint);
			}
			if (primary != null)
			{
				canvas.drawBitmap(primary, stage - fullWidth, 0, bitmapPaint);
			}
		}
		// Direction 3 moves the old month up with the new one following just below; for height 500
		// and a previous block of 100 the slide ends at 400, with the new month at 0.
		if (animDirection == 3)
		{
			float diff1 = topRowFull ? 0F : prevBlockHeight;
			if (stage > fullHeight - diff1)
			{
				stage = fullHeight - diff1;
				animating = false;
			}
			if (secondary != null)
			{
				canvas.drawBitmap(secondary, 0, -stage, bitmapPaint);
			}
			if (primary != null)
			{
				canvas.drawBitmap(primary, 0, (-stage + fullHeight - diff1), bitmapPaint);
			}
		}
		// Direction 4 moves the old month down and brings the new one in from above; the source
		// rectangle clips primary to the view, since the bitmap may be taller than the view.
		if (animDirection == 4)
		{
			float diff1 = bottomRowFull ? 0F : prevBlockHeight;
			if (stage > fullHeight - diff1)
			{
				stage = fullHeight - diff1;
				animating = false;
			}
			if (secondary != null)
			{
				canvas.drawBitmap(secondary, 0, (stage), bitmapPaint);
			}
			if (primary != null)
			{
				animSourceRect.set(0, 0, (int) fullWidth, (int) fullHeight);
				animDestRect.set(animSourceRect);
				animDestRect.offset(0, (int) (stage - fullHeight + diff1));
				canvas.drawBitmap(primary, animSourceRect, animDestRect, bitmapPaint);
			}
		}
	}
	
	/**
	 * Paints the current data into secondary; it must run before the displayed month changes so
	 * that secondary holds the outgoing month for the slide.
	 */
	public void lockCanvas()
	{
		myDraw(secondaryCanvas);
	}

	Rect animSourceRect = new Rect();
	Rect animDestRect = new Rect();
	/**
	 * For each visible cell the order is: border, event strips, lower label, upper or full label,
	 * date number with holiday box, time adjustment, today/chosen/selected outlines, payday
	 * symbol, selection shade, comment icon, border again, then adjacent-month shading. Later
	 * steps paint over earlier ones.
	 */
	private void myDraw(Canvas canvas)
	{
		if (canvas == null || paused)
		{
			return;
		}

		float top;
		float left;
		float right;
		float bottom;
		int maxTextWidth;
		int maxTextHeight;
		int textWidth;
		RectF labelRect = new RectF();
		
		// Full size at factor 1; otherwise the reduced labelTextSize, which matches the stored
		// small x scales.
		labelTextPaint.setTextSize(factor == 1F ? maxLabelTextSize : labelTextSize);
		labelLightTextPaint.setTextSize(factor == 1F ? maxLabelTextSize : labelTextSize);
		fontOffset = getFontOffset(labelTextPaint);
		
		boolean hasSecondLabel;
		
		canvas.drawColor(backgroundColour);
			
		// Only rows rows are drawn; the remaining drawData rows hold next-month dates that are
		// never painted.
		for (int y = 0; y < rows; y++)
		{
			for (int x = 0; x < 7; x++)
			{
				int yearMonthDate = drawData[x][y].getYearMonthDate();
				left = x * blockWidth;
				right = left + blockWidth;
				// An edge within 3 pixels of the view edge is snapped to it, so rounding leaves no
				// gap.
				if (fullWidth - right < 3F)
				{
					right = fullWidth;
				}
				top = y * blockHeight;
				bottom = top + blockHeight;
				if (fullHeight - bottom < 3F)
				{
					bottom = fullHeight;
				}
				if (!showNextPrev && drawData[x][y].getMonth() != displayedMonth)
				{
					canvas.drawRect(left, top, right, bottom, hideNextPrevPaint);
				}
				else
				{
					if(showNextPrev || drawData[x][y].getMonth() == displayedMonth)
					{
						canvas.drawRect(left, top, right, bottom, border);
					}
					
					if (showLabels)
					{
						drawEvents(canvas, drawData[x][y], left, top, right, bottom);
					}
					
	
					// Label ids above 0 are real; setData stores -1 when a date has no info.
					hasSecondLabel = drawData[x][y].getLabel2Id() > 0;
					// With two calendars the lower slot shows the compared calendar's label from
					// labelHolder2, and hasSecondLabel stays false so that its x scale comes from
					// labelDrawDataMap2.
					if (!singleCalendar)
					{
						hasSecondLabel = false;
					}
					
					//this label always set at second label position
					float labelRadius = labelCornerRadius;
					// A cell without labels draws its date in the plain label text colour, not in the
					// previous cell's.
					labelData = null;
					// labelRect is always set to the lower slot, because the selection shade
					// reuses it even when there is no second label.
					labelRect.set(labelMarginSide + left, secondLabelMarginTop  + top, right - labelMarginSide, bottom - secondLabelMarginBottom);
					if (!singleCalendar || hasSecondLabel)
					{
						labelRadius = labelCornerRadius2Labels;
						if (hasSecondLabel)
						{
							labelData = labelHolder.findLabelById(drawData[x][y].getLabel2Id());
						}
						else
						{
							labelData = labelHolder2.findLabelById(drawData[x][y].getLabel2Id());
						}
						if (labelData != null)
						{
							labelPaint.setColor(labelData.getColour());
							if (showLabels)
							{
								canvas.drawRoundRect(labelRect, labelRadius, labelRadius, labelPaint);
							}
							else
							{
								// With labels hidden, the label colour fills the bottom half of
								// the cell instead.
								canvas.drawRect(left, (top + bottom)/2F, right, bottom, labelPaint);
							}
							
							// The text is centred in the slot: the midpoint of (top + slot top
							// inset) and (bottom - slot bottom inset).
							float ypos = top + secondLabelMarginTop + bottom - secondLabelMarginBottom;
							ypos /= 2F;
							float xScale = getLabelXScaleFromStore(drawData[x][y].getLabel2Id(), hasSecondLabel);
							labelTextPaint.setTextScaleX(xScale);
							labelLightTextPaint.setTextScaleX(xScale);
							
							if (showLabels)
							{
								Paint p = labelData.isLightText() ? labelLightTextPaint : labelTextPaint;
								
								canvas.drawText(labelData.getLabel(), (left + right)/2F, ypos - fontOffset, p);
							}
						}
					}
					
					// In bottom-selection mode (topSelected false), a cell in the range or on the
					// chosen date counts as selected; that moves the first label into the upper
					// slot and leaves the lower slot for the shade.
					boolean hasSelection = topSelected == false && selected && yearMonthDate >= startSelection && yearMonthDate <= endSelection;
					int chosen = chosenYear * 10000 + chosenMonth * 100 + chosenDate;
					if (!topSelected && yearMonthDate == chosen)
					{
						hasSelection = true;
					}
					
					if (!singleCalendar)
					{
						hasSelection = false; //use first label for display
					}
					
					// The first label takes the upper slot whenever the lower slot is in use;
					// otherwise it fills most of the cell.
					if (!singleCalendar || hasSecondLabel || hasSelection)
					{
						//this label always set at first label position
						rect.set(labelMarginSide + left, firstLabelMarginTop  + top, right - labelMarginSide, bottom - firstLabelMarginBottom);
					}
					else
					{
						//this label fills the whole block
						rect.set(labelMarginSide + left, fullLabelMarginTop  + top, right - labelMarginSide, bottom - fullLabelMarginBottom);						
					}
					if (drawData[x][y].getLabelId() > 0)
					{
						labelData = labelHolder.findLabelById(drawData[x][y].getLabelId());

						if (labelData != null)
						{
							labelPaint.setColor(labelData.getColour());;
							if (showLabels)
							{
								canvas.drawRoundRect(rect, labelRadius, labelRadius, labelPaint);
							}
							else
							{
								if (!singleCalendar || hasSecondLabel) //dont use bottom if there is 2 labels
								{
									canvas.drawRect(left, top, right, (top + bottom)/2F, labelPaint);
								}
								else
								{
									canvas.drawRect(left, top, right, bottom, labelPaint);
								}
							}
							
							// The first label's scale always comes from labelDrawDataMap.
							float xScale = getLabelXScaleFromStore(drawData[x][y].getLabelId(), true);
							labelTextPaint.setTextScaleX(xScale);
							labelLightTextPaint.setTextScaleX(xScale);
							if (showLabels)
							{
								Paint p = labelData.isLightText() ? labelLightTextPaint : labelTextPaint;
								float ypos;
								if (singleCalendar && !hasSecondLabel && !hasSelection)
								{
									ypos = top + fullLabelMarginTop + bottom - fullLabelMarginBottom;
								}
								else
								{
									ypos = top + firstLabelMarginTop + bottom - firstLabelMarginBottom;
								}
								ypos /= 2F;

								canvas.drawText(labelData.getLabel(), (left + right)/2F, ypos - fontOffset, p);
							}
						}
					}
					
					String text;
					text = "" + drawData[x][y].getDate();
					holText = text;
					
					// Bounds are measured with the paint that will draw the date; their width
					// sizes the holiday box and places the time text after the date.
					if (showLabels)
					{
						dateText.getTextBounds(text, 0, text.length(), bounds);
					}
					else
					{
						if (drawData[x][y].hasEvent() && classicView)
						{
							bigCentreDataText.getTextBounds(holText, 0, holText.length(), bounds);
						}
						else
						{
							centreDateText.getTextBounds(holText, 0, holText.length(), bounds);
						}
					}
					
					maxTextWidth = bounds.width();
					maxTextHeight = bounds.height();
					textWidth = bounds.right;
					
					// With labels hidden, events are drawn after the label fills so that they show
					// on top.
					if (!showLabels)
					{
						drawEvents(canvas, drawData[x][y], left, top, right, bottom);
					}
					
					if (drawData[x][y].isHoliday())
					{
						
						float anchor = 0F;
						if (showLabels)
						{
							// The holiday box runs from the baseline minus the text height minus
							// the margin/factor, clamped to the cell top, down to the baseline
							// plus margin/factor, and spans the text width plus a margin each
							// side.
							anchor = (top - dateTextOffset - maxTextHeight - (holDateMargin / factor));
							anchor = anchor < top ? top : anchor;
							canvas.drawRect((left + borderWidth) - holDateMargin, anchor, (left + borderWidth)+ textWidth + holDateMargin, top - dateTextOffset + (holDateMargin / factor), publicHolidayHighlight);
							canvas.drawText(holText, left + borderWidth, top - dateTextOffset, holDateText);
						}
						else
						{
							float tmpx = (left + right) / 2F;
							float tmpy = (top + bottom) / 2F;
							canvas.drawRect(tmpx - ((maxTextWidth/2) + holDateMargin), tmpy - ((maxTextHeight/2) + holDateMargin), tmpx + ((maxTextWidth/2) + holDateMargin), tmpy + ((maxTextHeight/2) + holDateMargin), publicHolidayHighlight);
							// centreDateText takes the holiday text colour only for this draw and
							// is restored right after.
							centreDateText.setColor(calendarColour.getPublicHolidayText());
							if (drawData[x][y].hasEvent() && classicView && includeEvents)
							{
								canvas.drawText(holText, tmpx, tmpy - getFontOffset(bigCentreDataText), bigCentreDataText);
							}
							else
							{
								canvas.drawText(holText, tmpx, tmpy - getFontOffset(centreDateText), centreDateText);
							}
							centreDateText.setColor(calendarColour.getDateText());
						}
					}
					else
					{
						if (showLabels)
						{
							canvas.drawText("" + drawData[x][y].getDate(), left + borderWidth, top - dateTextOffset, dateText);
						}
						else
						{
							if (drawData[x][y].hasEvent() && classicView && includeEvents)
							{
								canvas.drawText("" + drawData[x][y].getDate(), (left + right)/2F, ((top + bottom)/2F) - getFontOffset(bigCentreDataText), bigCentreDataText);
							}
							else
							{
								// labelData holds the last label found for this cell; a light
								// label makes the centred date use the light text colour from the
								// shared colour holder.
								boolean lightText = labelData != null ? labelData.isLightText() : false;
								centreDateText.setColor(lightText ? CalendarColour.getColourHolder().getLightLabelText() : CalendarColour.getColourHolder().getLabelText());
								canvas.drawText("" + drawData[x][y].getDate(), (left + right)/2F, ((top + bottom)/2F) - getFontOffset(centreDateText), centreDateText);
							}
						}
					}					
					text = drawData[x][y].getMinutesAdjust();
					// The time adjustment, outlines, payday symbol and selection shade appear only
					// in full display and only on visible cells.
					if (this.fullDisplay && (showNextPrev || drawData[x][y].getMonth() == displayedMonth))
					{
						if (showTimes && text != null)
						{
							
							if (showLabels)
							{
								canvas.drawText(text, (left + borderWidth) + maxTextWidth + (holDateMargin) + borderWidth, top - dateTextOffset, hoursText);
							}
							else
							{
								canvas.drawText(text, (left + borderWidth), top - hoursText.ascent(), hoursText);
							}
						}
						
						// Outlines are drawn today, then chosen, then selected, so on a shared
						// cell the later colour covers the earlier one.
						if (drawData[x][y].getYear() == nowYear && drawData[x][y].getMonth() == nowMonth && drawData[x][y].getDate() == nowDate)
						{
							drawDateBorder(canvas, left, top, right, bottom, todayPaint);
						}
						if (drawData[x][y].getYear() == chosenYear && drawData[x][y].getMonth() == chosenMonth && drawData[x][y].getDate() == chosenDate)
						{
							drawDateBorder(canvas, left, top, right, bottom, chosenPaint);
						}
						if (drawData[x][y].getYear() == selectedYear && drawData[x][y].getMonth() == selectedMonth && drawData[x][y].getDate() == selectedDate)
						{
							drawDateBorder(canvas, left, top, right, bottom, selectedPaint);
						}
						if (drawData[x][y].isPayday())
						{
							canvas.drawText("" + payDaySymbol, (left + right)/2F, (top + bottom)/2F - getFontOffset(payPaint), payPaint);
						}

						// In single-calendar bottom mode the shade covers the lower label slot;
						// otherwise it covers the first label's rectangle. Either way it is inset
						// by selectedOffset on each side.
						if ((selected == true || hasSelection) && ((yearMonthDate >= startSelection && yearMonthDate <= endSelection) || hasSelection))
						{
							if (!topSelected && singleCalendar)
							{
								rect.set(labelRect);
							}
							rect.set(rect.left + selectedOffset, rect.top + selectedOffset, rect.right - selectedOffset, rect.bottom - selectedOffset);
							if (showLabels)
							{
								canvas.drawRoundRect(rect, labelRadius, labelRadius, alpha);
							}
							else
							{
								if (!singleCalendar)
								{
									canvas.drawRect(left + selectedOffset, top + selectedOffset, right - selectedOffset, ((top + bottom)/2F)  - selectedOffset, alpha);
								}
								else
								{
									canvas.drawRect(left + selectedOffset, top + selectedOffset, right - selectedOffset, bottom  - selectedOffset, alpha);
								}
							}
						}
					}
					// In classic view, events show as the comment icon near the cell's top right,
					// since the event drawing methods skip them.
					if (classicView)
					{
						if (includeEvents && drawData[x][y].hasEvent() && showLabels)
						{
							commentDst.set((int) left + commentLeftInset, (int) top + commentTopInset, (int) (left + commentLeftInset + commentWidth), (int) (top + commentTopInset + commentHeight));
							canvas.drawBitmap(commentImage, commentSrc, commentDst, bitmapPaint);
						}
					}
					// The border is redrawn so that it sits above the label fills.
					if(showNextPrev || drawData[x][y].getMonth() == displayedMonth)
					{
						canvas.drawRect(left, top, right, bottom, border);
					}
					if (drawData[x][y].getMonth() != displayedMonth)
					{
						if (showNextPrev)
						{
							canvas.drawRect(left, top, right, bottom, alpha);
						}
						else
						{
							canvas.drawRect(left, top, right, bottom, hideNextPrevPaint);
						}
					}
				}
			}
		}

		// The outer frame, kept one pixel inside the view.
		canvas.drawRect(0F, 0F,  fullWidth - 1, fullHeight - 1, border);
	}

	//Draw the event section for a particular date
	private void drawCircleEvents(Canvas canvas, ArrayList<EventId> ids, float left, float top, float right, float bottom)
	{
		//number of circles to be drawn in total
		if (ids.isEmpty())
		{
			return;
		}
		int last = ids.size() - 1;
		// A single event would divide by zero below, so last is raised to 1.
		if (last == 0)
		{
			last = 1;
		}
		float radius = getResources().getDimension(R.dimen.calview_circle_radius);
		float startPos = (right - radius - borderWidth);
		float endPos = left + ((right - left)/2.4F) + borderWidth;
 		float verticalPos = top + radius + borderWidth;
		float diameter = (radius*2F) + borderWidth;
		float diff = ((startPos - endPos)/(last));
		if (diameter < diff)
		{
			diff = diameter;
		}
		
		for (int i = ids.size() - 1; i >= 0; i--)
		{
			int a = ids.size() - 1 - i;
			// In classic view every id with a holder entry is skipped, so no circles appear there.
			if (eventHolder.get(ids.get(i)) != null && classicView)
			{
				continue;
			}
			if (eventHolder.get(ids.get(i)) != null)
			{
				eventPaint.setColor(eventHolder.get(ids.get(i)).getColour());
				eventPaint.setAlpha(255);
				canvas.drawCircle(startPos - (a * diff), verticalPos, radius, eventPaint);
				canvas.drawCircle(startPos - (a * diff), verticalPos, radius, circleOutlinePaint);
			}
		}
	}
	
	//Draw the event section for a particular date
	private void drawEvents(Canvas canvas, CalendarData holder, float left, float top, float right, float bottom)
	{
		if (!includeEvents)
		{
			return;
		}
		float eventLength = 0;
		if (holder.hasEvent())
		{
			idList = holder.getList();
			if (circleEvents)
			{
				drawCircleEvents(canvas, idList, left, top, right, bottom);
				return;
			}
			eventLength = this.getResources().getDimension(R.dimen.calview_event_height) / factor;
			
			for (int i = 0; i < idList.size(); i++)
			{
				float width = (right - left) / idList.size();
				if (eventHolder.get(idList.get(i)) != null && classicView)
				{
					continue;
				}
				if (eventHolder.get(idList.get(i)) != null)
				{
					eventPaint.setColor(eventHolder.get(idList.get(i)).getColour());
					eventPaint.setAlpha(255);
					canvas.drawRect((i * width) + left, top, (((i + 1) * width) + left), top + eventLength, eventPaint);
				}
			}
		}	
	}
	
	/**
	 * The rectangle is inset by half the stroke width, using integer division, so the thick stroke
	 * stays inside the cell.
	 */
	private void drawDateBorder(Canvas canvas, float left, float top, float right, float bottom, Paint paint)
	{
		canvas.drawRect(left + (borderWidth/2), top + (borderWidth/2), right - (borderWidth/2), bottom - (borderWidth/2), paint);
	}
	
	/**
	 * Sets the chosen date only: no listener call and no redraw.
	 */
	public void selectDate(int year, int month, int day)
	{
		chosenYear = year;
		chosenMonth = month;
		chosenDate = day;
	}
	
	/**
	 * Clears the anchor and the range, then notifies the listener.
	 */
	public void cancelSelection()
	{
		selected = false;
		selectedYear = -1;
		selectedMonth = -1;
		selectedDate = -1;

		startSelection = 0;
		endSelection = 0;
		if (listener != null)
		{
			listener.cancelSelection();
		}
	}
	
	/**
	 * Only references are cleared; nothing is recycled here, and createBitmaps creates new bitmaps
	 * on a later size change.
	 */
	public void releaseResources()
	{
		primary = null;
		secondary = null;
		//these can be recycled if null because it uses a temp bitmap (these will be recreated if required)
		commentImage = null;
	}
	
	/**
	 * Null until the first non-zero size change.
	 */
	public Bitmap getBitmap()
	{
		return(primary);
	}
	
	/**
	 * Indexed [column][row]: 7 columns and 6 rows.
	 */
	CalendarData[][] drawData = new CalendarData[7][6];
	
	/**
	 * Acts like tapping a new date: it updates the range end when a range is active and notifies
	 * the listener, but does not redraw.
	 */
	public void setManualDate(int year, int month, int day)
	{
		chosenYear = year;
		chosenMonth = month;
		chosenDate = day;
		if (selected)
		{
			endSelection = chosenYear * 10000 + chosenMonth * 100 + chosenDate;
		}
		if (listener != null)
		{
			if (selected)
			{
				listener.endSelection(chosenYear, chosenMonth, chosenDate);
			}
			listener.newDate(chosenYear, chosenMonth, chosenDate);
		}
	}

	/**
	 * setData sets this to the row holding the month's last day plus one; with 28 to 31 days and a
	 * shift of 0 to 6 that row is 3 to 5, so rows is 4, 5 or 6.
	 */
	int rows = 6;
	public void refreshData()
	{
		setData();
		invalidate();
	}
	
	

	
	/**
	 * These display setters take effect on the next draw; none of them invalidates.
	 */
	public void setShowLabels(boolean show)
	{
		showLabels = show;
	}
	
	public void setShowNextPrev(boolean show)
	{
		showNextPrev = show;
	}
	
	public void setClassicView(boolean set)
	{
		classicView = set;
	}
	
	public void setPayDaySymbol(char symbol)
	{
		this.payDaySymbol = symbol;
	}
	
	/**
	 * Changes the month without capturing secondary, so it is not meant to be followed by a slide
	 * animation.
	 */
	public void dataChanged(int year, int month)
	{
		displayedYear = year;
		displayedMonth = month;
		setData();
		invalidate();
	}
	
	/*
	 * Used for text redraw, not event redraw, that will occur in main loop
	 */
	public void setCalendar(int year, int month)
	{
		// lockCanvas runs first so that secondary keeps the old month; the new month is then
		// loaded and painted into primary, ready for animateCalendar.
		lockCanvas();
		displayedYear = year;
		displayedMonth = month;
		setData();
		//redraw with the new data
		myDraw(this.primaryCanvas);
		//force system to redraw
		invalidate();
	}
	
	//Start the animation for switching between pages
	public void animateCalendar(int direction)
	{
		//don't animate for no direction
		if (direction == 0)
		{
			return;
		}
		// In portrait, the speed is 1.75 times the average of the width and height whatever the
		// direction; 700 x 1000 gives 1487.5 px/s.
		boolean portrait = fullHeight > fullWidth;
		
		// In landscape, horizontal slides move 1.5 widths per second and vertical ones 2 heights
		// per second.
		if (direction < 3)
		{
			animSpeed = (float) (fullWidth * 1.5);
		}
		else
		{
			animSpeed = fullHeight * 2F;
		}
		
		if (portrait)
		{
			float sped = (fullWidth + fullHeight)/2F;
			sped *= 1.75;
			animSpeed = sped;
		}
		// primary must hold the new month before the first frame shows it.
		myDraw(this.primaryCanvas);
		
		this.animDirection = direction;
		animating = true;
		stage = 0F;
		time = System.currentTimeMillis();
		invalidate();
	}
	
	/*
	 * Get the scale of the text for the label at its default size (the font size alignment is done separarely
	 */
	private float getXScaleForWidth(String content, Paint paint, float scale)
	{
		return(getXScaleForWidth(content, paint, (blockWidth - padding), scale));
	}
	
	/*
	 * Moidfied to work with larger total screen viewing fators i.e. 3 screens able to fill the screen
	 */
	private float getXScaleForWidth(String content, Paint p, float width, float scale)
	{
		if (width < 0.1F)
		{
			return(1F);
		}
		
		float oldWidth;
		p.setTextScaleX(scale);
		do
		{
			oldWidth = p.measureText(content);
			if (oldWidth > width)
			{
				reduceFont(p);
			}
		} while (oldWidth > width);
		return(p.getTextScaleX());
	}
	
	/*
	 * Get the store for a texce scale width previosuly calculated or adjust its size if ir wasn't providied
	 */
	private float getLabelXScaleFromStore(int id, boolean first)
	{
		
		LabelDrawData labelDrawData;
		if (first)
		{
			labelDrawData = labelDrawDataMap.get(id);
		}
		else
		{
			labelDrawData = labelDrawDataMap2.get(id);
		}

		if (labelDrawData != null)
		{
			return(factor == 1F ? labelDrawData.getxScaleLarge() : labelDrawData.getxScaleSmall());
		}
		else
		{
			return(1F);
		}
		
	}
	
	private void reduceFont(Paint paint)
	{
		paint.setTextScaleX(paint.getTextScaleX() - 0.01F);
	}
	
	//Get the x scale for a particular factor label
	private float getLabelXScale(String content, float originalFactor)
	{
		float scale = 1F;
		//get the size to fill to the window as based on the factor
		if (originalFactor != 1F)
		{
			scale = getLabelXScaleForFactor(labelTextPaint, content, originalFactor);
		}
		//set the label content font size to the default size into which the x scale is added
		labelTextPaint.setTextSize(originalFactor == 1F ? maxLabelTextSize : labelTextSize);
		//now work out the xscale to be applied to the new font size i.e. relative to a font width of 1
		scale = getXScaleForWidth(content, labelTextPaint, scale);
		return(scale);
	}
	
	/**
	 * With fullDisplay off, touches are ignored and the per-cell overlays are skipped.
	 */
	public void setFullDisplay(boolean set)
	{
		fullDisplay = set;
	}
	
	public void setIncludeEvents(boolean include)
	{
		includeEvents = include;
	}
	
	Map<Integer, LabelDrawData> labelDrawDataMap = new HashMap<Integer, LabelDrawData>();
	Map<Integer, LabelDrawData> labelDrawDataMap2 = new HashMap<Integer, LabelDrawData>();
	/**
	 * Replaced by blockWidth/20 in calculateSizes.
	 */
	int labelMarginSide = 2;

	/**
	 * The grid starts at the week day of the 1st minus the first week day, wrapped into 0..6 days
	 * back; with the 1st on WEDNESDAY (4) and MONDAY (2) first, it starts two days earlier. Each
	 * of the 42 cells is reset, given its date, events, payday, holiday and label data, then the
	 * row count and label layout are updated.
	 */
	private void setData()
	{
		workCalendar.set(displayedYear, displayedMonth, 1, 0, 0, 0);
		int todayMaxDate = workCalendar.getActualMaximum(Calendar.DATE);
		int daysShift = workCalendar.get(Calendar.DAY_OF_WEEK) - this.calendarFirstDay;
		if (daysShift < 0)
		{
			daysShift += 7;
		}
		daysShift *= -1;
		workCalendar.add(Calendar.DATE, daysShift);
		
		topRowFull = false;
		bottomRowFull = false;
		
		int startDate = workCalendar.get(Calendar.DATE);
		int startMonth = workCalendar.get(Calendar.MONTH);
		int startYear = workCalendar.get(Calendar.YEAR);

		ArrayList<EventId> idList = new ArrayList<EventId>();
		ArrayList<EventId> sourceList = new ArrayList<EventId>();
		
		// Events are fetched once from the grid's first date; the last argument is true when two
		// calendars are compared.
		eventHolder.getCalendarEvents(startYear, startMonth, startDate, sourceList, !singleCalendar);
		
		for (int y = 0; y < 6; y++)
		{
			for (int x = 0; x < 7; x++)
			{
				int cd = workCalendar.get(Calendar.DATE);
				int cm = workCalendar.get(Calendar.MONTH);
				int cy = workCalendar.get(Calendar.YEAR);
				drawData[x][y].reset();
				drawData[x][y].setYearMonthDate(cy, cm, cd);
				long startTime;
				long endTime;
				long currentTime;
				EventId id;
				idList.clear();
				//collect the events that overlap this date (start is moved back by one day in milliseconds)
				for (int i = 0; i < sourceList.size(); i++)
				{
					id = sourceList.get(i);
					if (id != null)
					{
						// An event covers a cell when the cell's midnight lies after its start
						// minus one day (86,400,000 ms) and before its finish; an event starting
						// at 10:00 on day D therefore covers D, whose midnight falls after 10:00
						// the previous day.
						startTime = id.getStartTime() - 86400000L;
						endTime = id.getFinishTime();
						currentTime = workCalendar.getTimeInMillis();
						if (currentTime > startTime && currentTime < endTime)
						{
							idList.add(id);
						}
					}
				}
				
				if (idList.size() > 0)
				{
					drawData[x][y].setList(idList);
				}
				
				// A date without info gets -1 for both label ids, which myDraw treats as no label.
				dateInfo = dateInfoHolder.get(cy, cm, cd);
				if (dateInfo != null)
				{
					drawData[x][y].setPayday(dateInfo.isPayday());
					drawData[x][y].setHoliday(dateInfo.isHoliday());
					drawData[x][y].setLabelId(dateInfo.getLabelId());
					drawData[x][y].setLabel2Id(dateInfo.getCompareLabelId());
					drawData[x][y].setMinutesAdjust(dateInfo.getMinutesAdjust());
					// With one calendar, the lower slot shows the date's bottom label instead of
					// the compared label.
					if (this.singleCalendar)
					{
						drawData[x][y].setLabel2Id(dateInfo.getBottomLabelId());
					}
				}
				else
				{
					drawData[x][y].setLabelId(-1);
					drawData[x][y].setLabel2Id(-1);
				}
							
				//check if this is the first row and if it was entirely filled in
				if (y == 0 && x == 0 && workCalendar.get(Calendar.DATE) == 1)
				{
					topRowFull = true;
				}
				
				//check for bottom row filled
				if (y > 2 && workCalendar.get(Calendar.DATE) == todayMaxDate)
				{
					rows = y+1;
				}
				// The last day falling in the last column means no next-month days in the final
				// row.
				if (y > 2 && x == 6 && workCalendar.get(Calendar.DATE) == todayMaxDate)
				{

					bottomRowFull = true;
				}

				workCalendar.add(Calendar.DATE, 1);
			}
		}
		resize();
		// Until a factor above 1 has been handled, calculatedFactor is 0; getLabelXScaleForFactor
		// then returns 1, so the small scale is only fitted to the width at labelTextSize.
		calculateLabelTextXScales(calculatedFactor);
	}
	
	/**
	 * Uses column 2 when weeks start on SATURDAY, 1 when on SUNDAY and 0 otherwise, which is the
	 * MONDAY column for those three start days; that cell's week of year, the year's week count,
	 * rows and the date text size are passed to the week view.
	 */
	public void updateWeekNumberView(WeekNumber weekview)
	{
		if (weekview.getVisibility() == GONE)
		{
			return;
		}
		int index = 0;
		if (calendarFirstDay == Calendar.SATURDAY)
		{
			index = 2;
		}
		if (calendarFirstDay == Calendar.SUNDAY)
		{
			index = 1;
		}
		workCalendar.set(drawData[index][0].getYear(), drawData[index][0].getMonth(), drawData[index][0].getDate());
		weekview.setData(rows, workCalendar.get(Calendar.WEEK_OF_YEAR), workCalendar.getActualMaximum(Calendar.WEEK_OF_YEAR), dateText.getTextSize());
	}
	
	boolean singleCalendar = true;
	/**
	 * Sizes are recalculated because the font rules differ, but drawData keeps the previous mode's
	 * second labels until setData runs again.
	 */
	public void setSingle(boolean single)
	{
		singleCalendar = single;
		calculateSizes();
		this.invalidate();
	}
	
	int backgroundColour = Color.WHITE;
	
	/**
	 * True: range shading uses the first label's rectangle and the chosen date does not split the
	 * cell. False: the shade uses the lower slot.
	 */
	boolean topSelected = true;
	/*
	 * Set the top selectiono colour, by default it is set top true
	 */
	public void setTopSelected(boolean value)
	{
		topSelected = value;
		invalidate();
	}
	
	/**
	 * When set, each cell's time-adjustment text is drawn if it has one.
	 */
	boolean showTimes;
	public void setShowTimes(boolean show)
	{
		showTimes = show;
		invalidate();
	}
}
