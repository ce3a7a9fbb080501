/*
 * Draws a one-row header of seven equal boxes, each holding a short weekday name. It starts from a
 * chosen first day and wraps from Saturday to Sunday. The constructors build the fill, border and
 * text paints from the shared colour holder. onSizeChanged then sizes the boxes and narrows the
 * text so the widest name fits, and onDraw paints the background, the boxes and the centred names.
 */
package com.jaldalor.shiftcal.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.jaldalor.shiftcal.data.CalendarColour;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Simple class to draw weekday header boxes
 */
public class NameBar extends View {
    Context context;
    DateFormatSymbols dates = new DateFormatSymbols();
    /**
     * Filled from getShortWeekdays, so it is indexed by Calendar day constants 1 (Sunday) to 7
     * (Saturday); index 0 holds no day name.
     */
    String[] dayNames;
    /**
     * Must be a Calendar day constant from SUNDAY to SATURDAY, since onDraw uses it directly as an
     * index into dayNames.
     */
    int calendarFirstDay = Calendar.MONDAY;
    CalendarColour calendarColour;

    public NameBar(Context context) {
        super(context);
        init(context);
    }

    public NameBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NameBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    float padding=5;

    private void init(Context context) {
        this.context = context;
        calendarColour = CalendarColour.getColourHolder();
        dayNames=dates.getShortWeekdays();
        background=new Paint();
        background.setStyle(Paint.Style.FILL);
        background.setColor(calendarColour.getDayBackground());

        border=new Paint();
        border.setStyle(Paint.Style.STROKE);
        border.setColor(calendarColour.getGrid());

        textPaint=new Paint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setColor(calendarColour.getDayText());
    }

    public void setCalendarColour(CalendarColour calendarColour) {
        this.calendarColour = calendarColour;
        setColours();
    }

    /**
     * Uses the paints created in init, which every constructor runs before this can be called.
     */
    public void setColours(){
        background.setColor(calendarColour.getDayBackground());
        border.setColor(calendarColour.getGrid());
        textPaint.setColor(calendarColour.getDayText());
        invalidate();
    }

    int height;
    int width;
    Paint background;
    Paint border;
    float blockWidth;
    Paint textPaint;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        {
            height=h;
            width=w;
            // One pixel is kept back from the width; e.g. w=701 gives blockWidth 100 and padding
            // 20, so each name must measure at most 80 px.
            blockWidth=(width-1)/7f;
            padding=blockWidth/5;
            // Text is sized to the full view height, and then only its horizontal scale is reduced
            // until it fits.
            textPaint.setTextSize(h);
            // shrinks the horizontal text scale until the widest name fits a block
            textPaint.setTextScaleX(1.f);
            String widest="";
            for (String name : dayNames) if (textPaint.measureText(name)>textPaint.measureText(widest)) widest=name;
            measureFont(widest,textPaint);
            fontOffset=getFontOffset(textPaint);
        }
    }

    float fontOffset;

    /**
     * ascent is negative and descent positive, so half their sum runs from the text's visual
     * centre to its baseline; e.g. ascent -40 and descent 10 give -15, and subtracting it puts the
     * baseline 15 px below the box centre.
     */
    private float getFontOffset(Paint textPaint) {
        float ret=(textPaint.ascent()+textPaint.descent())/2;
        return ret*1;
    }

    private float measureFont(String text, Paint paint) {
        // Returns early when there is no usable width, which leaves the scale at 1.
        if (blockWidth - padding < 0.1f) return 1.0f;
        paint.setTextScaleX(1.f);
        float measure;
        // Each pass narrows the scale by 0.1 until the text fits within blockWidth minus padding.
        do {
            measure = paint.measureText(text);
            if (measure>blockWidth - padding) reduceFont(paint);
        } while (measure>blockWidth - padding);
        return paint.getTextScaleX();
    }

    private void reduceFont(Paint paint) {
        float scale = paint.getTextScaleX();
        paint.setTextScaleX(scale-.1f);
    }

    public void setFirstDay(int calendarFirst){
        calendarFirstDay=calendarFirst;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int d=calendarFirstDay;
        canvas.drawRect(0,0,width-1,height,background);//draw background
        for (float i=0;i<7;i++){
            float starting=i*blockWidth;
            float ending=(i+1)*blockWidth;
            if (i==6) ending=width;//solves rounding errors
            canvas.drawRect(starting,0,ending,(height),border);
            canvas.drawText(dayNames[d], (starting+ending)/2, (0+height)/2f-fontOffset, textPaint);
            // After SATURDAY (7) the index wraps to SUNDAY (1), so starting from MONDAY gives
            // Monday to Saturday and then Sunday.
            d++;if (d==8)d=Calendar.SUNDAY;

        }
    }
}
