/*
 * Shows file names as a vertical list of equal-height text rows and reports which row the user
 * taps. setFiles strips the .shft suffix, and refreshList then measures the widest name so that
 * onMeasure can request that width and a height of one row per name. An empty list is replaced by
 * a single "no files" row, and touch handling is switched off while it shows. setDisable and
 * enableCompare set the current and compare row indices, which onDraw paints in their own colours.
 * A down and an up on the same row send that name to the FilePickedListener.
 */
package com.jaldalor.shiftcal.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jaldalor.shiftcal.Constants;
import com.jaldalor.shiftcal.R;

import java.util.ArrayList;

public class FileList extends View {
    String TAG = "FileList";
    ArrayList<String> fileList;

    /**
     * Replaced in init by a fifth of the row height.
     */
    float margin = 5;
    /**
     * 200dp converted to pixels; it is used only to derive the row height.
     */
    float minWidth;
    /**
     * Width in pixels of the widest name as measured with textPaint; onMeasure reports it as the
     * view's width.
     */
    float widthRequested = 0;
    /**
     * Actual view width from onSizeChanged, used to stretch the pressed-row highlight across the
     * whole view.
     */
    int width;

    /**
     * True only while real file names are shown; onTouchEvent ignores all touches while it is
     * false.
     */
    boolean files = false;
 
    int current = -1; // index of the file shown in the current view
    /**
     * Index of the file shown in the compare view, or -1 when there is none.
     */
    int compare = -1;

    Context context;

    float eventHeight;
    ArrayList<String> defaultList = new ArrayList<String>();

    /**
     * Row index under the finger between down and up, or -1 when no row is pressed.
     */
    int pressed = -1;
    Paint textPaint = new Paint();
    Paint currentPaint = new Paint();
    Paint comparePaint = new Paint();
    Paint pressedPaint = new Paint();
    /**
     * Half of ascent plus descent, usually negative; subtracting it from a row's middle centres
     * the text vertically.
     */
    float fontOffset;

    FilePickedListener listener = null;

    public FileList(Context context)
    {
        super(context);

        // Placeholder only, because init recomputes it from the screen density.
        eventHeight = 50;
        init(context);
    }

    public FileList(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        eventHeight = 50;

        init(context);
    }

    public FileList(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        eventHeight = 50;

        init(context);
    }

    private void init(Context context)
    {
        this.context = context;
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(25);
        currentPaint.setColor(Constants.currentTextSelectedColour);
        currentPaint.setAntiAlias(true);
        currentPaint.setTextAlign(Paint.Align.LEFT);
        currentPaint.setTextSize(25);
        comparePaint.setColor(Constants.compareTextSelectedColour);
        comparePaint.setAntiAlias(true);
        comparePaint.setTextAlign(Paint.Align.LEFT);
        comparePaint.setTextSize(25);
        fontOffset = getFontOffset(textPaint);
        pressedPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        pressedPaint.setColor(Color.argb(100,255,255,255));
        // With density 2, minWidth is 400px, the row height is 80px, the margin is 16px and the
        // text size is 32px.
        float scale = context.getResources().getDisplayMetrics().density;
        minWidth = ((int)(200*scale));
        eventHeight= (minWidth /5);
        margin = (eventHeight /5);

        textPaint.setTextSize(eventHeight/2.5f);
        currentPaint.setTextSize(eventHeight/2.5f);
        comparePaint.setTextSize(eventHeight/2.5f);
        fontOffset = getFontOffset(textPaint);

        defaultList.add(context.getString(R.string.noFiles));
        // The list starts as the default list, so the view shows the "no files" row until setFiles
        // is called.
        this.fileList = defaultList;

        refreshList();
    }


    private float getFontOffset(Paint paint){
        float adj = 1;
        // The multiplier of 1 leaves the offset unchanged.
        return (((paint.ascent() + paint.descent()) / 2) * adj);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The height grows with the list, so three names at 80px per row measure 240px tall.
        float height = fileList.size() * eventHeight;
        // The width and height specs passed in are overridden by the text width and the row count.
        setMeasuredDimension((int)widthRequested, (int) height);
    }

    /*
    Sets a list of file names to display, stripping the .shft extension
     */
    public void setFiles(ArrayList<String> strings) {
        // The caller's list is kept and its entries are rewritten in place, so the caller sees the
        // stripped names.
        this.fileList = strings;
        for (int i = 0; i < this.fileList.size(); i++) {
            String file = this.fileList.get(i);
            if(file.endsWith(".shft")){
                // replace removes every occurrence of ".shft" in the name, not only the trailing
                // one.
                file = file.replace(".shft", "");
                this.fileList.set(i,file);
            }
        }
        refreshList();
    }

    /*
    Checks the lengths of the strings, sets a default list of strings if there are none
     */
    private void refreshList(){

        widthRequested = 0;
        for(String fileName : fileList){
            if(fileName != null) {
                float width = textPaint.measureText(fileName);
                if (width > widthRequested)
                    widthRequested = width;
            }

        }
        // The identity check keeps the default list from counting as real files, and an empty list
        // falls back to it.
        if(fileList.size()>0 && fileList != defaultList)
            files = true;
        else {
            files = false;
            fileList = defaultList;
            // Only the single "no files" string sets the width in this case.
            widthRequested = textPaint.measureText(defaultList.get(0));
        }

        requestLayout();
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);

        for (int i = 0; i < fileList.size(); i++) {
            float top = i*eventHeight;
            float bottom = top+eventHeight;
            float middle = (top+bottom)/2;
            // The baseline is the row's middle minus fontOffset; for example, row 1 at 80px has
            // its middle at 120.
            float adj = middle - fontOffset;

            // A row that is both current and compare is drawn twice, and the compare colour ends
            // up on top.
            if(i != compare && i != current)
                canvas.drawText(fileList.get(i), 0, adj, textPaint);
            else {
                if (i == current)
                    canvas.drawText(fileList.get(i), 0, adj, currentPaint);
                if (i == compare)
                    canvas.drawText(fileList.get(i), 0, adj, comparePaint);
            }
            if(i == pressed) {
                // The translucent white overlay is drawn after the text, so it tints both the row
                // and its label.
                canvas.drawRect(0, top, width, bottom, pressedPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if(!files) return false;
        // Rows are found by plain division, so with 80px rows a touch at y=170 selects row 2.
        int which = (int) (event.getY() / eventHeight);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pressed = which;
            invalidate();
            // Returning true on down is needed so that the view receives the move and up events
            // that follow.
            return true;
        }

        else if(event.getAction() == MotionEvent.ACTION_CANCEL){
            pressed = -1;
            invalidate();
            return false;
        }

        else if(event.getAction() == MotionEvent.ACTION_MOVE) {
          // Sliding onto another row cancels the press, so a later up cannot pick anything.
          if(which != pressed)
          {
              pressed = -1;
              invalidate();
              return false;
          }
            invalidate();
          return true;
        }

        else if (event.getAction() == MotionEvent.ACTION_UP) {
            if(pressed == which){
                if(listener!=null && which > -1) {
                    // The flag is true when the picked row is neither the current nor the compare
                    // row.
                    boolean disable = !(which == current || which == compare);
                    listener.filePicked(fileList.get(which), disable);
                    // A long-click is fired after each pick, so any long-click listener also runs
                    // on a tap.
                    performLongClick();
                }
            }

            pressed = -1;
            invalidate();
        }



        return false;
    }

    /*
    interface used to report a picked file
     */
    public interface FilePickedListener {
        void filePicked(String path, boolean enable);
    }

    /*
    Sets the listener that receives the picked file name.
     */
    public void setFilePickedListener(FilePickedListener l){
        this.listener = l;
    }

    /*
    Marks the files already shown in the current and compare views
     */
    public void setDisable(int current, int compare){
        this.current = current;
        // Indices refer to rows in fileList; -1 leaves a row unmarked.
        this.compare = compare;
        invalidate();
    }

    public void enableCompare(){
        // Clears only the compare mark, while the current mark stays in place.
        compare = -1;
        invalidate();
    }
}
