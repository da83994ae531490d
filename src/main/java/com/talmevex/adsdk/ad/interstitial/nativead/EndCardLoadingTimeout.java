/*
 * Runnable that finishes the owner's end card once its wait runs out, unless the owner's ad is no
 * longer valid.
 */
package com.talmevex.adsdk.ad.interstitial.nativead;

import com.talmevex.adsdk.ad.BaseAd2;
import com.talmevex.adsdk.ad.interstitial.nativead.overlay.NativeAdHolder;

final class EndCardLoadingTimeout implements Runnable {
    final InterstitialVideoView owner;
    final NativeAdHolder holder;
    final int value;

    EndCardLoadingTimeout(InterstitialVideoView owner, NativeAdHolder holder) {
        this.value = 7;
        this.owner = owner;
        this.holder = holder;
    }

    @Override
    public final void run() {
        if (BaseAd2.isInvalid(owner.ad2)) {
            return;
        }
        // Detaches the end card task from the holder first, so a later end card click no longer
        // runs it; clearClickHandler only clears it if it is still the registered handler.
        if (owner.endCardTask != null) {
            holder.clearClickHandler(owner.endCardTask);
        }
        owner.completeEndCard();
    }
}
