/*
 * Draws a 7 by 3 grid of fixed colour swatches inside a rounded clip, with a "?" in the last cell,
 * and reports the colour of a tapped cell to a listener. Measuring sets the cell WIDTH and HEIGHT
 * to a seventh and a third of the measured size. onSizeChanged sizes the "?" text from HEIGHT, so
 * it relies on onMeasure having run first. A tap counts when the down and the up fall in the same
 * cell, and the "?" cell gives a random colour instead of a fixed one.
 */
package com.jaldalor.shiftcal.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jaldalor.shiftcal.R;

import java.util.Random;

public class StandardColours extends View {

    Paint textPaint;
    float fontOffset;

    public interface OnStandardColourChosenListener
    {
        void standardColourChosen(int c);
    }
    OnStandardColourChosenListener onStandardColourChosenListener = null;
    public int WINDOW_WIDTH;
    public int WINDOW_HEIGHT;

    public float l = 0;
    public float t;
    public float r;
    public float b;

    float WIDTH;
    float HEIGHT;

    /**
     * Each swatch is inset by this on every side of its cell, so neighbouring swatches are twice
     * this apart.
     */
    int STROKEWIDTH = (int) getResources().getDimension(R.dimen.standard_colour_spacing);

    public StandardColours(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        this.context = context;
        init();
    }

    public StandardColours(Context context)
    {
        super(context);
        this.context = context;
        init();
    }

    public StandardColours(Context context, AttributeSet attributeSet, int defStyleAttr)
    {
        super(context, attributeSet, defStyleAttr);
        this.context = context;
        init();
    }

    float cornerRadius;

    Paint recPaint;
    int colour = 0;

    Context context;

    public void init() {
        this.recPaint = new Paint();
        recPaint.setStyle(Paint.Style.FILL);
        recPaint.setStrokeWidth((float) 4.0);
        textPaint = new Paint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.BLACK);
        cornerRadius = (float)(getResources().getDimension(R.dimen.corners) * 1.8);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // The "?" fills most of a cell's height, less one inset.
        textPaint.setTextSize(HEIGHT - STROKEWIDTH);
        fontOffset = getFontOffset(textPaint);
    }

    private float getFontOffset(Paint p)
    {
        return (p.ascent() + p.descent())/2.0f * 1.0f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec),
                measureHeight(heightMeasureSpec));
    }

    /**
     * With no exact width, uses 200 plus horizontal padding, capped by an AT_MOST limit.
     */
    private int measureWidth(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int measurement = MeasureSpec.getSize(measureSpec);

        // Unless the width was given, use the preferred size, capped by the limit if there is one.
        if(specMode != MeasureSpec.EXACTLY) {
            int preferred = getPaddingLeft() + 200 + getPaddingRight();
            if(specMode == MeasureSpec.AT_MOST)
                measurement = Math.min(preferred, measurement);
            else
                measurement = preferred;
        }

        WINDOW_WIDTH = measurement;
        // Integer division: a width of 703 gives cells of 100, leaving 3 pixels unused at the
        // right.
        WIDTH = WINDOW_WIDTH / 7;
        return measurement;
    }

    private int measureHeight(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int measurement = MeasureSpec.getSize(measureSpec);

        // Unless the height was given, use the preferred size, capped by the limit if there is one.
        if(specMode != MeasureSpec.EXACTLY) {
            int preferred = getPaddingTop() + 300 + getPaddingBottom();
            if(specMode == MeasureSpec.AT_MOST)
                measurement = Math.min(preferred, measurement);
            else
                measurement = preferred;
        }

        WINDOW_HEIGHT = measurement;
        // Also integer division: the preferred 300 gives rows of 100.
        HEIGHT = WINDOW_HEIGHT / 3;
        return measurement;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        Path path = new Path();
        RectF rect = new RectF( 0, 0, canvas.getWidth(), canvas.getHeight() );
        path.addRoundRect( rect, cornerRadius, cornerRadius, Path.Direction.CW );
        // Clipping to a rounded rectangle rounds the outer corners of the corner swatches.
        canvas.clipPath( path );

        float left;
        float right;
        float top = 0;
        float bottom = HEIGHT;

        for(int i = 0; i<3; i ++)
        {
            left = 0;
            right = WIDTH;
            for(int j = 0; j< 7; j++)
            {
                recPaint.setColor(getColour(i, j));
                canvas.drawRect(left + STROKEWIDTH, top + STROKEWIDTH, right - STROKEWIDTH, bottom - STROKEWIDTH, recPaint);

                if(i == 2 && j == 6)
                    canvas.drawText("?", (left + right)/2.0f, (top + bottom)/2.0f - fontOffset, textPaint);

                left += WIDTH;
                right += WIDTH;
            }
            top += HEIGHT;
            bottom += HEIGHT;
        }
    }
/**
 * x is the row and y the column, so pos runs 0 to 20 across rows; pos 20, the "?" cell, and
 * anything outside the grid fall to white.
 */
private int getColour(int x, int y)
{
    int pos = x*7 + y;
    switch(pos)
    {
        case 0:
            return Color.rgb(255, 0, 0);
        case 1:
            return Color.rgb(255, 128, 0);
        case 2:
            return Color.rgb(255, 255, 0);
        case 3:
            return Color.rgb(0, 255, 0);
        case 4:
            return Color.CYAN;
        case 5:
            return Color.rgb(255, 128, 255);
        case 6:
            return Color.LTGRAY;
        case 7:
            return Color.rgb(230, 0, 64);
        case 8:
            return Color.rgb(255, 191, 0);
        case 9:
            return Color.rgb(255, 255, 128);
        case 10:
            return Color.rgb(0, 191, 0);
        case 11:
            return Color.rgb(64, 64, 255);
        case 12:
            return Color.MAGENTA;
        case 13:
            return Color.GRAY;
        case 14:
            return Color.rgb(191, 0, 64);
        case 15:
            return Color.rgb(191, 128, 0);
        case 16:
            return Color.rgb(255, 255, 191);
        case 17:
            return Color.rgb(0, 128, 0);
        case 18:
            return Color.BLUE;
        case 19:
            return Color.rgb(148, 0, 211);
        default:
            return Color.WHITE;
    }
}

    /**
     * One randomly chosen channel is fixed at 255 and the other two come from nextInt(255), so
     * they range 0 to 254.
     */
    private int getBrightColour()
    {
        Random r = new Random();
        int g = r.nextInt(255);
        int b = r.nextInt(255);
        int x = r.nextInt(3);
        if(x == 0)
            return Color.argb(255, 255, g, b);
        if(x == 1)
            return Color.argb(255, g, 255, b);
        return Color.argb(255, g, b, 255);
    }

    /**
     * Cell touched at ACTION_DOWN, compared against the cell at ACTION_UP.
     */
    int oldX = -1;
    int oldY = -1;

    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        // Cells are found by dividing by the cell size, then clamped to the 7 x 3 grid, so a touch
        // past an edge maps to the nearest row and column.
        int pointX = (int)(e.getX() / WIDTH);
        int pointY = (int)(e.getY() / HEIGHT);

        if(pointX < 0)
            pointX = 0;
        if(pointY < 0)
            pointY = 0;
        if(pointX > 6)
            pointX = 6;
        if(pointY > 2)
            pointY = 2;

        if(e.getAction() == MotionEvent.ACTION_DOWN)
        {
            oldX = pointX;
            oldY = pointY;
        }
        // The down cell is kept across the gesture; always returning true makes the view receive
        // the later events, including ACTION_UP.
        if(e.getAction() == MotionEvent.ACTION_UP && oldX == pointX && oldY == pointY)
        {
            colour = getColour(pointY, pointX);
            // the "?" cell picks a random bright colour
            if(pointX == 6 & pointY == 2)
                colour = getBrightColour();
            OnStandardColourChosen(colour);
        }
        return true;
    }

    public void setOnNewStandardColourListener(OnStandardColourChosenListener listener)
    {
        onStandardColourChosenListener = listener;
    }

    /**
     * Does nothing if no listener has been set.
     */
    private void OnStandardColourChosen(int c)
    {
        if(onStandardColourChosenListener != null)
        {
            onStandardColourChosenListener.standardColourChosen(c);
        }
    }
}
