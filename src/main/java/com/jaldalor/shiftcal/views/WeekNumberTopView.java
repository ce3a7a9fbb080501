/*
 * Fills the view with the calendar's day background colour, taken from the shared CalendarColour
 * holder. The fill shape has a rounded top-left corner and three square corners.
 */
package com.jaldalor.shiftcal.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.jaldalor.shiftcal.data.CalendarColour;

public class WeekNumberTopView extends View {

	Paint background;
	Paint border;
	CalendarColour calendarColour;
	
	public WeekNumberTopView(Context context) {
		super(context);
		
		setColours();
	}
	
	public WeekNumberTopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setColours();
	}
	
	public WeekNumberTopView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		setColours();
	}
	
	/**
	 * Re-reads the shared colour holder and builds new paints. It does not invalidate, so a new
	 * colour shows only at the next redraw.
	 */
	public void setColours()
	{
		calendarColour = CalendarColour.getColourHolder();
		
		background = new Paint();
		background.setStyle(Paint.Style.FILL);
		background.setColor(calendarColour.getDayBackground());
		background.setAntiAlias(true);
		
		border = new Paint();
		border.setStyle(Paint.Style.STROKE);
		border.setColor(calendarColour.getGrid());
	}

	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		
        // The top-left corner's x and y radii both equal the full canvas width, and the other
        // three corners have zero radius. The rectangle is inset one pixel at the top and left.
        float round = canvas.getWidth();
        RectF rect = new RectF(1, 1, canvas.getWidth(), canvas.getHeight());
        Path clip = new Path();
        clip.addRoundRect(rect, new float[] {round,round,0,0,0,0,0,0}, Path.Direction.CW);
        canvas.drawPath(clip,  background);
	}
}
