/*
 * Fills the whole view with one opaque colour, clipped to a rounded rectangle. The corner radius
 * is read once from a dimension resource during construction. setColour stores the colour and
 * invalidates the view, so the next onDraw uses it. getMax reports the largest of the colour's
 * red, green and blue channels.
 */
package com.jaldalor.shiftcal.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.jaldalor.shiftcal.R;

public class ColourViewer extends View {

    float cornerRadius;
    int colour = 0xFFFF0000;

    public ColourViewer(Context context) {
        super(context);

        init();
    }

    public ColourViewer(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }
    public ColourViewer(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);

        init();
    }

    private void init()
    {
        cornerRadius = getResources().getDimension(R.dimen.corners);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Path path = new Path();
        // The clip spans the full canvas, so the rounded corners sit at the view's own edges.
        RectF rect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());

        path.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(path);
        // Alpha is forced to 0xff, so any alpha in colour is ignored; 0x80FF0000 still draws
        // opaque red.
        canvas.drawARGB(0xff, Color.red(colour), Color.green(colour), Color.blue(colour));
    }

    public void setColour(int colour)
    {
        this.colour = colour;
        invalidate();
    }

    public int getColour()
    {
        return colour;
    }

    public int getMax()
    {
        int red = Color.red(colour);
        int green = Color.green(colour);
        int blue = Color.blue(colour);

        // A grey returns 255 rather than its shared channel value, so 0xFF404040 gives 255, not
        // 64.
        if (red == green && green == blue)
            return 255;

        if (red >= green && red >= blue)
            return red;

        // The check on red is strict because a green that ties with red was already returned by
        // the red branch.
        if (green >= blue && green > red)
            return green;

        return blue;
    }
}
