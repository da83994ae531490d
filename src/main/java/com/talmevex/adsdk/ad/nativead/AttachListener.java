package com.talmevex.adsdk.ad.nativead;

import android.view.View;

/**
 * Starts and stops a native ad's tracking as its root view enters and leaves the window.
 */
final class AttachListener implements View.OnAttachStateChangeListener {
    private final NativeAdImpl ad;

    AttachListener(NativeAdImpl ad) {
        this.ad = ad;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        // Tracking runs only while the root is in a window. Each attach starts it again.
        ad.startTracking();
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        ad.stopTracking();
    }
}
