/*
 * Draws a banner of two centred text lines between an icon on the left and, on the right, an
 * optional bitmap or drawable, over a background resource. setData loads the text, the images and
 * the sizes from resources. onDraw returns without drawing anything until the left bitmap and one
 * right-hand image exist. onMeasure raises the height to at least the requested banner height.
 * onSizeChanged derives the text size and the vertical centring offset from the height. onDraw
 * then squeezes the text horizontally with measureFont, so the longer line fits the width left
 * between the images.
 */
package com.jaldalor.shiftcal.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.jaldalor.shiftcal.R;

public class CustomBanner extends View {

    /* Members */
    private int requestedHeight = 50;
    private String displayText1 = "";
    private String displayText2 = "";
    private Context context = null;
    private Bitmap displayBitmapRight = null;
    private Bitmap displayBitmapLeft = null;
    /**
     * Side length of the square box for the right-hand drawable, taken from a dimension resource
     * in setData. It is also subtracted when working out the text width, even when a right bitmap
     * is shown instead.
     */
    private float drawableWidth = 0;
    /**
     * Side length of the square box that both bitmaps are scaled into.
     */
    private float bitmapWidth = 0;

    /* Paint */
    private final Paint bitmapPaint = new Paint();
    private final Paint textPaint = new Paint();

    /**
     * Gap between each side edge and the nearest image.
     */
    private int hOffset = 0;
    private Drawable drawable_2 = null;

    /**
     * Half of ascent plus descent, subtracted from each baseline so the text's vertical centre
     * lands on the target line.
     */
    private float offset = 0f;

    public CustomBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        setup(context);
    }

    public CustomBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setup(context);
    }

    public CustomBanner(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        setup(context);
    }

    public CustomBanner(Context context)
    {
        super(context);
        setup(context);
    }

    private void setup(Context context)
    {
        this.context = context;

        setBackgroundResource(R.drawable.carbon);
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(50);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(int stringResId, int drawableRestId, int bitmapResId)
    {
        // The resource string is split on newlines. With fewer than two parts, both lines keep
        // their earlier values, which start empty. "Day\nShift" gives "Day" and "Shift", and any
        // third part is dropped.
        String[] items = context.getResources().getString(stringResId).split("\n");

        if (items.length > 1)
        {
            displayText1 = items[0];
            displayText2 = items[1];
        }

        // The left image is always the same icon. The right-hand images are cleared first, so
        // images from an earlier call do not stay on screen.
        displayBitmapLeft = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_image);
        displayBitmapRight = null;
        drawable_2 = null;

        // A resource id of 0 means no image for that slot.
        if (bitmapResId != 0)
            displayBitmapRight = BitmapFactory.decodeResource(context.getResources(), bitmapResId);

        if (drawableRestId != 0)
            drawable_2 = context.getResources().getDrawable(drawableRestId);

        drawableWidth = context.getResources().getDimension(R.dimen.custom_banner_drawable_size);
        bitmapWidth = context.getResources().getDimension(R.dimen.custom_banner_bitmap_size);
        hOffset = (int)context.getResources().getDimension(R.dimen.custom_banner_inset);

        invalidate();
    }

    public void setBannerHeight(int height)
    {
        requestedHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        float width = MeasureSpec.getSize(widthMeasureSpec);
        float height = MeasureSpec.getSize(heightMeasureSpec);

        // Takes the larger of the spec size and requestedHeight, so a spec of 40 with the default
        // of 50 measures 50. The spec mode is not consulted.
        height = (requestedHeight > height) ? requestedHeight : height;

        setMeasuredDimension((int) width, (int) height);

        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // The text size is a fraction of the height: a 140 px banner gives 40 px text.
        textPaint.setTextSize((float) h / 3.5f);
        offset = getFontOffset(textPaint);

        invalidate();
    }

    private float getFontOffset(Paint font)
    {
        // Ascent is negative, so the sum is usually negative. With ascent -40 and descent 10, the
        // offset is -15, and subtracting it moves the baseline 15 below the target y.
        float fontHeight = font.ascent() + font.descent();

        return fontHeight / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (displayBitmapLeft == null ||
                (displayBitmapRight == null && drawable_2 == null))
            return;

        float height = getHeight();
        // Centres the bitmap box vertically. A height of 150 with bitmapWidth 90 gives y1 = 30. y2
        // does the same for the drawable.
        int y1 = (int)((height - bitmapWidth) / 2);
        int y2 = (int)((height - drawableWidth) / 2);

        Rect src = new Rect(0, 0, displayBitmapLeft.getWidth(), displayBitmapLeft.getHeight());
        // The whole left bitmap is scaled into a square of bitmapWidth, starting hOffset from the
        // left edge.
        Rect dest = new Rect(hOffset, y1, (int)bitmapWidth+hOffset, (int)bitmapWidth+y1);

        canvas.drawBitmap(displayBitmapLeft, src, dest, bitmapPaint);
        
        if (displayBitmapRight != null)
        {
            src = new Rect(0, 0, displayBitmapRight.getWidth(), displayBitmapRight.getHeight());
            // Mirrors the left box against the right edge.
            dest = new Rect((int)(getWidth()-hOffset-bitmapWidth), y1, getWidth()-hOffset, (int)bitmapWidth+y1);

            canvas.drawBitmap(displayBitmapRight, src, dest, bitmapPaint);
        }
        else if (drawable_2 != null)
        {
            // The drawable is used only when there is no right bitmap.
            dest = new Rect((int)(getWidth()-hOffset-drawableWidth), y2, getWidth()-hOffset, (int)drawableWidth+y2);

            drawable_2.setBounds(dest);
            drawable_2.draw(canvas);
        }

        // Calculate the available width for the string.
        float width = getWidth() - hOffset - bitmapWidth - hOffset - drawableWidth;

        // Compares character counts, and a tie picks the second line. The scale computed for that
        // line is applied to both lines.
        String longStr = (displayText1.length() > displayText2.length()) ? displayText1 : displayText2;

        float xScale = measureFont(longStr, width);

        textPaint.setTextScaleX(xScale);

        // The baselines sit at one third and 67% of the height, each shifted by offset so the text
        // is centred on those lines.
        canvas.drawText(displayText1 , getWidth() / 2.0f, (getHeight() / 3.0f) - offset, textPaint);
        canvas.drawText(displayText2 , getWidth() / 2.0f, (getHeight() * .67f) - offset, textPaint);
    }

    private float measureFont(String text, float maxWidth)
    {
        // Resets the scale so each measurement starts at full width rather than building on an
        // earlier squeeze.
        textPaint.setTextScaleX(1.0f);

        float measuredWidth = 0;

        // Shrinks the X scale in 0.1 steps until the text fits or no further step is left: 300 wide against a limit of 250
        // stops at 0.8, about 240.
        do {
            measuredWidth = textPaint.measureText(text);

            if (measuredWidth > maxWidth)
            {
                reduceFont(textPaint);
            }

        } while (measuredWidth > maxWidth && textPaint.getTextScaleX() > 0.1f);

        // measureFont also leaves textPaint at this scale.
        return textPaint.getTextScaleX();
    }

    private void reduceFont(Paint paint)
    {
        float xScale = paint.getTextScaleX();
        // Each call narrows the text by 0.1 of its natural width.
        xScale -= 0.1f;
        paint.setTextScaleX(xScale);
    }
}
