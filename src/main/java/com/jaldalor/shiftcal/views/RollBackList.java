/*
 * Lists saved file names as tappable rows. A name that parses as a millisecond timestamp is shown
 * as a formatted date, and the current file is drawn in a separate colour. setFiles strips the
 * .shft extension, and refreshList recomputes the requested width from the widest displayed text,
 * falling back to a single "no files" entry when the list is empty. onMeasure sizes the view to
 * that width and one row per entry. onTouchEvent tracks the pressed row and notifies the listener
 * when a tap is released on a row other than the current file.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RollBackList extends View{
    String TAG="RollBackList";
    Context context;
    ArrayList<String> fileList;
    float margin=5;
    float minWidth;
    float widthRequested=0;
    /**
     * Set to false while the placeholder list is shown; onTouchEvent then ignores every touch.
     */
    boolean files=false;
    String current="";

    ArrayList<String> defaultList=new ArrayList<>();
    int pressed=-1;
    Paint textPaint=new Paint();
    Paint currentPaint=new Paint();
    Paint pressedPaint=new Paint();
    float eventHeight=50;
    float fontOffset;
    int width;
    FilePickedListener listener=null;

    public RollBackList(Context context) {
        super(context);
        init(context);
    }

    public RollBackList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RollBackList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        this.context=context;

        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(25f);

        currentPaint.setColor(Color.argb(255,0,255,0));
        currentPaint.setColor(Constants.currentTextSelectedColour);
        currentPaint.setAntiAlias(true);
        currentPaint.setTextAlign(Paint.Align.LEFT);
        currentPaint.setTextSize(25f);
        fontOffset=getFontOffset(textPaint);

        pressedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        pressedPaint.setColor(Color.argb(100,255,255,255));

        // Sizes scale with screen density; e.g. density 2 gives minWidth 400 px, 80 px rows, a 16
        // px margin and 32 px text.
        minWidth=(int)(context.getResources().getDisplayMetrics().density *200);
        eventHeight=minWidth /5;
        margin=eventHeight/5;
        textPaint.setTextSize(eventHeight/2.5f);
        currentPaint.setTextSize(eventHeight/2.5f);
        // Recomputed because the offset depends on the text size, which was just changed from 25.
        fontOffset=getFontOffset(textPaint);
        defaultList.add(context.getString(R.string.noFiles));
        fileList=defaultList;
        refreshList();
    }

    /**
     * Compared case-insensitively with each entry; the highlight shows on the next redraw.
     */
    public void setCurrentFile(String value){
        current=value;
    }

    private float getFontOffset(Paint textPaint) {
        float ret=(textPaint.ascent()+textPaint.descent())/2;
        return ret*1;
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width=w;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measure specs are ignored: the width is the widest measured entry text and the
        // height is one row per entry, e.g. 3 files with 80 px rows give 240 px.
        float height=(fileList.size())*(eventHeight);
        setMeasuredDimension((int)widthRequested, (int)height);
    }

    /**
     * The given list is changed in place and kept, so later changes the caller makes to it show up
     * here.
     */
    public void setFiles(ArrayList<String> files) {
        this.fileList=files;
        for (int i=0;i<fileList.size();i++){
            String tmp=fileList.get(i);
            if (tmp.endsWith(".shft")){
                fileList.set(i, tmp.replace(".shft",""));
            }
        }
        refreshList();
    }

    private String millisTextToDate(String filename) {
        String ret=filename;//returned unchanged when the name is not a number
        try{
            long milliSeconds=Long.parseLong(filename);
            // Uses the default locale and time zone; a name that is not a number, such as
            // "backup", is returned as it is.
            SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
            Date date=new Date(milliSeconds);
            ret=formatter.format(date);
        }catch (NumberFormatException ignored){}
        return ret;
    }

    private void refreshList() {
        widthRequested=0;
        for (String s:fileList){
            if (s!=null) {
                float width = textPaint.measureText(millisTextToDate(s));
                if (width > widthRequested)
                    widthRequested = width;
            }
        }

        if (fileList.size()>0){
            files=true;
        }else{
            fileList=defaultList;
            files=false;
        }

        // Height depends on the list size and width on the text, so a new layout pass is needed.
        requestLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i=0;i<fileList.size();i++){
            float top=i*eventHeight;
            float bottom=top+eventHeight;
            float baseline=((top+bottom)/2)-fontOffset;
            String file=fileList.get(i);
            if (file.equalsIgnoreCase(current)){
                canvas.drawText(millisTextToDate(file),0,baseline,currentPaint);
            }else
                canvas.drawText(millisTextToDate(file),0,baseline,textPaint);
            if (i==pressed) canvas.drawRect(0,top,width,bottom,pressedPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!files){
            return false;
        }
        // Rows are eventHeight tall, so e.g. y=170 with 80 px rows maps to row 2.
        int position=(int)(event.getY()/eventHeight);
        if (event.getAction()==MotionEvent.ACTION_DOWN){
            pressed=position;
            invalidate();
            // Consuming ACTION_DOWN makes the view receive the rest of the gesture.
            return true;
        }else if (event.getAction()==MotionEvent.ACTION_CANCEL){
            pressed=-1;
            invalidate();
        }else if (event.getAction()==MotionEvent.ACTION_MOVE){
            // Sliding off the pressed row cancels the press, so a release there picks nothing.
            if (position!=pressed) {
                pressed=-1;
                invalidate();
            }else{
                invalidate();
                return true;
            }
        }else if (event.getAction()==MotionEvent.ACTION_UP){
            // A pick needs the release on the same row as the press, a set listener, and a row
            // other than the current file; the listener gets the bare name and its displayed text,
            // and then a long click is performed.
            if (pressed==position) {
                if (listener != null) {
                    if (position > -1) {
                        String fileName = fileList.get(position);
                        if (!fileName.equalsIgnoreCase(current)) {
                            String dateTxt = millisTextToDate(fileName);
                            listener.filePicked(fileName, dateTxt);
                            performLongClick();
                        }
                    }
                }
            }
            pressed=-1;
            invalidate();
        }
        return false;
    }

    public void setFilePickedListener(FilePickedListener filePickedListener) {
        listener=filePickedListener;
    }

    /**
     * Receives the file name without its extension and the text shown for it.
     */
    public interface FilePickedListener {
        void filePicked(String fileName, String dateText);
    }
}
