/*
 * Runnable that, when the owner has an ad wrapper, may build a fresh end card holder for it and
 * then hands the wrapper's holder to the owner.
 */
package com.talmevex.adsdk.ad.interstitial.nativead;

import com.talmevex.adsdk.ad.interstitial.nativead.overlay.NativeAdHolder;
import com.talmevex.adsdk.ad.nativead.NativeAdWithExtras;

final class PlayableBindTask implements Runnable {
    final InterstitialVideoView owner;

    PlayableBindTask(InterstitialVideoView owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (owner.ad2 != null) {
            InterstitialAdWrapper interstitialAdWrapper = owner.ad2;
            // Only a NativeAdWithExtras supplies the campaign state, ad config and payload needed;
            // this replaces any earlier overlayAdapter, while other native ads keep whatever
            // holder the wrapper already has.
            if (interstitialAdWrapper.nativeAd instanceof NativeAdWithExtras) {
                NativeAdWithExtras nativeAdWithExtras = (NativeAdWithExtras) interstitialAdWrapper.nativeAd;
                interstitialAdWrapper.overlayAdapter = new NativeAdHolder(interstitialAdWrapper, nativeAdWithExtras.getCampaign().nativeState, interstitialAdWrapper.config.campaign, nativeAdWithExtras.adConfig, nativeAdWithExtras.getPayload());
            }
            NativeAdHolder holder = interstitialAdWrapper.overlayAdapter;
            // Passes whatever overlayAdapter now holds, new or earlier, to the owner through
            // access$24500.
            InterstitialVideoView.access$24500(owner, holder);
        }
    }
}
