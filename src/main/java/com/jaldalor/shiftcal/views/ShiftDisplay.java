/*
 * Draws a shift as a grid of rounded, coloured labels, seven per row, each built from label data
 * looked up by ID. setShift, addShift and addLabel fill the holder list, while removeLabel and
 * clear mark entries as disappearing. onDraw advances their animations and hands finished ones to
 * labelGone, which drops them from the list. The row count sets the measured height: checkRows
 * requests a new layout when it changes, and onSizeChanged derives label and text sizes from the
 * width, then re-measures every label's text scale. When selectable, a tap selects a cell whose
 * index getOffset returns, and listeners hear about hint visibility and resizes.
 */
package com.jaldalor.shiftcal.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.data.CalendarColour;
import com.jaldalor.shiftcal.data.LabelData;
import com.jaldalor.shiftcal.data.LabelHolder;
import com.jaldalor.shiftcal.data.Shift;
import com.jaldalor.shiftcal.data.ShiftDisplayData;
import com.jaldalor.shiftcal.utils.Utils;

import java.util.ArrayList;

public class ShiftDisplay extends View {

    /**
     * Told whether a hint should show: addShift, removeLabel and labelGone pass true only when the
     * list is empty, and addLabel always passes false.
     */
    public interface ShiftDisplayListener
    {
        void hintVisible(boolean visible);
    }

    public interface ResizedListener
    {
        void resized();
    }
    Context context;

    Paint viewBorderPaint;
    Paint labelPaint;
    Paint selectPaint;
    Paint selectPaint2;
    Paint labelEdgePaint;
    Paint textPaint;
    Paint lightTextPaint;
    float strokeWidth;
    float deviceScale = getResources().getDisplayMetrics().density;
    /**
     * Subtracted from the label width before text is measured in measureFont, so text keeps a
     * small margin inside its cell.
     */
    private float padding = 2.0f * deviceScale + 0.5f;
    /**
     * Set by startAnim; onDraw turns the time since then into elapsed seconds for the animations.
     */
    long time;
    /**
     * New entries call appear() only while this is set; setSelectable clears it for selectable
     * views.
     */
    boolean animate = true;
    boolean sendResize = false;

    /**
     * Set by clear when there is something to remove, so the first entry that finishes
     * disappearing empties the whole list at once.
     */
    boolean allDeleting = false;

    ResizedListener listener;
    ShiftDisplayListener shiftListener;
    public void setShiftDisplayListener(ShiftDisplayListener listener)
    {
        this.shiftListener = listener;
    }

    /**
     * Highest index a touch may select: the last index after addShift, and -1 after
     * setShift(null), so every touch is then rejected.
     */
    int max = 0;
    boolean selectable = false;
    int position = 0;
    /**
     * Cell touched at ACTION_DOWN, or -1 when no press is in progress.
     */
    int prevPosition = -1;

    public ShiftDisplay(Context context)
    {
        super(context);
        this.context = context;

        init(context);
    }
    public ShiftDisplay(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        this.context = context;
        init(context);
    }

    public ShiftDisplay(Context context, AttributeSet attributeSet, int defStyleAttr)
    {
        super(context, attributeSet, defStyleAttr);
        this.context = context;
        init(context);
    }

    int rows;

    float width = 0.0f;
    float height = 0.0f;

    float spacing;
    float roundRadius = 0.0f;

    /**
     * Field initialisers run before the constructor body, so calendarColour is already set when
     * the paints read their colours here; the sizes are only defaults until onSizeChanged replaces
     * them.
     */
    private void init(Context context)
    {
        spacing = 10;
        labelSize = 200;
        textSize = 50;
        rows = 1;

        strokeWidth = getResources().getDimension(R.dimen.calendar_selector);


        labelHolder = LabelHolder.getHolder();
        this.context = context;

        viewBorderPaint = new Paint();
        viewBorderPaint.setStyle(Paint.Style.STROKE);
        viewBorderPaint.setStrokeWidth(5.0f);
        viewBorderPaint.setAntiAlias(true);
        viewBorderPaint.setColor(Color.rgb(51, 181, 229));


        labelPaint = new Paint();
        labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        selectPaint = new Paint();
        selectPaint.setStyle(Paint.Style.STROKE);
        selectPaint.setColor(Color.WHITE);
        selectPaint.setAntiAlias(true);
        selectPaint.setStrokeWidth(strokeWidth);

        selectPaint2 = new Paint();
        selectPaint2.setStyle(Paint.Style.STROKE);
        selectPaint2.setColor(Color.BLACK);
        selectPaint2.setAntiAlias(true);
        selectPaint2.setStrokeWidth(strokeWidth/2.0f);

        labelEdgePaint = new Paint();
        labelEdgePaint.setStyle(Paint.Style.STROKE);
        labelEdgePaint.setAntiAlias(true);
        labelEdgePaint.setColor(calendarColour.getGrid());

        textPaint = new Paint();
        textPaint.setColor(calendarColour.getLabelText());
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);

        lightTextPaint = new Paint();
        lightTextPaint.setColor(calendarColour.getLightLabelText());
        lightTextPaint.setAntiAlias(true);
        lightTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Height fits rows of square cells plus spacing: for w = 700, spacing is about 4.67 and the
     * pitch is (700 - 4.67) / 7 = 99.33, so two rows give 2 * 99.33 + 4.67, about 203.
     */
    @Override
    protected void onMeasure(int measureWidthSpec, int measuredHeightSpec)
    {
        super.onMeasure(measureWidthSpec, measuredHeightSpec);
        float w = MeasureSpec.getSize(measureWidthSpec);
        spacing = w / 150.0f;
        int b = (int)w;
        int c = (int)(((w - spacing)/ 7.0f) * rows + spacing);
        setMeasuredDimension(b,c);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);

        width = w;
        height = h;
        spacing = w / 150.0f;
        viewBorderPaint.setStrokeWidth(spacing / 1.5f);
        // For w = 700 this gives 99.33 - 4.67 = 94.67, a corner radius of 18.93 and a text size of
        // 47.33.
        labelSize = ((w - spacing) / 7) - spacing;
        roundRadius = labelSize / 5.0f;
        textSize = labelSize / 2.0f;
        textPaint.setTextSize(textSize);
        lightTextPaint.setTextSize(textSize);

        fontOffset = getFontOffset(textPaint);

        // Text scales depend on labelSize and textSize, so they must be measured again after both
        // change.
        recalculateScale();
        resize();
    }

    private void resize()
    {
        if(listener != null)
        {
            listener.resized();
        }
    }

    private float getFontOffset(Paint p)
    {
        // Ascent is negative, so this is the offset from the baseline to the glyphs' middle;
        // subtracting it from a cell's centre y centres the text vertically.
        return (p.ascent() + p.descent())/2.0f;
    }

    float fontOffset;

    float textSize = 50;

    CalendarColour calendarColour = CalendarColour.getColourHolder();
    ArrayList<ShiftDisplayData> holder = new ArrayList<ShiftDisplayData>();

    float labelSize = 200.0f;
    RectF roundRect = new RectF();


    LabelHolder labelHolder;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        textPaint.setTextScaleX(1.0f);
        lightTextPaint.setTextScaleX(1.0f);

        float x = spacing;
        float y;
        boolean anim = false;
        int lineCount = 0;
        int place = 0;

        // startAnim runs at the end of every animated frame, so during an animation this is the
        // time since the previous frame.
        float t = (System.currentTimeMillis() - time) / 1000.0f;

        for(int i = 0; i < holder.size(); i ++) {
            ShiftDisplayData data = holder.get(i);

            labelPaint.setColor(data.getColour());
			labelPaint.setAlpha(data.getAlpha());
            if (data.animating()) {
                data.animate(t);
                if(data.disappeared())
                {
                    labelGone(i);
                }
                anim = true;
            }
            String label = data.getLabel();
            textPaint.setTextScaleX(data.getTextScale());
            lightTextPaint.setTextScaleX(data.getTextScale());
            // seven labels per row
            if(place == 7)
            {
                place = 0;
                x = spacing;
                lineCount++;
            }
            // Row n starts at n * (labelSize + spacing) + spacing; row 1 is labelSize + 2 *
            // spacing from the top.
            y = lineCount * (labelSize + spacing) + spacing;
            roundRect.set(x, y, x + labelSize, y + labelSize);
            canvas.drawRoundRect(roundRect, roundRadius, roundRadius,labelPaint);
            canvas.drawRoundRect(roundRect, roundRadius, roundRadius ,labelEdgePaint);

            Paint p = textPaint;
            if(Utils.needsLightText(data.getColour()))
                p = lightTextPaint;

            canvas.drawText(label, (x + labelSize + x)/2.0f, (y + y + labelSize) / 2.0f - fontOffset,p);
            place++;
            x += (labelSize + spacing);
        }

        roundRect.set(1, 1, width - 1, height - 1);
        canvas.drawRoundRect(roundRect, roundRadius, roundRadius, viewBorderPaint);

        if(selectable) {
            // The cell comes from the index: position 9 is row 1, column 2. The outline is inset
            // by half the stroke so it stays inside the cell, with a thinner black stroke drawn
            // over the wide white one.
            int row = position / 7;
            x = ((position - row * 7) * (labelSize + spacing) + spacing);
            y = row * (labelSize + spacing) + spacing;
            roundRect.set(x + strokeWidth/2.0f, y + strokeWidth/2.0f, x + labelSize - strokeWidth/2.0f, y + labelSize - strokeWidth/2.0f);
            canvas.drawRoundRect(roundRect, roundRadius, roundRadius, selectPaint);
            canvas.drawRoundRect(roundRect, roundRadius, roundRadius, selectPaint2);
        }
        // While any entry is still animating, restart the timer and request another frame.
        if(anim)
        {
            startAnim();
            invalidate();
        }
        if(sendResize)
        {
            sendResize = false;
            resize();
        }
    }

    /**
     * An ID with no matching label is turned into 0, and ID 0 gives an empty entry in the
     * background colour.
     */
    public void addLabel(int ID)
    {
        ShiftDisplayData data = new ShiftDisplayData();
        if(ID > 0) {
            LabelData l = labelHolder.findLabelById(ID);
            if (l != null) {
                data.setColour(l.getColour());
                data.setLabel(l.getLabel());
                data.setTextScale(measureFont(l.getLabel()));
            } else
                ID = 0;
        }
        if(ID == 0)
        {
            data.setColour(calendarColour.getBackground());
            data.setLabel("");
        }
        data.setId(ID);
        if (animate) {
            data.appear();
        }
        holder.add(data);
        startAnim();
        checkRows();
        invalidate();

        if(shiftListener != null)
            shiftListener.hintVisible(false);

    }

    /**
     * Starts at a horizontal scale of 1 and lowers it by 0.1 until the measured width fits
     * labelSize minus padding; an empty or null string fits at once and returns 1.
     */
    private float measureFont(String s)
    {
        if(s == null)
            s = "";

        float max = (labelSize - padding);
        // Before the first layout labelSize can be too small, so a limit of 200 is used.
        if(max <= 0)
            max = 200;

        // The paint is shared with onDraw, so its size and scale are reset before measuring;
        // onDraw sets the scale again for each entry.
        textPaint.setTextSize(textSize);
        textPaint.setTextScaleX(1.0f);
        float l = 0;
        // shrink the horizontal scale until the text fits the label
        do
        {
            l = textPaint.measureText(s);
            if (l  >  max )
            {
                reduceFont(textPaint);
            }
        }while(l > max);

        return textPaint.getTextScaleX();
    }

    private void reduceFont(Paint paint)
    {
        float scale =  paint.getTextScaleX() - 0.1f;
        paint.setTextScaleX(scale);
    }

    /**
     * The cell is found by dividing the touch point by the pitch: with a pitch of 99.33, x = 250
     * and y = 120 give column 2, row 1 and index 9. A selection needs the down and the up in the
     * same cell, and moving to another cell abandons it.
     */
    @Override
     public boolean onTouchEvent(MotionEvent e)
    {
        if(!selectable)
            return false;
        float x = e.getX();
        float y = e.getY();

        int pointX = (int)(x / (labelSize + spacing));
        int pointY = (int)(y / (labelSize + spacing));

        int pos = pointY * 7 + pointX;

        // Touches past the last entry are ignored, which keeps position within the list.
        if(pos > max)
            return false;

        if(e.getAction() == MotionEvent.ACTION_DOWN)
        {
            prevPosition = pos;
            return true;
        }
        else if(e.getAction() == MotionEvent.ACTION_MOVE)
        {
            if(pos != prevPosition)
            {
                prevPosition = -1;
                return false;
            }
            else
                return true;
        }
        else if(e.getAction() == MotionEvent.ACTION_CANCEL)
        {
            prevPosition = -1;
            return false;
        }
        else if(e.getAction() == MotionEvent.ACTION_UP && pos == prevPosition)
        {
            prevPosition = -1;
            position = pos;
            invalidate();
            return true;
        }
        return super.onTouchEvent(e);
    }

    /**
     * Resets the selection and drops any entries, including ones still disappearing.
     */
    public void setShift(Shift inc)
    {
        position = 0;
        holder.clear();
        allDeleting = false;
        if(inc == null)
        {
            max = -1;
            invalidate();
            return;
        }
        addShift(inc);
    }
    public void setPosition(int pos)
    {
        position = pos;
        invalidate();
    }
    public void addShift(Shift inc)
    {
        for(int i = 0; i< inc.getSize(); i ++)
        {
            ShiftDisplayData data = new ShiftDisplayData();
            int ID = inc.getShiftItem(i);
            if(ID > 0) {
                LabelData l = labelHolder.findLabelById(ID);
                if (l != null) {
                    data.setId(ID);
                    data.setColour(l.getColour());
                    data.setLabel(l.getLabel());
                    data.setTextScale(measureFont(l.getLabel()));
                } else
                    ID = 0;
            }
            if(ID == 0)
            {
                data.setId(0);
                data.setColour(calendarColour.getBackground());
                data.setLabel("");
            }
            if (animate) {
                data.appear();
            }
            startAnim();
            holder.add(data);
        }
        checkRows();
        // Entries added earlier by addLabel are counted too, since max is taken from the whole
        // list.
        max = holder.size() - 1;
        invalidate();
        if(shiftListener != null)
            shiftListener.hintVisible(holder.size() == 0);
    }

    private void checkRows()
    {
        // Integer division truncates toward zero, so 8 entries give 2 rows and an empty list still
        // gives 1 row.
        int lines = ((holder.size() - 1) / 7) + 1;
        if(lines != rows) {
            rows = lines;
            requestLayout();
        }
    }

    void startAnim()
    {
        time = System.currentTimeMillis();
    }

    private void recalculateScale()
    {
        for(int i=0; i<holder.size(); i ++)
        {
            ShiftDisplayData data = holder.get(i);
            data.setTextScale(measureFont(data.getLabel()));
        }
    }

    public void setResizedListener(ResizedListener listener)
    {
        this.listener = listener;
    }

    /**
     * The hint check counts entries that are still fading, so the hint stays hidden until
     * labelGone removes them.
     */
    public void removeLabel()
    {

        ShiftDisplayData data = new ShiftDisplayData();
        // find the last label that is not already disappearing
        for(int i = 1; i <= holder.size(); i++)
        {
            data = holder.get(holder.size() - i);
            if(!data.disappearing())
            {
                break;
            }
        }

        data.disappear();
        startAnim();
        invalidate();
        if(shiftListener != null)
            shiftListener.hintVisible(holder.size() == 0);
    }

    /**
     * Called from onDraw with the index being drawn; a negative index removes nothing.
     */
    private void labelGone(int index)
    {
        if(allDeleting)
        {
            allDeleting = false;
            holder.clear();
            checkRows();
            invalidate();
            if(shiftListener != null)
                shiftListener.hintVisible(holder.size() == 0);
        }
        else {
            if (index >= 0) {
                holder.remove(index);
                checkRows();
                invalidate();
                if(shiftListener != null)
                    shiftListener.hintVisible(holder.size() == 0);
            }
        }
    }

    /**
     * Every entry starts disappearing together; allDeleting makes the first one to finish clear
     * the list.
     */
    public void clear()
    {
        allDeleting = !holder.isEmpty();
        ShiftDisplayData data;
        for(int i = 1; i <= holder.size(); i++)
        {
            data = holder.get(holder.size() - i);
            data.disappear();
        }

        startAnim();
        invalidate();

    }

    /**
     * Selectable views skip the appear animation for new entries.
     */
    public void setSelectable(boolean s)
    {
        selectable = s;
        animate = !s;
    }

    public int getOffset()
    {
        return position;
    }

    /**
     * Fills the caller's list with IDs in display order, including entries that are still
     * disappearing.
     */
    public void getShift(ArrayList<Integer> shift)
    {
        shift.clear();
        for(int i=0; i<holder.size(); i++)
        {
            shift.add(holder.get(i).getId());
        }
    }
}
