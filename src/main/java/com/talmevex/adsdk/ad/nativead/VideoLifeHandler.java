/*
 * Wraps a video life callback so the app's play/pause and mute buttons follow playback. Each event
 * first updates a button through NativeAdImpl's static helpers and is then passed on to the
 * callback held in next, which may be null. Start and play draw the button as playing, pause and
 * end draw it as paused, and a mute change redraws the mute button. Loading events update no
 * button and are only passed on.
 */
package com.talmevex.adsdk.ad.nativead;

import android.view.View;

import com.talmevex.adsdk.api.adview.VideoController;

/**
 * Keeps the app's mute and play/pause buttons in step with the video, then tells the callback
 * that was set before.
 */
final class VideoLifeHandler implements VideoController.VideoLifeCallback {
    private final NativeAdImpl ad;
    private final View playPauseView;
    /**
     * The callback that was set before this one; every event reaches it after the button update,
     * and a null one is skipped.
     */
    private final VideoController.VideoLifeCallback next;
    private final View muteView;

    VideoLifeHandler(NativeAdImpl ad, View playPauseView, VideoController.VideoLifeCallback next, View muteView) {
        this.ad = ad;
        this.playPauseView = playPauseView;
        this.next = next;
        this.muteView = muteView;
    }

    @Override
    public void onVideoStart() {
        NativeAdImpl.updatePlayPauseButton(playPauseView, true);
        if (next != null) {
            next.onVideoStart();
        }
    }

    @Override
    public void onVideoPlay() {
        NativeAdImpl.updatePlayPauseButton(playPauseView, true);
        if (next != null) {
            next.onVideoPlay();
        }
    }

    @Override
    public void onVideoPause() {
        NativeAdImpl.updatePlayPauseButton(playPauseView, false);
        if (next != null) {
            next.onVideoPause();
        }
    }

    @Override
    public void onVideoEnd() {
        NativeAdImpl.updatePlayPauseButton(playPauseView, false);
        if (next != null) {
            next.onVideoEnd();
        }
    }

    @Override
    public void onMuteChange(boolean mute) {
        NativeAdImpl.updateMuteButton(muteView, mute);
        if (next != null) {
            next.onMuteChange(mute);
        }
    }

    /**
     * Loading start and end leave both buttons alone and are only forwarded.
     */
    @Override
    public void onLoadingStart() {
        if (next != null) {
            next.onLoadingStart();
        }
    }

    @Override
    public void onLoadingEnd() {
        if (next != null) {
            next.onLoadingEnd();
        }
    }
}
