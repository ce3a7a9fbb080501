/*
 * Draws a vertical column of square, round-cornered labels that can be tapped to select,
 * long-pressed and dragged to reorder, or added and removed with a fade and slide animation.
 * useData copies a LabelHolder's entries into a LabelPickerDataHolder, which keeps each label's
 * draw position and text scale; reorders and insertions are applied to both holders in the same
 * way. Layout sizes each label to the view width, onSizeChanged places them through setPositions,
 * and onDraw advances every animation by the time since the previous frame, invalidating until all
 * settle. Touch handling plus a one-second CountThread choose between select and drag, and each
 * outcome goes to a LabelEventListener as an event code with two ints.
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

public class LabelPickerVertical extends View
{
	final String TAG = "LabelPicker";
	public interface LabelEventListener { void labelEvent(int event, int param1, int param2); }
	/**
	 * Event codes passed as the first argument to LabelEventListener.labelEvent; LABEL_SELECTED
	 * carries the label index and its id, the others pass zeros.
	 */
	public static final int LABEL_HELD = 0;
	public static final int LABEL_DROPPED = 1;
	public static final int NEW_LABEL = 2;
	public static final int SCROLL_BOTTOM = 3;
	public static final int SCROLL_DOWN = 4;
	public static final int SCROLL_UP = 5;
	public static final int LABEL_SELECTED = 6;
	float radius;
	float textSize;
	/**
	 * Last touch Y in view coordinates; the held label is drawn centred on it and it drives the
	 * edge-scroll checks in onDraw.
	 */
	float touchY;
	/**
	 * Source list that drag moves and insertions are mirrored into, so its order matches
	 * labelPickerDataHolder.
	 */
	LabelHolder currentHolder;
	/**
	 * Visible part of the view, refreshed each onDraw, used to decide when a dragged label is near
	 * an edge.
	 */
	float windowBottom;
	float windowTop;
	
	CountThread thread = null;
	LabelEventListener listener = null;
	Paint labelPaint;
	Paint textPaint;
	Paint lightTextPaint;
	Paint pressedPaint;
	Paint selectedPaint;
	
	LabelPickerDataHolder labelPickerDataHolder = new LabelPickerDataHolder();
	
	CalendarColour calendarColour= CalendarColour.getColourHolder();
	/**
	 * True while an insertion, removal or drag is in progress; createNewLabel and removeLabel do
	 * nothing while it is set.
	 */
	boolean busy = false;
	/**
	 * Set once a removed label's neighbours start sliding up; onDraw clears it and re-lays out
	 * when they stop.
	 */
	boolean deleting = false;
	boolean currentlyRemovingLabel = false;
	boolean requestScrollBottom = false;
	
	int labelWidth, labelHeight;
	final float deviceScale = getResources().getDisplayMetrics().density;
	private float selWidth = 2.0f * deviceScale + 0.5f;
	private final int padding  = (int) (2.0f * deviceScale + 0.5f);
	final int spacing = (int)(4 * deviceScale + 0.5f);
	private float fontOffset;
	private float selOffset;
	int totalNumberOfLabels = 0;
	/**
	 * -1 means no selection, which is the case during a drag; setColour, setLabelText and
	 * deleteLabel then do nothing.
	 */
	int selectedLabel = 0;
	int pressedLabel = -1;
	int heldLabel = -1;
	/**
	 * One slot height (label plus spacing), positive while inserting and negative while removing,
	 * zero when idle.
	 */
	int moveDistance = 0;
	/**
	 * Index of the label whose alpha is animating, or -1.
	 */
	int fadingLabel = -1;
	/**
	 * Timestamp of the previous frame, so each onDraw can turn the gap into seconds of animation.
	 */
	long time = 0;
	RectF drawRect = new RectF();
	Rect windowRect = new Rect();
	float alpha;
	
	public LabelPickerVertical(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	
	public LabelPickerVertical(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	public LabelPickerVertical(Context context)
	{
		super(context);
		init();
	}
	
	public void setLabelEventListener(LabelEventListener el)
	{
		listener = el;
	}
	
	private void init()
	{
		labelPaint = new Paint();
		labelPaint.setColor(Color.WHITE);
		labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		labelPaint.setAntiAlias(true);
		
		pressedPaint = new Paint();
		pressedPaint.setColor(Color.WHITE);
		pressedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		pressedPaint.setAntiAlias(true);
		
		selectedPaint = new Paint();
		selectedPaint.setColor(Color.WHITE);
		selectedPaint.setStyle(Paint.Style.STROKE);
		selectedPaint.setStrokeWidth(selWidth);
		selectedPaint.setAntiAlias(true);
			
		textPaint = new Paint();
		textPaint.setColor(calendarColour.getLabelText());
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAntiAlias(true);
		
		lightTextPaint = new Paint();
		lightTextPaint.setColor(calendarColour.getLightLabelText());
		lightTextPaint.setTextAlign(Paint.Align.CENTER);
		lightTextPaint.setAntiAlias(true);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);		
	    
	    int intendedWidth = MeasureSpec.getSize(widthMeasureSpec);
	    // Labels are square, so each takes its width plus spacing; e.g. width 100, spacing 8 and 5
	    // labels give a height of 540.
	    int intendedHeight = (spacing + intendedWidth) * totalNumberOfLabels;
	    
	    setMeasuredDimension(intendedWidth, intendedHeight);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		labelWidth = w;
		labelHeight = w;
		// Base text size is half the label width; measureFont narrows the horizontal scale when a
		// label's text is too wide.
		textSize = (float)labelWidth / 2.0f;
		textPaint.setTextSize((float)labelWidth / 2.0f);
		// Insets the selection ring by a third of its stroke so it sits inside the label edge,
		// e.g. stroke 4.5 gives an inset of 1.5.
		selOffset = selWidth / 3.0f;
		
		selectedPaint.setStrokeWidth(selWidth);
		
		setPositions();
		fontOffset = getFontOffset(textPaint);
		// Corner radius is a fifth of the width, truncated, e.g. 100 gives 20.
		radius = (int)((float)w / 5.0f);	
		
		// Set by createNewLabel when the label goes at the end; the scroll event waits until the
		// grown size is known.
		if (requestScrollBottom)
		{
			dispatchLabelEvent(SCROLL_BOTTOM, 0, 0);
			requestScrollBottom = false;
		}
	}
	
	public void selectLastLabel()
	{
		selectedLabel = totalNumberOfLabels - 1;
	}
	
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		boolean redraw = false;
		
		getLocalVisibleRect(windowRect);
		windowBottom = windowRect.bottom;
		windowTop = windowRect.top;
		
		if (totalNumberOfLabels != 0)
		{
			int width = labelWidth;		
			int offsetX = 0;
			int textY;
			int height;
			int alp;
			
			long currentTime = System.currentTimeMillis();
			// Seconds since the last frame; fades change alpha by 360 per second, so a full 0 to
			// 255 fade takes about 0.71 s.
			float elapsed = (float)(currentTime - time) / 1000.0f;
			
			// A newly created label fades in, then becomes the selected one
			if (moveDistance > 0)
			{
				alpha += elapsed * 360.0f;
				if (alpha >= 255)
				{
					alpha = 255.0f;
					moveDistance = 0;
					fadingLabel = -1;
					// The new label sits at selectedLabel + 1, so this step moves the selection
					// onto it once it is fully visible.
					selectedLabel++;
					
					busy = false;
					
					if (labelPickerDataHolder != null)
					{
						LabelPickerData selectedLabel1 = labelPickerDataHolder.getLabel(selectedLabel);
						if (selectedLabel1 != null) dispatchLabelEvent(LABEL_SELECTED, selectedLabel, selectedLabel1.getId());
					}
				}
				else
				{
					redraw = true;
				}
			}
			// A removed label fades out before it is deleted
			if (currentlyRemovingLabel)
			{
				if (fadingLabel >= 0)
				{
					alpha -= elapsed * 360.0f;
					if (alpha <= 0)
					{
						deleteLabel();
						currentlyRemovingLabel = false;
						alpha = 0;
						redraw = false;
					}
					else
					{
						redraw = true;					
					}
				}
				else
				{
					// No label is fading but removal is still flagged, so frames keep coming.
					redraw = true;
				}
			}
			for (int i = 0; i < totalNumberOfLabels; i++)
			{			
				LabelPickerData ld = labelPickerDataHolder.getLabel(i);
				
				// Advances any slide started by setNewY or setOffsetY; while a label is still
				// moving, frames keep being requested.
				ld.move(elapsed, labelHeight * 3);
				if (ld.isMoving())
				{
					redraw = true;
				}
				textY = (int)ld.getDrawY();
				
				height = textY + labelHeight;
				labelPaint.setColor(ld.getColour());
				drawRect.set(offsetX, textY, width + offsetX, height);

				// The held label is skipped here and drawn later, half transparent, at the
				// finger's position.
				if (i != heldLabel)
				{					
					if (fadingLabel == i)
					{
						alp = (int)alpha;
						labelPaint.setAlpha(alp);
					}
					canvas.drawRoundRect(drawRect, radius, radius, labelPaint);
					
					textPaint.setTextScaleX(ld.getTextScale());
					lightTextPaint.setTextScaleX(ld.getTextScale());
					Paint p = ld.isLightText() ? lightTextPaint : textPaint;
					// fontOffset is negative (ascent is negative), so subtracting it lowers the
					// baseline to centre the text; e.g. ascent -30 and descent 8 give offset -11.
					canvas.drawText(ld.getLabel(), (labelWidth / 2), (textY + height) / 2 - fontOffset, p);
					if (fadingLabel == i) labelPaint.setAlpha(255);
				}
				
				if (pressedLabel == i)
				{
					canvas.drawRoundRect(drawRect, radius, radius, pressedPaint);
					textPaint.setTextScaleX(ld.getTextScale());
					lightTextPaint.setTextScaleX(ld.getTextScale());
					
					Paint p = ld.isLightText() ? lightTextPaint : textPaint;
					canvas.drawText(ld.getLabel(), (labelWidth / 2), (textY + height) / 2 - fontOffset, p);			
				}
				
				if (selectedLabel == i)
				{				
					drawRect.set(drawRect.left + selOffset, drawRect.top + selOffset, drawRect.right - selOffset, drawRect.bottom - selOffset);				
					canvas.drawRoundRect(drawRect, radius, radius, selectedPaint);
				}
			}
			// The held label follows the finger
			if (heldLabel > -1)
			{
				LabelPickerData ld = labelPickerDataHolder.getLabel(heldLabel);
				labelPaint.setColor(ld.getColour());
				labelPaint.setAlpha(127);
				
				textY = (int)(touchY - (labelHeight/2));
				height = (int)(touchY + (labelHeight/2));
				drawRect.set(offsetX, textY, width + offsetX, height);
				canvas.drawRoundRect(drawRect, radius, radius, labelPaint);
				
				textPaint.setTextScaleX(ld.getTextScale());
				lightTextPaint.setTextScaleX(ld.getTextScale());
				Paint p = ld.isLightText() ? lightTextPaint : textPaint;
				
				canvas.drawText(ld.getLabel(), width / 2, (textY + height) / 2 - fontOffset, p);
				
				// Within two label heights of the visible bottom, or one of the top, a scroll
				// request is sent; as redraw stays true, it repeats every frame while the finger
				// stays there.
				if (windowBottom - touchY < labelHeight*2)
				{
					dispatchLabelEvent(SCROLL_DOWN, 0, 0);
				}
				if (touchY < windowTop + labelHeight)
				{
					dispatchLabelEvent(SCROLL_UP, 0, 0);
				}
				
				labelPaint.setAlpha(255);
				redraw = true;		
			}
			// Taken after drawing, so the next frame's elapsed time covers only the gap between
			// frames.
			time = System.currentTimeMillis();
			
			if (redraw)
			{
				invalidate();
			}
			else if (deleting)
			{
				busy = false;
				deleting = false;
				moveDistance = 0;
				requestLayout();
			}
		}
	}
	
	public boolean onTouchEvent(MotionEvent event)
	{
		touchY = event.getY();
		// Maps Y to a slot, e.g. label height 100 and spacing 8 put y 250 in slot 2; the spacing
		// strip belongs to the label above it.
		int index = (int)((touchY) / (labelHeight + spacing));
		if (index < 0) index = 0;
		// index may point one past the last label; targetIndex is kept within the labels
		int targetIndex = index;
		if (targetIndex > totalNumberOfLabels - 1) targetIndex = totalNumberOfLabels - 1;
		
		if (event.getAction() == MotionEvent.ACTION_CANCEL)
		{
			stopTiming();
			
			pressedLabel = -1;
			
			heldLabel = -1;
			invalidate();
			return false;
		}		
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			// Starts the one-second long-press timer; if the finger is still on the label when it
			// fires, the label is picked up.
			startTiming();
			pressedLabel = index;
			invalidate();
			return true;
		}
		else if (event.getAction() == MotionEvent.ACTION_MOVE)
		{			
			if (heldLabel > -1)
			{
				if (heldLabel != index)
				{
					LabelPickerData ld = labelPickerDataHolder.getLabel(heldLabel);
					LabelPickerData newSelected = labelPickerDataHolder.getLabel(targetIndex);
					
					// The label under the finger is sent, animated, to the slot the held label
					// leaves, then both lists are reordered so the held label takes the target
					// index.
					newSelected.setNewY(heldLabel * (labelHeight + spacing));
					labelPickerDataHolder.moveLabel(ld, heldLabel, targetIndex);
					currentHolder.moveLabel(heldLabel, targetIndex);
					heldLabel = targetIndex;
				}
				return true;
			}
			else if (pressedLabel != index)
			{
				stopTiming();
				
				pressedLabel = -1;
				
				invalidate();
				return false;
			}
		}
		
		if (event.getAction() == MotionEvent.ACTION_UP)
		{			
			stopTiming();
			
			if (heldLabel > -1)
			{
				dispatchLabelEvent(LABEL_DROPPED, 0, 0);
				LabelPickerData ld = labelPickerDataHolder.getLabel(heldLabel);
				// Snaps the dropped label into its slot, as it was drawn under the finger rather
				// than at its slot.
				ld.setDrawY(heldLabel * (labelHeight + spacing));
				labelPickerDataHolder.moveLabel(ld, heldLabel, targetIndex);
				currentHolder.moveLabel(heldLabel, targetIndex);
				selectedLabel = heldLabel;
				
				dispatchLabelEvent(LABEL_SELECTED, selectedLabel, ld.getId());
				busy = false;
				heldLabel = -1;
				pressedLabel = -1;
				
				invalidate();
				return false;
			}
			if (pressedLabel != index) return false;
			
			selectedLabel = pressedLabel;
			// A slot one past the last label is treated as a request to create a label.
			if (pressedLabel == totalNumberOfLabels)
			{
				dispatchLabelEvent(NEW_LABEL, 0, 0);
			}
			else
			{
				LabelPickerData ld = labelPickerDataHolder.getLabel(pressedLabel);
				dispatchLabelEvent(LABEL_SELECTED, pressedLabel, ld.getId());
			}
			pressedLabel = -1;
			
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}
	
	private float getFontOffset(Paint paint)
	{
		// Half of ascent plus descent: the distance from the baseline to the text's vertical
		// centre.
		return ((paint.ascent() + paint.descent())) / 2.0f * 1.0f;
	}
	
	private void setPositions()
	{
		// With an animation pending, labels up to fadingLabel are placed in their slots at once
		// and the rest get moveDistance as an offset, so they slide down to make room or up to
		// close the gap.
		int y = 0;
		if (moveDistance != 0)
		{
			for (int i = 0; i <= fadingLabel; i++)
			{
				LabelPickerData ld = labelPickerDataHolder.getLabel(i);
				if (ld == null) return;
				ld.setDrawY(y);
				y += labelHeight + spacing;
				ld.setTextScale(measureFont(ld.getLabel()));
			}
			for (int i = fadingLabel + 1; i < totalNumberOfLabels; i++)
			{
				LabelPickerData ld = labelPickerDataHolder.getLabel(i);
				if (ld == null) return;
				ld.setOffsetY(moveDistance);
				ld.setTextScale(measureFont(ld.getLabel()));
			}
			// Restarts the frame clock so the first animated frame does not count the idle time
			// before it.
			time = System.currentTimeMillis();
			// A negative distance means a removal, so onDraw should finish by re-laying out once
			// the slide stops.
			if (moveDistance < 0)
			{
				deleting = true;
				fadingLabel = -1;
			}
		}
		else
		{
			for (int i = 0; i < totalNumberOfLabels; i++)
			{
				LabelPickerData ld = labelPickerDataHolder.getLabel(i);
				ld.setDrawY(y);
				y += labelHeight + spacing;
				ld.setTextScale(measureFont(ld.getLabel()));
			}
		}
	}
	
	private float measureFont(String text)
	{
		float textWidth;
		textPaint.setTextSize(textSize);
		lightTextPaint.setTextSize(textSize);
		textPaint.setTextScaleX(1.0f);
		// Narrows the horizontal scale in steps of 0.1 until the text fits within the width minus
		// padding; e.g. a 100 px label with padding 4 and text 120 px wide at scale 1.0 ends at
		// 0.8 if width scales with the scale factor. Empty text keeps 1.0.
		do
		{
			textWidth = textPaint.measureText(text);
			if (textWidth > labelWidth - padding) reduceFont(textPaint);
		} while (textWidth > labelWidth - padding);
		
		lightTextPaint.setTextScaleX(textPaint.getTextScaleX());
		return textPaint.getTextScaleX();
	}
	
	private void reduceFont(Paint paint)
	{
		paint.setTextScaleX(paint.getTextScaleX() - 0.1f);
	}
	
	public void useData(LabelHolder labelHolder)
	{
		currentHolder = labelHolder;
		
		// Rebuilds the picker list from scratch, copying id, colour, text and light-text flag;
		// positions are set later by setPositions during layout.
		labelPickerDataHolder.clear();
		LabelData d;
		LabelPickerData ld;
		for (int i = 0; i < labelHolder.getCount(); i++)
		{
			d = labelHolder.getLabel(i);
			ld = new LabelPickerData();
			ld.setId(d.getId());
			ld.setColour(d.getColour());
			ld.setLabel(d.getLabel());
			ld.setLightText(d.isLightText());
			labelPickerDataHolder.addLabel(ld);
		}
		
		totalNumberOfLabels = labelPickerDataHolder.getCount();
		// The previous selection index is kept and reported again if the new data still has that
		// many labels.
		if (selectedLabel < totalNumberOfLabels)
		{
			ld = labelPickerDataHolder.getLabel(selectedLabel);
			dispatchLabelEvent(LABEL_SELECTED, selectedLabel, ld.getId());
		}
	}
	
	public void createNewLabel(int id, int colour, String text)
	{
		if (busy) return;
		busy = true;
		LabelPickerData ld = new LabelPickerData();
		ld.setId(id);
		ld.setColour(colour);
		ld.setLabel(text);
		
		// Appended at the end, then moved to just after the selection; currentHolder gets the same
		// move from index totalNumberOfLabels, so both lists stay in one order. E.g. selection 2
		// of 5 puts the new label at 3 and shifts labels 3 and 4 down.
		labelPickerDataHolder.addLabel(ld);
		
		labelPickerDataHolder.moveLabel(ld, totalNumberOfLabels, selectedLabel + 1);
		currentHolder.moveLabel(totalNumberOfLabels, selectedLabel + 1);
		
		if (selectedLabel + 1 == totalNumberOfLabels) requestScrollBottom = true;	
		
		totalNumberOfLabels++;
		// The label starts invisible; requestLayout re-measures the taller view, and onDraw then
		// fades it in and selects it.
		moveDistance = (labelHeight + spacing);
		fadingLabel = selectedLabel + 1;
		alpha = 0f;
		requestLayout();
	}
	
	private void dispatchLabelEvent(int l1, int l2, int l3)
	{
		if (l1 == LABEL_HELD)
		{
			// Only a pick-up triggers haptic feedback.
			performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		}
		if (listener != null) listener.labelEvent(l1, l2, l3);
	}
	
	private void stopTiming()
	{
		if (thread != null) thread.stopThread();
		thread = null;
	}
	
	private void startTiming()
	{
		// A new thread per press; stopTiming only clears its flag, so a stopped thread still
		// sleeps its second but its posted action does nothing.
		thread = new CountThread();
		thread.start();
	}
	
	// After a one second press the pressed label is picked up for dragging
	public class CountThread extends Thread
	{
		boolean running;
		@Override
		public void run()
		{
			running = true;
			try
			{
				sleep(1000);
				// The pick-up runs on the UI thread, so it never interleaves with touch handling
				// there, and a release handled first stops it.
				post(new Runnable()
				{
					@Override
					public void run()
					{
						if (running)
						{
							// A press on the slot past the last label is never picked up; the
							// selection is cleared and busy is set until the drop.
							if (pressedLabel < totalNumberOfLabels)
							{
								selectedLabel = -1;						
								heldLabel = pressedLabel;
								pressedLabel = -1;
								
								invalidate();
								busy = true;
								// LABEL_HELD also triggers haptic feedback.
								dispatchLabelEvent(LABEL_HELD, 0 ,0);
							}
						}
					}
				});
			}
			catch (InterruptedException ie) {}
		}
		/**
		 * Called from touch handling on the UI thread, where the posted check also runs.
		 */
		synchronized void stopThread()
		{
			running = false;
		}
	}
	
	public void setColour(int colour)
	{
		if (selectedLabel == -1) return;
		
		LabelPickerData ld = labelPickerDataHolder.getLabel(selectedLabel);
		if (ld != null) ld.setColour(colour);
		invalidate();
	}
	
	/**
	 * Finds the label by id rather than by selection, so it works while nothing is selected.
	 */
	public void setLabelTextById(int id, String text)
	{
		LabelPickerData ld = labelPickerDataHolder.getLabelById(id);
		if (ld == null) return;
		
		ld.setLabel(text);
		ld.setTextScale(measureFont(text));
		invalidate();
	}
	
	public void setLabelText(String text)
	{
		if (selectedLabel == -1) return;
		LabelPickerData ld = labelPickerDataHolder.getLabel(selectedLabel);
		if (ld == null) return;
		
		ld.setLabel(text);
		ld.setTextScale(measureFont(text));
		invalidate();
	}
	
	public void removeLabel()
	{
		if (busy) return;
		busy = true;
		
		// Only starts the fade-out; deleteLabel runs from onDraw once alpha reaches zero, and the
		// slide up follows.
		moveDistance = ((labelHeight + spacing) * -1);
		fadingLabel = selectedLabel;
		alpha = 255f;
		time = System.currentTimeMillis();
		invalidate();
		currentlyRemovingLabel = true;
	}
	
	public void deleteLabel()
	{
		if (selectedLabel == -1) return;
		if (totalNumberOfLabels == 1) return;
		
		// Removes the entry only from the picker list, then moves the selection to the label
		// above, or to the new first label when index 0 was removed. E.g. removing index 2 of 5
		// selects 1, and setPositions slides old labels 3 and 4 up one slot.
		labelPickerDataHolder.remove(selectedLabel);
		fadingLabel--;
		selectedLabel--;
		totalNumberOfLabels--;
		if (selectedLabel < 0) selectedLabel = 0;
		
		LabelPickerData ld = labelPickerDataHolder.getLabel(selectedLabel);
		dispatchLabelEvent(LABEL_SELECTED, selectedLabel, ld.getId());
		setPositions();
	}
	
	/**
	 * True from the start of an insertion, removal or drag until its animation or drop finishes.
	 */
	public boolean busy()
	{
		return busy;
	}
}
