/*
 * Image view used as a close target whose tappable area can be narrowed to a centred fraction of
 * its bounds. A touch down inside that area calls onCloseClick on the listener. A touch down
 * outside it passes the view's on-screen rectangle to onCloseMissed. After setClickable(false),
 * the view ignores all touches.
 */
package com.talmevex.adsdk.ad.interstitial.base;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CustomTouchImageView extends ImageView {
    private AdCountDownButton.CloseListener closeListener;
    private Rect globalRect = new Rect();
    /**
     * Fraction of the width and height that counts as a hit; exactly 1.0 makes any touch down a
     * close.
     */
    private float regionScale = 1.0f;
    private boolean touchEnabled = true;

    public CustomTouchImageView(Context context) {
        super(context);
    }

    public CustomTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return false;
        }

        // Only ACTION_DOWN is handled: a hit returns true, while a miss and every other action
        // return false.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (regionScale == 1.0f) {
                if (closeListener != null) {
                    closeListener.onCloseClick();
                }
                return true;
            }

            // Only the centered, scaled part of the view counts as a close tap
            int x = (int) event.getX();
            int y = (int) event.getY();
            float newScale = regionScale;
            int w = getWidth();
            int h = getHeight();
            float scaledW = w * newScale;
            float scaledH = h * newScale;
            // Offsets that centre the scaled region. A 100x60 view with scale 0.5 gets a 50x30
            // region starting at (25,15), so a tap at (30,20) closes and a tap at (10,20) misses.
            float cx = (w - scaledW) / 2.0f;
            float cy = (h - scaledH) / 2.0f;
            if (x >= cx && x <= cx + scaledW && y >= cy && y <= cy + scaledH) {
                if (closeListener != null) {
                    closeListener.onCloseClick();
                }
                return true;
            }

            // On a miss, this screen-relative rectangle is reported; InterstitialActivity stores
            // it as the ad's closeRegion.
            getGlobalVisibleRect(globalRect);

            if (closeListener != null) {
                closeListener.onCloseMissed(globalRect);
            }
        }

        return false;
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        // Also gates onTouchEvent, so a non-clickable view consumes no touches.
        this.touchEnabled = clickable;
    }

    public void setCloseListener(AdCountDownButton.CloseListener listener) {
        this.closeListener = listener;
    }

    public void setRegionScale(float scale) {
        this.regionScale = scale;
    }
}
