/*
 * A ScrollView whose scrolling can be switched off. While it is off, onTouchEvent and
 * onInterceptTouchEvent both return false, so the view neither scrolls nor takes touches away from
 * its children.
 */
package com.jaldalor.shiftcal.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class VerticalScroller extends ScrollView {

	private boolean scrollable = true;
	
	public VerticalScroller(Context context) {
		super(context);
	}
    public VerticalScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalScroller(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Takes effect from the next touch event.
     */
    public void setScrollable(boolean scrollable)
    {
    	this.scrollable = scrollable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	if (!scrollable) return false;
        return super.onTouchEvent(ev);

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	if (!scrollable) return false;
        return super.onInterceptTouchEvent(ev); 
    }
}
