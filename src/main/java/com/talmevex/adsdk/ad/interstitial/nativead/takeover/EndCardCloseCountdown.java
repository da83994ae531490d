package com.talmevex.adsdk.ad.interstitial.nativead.takeover;

import com.talmevex.adsdk.base.common.utils.CountDownTimer2;

/**
 * The controller's close countdown: the time left goes to the screen, and its end offers the close.
 */
public final class EndCardCloseCountdown extends CountDownTimer2 {
    private final EndCardController controller;

    public EndCardCloseCountdown(EndCardController controller, long millisInFuture, long interval) {
        super(millisInFuture, interval);
        this.controller = controller;
    }

    @Override
    public void onTick(long timeRemainingMillis) {
        controller.timeLeft(timeRemainingMillis);
    }

    @Override
    public void onFinish() {
        // false: the countdown ran out, not the video, so the close is offered without moving on
        // to the end card.
        controller.finished(false);
    }
}
