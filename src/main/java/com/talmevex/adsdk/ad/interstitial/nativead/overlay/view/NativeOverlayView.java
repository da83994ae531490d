/*
 * Shows the campaign's banner markup as an HTML end card and fans its page events out to the
 * Overlay.Listener, the ad listener and the monitor callback. The page is loaded only while the
 * state flag is valid, and it counts as available only while the flag is ready.
 */
package com.talmevex.adsdk.ad.interstitial.nativead.overlay.view;

import android.content.Context;
import android.view.View;

import com.talmevex.adsdk.ad.interstitial.nativead.endcard.impl.InterstitialAdImpl;
import com.talmevex.adsdk.ad.interstitial.nativead.overlay.core.Overlay;
import com.talmevex.adsdk.api.base.Ad;
import com.talmevex.adsdk.api.base.AdListener;
import com.talmevex.adsdk.inner.ad.model.AdState;
import com.talmevex.adsdk.inner.campaign.Campaign2;
import com.talmevex.adsdk.inner.config.AdConfig;
import com.talmevex.adsdk.inner.data.model.AdPayload;
import com.talmevex.adsdk.inner.landing.LandingPage;

/**
 * The native (HTML) end card of a campaign: its banner creative as a page, available once the
 * extra creative is ready and the page loaded.
 */
public final class NativeOverlayView extends InterstitialAdImpl {
    public View rootView;
    public AdListener adData;
    private final AdState.AdStateFlag flag;
    private final Overlay.Listener listener;

    public NativeOverlayView(Ad ad, Campaign2 campaign, AdConfig config, AdPayload payload,
                             AdState.AdStateFlag flag, Overlay.Listener listener) {
        super(ad, campaign);
        this.flag = flag;
        this.listener = listener;
    }

    @Override
    protected String content() {
        // Returns null, so attach() returns false and builds nothing, when the flag is missing or
        // invalid or the campaign has no banner.
        return flag == null || !flag.isValid() || campaign.getBanner() == null ? null : campaign.getBanner().adm;
    }

    @Override
    public boolean attach(Context context) {
        boolean attached = super.attach(context);
        // Copied after every attach, so it stays null if the first attach built nothing.
        rootView = impl.adView;
        return attached;
    }

    @Override
    public boolean isAvailable() {
        return flag != null && flag.isReady() && super.isAvailable();
    }

    @Override
    protected void onLoaded() {
        if (listener != null) {
            listener.onStart();
        }
    }

    @Override
    protected void onFailed() {
        if (listener != null) {
            listener.onFail();
        }
    }

    @Override
    protected void onClicked(String url) {
        if (listener != null) {
            listener.onClick();
        }
        if (adData != null) {
            adData.onAdClicked();
        }
        // The monitor gets no touch point, only a landing page carrying the clicked url.
        if (monitorCallback != null) {
            LandingPage page = new LandingPage();
            page.url = url;
            monitorCallback.onClick(null, page);
        }
    }

    @Override
    protected void onClosed() {
        if (listener != null) {
            listener.onClose();
        }
        // The close reaches the listener first, then ends the screen's monitoring through
        // onFinish.
        if (monitorCallback != null) {
            monitorCallback.onFinish();
        }
    }

    @Override
    public void setState(int state) {
        super.setState(state);
        // onShow fires only for state 1, after the view is already visible.
        if (state == 1 && listener != null) {
            listener.onShow();
        }
    }
}
