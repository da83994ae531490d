/*
 * Builds one delegate overlay for a campaign and forwards the Overlay calls to it. A non-rewarded
 * campaign of type 1 or 2 gets a NativeOverlayView when a valid native state flag is found,
 * otherwise a VideoOverlayView when a valid video flag is found. Flags come from the campaign
 * itself when ADX is enabled, otherwise from the payload's states. The ready flag records whether
 * a delegate was built, and most calls report null, false or nothing when it is not set. Two inner
 * listeners turn the delegate's callbacks into numeric codes on eventHub.
 */
package com.talmevex.adsdk.ad.interstitial.nativead.overlay;

import android.content.Context;
import android.view.View;

import com.talmevex.adsdk.ad.interstitial.nativead.overlay.core.BaseOverlay;
import com.talmevex.adsdk.ad.interstitial.nativead.overlay.core.InteractiveOverlay;
import com.talmevex.adsdk.ad.interstitial.nativead.overlay.core.Overlay;
import com.talmevex.adsdk.ad.interstitial.nativead.overlay.view.NativeOverlayView;
import com.talmevex.adsdk.ad.interstitial.nativead.overlay.view.VideoOverlayView;
import com.talmevex.adsdk.api.base.Ad;
import com.talmevex.adsdk.inner.campaign.Campaign2;
import com.talmevex.adsdk.inner.config.AdConfig;
import com.talmevex.adsdk.inner.data.model.AdPayload;
import com.talmevex.adsdk.inner.ad.model.AdState;

public class NativeAdController implements Overlay,
    InteractiveOverlay {
    /**
     * Receives codes from both listeners: show 0, start 1, complete 2, fail 5, skip 6, plus video
     * start 3 and video complete 4 through onVideoEvent.
     */
    final BaseOverlay.EventHub eventHub = new BaseOverlay.EventHub();
    public BaseOverlay delegate;
    public boolean ready;
    /**
     * Stored before the early return, so getCloseSeconds works even when no delegate is built.
     */
    private Campaign2 campaign;
    public NativeAdController(
        boolean isRewarded,
        Ad adWrapper,
        Campaign2 nbAd,
        AdConfig adConfig,
        AdPayload payload) {
        this.campaign = nbAd;
        // For example, a non-rewarded type-3 campaign returns here with delegate null and ready
        // left false.
        if (isRewarded || nbAd.getType() != 1 && nbAd.getType() != 2) {
            return;
        }
        AdState.AdStateFlag nativeFlag = null, vedioFlag = null;
        // Without ADX both flags start null, so the payload is always searched.
        if (nbAd.isAdxEnabled()) {
            nativeFlag = nbAd.nativeState;
            vedioFlag = nbAd.videoState;
        }
        // Fall back to the payload's states when the campaign has no valid flag
        if ((vedioFlag == null || !vedioFlag.isValid()) && (nativeFlag == null || !nativeFlag.isValid())) {
            if (payload != null)
                for (AdState adState : payload.states) {
                    if (adState == null) continue;
                    vedioFlag = AdState.flagOf(adState.videoInfo);
                    if (vedioFlag != null && vedioFlag.isValid()) break;
                    nativeFlag = adState.getNativeFlag();
                    if (nativeFlag != null && nativeFlag.isValid()) break;
                }
        }
        // Native takes precedence: when both flags are valid, the video branch below is skipped
        // because delegate is already set.
        if (nativeFlag != null && nativeFlag.isValid()) {
            delegate = new NativeOverlayView(adWrapper, nbAd, adConfig, payload, nativeFlag, new DelegateListener());
        }
        if (delegate == null && vedioFlag != null && vedioFlag.isValid()) {
            delegate = new VideoOverlayView(adWrapper, nbAd, adConfig, payload, new ViewListener());
        }
        ready = delegate != null;
    }

    /** Whether the end card's page has loaded. */
    public final boolean isLoaded() {
        return ready && delegate != null && delegate.isLoaded();
    }

    /** Drops the page so it loads again when next attached. */
    public final void reset() {
        if (delegate != null) {
            // Goes straight to the delegate's impl without checking ready.
            delegate.impl.reset();
        }
    }

    /** The end card is on screen (1). */
    public final void markShown(int state) {
        // Same as setState, so it is ignored when not ready.
        setState(state);
    }

    /** How long the end card stays before it may be closed. */
    public final int getCloseSeconds() {
        // Falls back to 0 when the campaign or its adStyle is missing.
        return campaign == null || campaign.adStyle == null ? 0 : campaign.adStyle.getCloseSeconds();
    }

    @Override
    public final View getView() {
        if (!ready) return null;
        return delegate != null ? delegate.getView() : null;
    }

    @Override
    public final boolean attach(Context context) {
        if (!ready) return false;
        return delegate != null && delegate.attach(context);
    }

    @Override
    public final boolean isAvailable() {
        if (!ready) return false;
        return delegate != null && delegate.isAvailable();
    }

    @Override
    public final void destroy() {
        // Unlike the getters, destroy and stop check only for a delegate, not ready.
        if (delegate != null) delegate.destroy();
    }

    @Override
    public final void stop() {
        if (delegate != null) delegate.stop();
    }

    @Override
    public final void setState(int i) {
        if (!ready) return;
        if (delegate != null) delegate.setState(i);
    }

    /**
     * Used for the native delegate; clicks and closes raise no event, and it reports itself as
     * embedded, unlike the holder's adapter.
     */
    final class DelegateListener implements Overlay.Listener {
        @Override
        public final void onClick() {
        }

        @Override
        public final void onShow() {
            eventHub.onEvent(0);
        }

        @Override
        public final void onClose() {
        }

        @Override
        public final void onComplete() {
            eventHub.onEvent(2);
        }

        @Override
        public final void onStart() {
            eventHub.onEvent(1);
        }

        @Override
        public final void onFail() {
            eventHub.onEvent(5);
        }

        @Override
        public final void onSkip() {
            eventHub.onEvent(6);
        }

        @Override
        public final boolean isEmbedded() {
            return true;
        }
    }

    /**
     * Used for the video delegate; fail and skip share codes 5 and 6 with the native listener.
     */
    final class ViewListener implements InteractiveOverlay.VideoListener {
        @Override
        public final void onVideoStart() {
            eventHub.onVideoEvent(3);
        }

        @Override
        public final void onVideoComplete() {
            eventHub.onVideoEvent(4);
        }

        @Override
        public final void onFail() {
            eventHub.onEvent(5);
        }

        @Override
        public final void onSkip() {
            eventHub.onEvent(6);
        }
    }
}
