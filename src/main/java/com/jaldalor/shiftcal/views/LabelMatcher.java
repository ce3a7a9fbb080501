/*
 * Draws a horizontal strip of square, rounded label tiles, one for each label copied from a
 * LabelHolder, and lets the user toggle tiles on and off by tapping. useData copies the labels
 * into per-tile LabelPickerData entries and sets the tile count. setPositions, once onSizeChanged
 * has supplied the height, gives each tile its x position and a text scale that fits its label. In
 * pressable mode, onDraw paints chosen tiles white; otherwise each tile shows its label and count
 * on two lines. getPressedItems maps chosen tile indices back to label ids through the holder.
 */
package com.jaldalor.shiftcal.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.jaldalor.shiftcal.data.CalendarColour;
import com.jaldalor.shiftcal.data.LabelData;
import com.jaldalor.shiftcal.data.LabelHolder;
import com.jaldalor.shiftcal.data.LabelPickerData;
import com.jaldalor.shiftcal.data.LabelPickerDataHolder;
import com.jaldalor.shiftcal.utils.Utils;

import java.util.ArrayList;

public class LabelMatcher extends View {
    LabelHolder mainLabelHolder;
    /**
     * Per-tile drawing and selection state, rebuilt by useData in the same order as the source
     * holder.
     */
    LabelPickerDataHolder labelPickerDataHolder = new LabelPickerDataHolder();
    float x;
 
    /**
     * Left edge of the visible part of the view, refreshed on each draw.
     */
    int localX = 0;
    int height;
    Paint labelPaint, pressedPaint, textPaint, textPaint2, lightTextPaint, lightTextPaint2;
    Context context;
    private float fontOffset;
    /**
     * Set once onSizeChanged has run; setPositions does nothing before then, because positions
     * depend on the height.
     */
    boolean sizeSet = false;

    final float deviceScale = getResources().getDisplayMetrics().density;
    final String TAG = "LabelPicker";
    float textSize;
    /**
     * While true, onTouchEvent ignores every touch.
     */
    boolean busy = false;
    /**
     * Event codes passed as the what argument of LabelEventListener.labelEvent.
     */
    public final static int LABEL_HELD = 0;
    public final static int LABEL_DROPPED = 1;
    public final static int NEW_LABEL = 2;
    public final static int SCROLL_BOTTOM = 3;
    public final static int SCROLL_UP = 5;
    public final static int SCROLL_DOWN = 4;
    public final static int LABEL_SELECTED = 6;

    boolean deleting = false;
    LabelEventListener listener = null;
    /**
     * Number of tiles toggled on by taps; it is reset by useData and never drops below zero.
     */
    int pressedCount = 0;
    float radius;
    private final int padding = (int) (2 * deviceScale + 0.5f); // set to 2dp in pixels
    /**
     * Gap between tiles; at density 2 it is (int)(8.5), which is 8px.
     */
    final int space = (int) (4 * deviceScale + 0.5f);
    RectF drawRect;
    Rect outRect;
    /**
     * Top and bottom of the visible part of the view, refreshed on each draw.
     */
    float windowTop,windowBottom;
    boolean pressable = true;

    /**
     * Frame-timing state: time holds the end of the last draw, and frames and frameTime are reset
     * once a second's worth of gaps has added up.
     */
    long time;
    int frames;
    int total = 0;
    int pressed = -1;
    long frameTime;

    public LabelMatcher(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        drawRect = new RectF();
        outRect = new Rect();
        init(context);
    }

    public void setLabelEventListener(LabelEventListener listener){
        this.listener = listener;
    }

    public LabelMatcher(Context context, AttributeSet attrs) {
        super(context, attrs);

        drawRect = new RectF();
        outRect = new Rect();
        init(context);
    }

    public LabelMatcher(Context context) {
        super(context);

        drawRect = new RectF();
        outRect = new Rect();
        init(context);
    }

    private void init(Context context) {
        // Uses the default holder until setHolder or setOtherHolder picks another one.
        mainLabelHolder = LabelHolder.getHolder();

        this.context = context;
        labelPaint = new Paint();
        labelPaint.setColor(Color.WHITE);
        labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        labelPaint.setAntiAlias(true);


        pressedPaint = new Paint();
        pressedPaint.setColor(Color.WHITE);
        pressedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        pressedPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(CalendarColour.getColourHolder().getLabelText());
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);

        // The copies share the label text colour and centring, so the second-line paints can be
        // sized separately.
        textPaint2 = new Paint(textPaint);
        lightTextPaint = new Paint(textPaint);
        lightTextPaint2 = new Paint(textPaint);

        // Light variants are used on tile colours for which Utils.needsLightText returns true.
        lightTextPaint.setColor(CalendarColour.getColourHolder().getLightLabelText());
        lightTextPaint2.setColor(CalendarColour.getColourHolder().getLightLabelText());
    }


    public void setOtherHolder(LabelHolder otherHolder) {
        // Tiles are rebuilt from this holder only on the next useData call, but getPressedItems
        // reads it immediately.
        this.mainLabelHolder = otherHolder;
    }

    public void setHolder(boolean m) {
        if (m) {
            mainLabelHolder = LabelHolder.getHolder();
        } else {
            mainLabelHolder = LabelHolder.getHolder2();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Each tile takes the height plus the gap, so a 100px height with 5 labels and an 8px gap
        // gives a width of 540px.
        setMeasuredDimension((height + space) * total, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        sizeSet = true;
        this.height = h;

        // Text is half the tile height, and measureFont then narrows it horizontally if the label
        // is too wide.
        textSize = h / 2.0f;
        textPaint.setTextSize(textSize);
        lightTextPaint.setTextSize(textSize);
        textPaint2.setTextSize(textSize);
        lightTextPaint2.setTextSize(textSize);

        // Must run after textSize is set above, because measureFont starts from textSize.
        setPositions();
        fontOffset = getFontOffset(textPaint);
        // For example, a 100px tile gets corners of radius 20.
        radius = ((int) (((float) h) / 5f));
    }

    public void setPressable(boolean pressable){
        this.pressable = pressable;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        frames++;
        super.onDraw(canvas);

        getLocalVisibleRect(outRect);
        this.localX = outRect.left;
        windowBottom = outRect.bottom;
        windowTop = outRect.top;

        // Drawing stops here with no tiles, but only after the visible window has been recorded.
        if(total == 0) return;
        int height = this.height;

        long diff = System.currentTimeMillis() - time;
        frameTime += diff;
        for (int i = 0; i < total; i++) {
            LabelPickerData data = labelPickerDataHolder.getLabel(i);
            boolean selected = data.isChosen();

            int left = (int) data.getDrawX();
            int right = left + this.height;

            // A chosen tile is painted white and its label drawn with the dark text paint,
            // whatever its own colour.
            if(selected && pressable) {
                labelPaint.setColor(Color.WHITE);
            }else {
                labelPaint.setColor(data.getColour());
            }
            drawRect.set(left,0,right,height);
            canvas.drawRoundRect(drawRect, radius, radius, labelPaint);
            textPaint.setTextScaleX(data.getTextScale());
            lightTextPaint.setTextScaleX(data.getTextScale());
            // Light or dark text is picked from the tile's own colour, which matters for unchosen
            // tiles and in non-pressable mode.
            boolean white = Utils.needsLightText(data.getColour());
            Paint paint = white ? lightTextPaint : textPaint;
            Paint paint2 = white ? lightTextPaint2 : textPaint2;
            if(pressable) {
                if (selected) canvas.drawText(data.getLabel(), (left + right) / 2, height / 2 - fontOffset, textPaint);
                else
                    canvas.drawText(data.getLabel(), (left + right) / 2, height / 2 - fontOffset, paint);
            }else {
                // The label sits at a quarter of the height and the count at three quarters, so at
                // h=100 that is 25 and 75 before the font offset.
                float textY = (height/2f)/2f;
                canvas.drawText(data.getLabel(), (left + right) / 2, textY - fontOffset, paint);
                canvas.drawText(""+data.getCount(), (left + right) / 2, height - textY - fontOffset, paint2);
            }

            // The pressed highlight covers the tile with solid white, and the label is then
            // redrawn on top of it.
            if (pressed == i && pressable) {
                canvas.drawRoundRect(drawRect, radius, radius, pressedPaint);
                textPaint.setTextScaleX(data.getTextScale());
                canvas.drawText(data.getLabel(), (left + right) / 2, height / 2 - fontOffset, textPaint);
            }
        }
        time = System.currentTimeMillis();

        // frameTime adds up the gaps between draws, so frames counts the draws in roughly the last
        // second.
        if(frameTime > 1000){
            frames = 0;
            frameTime = 0;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (busy) {
            return false;
        }
        x = event.getX();

        // Tiles repeat every height plus gap, so with 100px tiles and an 8px gap, x=230 selects
        // tile 2.
        int which = (int) (x / (height + space));

        // Negative x is clamped to the first tile.
        if (which < 0)
            which = 0;


        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            pressed = -1;
            invalidate();
            return false;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pressed = which;
            invalidate();
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (pressed != which) {
                pressed = -1;
                invalidate();
                return false;
            }
            // Staying on the same tile hands the move to the default View handling.
            return super.onTouchEvent(event);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // An up on a different tile from the down changes nothing.
            if (pressed != which)
                return false;

            LabelPickerData data = labelPickerDataHolder.getLabel(pressed);
            boolean selected = data.isChosen();

            // The count follows the toggle: un-choosing decrements it (clamped at 0) and choosing
            // increments it.
            if (selected) {
                pressedCount--;
                if (pressedCount < 0)
                    pressedCount = 0;
            } else {
                pressedCount++;
            }

            labelPickerDataHolder.getLabel(pressed).setChosen(!labelPickerDataHolder.getLabel(pressed).isChosen());
            pressed = -1;
        } else {
            return super.onTouchEvent(event);
        }


        // Reached only after an up on the same tile, so the toggled colour is redrawn.
        invalidate();
        return true;
    }

    /// thing to adjust font position
    private float getFontOffset(Paint paint) {

        float adj = 1;
        return (((paint.ascent() + paint.descent()) / 2) * adj);

    }

    private void setPositions(){

        if(!sizeSet) return ;

        int left = 0;
        for(int i=0; i<total; i++) {
            LabelPickerData data = labelPickerDataHolder.getLabel(i);
            data.setDrawX(left);
            // Tiles are laid out at 0, h+space, 2(h+space) and so on, matching the index maths in
            // onTouchEvent.
            left += height+space;

            data.setTextScale(measureFont(data.getLabel()));
        }
    }


    /**
     * The list passed in is cleared first; ids are taken from mainLabelHolder at the same index,
     * so it must still hold the labels useData copied.
     */
    public void getPressedItems(ArrayList<Integer> items){

        items.clear();
        for(int i=0; i<total; i++){
            LabelPickerData label = labelPickerDataHolder.getLabel(i);
            if(label.isChosen()){
                LabelData d = mainLabelHolder.getLabel(i);
                if(d!=null) {
                    int id = d.getId();
                    items.add(id);
                }
            }
        }
    }

    public interface LabelEventListener {
        /*
        what: one of LABEL_HELD, LABEL_DROPPED, NEW_LABEL, SCROLL_BOTTOM,
        SCROLL_DOWN, SCROLL_UP, LABEL_SELECTED
         */
        void labelEvent(int what, int msg, int pressedCount, int total, int whichPressed);
    }

    /**
     * Returns a horizontal scale that fits the label inside the tile less the padding, keeping the
     * vertical text size.
     */
    private float measureFont(String text) {
        float textFontSize = textSize;
        textPaint.setTextSize(textFontSize);
        textPaint.setTextScaleX(1f);
        float textWidth;
        do {

            textWidth = textPaint.measureText(text);
            // At h=100 and density 2 the limit is 96px, and each pass lowers the scale by 0.1
            // until the label fits.
            if (textWidth > height - padding)
                reduceFont(textPaint);
        }
        while (!(textWidth <= height - padding));

        // textPaint keeps this scale afterwards, and onDraw resets it for each tile from the
        // stored value.
        return textPaint.getTextScaleX();
    }

    private void reduceFont(Paint amountPaint) {
        // Only the horizontal scale is reduced, so glyphs get narrower but not shorter.
        amountPaint.setTextScaleX(amountPaint.getTextScaleX() - 0.1f);
    }

    /**
     * Clears any previous selection, then copies each label from the holder in index order.
     */
    public void useData() {
        labelPickerDataHolder.clear();
        pressedCount = 0;
        for (int i = 0; i < mainLabelHolder.getCount(); i++) {
            LabelData mainData = mainLabelHolder.getLabel(i);

            LabelPickerData data = new LabelPickerData();
            data.setId(mainData.getId());
            data.setColour(mainData.getColour());
            data.setLabel(mainData.getLabel());
            // The tile's second line shows the label's hour value.
            data.setCount(mainData.getHour());

            labelPickerDataHolder.addLabel(data);
        }

        total = labelPickerDataHolder.getCount();
        // The layout is requested because the width depends on total; setPositions then applies
        // only if the size is already known.
        requestLayout();
        setPositions();
        invalidate();
    }

    public LabelPickerDataHolder getHolder() {
        return labelPickerDataHolder;
    }

    public int getSize() {
        return height;
    }

    public float getRadius() {
        return radius;
    }

    private void dispatchLabelEvent(int what, int meg, int pressedCount, int total, int whichPressed) {
        if (what == LABEL_HELD) {
            // Only LABEL_HELD adds haptic feedback, and every event is then forwarded if a
            // listener is set.
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }

        if (listener != null) {
            listener.labelEvent(what, meg, pressedCount, total, whichPressed);
        }
    }

    public boolean busy() {
        return busy;
    }

    public int getPressedCount(){
        return pressedCount;
    }
}
