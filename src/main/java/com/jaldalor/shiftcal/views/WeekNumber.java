/*
 * Draws a column of week numbers, one per cell, starting at the configured week and wrapping to 1
 * after maximumNumber. Colours come from the shared CalendarColour holder and can be refreshed
 * through setCalendarColour or setColours. Both setData and onSizeChanged call setSize. setSize
 * shrinks the text by the ratio of the tallest height seen to the current height, then stretches
 * it horizontally back to its original width.
 */
package com.jaldalor.shiftcal.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.jaldalor.shiftcal.data.CalendarColour;

public class WeekNumber extends View {
	
	Paint background;
	Paint border;
	Paint text;
	CalendarColour calendarColour;
	Context context;
	float factor;
	int width;
	int height;
	int weekNumber = 47;
	int numberOfRows = 5;
	float blockHeight;
	int maximumNumber = 52;
	float fontOffset;
	float textSize = 20;
	int maxHeight;
	
	public WeekNumber(Context context) {
		super(context);

		factor = 1;
		init(context);
	}

	public WeekNumber(Context context, AttributeSet set) {
		super(context, set);
		factor = 1;
		init(context);
	}
	
	/**
	 * Constructor
	 * @param ctx	The context
	 */
	public WeekNumber(Context ctx, AttributeSet a, int defStyle) {
		super(ctx, a, defStyle);
		factor = 1;
		init(ctx);
	}
	
	private void init(Context ctx)
	{
		context = ctx;
		calendarColour = CalendarColour.getColourHolder();
		background = new Paint();
		background.setStyle(Paint.Style.FILL_AND_STROKE);
		background.setColor(calendarColour.getDayBackground());
		
		border = new Paint();
		border.setStyle(Paint.Style.STROKE);
		border.setColor(calendarColour.getGrid());
		
		text = new Paint();
		text.setTextAlign(Paint.Align.CENTER);
		text.setTextSize(30f);
		text.setAntiAlias(true);
		text.setColor(calendarColour.getDayText());
	}
	
	public void setCalendarColour(CalendarColour cc)
	{
		calendarColour = cc;
		setColours();
	}
	
	public void setColours()
	{
		background.setColor(calendarColour.getDayBackground());
		border.setColor(calendarColour.getGrid());
		text.setColor(calendarColour.getDayText());
		invalidate();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;
		
		if (h > maxHeight)
			maxHeight = h;
		
		// The factor is at least 1. For example, a view first 600 and then 400 pixels tall gives
		// 1.5, so text size 30 becomes 20.
		factor = (float)maxHeight/(float)h;
		
		setSize();
	}
	
	private float getFontOffset(Paint p)
	{ 
		return ((p.ascent() + p.descent()) / 2);
	}
	
	public void setData(int numberOfRows, int weekNumber, int maximumNumber, float textSize)
	{
		this.textSize = textSize;
		this.numberOfRows = numberOfRows;
		this.weekNumber = weekNumber;
		this.maximumNumber = maximumNumber;
		
		setSize();
		
		invalidate();
	}
	
	private void setSize()
	{
		text.setTextSize(textSize);
		text.setTextScaleX(1.0f);
		getXScaleForFactor(text, factor);
		fontOffset = getFontOffset(text);
	}

	private void getXScaleForFactor(Paint p, float height)
	{
		// The width of "52" at the full size is the target that extendFont widens the shrunken
		// text back to.
		float w = p.measureText("52");
		p.setTextSize(p.getTextSize()/height);
		p.setTextScaleX(extendFont(p, w));
	}
	
	private float extendFont(Paint p, float w)
	{
		// -50 marks the first measurement as not yet taken; that first width is stored for the
		// give-up check below.
		float w1 = -50;
		int i =0;
		float w2;
		
		// Widen the text until it is as wide as before; give up if the width stops changing
		do
		{
			w2 = p.measureText("52");
			if (w1 < 0) w1 = w2;
			// If more than ten 0.01 steps still leave the width equal to the first measurement,
			// widening is abandoned and scale 1.0 is returned.
			if (i > 10 && w2 == w1) return 1.0f;
			
			if (w2 < w)
			{
				increaseFont(p);
			}
			
			i++;
		}
		while (w2 < w);
		
		return p.getTextScaleX();
	}
	
	private void increaseFont(Paint p)
	{
		float w = p.getTextScaleX();
		w += 0.01f;
		p.setTextScaleX(w);
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		// Cell height is the height minus one pixel, divided by the row count; a 501-pixel view
		// with 5 rows gives 100-pixel cells.
		blockHeight = (height-1)/(float)numberOfRows;
		int weekNo = weekNumber;
		super.onDraw(canvas);
		
		canvas.drawRect(0f, 0f, width, height, background);
		
		for (float i = 0; i < 7; i++)
		{
			float top = i*blockHeight;
			float bottom = top+blockHeight;
			
			canvas.drawRect(0, top, width, bottom, border);
			canvas.drawText(String.valueOf(weekNo), (0f+width)/2f, (top+bottom)/2f - fontOffset, text);
			weekNo++;
			
			// The count wraps to 1; starting at 51 with a maximum of 52, the cells read 51, 52, 1,
			// 2.
			if (weekNo > maximumNumber) weekNo = 1;
		}
	}
}
