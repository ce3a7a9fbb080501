/*
 * Draws a horizontal strip of rounded square label tiles, one for each entry in a
 * LabelPickerDataHolder, and reports taps to a listener. useData fills the holder from the
 * LabelHolder singleton, puts a blank entry first and asks for a new layout. onMeasure sizes the
 * strip from the label count, and onSizeChanged plus setPositions give each label its x offset and
 * text scale. onDraw paints from those stored values, and onTouchEvent maps touch x to a slot
 * index and turns a release on the same slot into NEW_LABEL or LABEL_SELECTED.
 */
package com.jaldalor.shiftcal.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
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

/**
 * Each slot is a square of side height, followed by a gap of space pixels, so slot i starts at
 * i*(height+space).
 */
public class LabelPickerHorizontal extends View {

    Paint labelPaint;
	Paint pressedPaint;
	Paint textPaint;
	Paint lightTextPaint;
	
	int total;
	
	/**
	 * Slot index under the finger, or -1 for none; it equals total or more when the finger is on
	 * the "+" tile.
	 */
	int pressed = -1;
	
	/**
	 * Stays false until the first onSizeChanged; setPositions does nothing before then because
	 * height and textSize are still unset.
	 */
	boolean sizeSet = false;
	int height;
	/**
	 * Left edge of the visible part of the view, which is used to turn a label's draw x into
	 * visible coordinates for LABEL_SELECTED.
	 */
	int localX;
	float x;
	private float fontOffset;
	
	float textSize;
	
	float radius;
	
	/**
	 * Frame counters: frameTime adds up the time between draws, and frames is cleared once more
	 * than 1000 ms has built up.
	 */
	int frames = 0;
	long time = 0;
	long frameTime = 0;
	
	float windowTop, windowBottom;
	
	/**
	 * While set, onTouchEvent returns false at once and keeps no press state.
	 */
	boolean busy = false;
	boolean deleting = false;

    LabelEventListener listener = null;
	
	final float deviceScale = getResources().getDisplayMetrics().density;
	/**
	 * Converts dp to pixels with rounding: at density 2.0, padding is 4 px and space is 8 px.
	 */
	private final int padding = (int) ((2 * deviceScale) + 0.5f);
	final int space = (int) ((deviceScale * 4) + 0.5f);
	
	RectF drawRect = new RectF();
	Rect outRect = new Rect();
	
	LabelPickerDataHolder labelPickerDataHolder = new LabelPickerDataHolder();
    LabelHolder mainLabelHolder;
	CalendarColour calendarColour = CalendarColour.getColourHolder();
	
	// Events
	public static final int LABEL_HELD = 0;
	public static final int LABEL_DROPPED = 1;
	public static final int NEW_LABEL = 2;
	public static final int SCROLL_BOTTOM = 3;
	public static final int SCROLL_DOWN = 4;
	public static final int SCROLL_UP = 5;
    public static final int LABEL_SELECTED = 6;

	boolean showAddLabel = false;

    final String TAG = "LabelPicker";
	
	public LabelPickerHorizontal(Context context) {
		super(context);
        init(context);
	}
	
	public LabelPickerHorizontal(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public LabelPickerHorizontal(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        init(context);
	}
	
 	public void setShowAddLabel(boolean showAddLabel) {
 		this.showAddLabel = showAddLabel;
 	}

    public void setLabelEventListener(LabelEventListener listener) {
        this.listener = listener;
    }

    // Get reference to data in LabelHolder singleton and set up paints
 	private void init(Context context) {
        mainLabelHolder = LabelHolder.getHolder();
        this.context = context;
		
		labelPaint = new Paint();
		labelPaint.setColor(0xFFFFFFFF);
		labelPaint.setStyle(Style.FILL_AND_STROKE);
		labelPaint.setAntiAlias(true);
		
		pressedPaint = new Paint();
		pressedPaint.setColor(0xFFFFFFFF);
		pressedPaint.setStyle(Style.FILL_AND_STROKE);
		pressedPaint.setAntiAlias(true);
		
		textPaint = new Paint();
		textPaint.setColor(0xFF000000);
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setAntiAlias(true);
		
		lightTextPaint = new Paint();
		lightTextPaint.setColor(0xFFFFFFFF);
		lightTextPaint.setTextAlign(Align.CENTER);
		lightTextPaint.setAntiAlias(true);
 	}
 	
 	@Override
 	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
 		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
 		
 		int parentHeight = View.MeasureSpec.getSize(heightMeasureSpec);
 		
 		int number;
 		
 		if(showAddLabel) {
 			number = total + 1;
 		} else number = total;
 		
 		// Example: parent height 100, space 8, total 4 and the "+" tile shown give 5 slots, so the
 		// width is 108*5 = 540.
 		setMeasuredDimension((parentHeight + space) * number, parentHeight);
 	}

 	@Override
 	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
 		super.onSizeChanged(w, h, oldw, oldh);
 		sizeSet = true;
 		height = h;
 		// Text is half the tile height and the corner radius a fifth of it: h=100 gives a text
 		// size of 50 and a radius of 20.
 		textSize = (float) h / 2;
 		
 		textPaint.setTextSize(textSize);
 		lightTextPaint.setTextSize(textSize);
 		
 		// Must run after the text sizes are set, because measureFont fits each label against
 		// textSize and height.
 		setPositions();
 		
 		fontOffset = getFontOffset(textPaint);
 		
 		radius = (int) ((float) h / 5f);
 	}
 	
 	@Override
 	protected void onDraw(Canvas canvas) {
 		frames++;
 		super.onDraw(canvas);
 		getLocalVisibleRect(outRect);
 		
 		localX = outRect.left;
 		
 		windowBottom = outRect.bottom;
 		windowTop = outRect.top;
 		
 		// With no entries nothing is drawn, not even the "+" tile.
 		if(total == 0) return;
 		
 		int top = 0;
 		int bottom = height;
 		int left, right;
 		
 		LabelPickerData data;
 			
 		long currentTime = System.currentTimeMillis();
 		frameTime += (currentTime - time);
 		
 		for(int i = 0; i < total; i++) {
 			data = labelPickerDataHolder.getLabel(i);
 			
 			left = (int) data.getDrawX();
 			right = left + height;
 			
 			labelPaint.setColor(data.getColour());
 			drawRect.set(left, 0, right, height);
 			canvas.drawRoundRect(drawRect, radius, radius, labelPaint);
 			
 			Paint paint;
 			
 			if(data.isLightText()) {
 				paint = lightTextPaint;
 			} else {
 				paint = textPaint;
 			}
 			
 			// The scale is set on both paints before each label because measureFont left them at
 			// the last measured label's scale.
 			textPaint.setTextScaleX(data.getTextScale());
 			lightTextPaint.setTextScaleX(data.getTextScale());

 			canvas.drawText(data.getLabel(), (left + right) / 2, (top + bottom) / 2 - fontOffset, paint);
 			
 			// The pressed overlay covers the tile with pressedPaint, so the text is drawn again on
 			// top of it.
 			if(pressed == i) {
	 			drawRect.set(left, 0, right, height);
	 			canvas.drawRoundRect(drawRect, radius, radius, pressedPaint);
	 			
	 			if(data.isLightText()) {
	 				paint = lightTextPaint;
	 			} else {
	 				paint = textPaint;
	 			}
	 			
	 			textPaint.setTextScaleX(data.getTextScale());
	 			lightTextPaint.setTextScaleX(data.getTextScale());

 				canvas.drawText(data.getLabel(), (left + right) / 2, (top + bottom) / 2 - fontOffset, paint);
 			}
 		}
 		
 		left = (height + space) * total;
 		right = left + height;
 		
 		if(showAddLabel) {	
 			drawRect.set(left, 0, right, height);
 			labelPaint.setColor(0xFFCCCCCC);
			// A pressed value of -1 or any label slot is below total, so only a press on the "+"
			// slot highlights it.
			if(pressed < total) {
				// Not pressed
				canvas.drawRoundRect(drawRect, radius, radius, labelPaint);
			} else {
				// Label pressed
				canvas.drawRoundRect(drawRect, radius, radius, pressedPaint);
			}
			textPaint.setTextScaleX(1f);
			lightTextPaint.setTextScaleX(1f);
			canvas.drawText("+", (left + right) / 2, (top + bottom) / 2 - fontOffset, textPaint);
 		}
 		
 		time = System.currentTimeMillis();
 		
 		// Reset every second
 		if(frameTime > 1000) {
 			frames = 0;
 			frameTime = 0;
 		}
 	}
 	
 	@Override
 	public boolean onTouchEvent(MotionEvent event) {
 		if(busy) return false;
 		
 		x = event.getX();
 		// Integer division picks the slot: with height 100 and space 8, x=250 gives slot 2; the
 		// gap after a tile belongs to that tile's slot.
 		int point = (int) (x / (height + space));
 		if(point < 0) point = 0;
 		
 		if(event.getAction() == MotionEvent.ACTION_CANCEL) {
 			pressed = -1;
 			invalidate();
 			return false;
 		}
 		
 		if(event.getAction() == MotionEvent.ACTION_DOWN) {
 			pressed = point;
 			invalidate();
 			return true;
 		}
 		
 		// Sliding onto another slot drops the press, so the later ACTION_UP finds pressed (-1)
 		// unequal to point and selects nothing.
 		if(event.getAction() == MotionEvent.ACTION_MOVE && pressed != point) {
 			pressed = -1;
 			invalidate();
 			return false;
 		}
 		
 		if(event.getAction() == MotionEvent.ACTION_UP) {
 			if(pressed != point) return false;
 			
 			if(showAddLabel && pressed >= total) {
 				dispatchLabelEvent(NEW_LABEL, 0, 0, 0, 0);
 				pressed = -1;
 				invalidate();
 				return true;
 			} else {
 				LabelPickerData data = labelPickerDataHolder.getLabel(pressed);
	 			// The x sent is the tile's left edge relative to the visible left: drawX 216 with
	 			// localX 100 gives 116.
	 			dispatchLabelEvent(LABEL_SELECTED, pressed, data.getId(), ((int) data.getDrawX()) - localX, 0);
	 			pressed = -1;
	 			invalidate();
	 			return true;
			}
 		}
 		
 		return super.onTouchEvent(event);
 	}
 	
 	private float getFontOffset(Paint paint) {
		float ascent = paint.ascent();
		float descent = paint.descent();
		
		// Ascent is negative, so subtracting the mean of ascent and descent moves the baseline
		// down to center the glyphs: ascent -40 and descent 10 give -15, so the baseline sits 15
		// px below the middle.
		return (ascent + descent) / 2 * 1f;
	}
 	
 	private void setPositions() {
 		if(!sizeSet) return;
 		
 		int left = 0;
 		
 		LabelPickerData data;
 		
 		for(int i = 0; i < total; i++) {
 			data = labelPickerDataHolder.getLabel(i);
 			data.setDrawX(left);
 			
 			left = left + height + space;
 			
 			data.setTextScale(measureFont(data.getLabel()));
 		}
 	}
 	
 	// Shrinks the horizontal text scale until the text fits inside a label
 	private float measureFont(String text) {
 		textPaint.setTextSize(textSize);
 		lightTextPaint.setTextSize(textSize);
 		textPaint.setTextScaleX(1);
 		lightTextPaint.setTextScaleX(1);
 		
 		float textWidth;
 		
 		// Lowers the scale in steps of 0.1 until the width fits within height minus padding: 120
 		// px at scale 1 in a 100 px tile with 4 px padding needs about 0.8.
 		while(true) {
 			textWidth = textPaint.measureText(text);
 	 		
 	 		if(textWidth <= height - padding) break;
 	 		
 	 		reduceFont(textPaint);
 		}
 		
 		lightTextPaint.setTextScaleX(textPaint.getTextScaleX());
 		
 		return textPaint.getTextScaleX();
 	}
 	
 	private void reduceFont(Paint paint) {
 		float textScale = 0.1f;
 		paint.setTextScaleX(paint.getTextScaleX() - textScale);
 	}
 	
 	public void useData() {
 		textPaint.setColor(calendarColour.getLabelText());
 		lightTextPaint.setColor(calendarColour.getLightLabelText());
 		
 		// The holder is rebuilt on every call, and index 0 is always a blank entry with id 0 in
 		// the background colour, so picker index i matches LabelHolder index i-1.
 		labelPickerDataHolder.clear();
 		LabelPickerData blank = new LabelPickerData();
 		blank.setId(0);
 		blank.setColour(calendarColour.getBackground());
 		blank.setLabel("");
 		labelPickerDataHolder.addLabel(blank);
 		
 		// Sync LabelPickerDataHolder with LabelHolder
 		for(int i = 0; i < mainLabelHolder.getCount(); i++) {
 			LabelData tempData = mainLabelHolder.getLabel(i);
 			LabelPickerData pickerData = new LabelPickerData();
 			pickerData.setId(tempData.getId());
 			pickerData.setColour(tempData.getColour());
 			pickerData.setLabel(tempData.getLabel());
 			labelPickerDataHolder.addLabel(pickerData);
 		}

 		total = labelPickerDataHolder.getCount();
 		
 		// The width depends on total, so a new layout is needed; setPositions runs now if a size
 		// is already known, and otherwise onSizeChanged runs it later.
 		this.requestLayout();
 		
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
 	
 	Context context;
 	
 	private void dispatchLabelEvent(int type, int i, int id, int x, int y) {
 		// Only LABEL_HELD gives haptic feedback; the listener is optional and is skipped when
 		// null.
 		if(type == LABEL_HELD) {
 			this.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
 		}

        if(listener != null) {
            listener.labelEvent(type, i, id, x, y);
        }
 	}
 	
	public boolean busy() {
		return busy;
	}

    /**
     * Gets the event type as one of the constants above, the slot index, the label id, and a
     * position relative to the visible area.
     */
    public interface LabelEventListener {
        public void labelEvent(int type, int i, int id, int x, int y);
    }
}
