// Stand-in for the AppLovin SDK: the assets of a native ad.
package com.applovin.mediation.nativeAds;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

public class MaxNativeAd {
    public static final class MaxNativeAdImage {
        private final Drawable drawable;
        private final Uri uri;
        public MaxNativeAdImage(Drawable drawable, Uri uri) { this.drawable = drawable; this.uri = uri; }
        public Drawable getDrawable() { return drawable; }
        public Uri getUri() { return uri; }
    }

    private final String title;
    private final String body;
    private final String advertiser;
    private final String callToAction;
    private final Double starRating;
    private final MaxNativeAdImage icon;
    private final MaxNativeAdImage mainImage;
    private final View mediaView;
    private final View optionsView;
    private final float mediaContentAspectRatio;

    /**
     * Every asset is passed to this constructor at once, whereas the SDK's native ad is built
     * through its Builder.
     */
    public MaxNativeAd(String title, String body, String advertiser, String callToAction, Double starRating,
                       MaxNativeAdImage icon, MaxNativeAdImage mainImage, View mediaView, View optionsView,
                       float mediaContentAspectRatio) {
        this.title = title;
        this.body = body;
        this.advertiser = advertiser;
        this.callToAction = callToAction;
        this.starRating = starRating;
        this.icon = icon;
        this.mainImage = mainImage;
        this.mediaView = mediaView;
        this.optionsView = optionsView;
        this.mediaContentAspectRatio = mediaContentAspectRatio;
    }

    public String getTitle() { return title; }
    public String getBody() { return body; }
    public String getAdvertiser() { return advertiser; }
    public String getCallToAction() { return callToAction; }
    public Double getStarRating() { return starRating; }
    public MaxNativeAdImage getIcon() { return icon; }
    public MaxNativeAdImage getMainImage() { return mainImage; }
    public View getMediaView() { return mediaView; }
    public View getOptionsView() { return optionsView; }
    public float getMediaContentAspectRatio() { return mediaContentAspectRatio; }
    public boolean isExpired() { return false; }
}
