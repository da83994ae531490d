/*
 * Forwards each video life event to the wrapped callback and, for play, pause and end, also drives
 * the EndCardController.
 */
package com.talmevex.adsdk.ad.interstitial.nativead.takeover;

import com.talmevex.adsdk.api.adview.VideoController;

/**
 * Passes a video's life events on, and tells the controller when the video ends.
 */
public final class EndCardVideoCallback implements VideoController.VideoLifeCallback {
    private final EndCardController controller;
    private final VideoController.VideoLifeCallback callback;

    public EndCardVideoCallback(EndCardController controller, VideoController.VideoLifeCallback callback) {
        this.controller = controller;
        this.callback = callback;
    }

    @Override
    public void onVideoStart() {
        callback.onVideoStart();
    }

    @Override
    public void onVideoPlay() {
        // The controller's timer resumes before the event passes on, and on pause it is paused
        // first in the same way.
        controller.resume(false);
        callback.onVideoPlay();
    }

    @Override
    public void onVideoPause() {
        controller.pause(false);
        callback.onVideoPause();
    }

    @Override
    public void onVideoEnd() {
        callback.onVideoEnd();
        // Runs after the wrapped callback, and passes true so the screen learns the video is over,
        // unlike the close countdown, which passes false.
        controller.finished(true);
    }

    @Override
    public void onMuteChange(boolean mute) {
        callback.onMuteChange(mute);
    }

    @Override
    public void onLoadingStart() {
        callback.onLoadingStart();
    }

    @Override
    public void onLoadingEnd() {
        callback.onLoadingEnd();
    }
}
