// Stand-in for the Audience Network SDK (com.facebook.ads): native ad with plain text assets.
package com.facebook.ads;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.List;

public class NativeAd implements Ad {
    public enum AdCreativeType { IMAGE, VIDEO, CAROUSEL, UNKNOWN }

    public static final class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    private final String placementId;
    private AdListener listener;
    private boolean loaded;
    private boolean destroyed;
    private NativeAdOptionsViewPosition optionsPosition = NativeAdOptionsViewPosition.TOP_RIGHT;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public boolean isAdInvalidated() {
        return destroyed;
    }

    public void setPreferredAdOptionsViewPosition(NativeAdOptionsViewPosition position) {
        optionsPosition = position;
    }

    public NativeAdOptionsViewPosition getPreferredAdOptionsViewPosition() {
        return optionsPosition;
    }

    public Ad.LoadConfigBuilder buildLoadAdConfig() {
        return new Ad.LoadConfigBuilder();
    }

    public void loadAd(Ad.LoadAdConfig config) {
        listener = config.listener;
        StandIn.load(this, config, () -> loaded = true);
    }

    private String text(String value) {
        return loaded ? value : null;
    }

    public String getAdHeadline() { return text("Audience Network ad"); }

    public String getAdvertiserName() { return text("Audience Network"); }

    public String getAdUntrimmedBodyText() { return text("A stand-in native ad"); }

    public String getAdCallToAction() { return text("Install"); }

    public Image getAdCoverImage() { return null; }

    public Image getAdIcon() { return null; }

    public Drawable getPreloadedIconViewDrawable() { return null; }

    /**
     * Fixed at 16:9 here, loaded or not; Audience Network gives the loaded creative's ratio.
     */
    public float getAspectRatio() { return 16f / 9f; }

    public AdCreativeType getAdCreativeType() { return AdCreativeType.IMAGE; }

    /** Clicks on the given views are reported; registering logs the impression. */
    public void registerViewForInteraction(View view, MediaView mediaView, View iconView, List<View> clickables) {
        AdListener l = listener;
        if (clickables != null) {
            for (View v : clickables) v.setOnClickListener(c -> { if (l != null) l.onAdClicked(this); });
        }
        // The impression is logged on registration, unlike Audience Network, which logs it once
        // the ad view is on screen.
        if (l != null) view.post(() -> l.onLoggingImpression(this));
    }

    /**
     * Does nothing here, so the click listeners set on registration stay on the views.
     */
    public void unregisterView() {
    }

    public void destroy() {
        destroyed = true;
    }
}
