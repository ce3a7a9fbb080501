/*
 * Draws a strip of four gradient bands (red, green, blue, then a black-to-white grey) and lets the
 * user pick one as a base index from 0 to 3. Measuring sets the band width to a quarter of the
 * view width, and both drawing and touch handling divide by that width. The chosen index is kept
 * in base, outlined in onDraw, and sent through OnNewBaseListener each time it is set, whether by
 * touch, by setBase or by setBaseByColour.
 */
package com.jaldalor.shiftcal.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jaldalor.shiftcal.R;

public class BaseColour extends View {

    /**
     * Callback that gets the base index each time it is set, even when the same index is picked
     * again.
     */
    public interface OnNewBaseListener {
        void newBase (int base);
    }

    OnNewBaseListener onNewBaseListener = null;

    public float l, t, r, b;
    float cornerRadius;

    /**
     * WIDTH is the width of one band in pixels. It is set during measurement and stays 0 until the
     * first measure pass.
     */
    float HEIGHT, WIDTH;
    float testX, testY;

    /**
     * Stroke width of the black selection outline, read from a dimension resource when the view is
     * built; the white inner stroke uses half of it.
     */
    int STROKEWIDTH = (int) getResources().getDimension(R.dimen.base_colour_selector);
    public int WINDOW_WIDTH;
    public int WINDOW_HEIGHT;

    Paint redPaint = new Paint(), greenPaint = new Paint(), greyPaint = new Paint(), bluePaint = new Paint();
    Paint recPaint = new Paint();
    Paint innerRectPaint = new Paint();
    /**
     * Selected band index: 0 red, 1 green, 2 blue, 3 grey, in the same order the bands are drawn
     * in onDraw.
     */
    int base = 0;
    Context context;


    public BaseColour(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        this.l = 0;
        this.context = context;
        init();
    }

    public BaseColour(Context context, AttributeSet attrs){
        super(context, attrs);
        this.l = 0;
        this.context = context;
        init();
    }

    public BaseColour(Context context){
        super(context);
        this.l = 0;
        this.context = context;
        init();
    }

    public void init(){
        recPaint.setStyle(Paint.Style.STROKE);
        recPaint.setColor(Color.BLACK);
        recPaint.setStrokeWidth(STROKEWIDTH);
        innerRectPaint.setStyle(Paint.Style.STROKE);
        innerRectPaint.setColor(Color.WHITE);
        innerRectPaint.setStrokeWidth(STROKEWIDTH/2);

        cornerRadius = getResources().getDimension(R.dimen.corners);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    /**
     * Uses the exact size when one is given. Otherwise it uses 200 pixels plus horizontal padding,
     * capped by any AT_MOST limit, so AT_MOST 150 with no padding gives 150.
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            result = 200 + getPaddingLeft()
                    + getPaddingRight();
            if ((specMode == MeasureSpec.AT_MOST)) {
                // Respect AT_MOST value if that was what is called for by
                // measureSpec
                result = Math.min(result, specSize);
            }
        }
        WINDOW_WIDTH = result;
        // This is integer division, so a 203-pixel view gives 50-pixel bands and leaves 3 pixels
        // over, which the wider grey band in onDraw covers.
        WIDTH = result/4;
        testX = result/255f;
        return result;
    }

    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            result = 300 + getPaddingTop()
                    + getPaddingBottom();
            if ((specMode == MeasureSpec.AT_MOST)) {
                // Respect AT_MOST value if that was what is called for by
                // measureSpec
                result = Math.min(result, specSize);
            }
        }
        // WINDOW_HEIGHT sets the bottom edge of every band drawn in onDraw.
        WINDOW_HEIGHT = result;
        HEIGHT = result/512;
        testY = result/255f;
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Path mPath = new Path();
        // The radii array holds the top-left, top-right, bottom-right and bottom-left pairs in
        // that order, so only the two bottom corners of the whole view are rounded.
        mPath.addRoundRect(new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), new float[]{0, 0, 0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius}, Path.Direction.CW);
        canvas.clipPath(mPath);


        float sl = 0;
        float st = 0;
        float sr = WIDTH;
        float sb = WINDOW_HEIGHT - 1;
        // Each band gets its own gradient shader, from a light tint to the full colour, across
        // that band's x range.
        redPaint.setShader(makeLinear(Color.argb(255, 255, 150, 150), Color.argb(255, 255, 0, 0), (int)sl, (int)sr));
        canvas.drawRect(sl, st, sr, sb, redPaint);
        sl += WIDTH;
        sr += WIDTH;
        greenPaint.setShader(makeLinear(Color.argb(255, 255, 200, 255), Color.argb(255, 0, 255, 0), (int)sl, (int)sr));
        canvas.drawRect(sl, st, sr, sb, greenPaint);
        sl += WIDTH;
        sr += WIDTH;
        bluePaint.setShader(makeLinear(Color.argb(255, 255, 255, 200), Color.argb(255, 0, 0, 255), (int)sl, (int)sr));
        canvas.drawRect(sl, st, sr, sb, bluePaint);
        sl += WIDTH;
        // The grey band is drawn 10 pixels wider than the others so it reaches the right edge when
        // integer division of the width leaves pixels over.
        sr += WIDTH + 10;
        greyPaint.setShader(makeLinear(Color.argb(255, 0, 0, 0), Color.argb(255, 255, 255, 255), (int)sl, (int)(sl + WIDTH)));
        canvas.drawRect(sl, st, sr, sb, greyPaint);

        // Outline the selected base
        sl = base*WIDTH;
        sr = sl + WIDTH;

        // Only the outer bands take the corner radius: band 0 rounds its bottom-left corner and
        // band 3 its bottom-right, matching the rounded view outline. In the array, rx fills the
        // bottom-left pair and lx the bottom-right pair.
        float rx = (base == 0 ? cornerRadius : 0);
        float lx = (base == 3 ? cornerRadius : 0);

        mPath = new Path();
        mPath.addRoundRect(new RectF(sl, st, sr, sb), new float[]{0, 0, 0, 0, lx, lx, rx, rx}, Path.Direction.CW);
        canvas.clipPath(mPath);

        // The black stroke is drawn first and the thinner white stroke on top of it, giving a
        // white line inside a black border. Clipping to the same path keeps both strokes inside
        // the selected band.
        canvas.drawPath(mPath, recPaint);
        canvas.drawPath(mPath, innerRectPaint);

    }
    /**
     * Builds a mirrored linear gradient from (x0, x1/2) to (x1, 0), so the colour runs diagonally
     * across the band and repeats in reverse beyond it.
     */
    private Shader makeLinear(int color0, int color1, int x0, int x1) {
        return new LinearGradient(x0, x1/2, x1, 0,
                color0, color1,
                Shader.TileMode.MIRROR);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int x = (int)motionEvent.getX();

        // Turns the touch x into a band index clamped to 0..3. With 50-pixel bands, x = 175 gives
        // 3, and a touch past the right edge also gives 3. Every touch event, moves included,
        // updates and reports the base.
        base = Math.max(0, Math.min(3, (int)(x/WIDTH)));
        OnNewBase(base);
        //return true means I'm handling it
        invalidate();
        return (true);
    }

    /**
     * Stores the given index without clamping, then redraws and reports it to the listener.
     */
    public void setBase(int base) {
        this.base = base;
        invalidate();
        OnNewBase(this.base);
    }

    public void setOnNewBaseListener (OnNewBaseListener onNewBaseListener) {
        this.onNewBaseListener = onNewBaseListener;
    }

    private void OnNewBase (int base) {
        if (onNewBaseListener != null) {
            onNewBaseListener.newBase(base);
        }
    }

    /**
     * Picks the band whose channel is strictly largest, and each later test overrides an earlier
     * one. Equal channels give 3, while a colour with no single largest channel, such as (200,
     * 200, 100), keeps the default of 0.
     */
    public void setBaseByColour(int colour) {
        int R,G,B;
        R=Color.red(colour);
        G=Color.green(colour);
        B=Color.blue(colour);
        int newBase = 0;
        // testing positive Grayscale...
        if((R==G) && (G==B) && (R==B)){newBase=3;}
        // testing positive Redshift...
        if((R>G) && (R>B)){newBase=0;}
        // testing positive Greenshift...
        if((G>B) && (G>R)){newBase=1;}
        // testing positive Blueshift...
        if((B>R) && (B>G)){newBase=2;}
        base = newBase;
        invalidate();
        OnNewBase(newBase);
    }
}
