/*
 * Draws a vertical list of events, one fixed-height row each with a rounded colour bar, a title
 * line and a time or date line, and reports which row is tapped. setEvents keeps the caller's
 * lists, and refreshList sizes the view: the width comes from the widest title and the height from
 * the row count, which onMeasure applies. onDraw builds each row's text from the event and the
 * is24hour, showAll and eventsEnabled flags. onTouchEvent tracks a pressed row by the touch y and
 * calls the EventPickedListener when a press ends on the same row.
 */
package com.jaldalor.shiftcal.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.jaldalor.shiftcal.Constants;
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.data.Event;
import com.jaldalor.shiftcal.data.EventId;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class EventList extends View {
	
	Context context;
    
    boolean eventsEnabled = true;
    boolean is24hour=true;     
    float minWidth;
    
    float widthRequested = 0;
    boolean showAll=false;

	ArrayList<Event> eventList;
	ArrayList<EventId> idList;
    Event event;
    EventId eventId;
    
    int width;
    
    Locale locale = Locale.getDefault();
    StringBuilder sb = new StringBuilder();
    Calendar workCal = Calendar.getInstance();
    RectF rectF = new RectF();
        
    /**
     * Row index under an active press, drawn with a translucent white overlay; -1 means none.
     */
    int pressed = -1;

    Paint textPaint = new Paint();
	Paint compareTextPaint = new Paint();
    Paint datePaint = new Paint();
    Paint pressedPaint = new Paint();
    Paint eventPaint = new Paint();
    
    float fontOffset;
   
    float eventHeight = 50;
    float margin = 10;

    float cornerRadius;
    
    int eventCount = 0;
    
    EventPickedListener listener = null;
    
    /**
     * Receives the row index of a completed tap, worked out from the touch position alone.
     */
    public interface EventPickedListener
    {
    	public void eventPicked(int pickedNo);
    }
    

	public EventList(Context context) {
		super(context);
        
		init(context);
	}
	
	public EventList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        
		init(context);
	}
	
	public EventList(Context context, AttributeSet attrs) {
		super(context, attrs);
        
		init(context);
	}
	
    private void init(Context context){

    	this.context = context;
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Align.LEFT);
        textPaint.setTextSize(25);
        
        compareTextPaint.setColor(Constants.compareTextSelectedColour);
        compareTextPaint.setAntiAlias(true);
        compareTextPaint.setTextAlign(Align.LEFT);
        compareTextPaint.setTextSize(25);

        datePaint.setColor(Color.LTGRAY);
        datePaint.setAntiAlias(true);
        datePaint.setTextAlign(Align.LEFT);
        datePaint.setTextSize(20);

        fontOffset = getFontOffset(textPaint);

        eventPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        eventPaint.setAntiAlias(true);
        
        pressedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        pressedPaint.setColor(Color.argb(100, 255, 255, 255));


        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Everything below scales from a 200dp base width; with density 2 this gives minWidth 400,
        // rows 80 high, a margin of 16, a bar about 26.7 wide, title text 32 and date text about
        // 26.7.
        minWidth = (int) (200 * metrics.density);
        
        eventHeight = minWidth/5;
        margin = eventHeight / 5;
        barWidth = eventHeight / 3;
        
        textPaint.setTextSize(eventHeight/2.5f);
        
        compareTextPaint.setTextSize(eventHeight/2.5f);
        datePaint.setTextSize(eventHeight/3f);
        
        // Recomputed after the text size change, since the earlier value used the 25px size.
        fontOffset = getFontOffset(textPaint);
        
        cornerRadius = getResources().getDimension(R.dimen.corners);

    }
    
    private float getFontOffset(Paint paint) {
        float offset = (paint.ascent() + paint.descent())/2;
        return offset;
    }
    
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
	}
    
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Height is a fixed stride per row, e.g. 5 events at 80 + 16 gives 480; width is the value
		// refreshList computed, and neither takes account of the incoming specs.
		float height = eventCount*(eventHeight+margin);
		
		setMeasuredDimension((int)widthRequested, (int)height);

	}
	
	public void set24hour(boolean is24hour){
		this.is24hour=is24hour;
	}

	public void setEventsEnabled(boolean eventsEnabled){
		this.eventsEnabled=eventsEnabled;
	}

	
	float barWidth;

	public void setEvents(ArrayList<Event> eventAL, ArrayList<EventId> idAL){
        if(eventAL==null)
            return;
		// The lists are kept, not copied, so the caller's later changes show on the next draw but
		// do not resize the view until setEvents runs again.
		eventList = eventAL;
		idList = idAL;

		refreshList();
	}
	
	private void refreshList() {
		// Width is the widest title or the minimum width, whichever is larger, plus room for the
		// bar and the gap; null entries are skipped here but still count as rows.
		widthRequested = minWidth;
        for(Event unit:eventList) {
        	if(unit==null)
        		continue;
        	float measuredWidth = textPaint.measureText(unit.getTitle());
        	if(measuredWidth > widthRequested) {
        		widthRequested = measuredWidth;
        	}
        }
        
        widthRequested = barWidth + margin + widthRequested;
		eventCount = eventList.size();

		// requestLayout makes onMeasure run again with the new width and height.
		requestLayout();	
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		float start = 0;
		float finish = eventHeight+margin;
		float barStart = 0;
		float barFinish = barWidth;
		float barMargin = margin / 2;
		// With events disabled the bar is not drawn and has zero width, so the text starts at the
		// margin.
		if(!eventsEnabled)
			barFinish = 0;
		
		float dateY = start;
		
		boolean isCompare = false;
	 
		for(int i = 0; i < eventList.size(); i++) {
			if(((event = eventList.get(i))!=null)) {
				isCompare = false;
				// idList may be shorter than eventList; rows without an id are drawn as
				// non-compare.
				if(idList.size()>i) {
					eventId = idList.get(i);
					if(eventId!=null && eventId.isCompare())
						isCompare = true;
				}
				
				sb.setLength(0);

				eventPaint.setColor(event.getColour());
				
				// Each row spans eventHeight + margin, and the bar is inset by half a margin at
				// top and bottom, e.g. row 2 with 80 + 16 runs from 192 to 288 and its bar from
				// 200 to 280.
				start = i * (eventHeight + margin);
				finish = start + eventHeight + margin;
				
				// The title baseline sits half a margin above the row centre, and the date
				// baseline one margin above the row bottom.
				float centreY = (start + finish) / 2;
				
				dateY = finish - margin;

				rectF.set(barStart, start+barMargin, barFinish, finish-barMargin);
				if(eventsEnabled)
					canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, eventPaint);
		        
	        	if(event.isSameDay()) {
	        		// showAll puts the date before same-day rows; with events enabled the start
	        		// and finish times follow in brackets, and with them disabled only the date is
	        		// shown. Without showAll, a disabled same-day row gets an empty second line.
	        		if(showAll) {
			        	// Show complete date
						workCal.setTimeInMillis(event.getStartTime());
				        sb.append(workCal.get(5)); sb.append(" ");
						sb.append(workCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale)); sb.append(" ");
						sb.append(workCal.get(1));
						if(eventsEnabled)
							sb.append(" (");
	        		}
		        	if(event.isAllDay() && eventsEnabled){
		        		sb.append(context.getString(R.string.common_allDay));
		        	} else if(eventsEnabled){
				        // Start time
						workCal.setTimeInMillis(event.getStartTime());
				                
						int am = 0;
						// Fields 11 and 12 are HOUR_OF_DAY and MINUTE; 12-hour mode maps 0 to 12
						// am, keeps 12 as pm and takes 12 off 13-23, so 18:30 reads 6:30 pm.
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
				        workCal.setTimeInMillis(event.getFinishTime());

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
	        		if(showAll && eventsEnabled) {
	        			sb.append(")");
	        		}
	        	} else {
			        // Start time
					workCal.setTimeInMillis(event.getStartTime());
					// Events spanning days always show both dates, whatever eventsEnabled or
					// showAll are set to.
					sb.append(workCal.get(5)); sb.append(" ");
					sb.append(workCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale)); sb.append(" ");
					sb.append(workCal.get(1));

			        sb.append(" ");
			        sb.append(context.getString(R.string.email_to));
			        sb.append(" ");
			        
					workCal.setTimeInMillis(event.getFinishTime());
					sb.append(workCal.get(5)); sb.append(" ");
					sb.append(workCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale)); sb.append(" ");
					sb.append(workCal.get(1));
	        	}
				
		        Paint p = textPaint;
		        if(isCompare)
		        	p = compareTextPaint;
		        
		        canvas.drawText(event.getTitle(), barFinish + margin, centreY - margin/2, p);
		        canvas.drawText(sb.toString(), barFinish + margin, dateY, datePaint);

		        // The overlay is painted last so it tints the pressed row's bar and text across
		        // the full view width.
		        if(i==pressed) {
					canvas.drawRect(0, start, width, finish, pressedPaint);
		        }
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Row under the finger by integer division, e.g. y = 200 with a 96 stride gives row 2.
		int pos = (int) (event.getY()/(eventHeight+margin));
		
        // Returning true on down keeps the move and up events of this gesture coming to this view.
        if(event.getAction()==MotionEvent.ACTION_DOWN) {
        	pressed = pos;
        	invalidate();
        	return true;
        }
        if(event.getAction()==MotionEvent.ACTION_CANCEL) {
        	pressed = -1;
        	invalidate();
        	return false;
        }
        if(event.getAction()==MotionEvent.ACTION_MOVE) {
        	// Sliding into another row cancels the press, so lifting there picks nothing.
        	if(pos!=pressed) {
	        	pressed = -1;
	        	invalidate();
	        	return false;
        	}
        	invalidate();
        	return true;
        }
        if(event.getAction()==MotionEvent.ACTION_UP) {
        	// Check that this is within the "pressed" row and if so notify the listener
        	if(pressed == pos) {
        		if(listener!=null && pos>-1) {
	        		listener.eventPicked(pos);
        		}
        	}
    		// The press is cleared on every up, whether or not a row was picked.
    		pressed = -1;
    		invalidate();
        }
        return false;
    }

	public void setShowAll(boolean showAll) {
		this.showAll = showAll;
		
	}

	public void setEventPickedListener(EventPickedListener listener) {
		this.listener = listener;
	}
}
