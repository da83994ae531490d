/*
 * Toggles a native video between playing and paused when the app's button is clicked, then redraws
 * that button through NativeAdImpl's static helper.
 */
package com.talmevex.adsdk.ad.nativead;

import android.view.View;

import com.talmevex.adsdk.api.adview.VideoController;

/**
 * The app's own play/pause button of a native video.
 */
final class PlayPauseClickListener implements View.OnClickListener {
    private final NativeAdImpl ad;
    private final VideoController controller;

    PlayPauseClickListener(NativeAdImpl ad, VideoController controller) {
        this.ad = ad;
        this.controller = controller;
    }

    @Override
    public void onClick(View v) {
        if (controller.isPlaying()) {
            controller.pause();
        } else {
            controller.play();
        }
        // Reads isPlaying again after the toggle instead of inverting the old value, so the button
        // shows the state the controller actually reached.
        NativeAdImpl.updatePlayPauseButton(v, controller.isPlaying());
    }
}
