/*
 * Draws one calendar day cell. It fills a background, draws one or two coloured label blocks with
 * centred text, puts the day number in the top-left corner (boxed on public holidays) and shows a
 * faint large symbol on paydays. Colours come from the shared CalendarColour holder, while label
 * text and colours come from LabelHolder, looked up by id in setLabelId and setBottomLabelId.
 * onSizeChanged only stores the size; each onDraw reruns calculateSizes, so margins, radii, text
 * sizes and horizontal text scales follow the current cell size. setDate, setShowLabels and
 * setPayDaySymbol do not invalidate, so their changes appear at the next redraw.
 */
package com.jaldalor.shiftcal.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.jaldalor.shiftcal.data.CalendarColour;
import com.jaldalor.shiftcal.data.LabelData;
import com.jaldalor.shiftcal.data.LabelHolder;

public class DateDisplay extends View {

	/**
	 * Character drawn across the cell when payDay is set.
	 */
	char payDaySymbol = '!';
	Rect bounds = new Rect();

	/* Paints */
	Paint labelTextPaint;
	Paint bottomLabelTextPaint;
	Paint lightTextPaint;
	Paint bottomLightTextPaint;
	Paint labelPaint;
	Paint pubHolPaint = new Paint();
	Paint eventPaint;
	Paint dateText;
	Paint holDateText;
	Paint payPaint = new Paint();
	
	LabelHolder labelHolder = LabelHolder.getHolder();
	CalendarColour calendarColour = CalendarColour.getColourHolder();
	
	/* Label Data */
    LabelData labelData = null;
    LabelData bottomLabelData = null;
    /**
     * Horizontal text scale that makes the top label fit the cell width; bottomFontScale does the
     * same for the bottom label.
     */
    float fontScale = 1.0f;
    float bottomFontScale = 1.0f;
    
	/* Default Label */
	int labelId = 2;
	
	/* Date Info */
	int year = 2012;	
	int month = 0;
	int date = 1;
	/**
	 * A value above 0 switches drawing to the two-label layout.
	 */
	int bottomLabelId = 0;
	
	/**
	 * One tenth of the width, set in calculateSizes. It is used as the side slack when fitting
	 * label text.
	 */
	float padding;
	float fontOffset;
	float holDateMargin;
	
	/* View size */
	int width;
	float selOffset;
	int height;
	float labelHeight;
	RectF rect = new RectF();
	
	/* Date pixes offset */
	float dateTextOffset;
	
	/* Label text size */
	float labelTextSize = 35.0f;
	
	/* Event & Selection */
	boolean publicHoliday = false;
	boolean payDay = false;
	
	/* Rounded rectangle */
	float radius;
	
	/**
	 * When false, the label colour fills the whole cell instead of a rounded block.
	 */
	boolean showLabels = true;
	
	/* Constructor with defaults */
	public DateDisplay(Context context)
	{
		super(context);
		
		init(context);
	}
	
	/* Constructor with attributes */
	public DateDisplay(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}

	public DateDisplay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context);
	}

	/* Initialise data */
	private void init(Context context)
	{
		/* Set up paint for label text. */
		labelTextPaint = new Paint();
		labelTextPaint.setColor(calendarColour.getLabelText());
		labelTextPaint.setTextAlign(Paint.Align.CENTER);
		labelTextPaint.setAntiAlias(true);
		bottomLabelTextPaint = new Paint();
		bottomLabelTextPaint.setColor(calendarColour.getLabelText());
		bottomLabelTextPaint.setTextAlign(Paint.Align.CENTER);
		bottomLabelTextPaint.setAntiAlias(true);
		
		lightTextPaint = new Paint();
		lightTextPaint.setColor(calendarColour.getLightLabelText());
		lightTextPaint.setTextAlign(Paint.Align.CENTER);
		lightTextPaint.setAntiAlias(true);
		bottomLightTextPaint = new Paint();
		bottomLightTextPaint.setColor(calendarColour.getLightLabelText());
		bottomLightTextPaint.setTextAlign(Paint.Align.CENTER);
		bottomLightTextPaint.setAntiAlias(true);
		
		/* Paint for Label background. */
		labelPaint = new Paint();
		labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		labelPaint.setColor(0xff00ff00);
		labelPaint.setAntiAlias(true);
		
		/* Paint for background highlighting public holidays. */
		pubHolPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		pubHolPaint.setColor(calendarColour.getPublicHolidayHightlight());
		
		/* Paint for paydays. */
		payPaint.setAntiAlias(true);
		payPaint.setTextAlign(Paint.Align.CENTER);
		
		/* Paint for event days.  Currently Unused. */
		eventPaint = new Paint();
		eventPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		eventPaint.setColor(0xB40064ff);
		
		/* Paint for date text (top left). */
		dateText = new Paint();
		dateText.setTextAlign(Paint.Align.LEFT);
		dateText.setColor(calendarColour.getDateText());
		dateText.setAntiAlias(true);
		
		holDateText = new Paint();
		holDateText.setTextAlign(Paint.Align.LEFT);
		holDateText.setColor(calendarColour.getPublicHolidayText());
		holDateText.setAntiAlias(true);
		
		payPaint.setAntiAlias(true);
		// An alpha of 80 out of 255 keeps the payday symbol faint behind the other content.
		payPaint.setAlpha(80);
		payPaint.setTextAlign(Paint.Align.CENTER);
	}
	
	public void setShowLabels(boolean value)
	{
		showLabels = value;
	}
	
	/**
	 * Recomputes every size from width and height, with a bottom label shrinking the radius and
	 * the text. For a 100x120 cell with one label: padding 10, labelHeight 84, radius 20, label
	 * text 40, date text 20, borderWidth 6, side margin 5, bottom margin 6, top margin 36. With a
	 * bottom label: labelHeight 96, radius 10, label text about 28.6, top margin 24.
	 */
	private void calculateSizes(boolean haveBottomLabel)
	{
		/* Calculate offset for drawing text payday symbol. */
		payPaint.setAlpha(80);
		payPaint.setTextSize(width);
		fontOffset = getFontOffset(payPaint);
		padding = width / 10.0f;
		holDateMargin = (int) (padding / 2);
		labelHeight = height * 0.7f;
		
		if (haveBottomLabel)
			labelHeight = height * 0.8f;
		
		/* Calculate values ready for drawing rounded rectangle. */
		radius = width / 5.0f;
		
		if (haveBottomLabel)
			radius = width / 10.0f;
		
		selOffset = padding;
		
		// The payday symbol's text size nearly fills the cell height.
		payPaint.setTextSize(height - padding);
		
		labelTextSize = width / 2.5f;
		
		if (haveBottomLabel)
			labelTextSize = width / 3.5f;
		
		dateText.setTextSize(width / 5);
		holDateText.setTextSize(width / 5);
		// Ascent is negative, so drawing at 0 - dateTextOffset puts the digits' tops at the top
		// edge.
		dateTextOffset = (int) dateText.ascent();
		
		labelTextPaint.setTextSize(labelTextSize);
		lightTextPaint.setTextSize(labelTextSize);
		// This replaces the payday value computed above. Both label lines use this offset, because
		// the bottom paints share labelTextSize.
		fontOffset = getFontOffset(labelTextPaint);
		
		bottomLabelTextPaint.setTextSize(labelTextSize);
		bottomLightTextPaint.setTextSize(labelTextSize);
		
		// measureFont also sets each paint's text size to labelTextSize before shrinking its
		// scale.
		if (labelData != null)
			fontScale = measureFont(labelData.getLabel(), labelTextPaint);
		
		if (bottomLabelData != null)
			bottomFontScale = measureFont(bottomLabelData.getLabel(), bottomLabelTextPaint);
		
		labelTextPaint.setTextScaleX(fontScale);
		bottomLabelTextPaint.setTextScaleX(bottomFontScale);
		lightTextPaint.setTextScaleX(fontScale);
		bottomLightTextPaint.setTextScaleX(bottomFontScale);
		
		borderWidth = width / 15;
		
		labelMarginSide = width / 20;
		labelMarginBottom = height / 20;
		labelMarginTop = (int)(height - labelHeight);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Only stores the size; the derived values are computed at draw time.
		width = w;
		height = h;
	}
	
	/* Work out the required offset needed to draw text centered. */
	private float getFontOffset(Paint pt)
	{
		// Measures at scale 1, then restores the caller's scale, so the paint is left as it was
		// found.
		float scale = pt.getTextScaleX();
		pt.setTextScaleX(1.0f);
		float h = pt.ascent() + pt.descent();
		h /= 2;
		h *= 1.0f;
		pt.setTextScaleX(scale);
		return h;
	}

	/* Label margins and date border */
	int labelMarginSide;
	int labelMarginBottom;
	int labelMarginTop;
	int borderWidth;
	
	private void drawOneLabel(Canvas canvas)
	{
		int w = width;
		int h = height;
		
		labelTextPaint.setTextSize(labelTextSize);
		labelTextPaint.setTextScaleX(fontScale);
		
		// For a 100x120 cell the block spans 5,36 to 95,114.
		rect.set(labelMarginSide, labelMarginTop, width - labelMarginSide, height - labelMarginBottom);
		
		// A labelId of 0, or an id with no label found, draws nothing and leaves the background
		// showing.
		if (labelId > 0 && labelData != null)
		{			
			labelPaint.setColor(labelData.getColour());
			
			if (showLabels) canvas.drawRoundRect(rect, radius, radius, labelPaint);
			else canvas.drawRect(0, 0, width, height, labelPaint);
			
			Paint paint = (labelData.isLightText()) ? lightTextPaint : labelTextPaint;
			
			// Integer division centres the text on the block. In the 100x120 example, (36 + 120 -
			// 6) / 2 = 75.
			canvas.drawText(labelData.getLabel(), w / 2, ((labelMarginTop + h - labelMarginBottom) / 2) - fontOffset, paint);
		}
	}
	
	private void drawTwoLabels(Canvas canvas)
	{
		int w = width;
		int h = height;
		
		float top1 = labelMarginTop;
		// The height between the top and bottom margins, less one extra margin for the gap, is
		// split evenly. For 100x120: each block is 42, bot1 is 66, top2 is 72 and bot2 is 114.
		float bot1 = top1 + (h - labelMarginBottom - labelMarginTop - labelMarginBottom) / 2.0f;
		float top2 = bot1 + labelMarginBottom;
	    float bot2 = top2 + (h - labelMarginBottom - labelMarginTop - labelMarginBottom) / 2.0f;
		
		labelTextPaint.setTextSize(labelTextSize);
		labelTextPaint.setTextScaleX(fontScale);
		
		rect.set(labelMarginSide, top1, width - labelMarginSide, bot1);
		
		if (labelId > 0 && labelData != null)
		{			
			labelPaint.setColor(labelData.getColour());
			
			if (showLabels) canvas.drawRoundRect(rect, radius, radius, labelPaint);
			else canvas.drawRect(0, 0, width, height, labelPaint);
			
			Paint paint = (labelData.isLightText()) ? lightTextPaint : labelTextPaint;
			
			canvas.drawText(labelData.getLabel(), w / 2.0f, ((top1 + bot1) / 2) - fontOffset, paint);
		}
		
		// The bottom block is drawn only when its id is above 0 and a label was found for it.
		if (bottomLabelId > 0)
		{
			rect.set(labelMarginSide, top2, width - labelMarginSide, bot2);			
			
			if (bottomLabelData != null)
			{
				labelPaint.setColor(bottomLabelData.getColour());
				
				if (showLabels) canvas.drawRoundRect(rect, radius, radius, labelPaint);
				else canvas.drawRect(0, 0, width, height, labelPaint);
				
				Paint paint = (bottomLabelData.isLightText()) ? bottomLightTextPaint : bottomLabelTextPaint;
				
				canvas.drawText(bottomLabelData.getLabel(), w / 2.0f, ((top2 + bot2) / 2) - fontOffset, paint);
			}
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		
		// Uses the same test as the two-label layout chosen in calculateSizes, so sizes and
		// drawing agree.
		boolean twoLabels = (bottomLabelId > 0);
		
		calculateSizes(twoLabels);
		
		/* Set background colour. */
		canvas.drawColor(calendarColour.getBackground());
		
		if (twoLabels)
			drawTwoLabels(canvas);
		else
			drawOneLabel(canvas);
		
		int w = width;
		int h = height;
		boolean pubhol = publicHoliday;
		int dt = date;
		
		/* Draw date text in top left with background for public holidays. */
		if (pubhol)
		{
			String string = "" + dt;
			// bounds.top is negative, above the baseline. The box runs from borderWidth to the
			// text's right edge plus the margin, and from the glyph top minus the margin to the
			// baseline plus the margin.
			dateText.getTextBounds(string, 0, string.length(), bounds);
			int x = bounds.right;
			int y = bounds.top;
			int left = borderWidth;
			float right = left + x + holDateMargin;
			canvas.drawRect(left, 0 - dateTextOffset + y - holDateMargin, right, 0 - dateTextOffset + holDateMargin, pubHolPaint);
			canvas.drawText("" + dt, borderWidth, 0 - dateTextOffset, holDateText);
		} 
		else
		{
			/* Draw non-public holiday date. */
			canvas.drawText("" + dt, borderWidth, 0 - dateTextOffset, dateText);
		}
		
		/* Draw the payday symbol. */
		if (payDay)
		{
			// Centred on the cell, using payPaint's own offset at its current text size.
			canvas.drawText("" + payDaySymbol, (w /2), h/2 - getFontOffset(payPaint), payPaint);
		}
	}

	public void setPayDaySymbol(char symbol)
	{
		payDaySymbol = symbol;
	}
	
	public void setDate(int y, int m, int d)
	{	
		year = y;
		month = m;
		date = d;
	}

	public void setBottomLabelId(int labelId)
	{
		this.bottomLabelId = labelId;
		
		// An unknown id leaves bottomLabelData null, so the two-label layout still applies but the
		// bottom slot stays empty.
		bottomLabelData = labelHolder.findLabelById(this.bottomLabelId);
		
		if (bottomLabelData != null)
			bottomFontScale = measureFont(bottomLabelData.getLabel(), bottomLabelTextPaint);
		
		bottomLabelTextPaint.setTextScaleX(bottomFontScale);
		bottomLightTextPaint.setTextScaleX(bottomFontScale);
		
		invalidate();
	}
	
	public void setLabelId(int labelid)
	{
		labelId = labelid;
		labelData = labelHolder.findLabelById(labelid);
		
		// The scale is measured against the current width and padding, and calculateSizes measures
		// it again on every draw.
		if (labelData != null)
			fontScale = measureFont(labelData.getLabel(), labelTextPaint);
		
		labelTextPaint.setTextScaleX(fontScale);
		lightTextPaint.setTextScaleX(fontScale);
		
		invalidate();
	}
	
	/**
	 * Starts at labelTextSize and scale 1, then reduces the scale in 0.1 steps while the text is
	 * wider than width - padding. For a limit of 90 and text measuring 120, the scale goes 0.9
	 * (about 108), 0.8 (about 96), then 0.7 (about 84), where it stops.
	 */
	private float measureFont(String string, Paint paint)
	{
		paint.setTextSize(labelTextSize);
		paint.setTextScaleX(1.0f);
		float measured = 0.0f;
		
		do
		{
			measured = paint.measureText(string);
			
			if (measured > width - padding)
				reduceFont(paint);
			
		} while (measured > width - padding);
		
		return paint.getTextScaleX();
	}
	
	private void reduceFont(Paint paint)
	{
		float fontScale = paint.getTextScaleX();
		fontScale -= 0.1f;
		paint.setTextScaleX(fontScale);
	}
	
	/* Is this a payday. */
	public void setPayDay(boolean pay)
	{
		// Invalidates so the symbol appears or disappears on the next draw.
		payDay = pay;
		invalidate();
	}
	
	
	/* Is this a public holiday. */
	public void setPublicHoliday(boolean pubhol)
	{
		publicHoliday = pubhol;
		invalidate();
	}
}
