package com.talmevex.adsdk.ad.interstitial.nativead.takeover;

import com.talmevex.adsdk.ad.interstitial.nativead.AdOptions;
import com.talmevex.adsdk.ad.nativead.NativeAdImpl;
import com.talmevex.adsdk.base.common.utils.CountDownTimer2;

/**
 * Follows a video ad's playback for its screen: the time left goes to the close button, and the
 * end of the video (or of the close countdown) moves the screen on to its end card.
 */
public final class EndCardController {
    /** The screen being driven. */
    public interface Listener {
        /** Time left, in ms. */
        void onTimeUpdate(long progress);

        /** The close may be offered; visible: the video is over and the end card may show. */
        void onFocusChanged(boolean hasFocus, boolean visible);

        void stopTimers(boolean backup);
    }

    public NativeAdImpl nativeAd;
    public AdOptions options;
    /** 0 off, 1 driving an interstitial. */
    public int mode;
    public Listener listener;
    public CountDownTimer2 timer;
    /** Whether the close button shows this controller's time rather than its own countdown. */
    public boolean takeoverTick;

    /**
     * All three must hold. Until then, ticks and finishes are dropped.
     */
    public boolean isActive() {
        return mode != 0 && nativeAd != null && listener != null;
    }

    /**
     * A pause by the user and one by the video act the same; without a timer nothing happens.
     */
    public void pause(boolean byUser) {
        if (timer != null) {
            timer.pause();
        }
    }

    public void resume(boolean byUser) {
        if (timer != null) {
            timer.resume();
        }
    }

    void timeLeft(long millis) {
        // Only with takeoverTick, so the button's own countdown text is not overwritten.
        if (isActive() && takeoverTick) {
            listener.onTimeUpdate(millis);
        }
    }

    /**
     * Called by the close countdown with false and by the video end with true.
     */
    void finished(boolean videoEnded) {
        if (isActive()) {
            listener.onFocusChanged(true, videoEnded);
        }
    }
}
