package com.talmevex.adsdk.ad.nativead;

import android.view.View;

import com.talmevex.adsdk.api.adview.VideoController;

/**
 * The app's own mute button of a native video: toggles the sound.
 */
final class MuteClickListener implements View.OnClickListener {
    private final NativeAdImpl ad;
    private final VideoController controller;

    MuteClickListener(NativeAdImpl ad, VideoController controller) {
        this.ad = ad;
        this.controller = controller;
    }

    @Override
    public void onClick(View v) {
        // Reads the state again after muting, so the button shows what the controller actually
        // holds.
        controller.mute(!controller.isMuted());
        NativeAdImpl.updateMuteButton(v, controller.isMuted());
    }
}
