/*
 * Shows a yellow, black-outlined circle at the last point passed to setXY, shifted up by offset,
 * and then fades it out. setXY can be called from any thread; it restores full opacity and posts a
 * redraw. A background thread lowers the alpha every 50 ms and posts a redraw until the alpha
 * reaches zero. The thread starts on construction or attachment if none exists and is interrupted
 * on detachment, so a reattached view gets a new thread.
 */
package com.jaldalor.shiftcal.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.jaldalor.shiftcal.utils.Utils;

public class OverlayView extends View {
    Paint innerPaint=new Paint();
    Paint outerPaint=new Paint();
    int maxAlpha=220;
    float x=50;
    float y=50;
    /**
     * Marked volatile so that the drawing thread sees each decrement made by the fade thread.
     */
    volatile int alpha=0;
    float radius=65;
    /**
     * The circle is drawn this many pixels above the given y.
     */
    int offset=173;
    public OverlayView(Context context) {
        super(context);
        init();
    }

    private void init() {
        innerPaint.setColor(Color.YELLOW);
        innerPaint.setStyle(Paint.Style.FILL);
        outerPaint.setColor(Color.BLACK);
        outerPaint.setStyle(Paint.Style.STROKE);
        startThread();
    }

    private void startThread() {
        if (thread==null) {
            // fades the circle out step by step until interrupted
            thread=new Thread(() -> {
                while(!Thread.currentThread().isInterrupted()){
                    try {
                        Thread.sleep(50);
                        // Starting from maxAlpha 220 in steps of 15, the circle vanishes after 15
                        // ticks, about 750 ms; the last step reaches -5 and is clamped to 0.
                        if (alpha>0){
                            synchronized (OverlayView.this) {
                                alpha-=15;
                                if (alpha<0)alpha=0;
                            }
                            postInvalidate();
                        }else{
                            // While nothing is visible, the thread checks every 300 ms instead of
                            // every 50.
                            Thread.sleep(250);
                        }
                    } catch (InterruptedException e) {
                        // Interruption during sleep is how onDetachedFromWindow ends the thread.
                        break;
                    }
                }
                Utils.log("Thread Exiting");
            });
            thread.start();
        }
    }

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public OverlayView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public  void setOffset(int offset){
        this.offset=offset;
    }

    /**
     * Synchronized on the view, like the fade step, so a reset to maxAlpha and a decrement cannot
     * interleave.
     */
    public synchronized void setXY(float x, float y) {
        this.x=x;
        this.y=y;
        alpha=maxAlpha;
        postInvalidate();
    }

    Thread thread=null;
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startThread();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (thread!=null) {
            thread.interrupt();
            thread=null;//thus we don't get stale interrupted thread
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        innerPaint.setAlpha(alpha);
        outerPaint.setAlpha(alpha);
        canvas.drawCircle(x,y-offset,radius,innerPaint);
        canvas.drawCircle(x,y-offset,radius,outerPaint);
    }
}
