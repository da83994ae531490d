package com.talmevex.adsdk.ad;

import android.view.View;

// Listener: when the ad's view attaches/detaches from the window.
final class B2A2Closure3 implements View.OnAttachStateChangeListener {
    final BaseAd2.ExternalAdTracker tracker;
    final View target;

    B2A2Closure3(BaseAd2.ExternalAdTracker tracker, View target) {
        this.tracker = tracker;
        this.target = target;
    }

    @Override
    public final void onViewAttachedToWindow(View v) {
        // The check runs on the first attach; after removal, later attaches no longer trigger it.
        tracker.checkVisibility();
        // Remove itself so this is a one-shot attach callback.
        target.removeOnAttachStateChangeListener(this);
    }

    @Override
    public final void onViewDetachedFromWindow(View v) {
        // Detach is still reported only while this listener stays registered, that is, before the
        // first attach.
        tracker.onDetached();
    }
}
