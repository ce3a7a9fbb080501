/*
 * Sets up a full-screen overlay: setWindowParams fills the layout parameters, and addView creates
 * the OverlayView and attaches it with those parameters. The public methods pass an offset and a
 * position to the view once it exists. bringFront detaches the view and attaches it again to lift
 * it above other windows.
 */
package com.jaldalor.shiftcal;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.WindowManager;

import com.jaldalor.shiftcal.views.OverlayView;

/**
 *  Manages a full screen overlay view added to the window manager
 */
public class OverlayManager {
    private Context context;
    private WindowManager windowManager;
    private final WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();
    private OverlayView overlayView;

    public void setOffset(int offset){
        if(overlayView != null){ overlayView.setOffset(offset); }
    }

    private void setWindowParams() {
        mParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        mParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        mParams.format = PixelFormat.TRANSLUCENT;
        mParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;

        mParams.setTitle("Overlay");
        // With these flags the overlay lets touches pass through to what lies below and never
        // takes input focus, while keeping the screen on for as long as it is attached.
        mParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                |WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                |WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                |WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
    }

    private void addView(){
        overlayView = new OverlayView(context);
        windowManager.addView(overlayView, mParams);
    }

    public OverlayManager(Context c){
    }

    public void bringFront() {
        if(windowManager == null){
            return;
        }
        // Requires overlayView to be attached already; removing it and adding it again with the
        // same parameters puts it at the top of the window stack.
        windowManager.removeView(overlayView);
        windowManager.addView(overlayView, mParams);
    }

    public void updateXY(float X, float Y){
        if(overlayView != null){ overlayView.setXY(X,Y); }
    }

}
