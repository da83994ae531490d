/*
 * Wraps one end card NativeOverlayView, built in every case, that is live only when the holder is
 * enabled. Enabled means campaign type 1 or 2, and for the four-argument constructor also a valid
 * native state flag. A disabled holder builds its overlay with null config, payload, flag and
 * listener, and attach, isAvailable and isReady then report false. The listener adapter records
 * clicks and runs clickHandler, forwards closes to closeListener, and maps other callbacks to
 * codes on eventHub.
 */
package com.talmevex.adsdk.ad.interstitial.nativead.overlay;

import android.content.Context;
import android.view.View;

import com.talmevex.adsdk.ad.interstitial.nativead.overlay.core.BaseOverlay;
import com.talmevex.adsdk.ad.interstitial.nativead.overlay.core.Overlay;
import com.talmevex.adsdk.ad.interstitial.nativead.overlay.view.NativeOverlayView;
import com.talmevex.adsdk.api.base.Ad;
import com.talmevex.adsdk.inner.campaign.Campaign2;
import com.talmevex.adsdk.inner.config.AdConfig;
import com.talmevex.adsdk.inner.data.model.AdPayload;
import com.talmevex.adsdk.inner.ad.model.AdState;
import com.talmevex.adsdk.api.base.AdListener;
import com.talmevex.adsdk.inner.monitor.MonitorCallback;

public final class NativeAdHolder implements Overlay {
    /**
     * Codes sent by the adapter: show 0, start 1, complete 2, fail 5, skip 6.
     */
    final BaseOverlay.EventHub eventHub = new BaseOverlay.EventHub();
    public final NativeOverlayView overlay;
    public final boolean enabled;
    /**
     * Set by setState(1) and never cleared in this class.
     */
    public boolean activated = false;
    /** Set once the end card was clicked. */
    public boolean clicked = false;
    /** The end card's page and view. */
    public final BaseOverlay.Impl impl;
    /**
     * Run on every end card click, after clicked is set; clearClickHandler removes it.
     */
    public Runnable clickHandler;
    public CloseListener closeListener;

    /**
     * Uses the given flag without checking it, so enabled depends on the campaign type alone.
     */
    public NativeAdHolder(Ad adWrapper, AdState.AdStateFlag nativeFlag, Campaign2 nbAd, AdConfig adConfig, AdPayload payload) {
        enabled = (nbAd.getType() == 1 || nbAd.getType() == 2);
        if (enabled) {
            overlay = new NativeOverlayView(adWrapper, nbAd, adConfig, payload, nativeFlag, new ListenerAdapter());
        } else {
            // With no listener, the disabled overlay's callbacks never reach this holder.
            overlay = new NativeOverlayView(adWrapper, nbAd, null, null, null, null);
        }
        impl = overlay.impl;
    }


    public NativeAdHolder(Ad adWrapper, Campaign2 nbAd, AdConfig adConfig, AdPayload payload) {
        AdState.AdStateFlag nativeFlag = null;
        if (nbAd.isAdxEnabled()) {
            nativeFlag = nbAd.nativeState;
        }
        if (nativeFlag == null || !nativeFlag.isValid()) {
            // Takes the first payload state with a valid native flag; if none is valid, the last
            // state's flag remains and enabled turns out false.
            if (payload != null)
                for (AdState adState : payload.states) {
                    if (adState == null) continue;
                    nativeFlag = adState.getNativeFlag();
                    if (nativeFlag != null && nativeFlag.isValid()) break;
                }
        }
        boolean hasState = nativeFlag != null && nativeFlag.isValid();
        int adType = nbAd.getType();
        enabled = hasState
            && (adType == 1 || adType == 2);
        if (enabled) {
            overlay = new NativeOverlayView(adWrapper, nbAd, adConfig, payload, nativeFlag, new ListenerAdapter());
        } else {
            overlay = new NativeOverlayView(adWrapper, nbAd, null, null, null, null);
        }
        impl = overlay.impl;
    }

    /** The end card's page has loaded and can be shown. */
    public final boolean isReady() {
        return enabled && overlay.isLoaded();
    }

    /**
     * Passing 1 also sets activated, through setState.
     */
    public final void markShown(int state) {
        setState(state);
    }

    public final void setMonitorCallback(MonitorCallback callback) {
        // Written straight to the overlay even when the holder is disabled.
        overlay.monitorCallback = callback;
    }

    @Override
    public final View getView() {
        // Returns the root view whether or not the holder is enabled.
        return overlay.rootView;
    }

    public final void setAdListener(AdListener listener) {
        overlay.adData = listener;
    }

    final class ListenerAdapter implements Overlay.Listener {
        @Override
        public final void onClick() {
            clicked = true;
            // clicked is set before the handler runs, so the handler already sees it as true.
            if (clickHandler != null) clickHandler.run();
        }

        @Override
        public final void onShow() {
            eventHub.onEvent(0);
        }

        @Override
        public final void onClose() {
            if (closeListener != null) closeListener.onClosed();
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
            return false;
        }
    }

    public interface CloseListener {
        void onClosed();
    }

    /**
     * Compares by identity, so a stale task, such as the end card timeout, cannot remove a newer
     * handler set after it.
     */
    public final void clearClickHandler(Runnable runnable) {
        if (clickHandler == runnable) {
            clickHandler = null;
        }
    }

    @Override
    public final boolean attach(Context context) {
        if (!enabled) return false;
        return overlay.attach(context);
    }

    @Override
    public final boolean isAvailable() {
        if (!enabled) return false;
        return overlay.isAvailable();
    }

    @Override
    public final void destroy() {
        // The overlay is destroyed before closeListener is dropped, so a close raised during
        // destroy still reaches it; clickHandler is kept.
        overlay.destroy();
        closeListener = null;
    }

    @Override
    public final void stop() {
        overlay.stop();
    }

    @Override
    public final void setState(int i) {
        if (i == 1) activated = true;
        overlay.setState(i);
    }
}
