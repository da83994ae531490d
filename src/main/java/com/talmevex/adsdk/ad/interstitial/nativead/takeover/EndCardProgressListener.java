/*
 * Forwards every progress update unchanged, then gives the controller the time left.
 */
package com.talmevex.adsdk.ad.interstitial.nativead.takeover;

import com.talmevex.adsdk.api.adview.VideoController;

/**
 * Passes a video's progress on, and gives the controller the time left.
 */
public final class EndCardProgressListener implements VideoController.ProgressChangeListener {
    private final EndCardController controller;
    private final VideoController.ProgressChangeListener listener;

    public EndCardProgressListener(EndCardController controller, VideoController.ProgressChangeListener listener) {
        this.controller = controller;
        this.listener = listener;
    }

    @Override
    public void onProgressChange(int currentTime, int duration) {
        listener.onProgressChange(currentTime, duration);
        // A duration of 0 or less is skipped, and the time left is clamped at 0, so a current time
        // of 31000 with a duration of 30000 gives 0.
        if (duration > 0) {
            controller.timeLeft(Math.max(0, duration - currentTime));
        }
    }
}
