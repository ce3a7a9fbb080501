/*
 * Shows a square of colours built around one base channel and reports the colour under each touch.
 * updateBitmap paints the colours into a 255 by 255 bitmap, and onDraw stretches that bitmap over
 * the whole view. onTouchEvent maps the touch back into the same 0..255 grid with the same channel
 * layout, so the reported colour matches what is drawn at that spot. setBase picks which channel
 * is fixed (0 red, 1 green, 2 blue, 3 grey) and setI sets its intensity, and both repaint the
 * bitmap. Once complete() recycles the bitmap, drawing and repainting stop.
 */
package com.jaldalor.shiftcal.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jaldalor.shiftcal.R;

public class ColourPicker extends View {

    public interface OnNewColourListener {
        void newColour(int r, int g, int b);
    }

    OnNewColourListener onNewColourListener = null;

    public Float l, t, r, b;
    float cornerRadius;
    /**
     * Set by complete(); once true, the bitmap is no longer drawn or repainted.
     */
    boolean complete = false;
    boolean visible = true;

    float HEIGHT, WIDTH;
    float testX, testY;
    public int WINDOW_WIDTH;
    public int WINDOW_HEIGHT;

    boolean setup = false;

    Bitmap bitmap;
    Canvas myCanvas;

    /**
     * src covers the whole bitmap. dst is resized to the view in measureHeight, so the bitmap is
     * stretched to fill it.
     */
    Rect src = new Rect();
    Rect dst = new Rect();

    Paint paint;

    /**
     * Intensity of the fixed channel, 255 until setI changes it.
     */
    int num = 255;
    int baseColour = 0;

    Context context;

    public ColourPicker(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        this.l = (float)0;
        this.context = context;
        init();
    }

    public ColourPicker(Context context, AttributeSet attrs){
        super(context, attrs);
        this.l = (float)0;
        this.context = context;
        init();
    }

    public ColourPicker(Context context){
        super(context);
        this.l = (float)0;
        this.context = context;
        init();
    }

    public void init(){
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        paint = new Paint();
        // The bitmap is painted at construction with base 0 and full intensity, so it can be drawn
        // before any setter is called.
        bitmap = Bitmap.createBitmap(255, 255, conf);
        src.set(0, 0, 255, 255);
        dst.set(0, 0, 255, 255);
        myCanvas = new Canvas(bitmap);
        updateBitmap(myCanvas);
        setup = true;

        cornerRadius = getResources().getDimension(R.dimen.corners);

    }

    public void complete () {
        bitmap.recycle();
        complete = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        visible = true;
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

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
        WIDTH = result/4;
        // testX is view pixels per colour step: a 510-pixel width gives 2, so a touch at x = 100
        // maps to 50.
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
        WINDOW_HEIGHT = result;
        HEIGHT = result/512;
        if (result < 200) {
            visible = false;
        }
        testY = result/255f;
        // In onMeasure, measureWidth runs before measureHeight, so WINDOW_WIDTH is already current
        // here.
        dst.set(0, 0, WINDOW_WIDTH, result);
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Path mPath = new Path();
        // Only the top two corners of the view are rounded here, the opposite of BaseColour, which
        // rounds its bottom two.
        mPath.addRoundRect(new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0}, Path.Direction.CW);
        canvas.clipPath(mPath);
        if (setup && !complete) {
            canvas.drawBitmap(bitmap, src, dst, null);
        }
    }

    void updateBitmap (Canvas canvas) {
        if (!complete) {
            int r = 0;
            int g = 0;
            int b = 0;
            // Fills 3-pixel squares, 85 per row and column, with v running down the bitmap and h
            // across it; the last squares cover 252 to 255.
            int step = 3;

            for (int v = 0; v < 255; v += step) {
                if (v > 255) {
                    v = 255;
                }
                for (int h = 0; h < 255; h += step) {
                    if (h > 255) {
                        h = 255;
                    }
                    // For base 0, red is fixed at num, green follows v and blue follows h, so num
                    // 255 with h = 30 and v = 60 gives rgb(255, 60, 30). Bases 1 and 2 rotate the
                    // same layout onto green and blue.
                    if (baseColour == 0) {
                        r = num;
                        g = v;
                        b = h;
                    }
                    if (baseColour == 1) {
                        g = num;
                        b = v;
                        r = h;
                    }
                    if (baseColour == 2) {
                        b = num;
                        r = v;
                        g = h;
                    }
                    // Base 3 ignores v and num, so each column is one grey level, running from
                    // black on the left toward white on the right.
                    if (baseColour == 3) {
                        r = h;
                        g = r;
                        b = g;
                    }
                    paint.setColor(Color.rgb(r, g, b));
                    canvas.drawRect(h, v, h + step, v + step, paint);
                }
            }
        }
    }

    public void setBase (int b) {
        baseColour = b;
        updateBitmap(myCanvas);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int x = (int)motionEvent.getX();
        int y = (int)motionEvent.getY();

        //return true means I'm handling it

        int r = 0;
        int g = 0;
        int b = 0;

        // Scales view coordinates to the 0..255 bitmap grid and clamps them, so a touch dragged
        // outside the view reports an edge colour.
        x = (int)(x/testX);
        if (x > 255) {
            x = 255;
        }
        if (x < 0) {
            x = 0;
        }
        y = (int)(y/testY);
        if (y > 255) {
            y = 255;
        }
        if (y < 0) {
            y = 0;
        }

        // Same channel layout as updateBitmap, with y in place of v and x in place of h.
        if (baseColour == 0) {
            r = num;
            g = y;
            b = x;
        }
        if (baseColour == 1) {
            g = num;
            b = y;
            r = x;
        }
        if (baseColour == 2) {
            b = num;
            r = y;
            g = x;
        }
        // Grey uses only x, matching the vertical grey columns in the bitmap.
        if (baseColour == 3) {
            r = x;
            g = r;
            b = g;
        }

        // The colour is reported for every touch event, each move included, and the event is
        // always consumed.
        OnNewColour(r, g, b);

        return (true);
    }

    public void setOnNewColourListener (OnNewColourListener onNewColourListener) {
        this.onNewColourListener = onNewColourListener;
    }

    private void OnNewColour (int r, int g, int b) {
        if (onNewColourListener != null) {
            onNewColourListener.newColour(r, g, b);
        }
    }

    /**
     * Changes the fixed channel's intensity for both the bitmap and later touches, then repaints
     * the bitmap; grey mode does not use it.
     */
    public void setI (int intesity) {
        num = intesity;
        updateBitmap(myCanvas);
        invalidate();
    }

}
