/*
 * Plays the campaign's video creative as an autoplaying HTML video page and maps page events to
 * video events: load becomes onVideoStart, failure becomes onFail and close becomes
 * onVideoComplete.
 */
package com.talmevex.adsdk.ad.interstitial.nativead.overlay.view;

import android.text.TextUtils;

import com.talmevex.adsdk.ad.interstitial.nativead.endcard.impl.MediaAdImpl;
import com.talmevex.adsdk.ad.interstitial.nativead.overlay.core.InteractiveOverlay;
import com.talmevex.adsdk.api.base.Ad;
import com.talmevex.adsdk.inner.campaign.Campaign2;
import com.talmevex.adsdk.inner.config.AdConfig;
import com.talmevex.adsdk.inner.data.model.AdPayload;
import com.talmevex.adsdk.inner.landing.LandingPage;

/**
 * The video end card of a campaign: its video creative played in a page.
 */
public final class VideoOverlayView extends MediaAdImpl {
    private final InteractiveOverlay.VideoListener listener;

    public VideoOverlayView(Ad ad, Campaign2 campaign, AdConfig config, AdPayload payload,
                            InteractiveOverlay.VideoListener listener) {
        super(ad, campaign);
        this.listener = listener;
    }

    @Override
    protected String content() {
        Campaign2.Video video = campaign.getVideo();
        // No video or an empty adm gives null, so attach() returns false and nothing loads.
        if (video == null || TextUtils.isEmpty(video.adm)) {
            return null;
        }
        // The adm is used as the video's source, and the element fills the whole page.
        return "<video src=\"" + video.adm + "\" autoplay playsinline style=\"width:100%;height:100%\"></video>";
    }

    @Override
    protected void onLoaded() {
        if (listener != null) {
            listener.onVideoStart();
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
        // Clicks go only to closeCallback, with no touch point and a page carrying the clicked
        // url; without a closeCallback, a click is dropped.
        if (closeCallback != null) {
            LandingPage page = new LandingPage();
            page.url = url;
            closeCallback.onClick(null, page);
        }
    }

    @Override
    protected void onClosed() {
        if (listener != null) {
            listener.onVideoComplete();
        }
    }
}
