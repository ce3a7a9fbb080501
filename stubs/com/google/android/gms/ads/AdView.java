// Stand-in for AdMob's AdView: a plain grey box of the set ad size, showing no ad. loadAd reports
// onAdLoaded to the listener on the main looper (unless the view was destroyed meanwhile).
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public void setAdSize(AdSize adSize) {
        setMinimumWidth(adSize.getWidthInPixels(getContext()));
        setMinimumHeight(adSize.getHeightInPixels(getContext()));
        requestLayout();
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed && adListener != null) adListener.onAdLoaded();
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
    }
}
