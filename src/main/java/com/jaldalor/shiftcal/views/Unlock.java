/*
 * Draws a slide-to-unlock control: a key bitmap resting at the left edge, a padlock at the right
 * edge and a hint string centred between them. Touch events let the user drag either item toward
 * the other. Once the key overlaps the padlock, checkCollision sets contact and notifies the
 * UnlockListener, and touches are then refused until reset is called. Releasing an item without
 * contact sets a move flag, and onDraw then calls moveItems with the elapsed time and
 * re-invalidates each frame until both items are back at rest. onSizeChanged must run before
 * drawing, because it sets the positions, the speed and the text offset.
 */
package com.jaldalor.shiftcal.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jaldalor.shiftcal.R;

public class Unlock extends View {

	float padding;
	float width;
	float height;
	float topOffset;
	float rightOffset;
	float keyPos;
	float lockPos;
	Bitmap padlock;
	Bitmap key;
	UnlockListener listener;
	boolean contact = false;
	Context context;
	float textPosition;
	float fontOffset;
	float contactPatch;
	Paint textPaint = new Paint();
	long time = System.currentTimeMillis();
	float speed = 5.0f;
	boolean keyMove = false;
	boolean lockMove = false;
	String slideKey = "";
	boolean keyHeld = false;
	boolean lockHeld = false;
	Paint drawPaint = new Paint();
	
	public Unlock(Context context) 
	{
		super(context);
		
		
		init(context);
	}
	
	public Unlock(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		init(context);
	}
	public Unlock(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		
		init(context);
	}
	
	private void init(Context context)
	{
		this.context = context;
		slideKey = context.getString(R.string.slideKey);
		
		padlock = BitmapFactory.decodeResource(getResources(), R.drawable.padlock);
		key = BitmapFactory.decodeResource(getResources(), R.drawable.key);
		
		// Width of both bitmaps plus 10 pixels. measureFont keeps the hint text within the view
		// width minus this, and half of it widens each item's hit area.
		padding = padlock.getWidth()+key.getWidth() + 10;
		contactPatch = padding * 0.5f;
		
		
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(getResources().getDimension(R.dimen.unlocker_text_size));
	}
	@Override
	protected void onSizeChanged(int w, int h, int oWidth, int oHeight)
	{
		super.onSizeChanged(w, h, oWidth, oHeight);
		
		width = w;
		height = h;
		
		topOffset = (height / 2f)-(padlock.getHeight()/2);
		rightOffset = width - padlock.getWidth();
		keyPos = 0;
		lockPos = rightOffset;
		textPosition = width / 2f;
		// Speed is in pixels per second, so a released item travels the full view width in one
		// second.
		speed = width;
		fontOffset = getFontOffset(textPaint);
	}
	
	private float getFontOffset(Paint p)
	{ 
		return ((p.ascent() + p.descent()) / 2);
	}
	
	private float measureFont(String text, Paint p)
	{
		p.setTextScaleX(1.0f);
		float w = p.measureText(text);
		
		// Lowers the horizontal text scale in steps of 0.1 until the hint fits the space the
		// bitmaps leave free.
		while (w > width - padding)
		{
			reduceFont(p);
			w = p.measureText(text);
		}
		
		return p.getTextScaleX();
	}
	
	private void reduceFont(Paint p)
	{
		float w = p.getTextScaleX();
		w -= 0.1f;
		p.setTextScaleX(w);
	}
	
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		// After an unlock, any return animation stops so both items stay where they met.
		if (contact)
		{
			lockMove = false;
			keyMove = false;
		}
		
		boolean moving = false;
		
		if (lockMove || keyMove)
		{
			moving = moveItems((System.currentTimeMillis()-time) / 1000f);
		}
		
		int alpha = 0;
		
		// Fade the hint text as the key or padlock is dragged away from its resting place
		if (keyPos > 0)
		{
			// The text fades as the key moves right; with width 300 and a 50-pixel padlock,
			// rightOffset is 250, and keyPos 100 gives (167.5 - 100) / 201 * 255 = 85.
			alpha = (int)((((rightOffset*0.67f) - keyPos) / (width*0.67f)) * 255f);
			
		}
		else if (lockPos < rightOffset)
		{
			alpha = (int)(((lockPos - (width/3f)) / ((width)*0.67f)) * 255f);
		}
		else
			alpha = 255;
		
		// Keeps the hint faintly visible even when the formulas give a low or negative alpha.
		if (alpha < 50) alpha = 50;
		
		textPaint.setAlpha(alpha);
		
		canvas.drawBitmap(padlock, lockPos, topOffset, drawPaint);
		canvas.drawBitmap(key, keyPos, topOffset, drawPaint);
		textPaint.setTextScaleX(measureFont(slideKey, textPaint));
		canvas.drawText(slideKey, textPosition, (height / 2f)-fontOffset, textPaint);
		
		
		if (moving)
		{
			// The frame time is stamped before invalidating, so the next moveItems call covers
			// only the interval since this frame.
			time = System.currentTimeMillis();
			invalidate();
		}
	}
	
	/**
	 * Moves each released item toward its rest position by speed times elapsed seconds and clamps
	 * it there. Returns true while either item is still travelling; otherwise it snaps any unheld
	 * item to rest.
	 */
	private boolean moveItems(float time)
	{
		float dist = speed*time;
		boolean lockMov = false;
		
		if (!lockHeld && lockPos < rightOffset)
		{
			lockPos += dist;
			
			if (lockPos >= rightOffset)
			{
				lockPos = rightOffset;
				lockMove = false;
			}
			else
			{
				lockMov = true;
			}
		}
		
		if (!keyHeld && keyPos > 0)
		{
			keyPos -= dist;
			
			if (keyPos <= 0)
			{
				keyPos = 0;
				keyMove = false;
			}
			else
				return true;
		}
		
		if (lockMov)
			return true;
		
		if (!lockHeld) lockPos = rightOffset;
		if (!keyHeld) keyPos = 0;
		
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		// After contact, every touch is refused until reset clears the flag.
		if (contact) return false;
		
		float x = e.getX();
		
		if (e.getAction() == MotionEvent.ACTION_DOWN)
		{
			keyHeld = false;
			lockHeld = false;
			
			// The key is tested first, so it wins where the two hit areas overlap. A down event on
			// neither item returns false, so Android delivers no more events from that gesture.
			if ((x > keyPos-contactPatch) && (x < (keyPos + key.getWidth()+contactPatch)))
			{
				keyHeld = true;
				return true;
			}
			
			if ((x > lockPos-contactPatch) && (x < (lockPos + padlock.getWidth()+contactPatch)))
			{
				lockHeld = true;
				return true;
			}
		}
		else if (e.getAction() == MotionEvent.ACTION_MOVE)
		{
			if (keyHeld)
			{
				// The item's left edge follows the finger, clamped to its own side of the track.
				keyPos = x;
				if (keyPos < 0) keyPos = 0;
				
				checkCollision();
				invalidate();
				return true;
			}
			else if (lockHeld)
			{
				
				lockPos = x;
				if (lockPos > rightOffset)
					lockPos = rightOffset;
				
				checkCollision();
				invalidate();
				return true;
			}
		}
		else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL)
		{
			if (keyHeld)
			{
				keyHeld = false;
				keyMove = true;
				time = System.currentTimeMillis();
				invalidate();
				return true;
			}
			else if (lockHeld)
			{
				lockHeld = false;
				lockMove = true;
				time = System.currentTimeMillis();
				invalidate();
				return true;
			}
		}
		
		return false;
	}
	
	private void checkCollision()
	{
		// Contact means the key's left edge plus the padlock width has passed 20 pixels beyond the
		// padlock's left edge. Because later touches are refused, the listener fires once per
		// reset.
		if ((keyPos + padlock.getWidth())> (lockPos + 20))
		{
			contact = true;
			
			if (listener != null)
			{
				listener.unlocked();
			}
		}
	}
	
	public interface UnlockListener
	{
		public void unlocked();
	}
	
	public void setUnlockListener(UnlockListener listener)
	{
		this.listener = listener;
	}
	
	public void reset()
	{
		contact = false;
		keyPos = 0;
		lockPos = rightOffset;
		invalidate();
	}
}
