/*
 * Shows one event at a time from a list as a coloured side bar with a title line and a detail
 * line, and can cycle through the list. setEventList copies the lists and resets to the first
 * entry. getEvent turns the chosen event into the title, the time-or-date text and the bar colour,
 * all held in fields that onDraw only paints. A background CountThread posts an advance every two
 * seconds while running. A tap either stops that cycling or, once it is stopped, steps to the next
 * event, and the thread loops until releaseResources is called.
 */
package com.jaldalor.shiftcal.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jaldalor.shiftcal.Constants;
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.data.Event;
import com.jaldalor.shiftcal.data.EventId;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class EventDataBar extends View {
	
	final String TAG = "EventDataBar";
	Context context;
	CountThread thread;
    
    boolean showAll=false;
    boolean is24hour=true;     

	ArrayList<Event> eventList;
	ArrayList<EventId> idList;
    Event event;
    
    float height;
    float width;
    float barWidth;
    float cornerRadius = 20;
    int events = 0;
    
    /**
     * Reused for each time and date lookup in getEvent rather than allocating a calendar per
     * event.
     */
    Calendar workCal = Calendar.getInstance();
    Locale locale = Locale.getDefault();
    boolean isCompare;

    /**
     * sb holds the time or date-range text and description the optional description; getEvent
     * clears and refills both, and onDraw reads them.
     */
    StringBuilder sb = new StringBuilder();
    StringBuilder description = new StringBuilder();
    String title = "";
        
    Paint textPaint;
	Paint compareTextPaint;
    Paint datePaint;
    
    float fontOffset;
   
    float eventHeight = 50;
    float margin = 10;

    Paint eventPaint;

    /**
     * Index of the shown event, advanced by taps and by the cycling thread; getEvent resets it to
     * 0 once it runs past the end of the list.
     */
    int currentI = 0;
    
	public EventDataBar(Context context) {
		super(context);
		
		textPaint = new Paint();
        compareTextPaint = new Paint();
        datePaint = new Paint();
        idList = new ArrayList<EventId>();
        thread = null;

        
        eventPaint = new Paint();
        
		init(context);
	}

	public EventDataBar (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		textPaint = new Paint();
        compareTextPaint = new Paint();
        datePaint = new Paint();
        idList = new ArrayList<EventId>();
        thread = null;

        
        eventPaint = new Paint();
        
		init(context);
	}
	
	public EventDataBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		textPaint = new Paint();
        compareTextPaint = new Paint();
        datePaint = new Paint();

        idList = new ArrayList<EventId>();
        thread = null;

        eventPaint = new Paint();
        
        
		init(context);
	}
	
    private void init(Context context){

    	this.context = context;
        textPaint.setColor(Color.BLACK);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Align.LEFT);
        textPaint.setTextSize(25);
        
        compareTextPaint.setColor(Constants.compareTextSelectedColour);
        compareTextPaint.setAntiAlias(true);
        compareTextPaint.setTextAlign(Align.LEFT);
        compareTextPaint.setTextSize(25);

        datePaint.setColor(Color.DKGRAY);
        datePaint.setAntiAlias(true);
        datePaint.setTextAlign(Align.LEFT);
        datePaint.setTextSize(20);

        eventPaint.setStyle(Paint.Style.FILL_AND_STROKE);    
        
        // Starts the cycling thread at construction; it stays idle until setEventList supplies at
        // least two events, because running starts false.
        startThread();
    }
    
    private float getFontOffset(Paint paint) {
        // Ascent is negative (above the baseline), so half of ascent plus descent is usually
        // negative, and subtracting it from a y moves the baseline down to centre the glyphs
        // there; e.g. ascent -20 and descent 5 give -7.5, so text aimed at y = 40 is drawn at
        // 47.5.
        float offset = (paint.ascent() + paint.descent())/2* 1;
        return offset;
    }
    
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;
		// All sizes follow the view height: for h = 90 the margin is 10, the bar is 22.5 wide,
		// title text is 45 and date text is 36.
		eventHeight = h;
		margin = h/9f;
		barWidth = h/4f;

        textPaint.setTextSize(h/2f);
        
        compareTextPaint.setTextSize(eventHeight/2);
        datePaint.setTextSize(eventHeight/2.5f);

		// Taken from textPaint only, so the compare and date lines are shifted by the title font's
		// value.
		fontOffset = getFontOffset(textPaint);
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Clears to white first so that, with no event, the view still paints over its previous
		// content.
		canvas.drawRGB(255, 255, 255);
		
		if(event == null)
			return;
		
		float start = 0;
		float finish = height;
		float barStart = 0;
		float barFinish = barWidth;
		
		// The title is centred at a quarter of the height and the detail line at three quarters,
		// e.g. h = 90 puts them at 22.5 and 67.5.
		float centreY = (finish + start)/2;
		float dateY = centreY + centreY / 2;
		float timeX = barWidth + margin;

        canvas.drawRect(barStart, start, barFinish, finish, eventPaint);  

        Paint p = textPaint;
        if(isCompare)
        	p = compareTextPaint;
        
        // Without a description the time or dates take the second line; with one they move into
        // brackets after the title and the description takes the second line.
        if(description.length()==0) {
        	canvas.drawText(title, timeX, centreY - centreY / 2 - fontOffset, p);
        	canvas.drawText(sb.toString(), timeX, dateY - fontOffset, datePaint);
        } else {
        	canvas.drawText(title + " (" + sb.toString() + ")", timeX, centreY - centreY / 2 - fontOffset, p);
        	canvas.drawText(description.toString(), timeX, dateY - fontOffset, datePaint);
        }
	}
	
	public void set24hour(boolean is24hour){
		this.is24hour=is24hour;
	}

	public void setEventList(ArrayList<Event> eventAL, ArrayList<EventId> idAL){
        if(eventAL==null)
            return;
		// Shallow copies of both lists, so later changes to the caller's lists do not change what
		// this view cycles through; getEvent reads idList at the same index as eventList.
		eventList = (ArrayList<Event>) eventAL.clone();
		idList = (ArrayList<EventId>) idAL.clone();

		events = eventList.size();
		
		// With zero or one event there is nothing to cycle, so the timer stops posting advances.
		if(events < 2)
			thread.pauseThread();
		else
			thread.resumeThread();
		
		currentI = 0;
		getEvent(currentI);
		
		invalidate();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction()==MotionEvent.ACTION_DOWN) {
        	// The first tap while cycling only stops the cycling; after that each tap steps one
        	// event forward, wrapping through getEvent.
        	if(thread.running) {
        		thread.pauseThread();
        		return false;
        	}
        	if(eventList==null)
        		return super.onTouchEvent(event);
        	currentI++;
        	getEvent(currentI);
        	invalidate();
        }
        
        return super.onTouchEvent(event);
    }
	
	public void startThread() {
		// Guard so that repeated calls never start a second thread.
		if(thread!=null)
			return;
		
		thread = new CountThread();
		thread.start();
	}
	
	public void releaseResources() {
		// Ends the loop after the current two-second sleep; startThread will not replace the
		// thread because the field stays non-null.
		thread.stopThread();
	}
	

	/**
	 * Loads event i into the drawing fields. An index at or past the end wraps both i and currentI
	 * to 0; if the list is empty or the slot is null, the previous title, text and colour stay
	 * unchanged.
	 */
	public void getEvent(int i) {
		isCompare = false;
        if((i)>=eventList.size())
        	i=currentI=0;
        if((i<eventList.size()) && ((event = eventList.get(i))!=null)){
    		EventId eventId = idList.get(i);
    		if(eventId!=null)
    			isCompare = eventId.isCompare();
    		
        	// Formatting reads from the copy made by copyForDisplay, not from the stored event
        	// itself.
        	Event dispEvent = new Event();
        	dispEvent.copyForDisplay(event);

        	title = dispEvent.getTitle();
        	
        	sb.setLength(0);
        	description.setLength(0);
        	
        	eventPaint.setColor(dispEvent.getColour());

        	
        	if(dispEvent.isSameDay()) {
        		if(dispEvent.isAllDay()){
        			sb.append(context.getString(R.string.common_allDay));
        		} else {
			        // Start time
					workCal.setTimeInMillis(dispEvent.getStartTime());
			                
					int am = 0;
					// Calendar field 11 is HOUR_OF_DAY (0-23). In 12-hour mode 0 becomes 12 am, 12
					// stays 12 pm and 13-23 drop by 12, e.g. 15:05 shows as 3:05 pm.
					int hour = workCal.get(11);
					if (!is24hour) {
						am = hour < 12 ? 1 : 0;
						if (hour > 12)
							hour = hour - 12;
						if (hour==0)
							hour = 12;
					}
			        sb.append(hour);
			        sb.append(":");
			        // Field 12 is MINUTE; single digits get a leading zero so that 9:05 does not
			        // read 9:5.
			        int minute = workCal.get(12);
			        if (minute < 10)
			        	sb.append("0");
			        sb.append(minute);
			        if(!is24hour) {
			        	sb.append(" ");
				        if (am!=0)
				        	sb.append(context.getString(R.string.am));
				        else
				        	sb.append(context.getString(R.string.pm));
			        }
			        sb.append(" ");
			        sb.append(context.getString(R.string.email_to));
			        sb.append(" ");
			        
			        // End time
			        workCal.setTimeInMillis(dispEvent.getFinishTime());

			        // The same conversion runs for the finish time, with am reset before reuse.
			        am = 0;
			        hour = workCal.get(11);
			        if (!is24hour) {
				        am = hour < 12 ? 1 : 0;
				        if (hour > 12)
							hour = hour - 12;
						if (hour==0)
							hour = 12;
			        }

			        sb.append(hour);
			        sb.append(":");
			        minute = workCal.get(12);
			        if (minute < 10)
			        	sb.append("0");
			        sb.append(minute);
			        if(!is24hour) {
			        	sb.append(" ");
				        if (am!=0)
				        	sb.append(context.getString(R.string.am));
				        else
				        	sb.append(context.getString(R.string.pm));
			        }
        		}
        	} else {
		        // Start time
				workCal.setTimeInMillis(dispEvent.getStartTime());
				// Multi-day events show day, short month name and year for both ends (fields 5 and
				// 1 are DAY_OF_MONTH and YEAR).
				sb.append(workCal.get(5)); sb.append(" ");
				sb.append(workCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale)); sb.append(" ");
				sb.append(workCal.get(1));

		        sb.append(" ");
		        sb.append(context.getString(R.string.email_to));
		        sb.append(" ");

				workCal.setTimeInMillis(dispEvent.getFinishTime());
				sb.append(workCal.get(5)); sb.append(" ");
				sb.append(workCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale)); sb.append(" ");
				sb.append(workCal.get(1));
        	}

            // A null or empty description leaves the buffer empty, which onDraw treats as having
            // no description.
            if(dispEvent.getDescription()!=null && !dispEvent.getDescription().equalsIgnoreCase("")){
            	description.append(dispEvent.getDescription());
            }
        }
    }
	
	public void clear(){
		// Pausing first stops a queued advance from calling getEvent and filling event again on
		// the next tick.
		thread.pauseThread();
		event = null;
		invalidate();
	}

	public class CountThread extends Thread {
	    volatile boolean running = false;
	    volatile boolean alive = true;

	    @Override
	    public void run() {
	        do {
	            try {
	                // Sleeps before checking, so the first advance comes at least two seconds
	                // after resuming; an interrupt just skips to the alive check.
	                Thread.sleep(2000);

	                if(running) {
	                	// currentI is advanced and wrapped on the UI thread through post, where
	                	// getEvent runs.
		                post(new Runnable(){
				            public void run() {
				                currentI++;
				                getEvent(currentI);
						        invalidate();
				            }
				         });
	                }
	            } catch(InterruptedException e) {}
	        } while(alive);
	    }

	    /**
	     * running and alive are volatile, so the loop sees these writes without further locking;
	     * synchronized only serialises the callers.
	     */
	    synchronized void resumeThread() {
	    	running = true;
	    }

	    synchronized void stopThread() {
	    	alive = false;
	    }

	    synchronized void pauseThread() {
	    	running = false;
	    }
	}

}
