/*
 * Runnable bound to an InterstitialVideoView whose run performs no action.
 */
package com.talmevex.adsdk.ad.interstitial.nativead;

final class NoOpTask implements Runnable {
    final InterstitialVideoView owner;

    NoOpTask(InterstitialVideoView owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {}
}
