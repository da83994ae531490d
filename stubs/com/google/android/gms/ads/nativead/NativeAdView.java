// Stand-in for Google Mobile Ads: the view a native ad is registered on.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class NativeAdView extends FrameLayout {
    private View headlineView, bodyView, callToActionView, iconView, advertiserView, storeView, priceView, starRatingView;
    private AdChoicesView adChoicesView;
    private MediaView mediaView;
    private ImageView imageView;
    private NativeAd nativeAd;

    public NativeAdView(Context context) { super(context); }

    public View getHeadlineView() { return headlineView; }
    public void setHeadlineView(View view) { headlineView = view; }
    public View getBodyView() { return bodyView; }
    public void setBodyView(View view) { bodyView = view; }
    public View getCallToActionView() { return callToActionView; }
    public void setCallToActionView(View view) { callToActionView = view; }
    public View getIconView() { return iconView; }
    public void setIconView(View view) { iconView = view; }
    public View getAdvertiserView() { return advertiserView; }
    public void setAdvertiserView(View view) { advertiserView = view; }
    public View getStoreView() { return storeView; }
    public void setStoreView(View view) { storeView = view; }
    public View getPriceView() { return priceView; }
    public void setPriceView(View view) { priceView = view; }
    public View getStarRatingView() { return starRatingView; }
    public void setStarRatingView(View view) { starRatingView = view; }
    public AdChoicesView getAdChoicesView() { return adChoicesView; }
    public void setAdChoicesView(AdChoicesView view) { adChoicesView = view; }
    public MediaView getMediaView() { return mediaView; }
    public void setMediaView(MediaView view) { mediaView = view; }
    public ImageView getImageView() { return imageView; }
    public void setImageView(ImageView view) { imageView = view; }

    /** Registers the ad: a tap on an asset view clicks it, and it counts its impression once the view is on screen. */
    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
        for (View view : new View[]{headlineView, bodyView, callToActionView, iconView, advertiserView, storeView,
                priceView, starRatingView, imageView, mediaView}) {
            if (view != null) view.setOnClickListener(nativeAd == null ? null : nativeAd::click);
        }
        if (nativeAd != null && isAttachedToWindow()) nativeAd.impression();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Here every attach with an ad set counts another impression, and so does setNativeAd on
        // an attached view; the real SDK counts one impression per ad, once its view is visible.
        if (nativeAd != null) nativeAd.impression();
    }
}
