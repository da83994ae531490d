// Stand-in for Google Mobile Ads: loads native ads through the stand-in waterfall; the network's own native ad has
// plain text assets, a mediated one the assets of its mapper; its view's asset taps click it.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;
import com.google.android.gms.ads.mediation.NativeAdMapper;
import com.google.android.gms.ads.nativead.MediaContent;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import java.util.Collections;
import java.util.List;

public class AdLoader {
    private final Context context;
    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener nativeListener;
    private final AdListener adListener;
    private final NativeAdOptions options;

    private AdLoader(Builder builder) {
        context = builder.context;
        adUnitId = builder.adUnitId;
        nativeListener = builder.nativeListener;
        adListener = builder.adListener;
        options = builder.options;
    }

    public void loadAd(AdRequest request) {
        GmaWaterfall.load(context, adUnitId, request, GmaWaterfall.Format.NATIVE, null, options, new GmaWaterfall.Result() {
            @Override public void onLoaded(GmaWaterfall.Fill fill) {
                if (nativeListener != null) nativeListener.onNativeAdLoaded(new FilledNativeAd(fill, adListener));
                if (adListener != null) adListener.onAdLoaded();
            }

            @Override public void onFailed(LoadAdError error) {
                if (adListener != null) adListener.onAdFailedToLoad(error);
            }
        });
    }

    public static final class Builder {
        private final Context context;
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeListener;
        private AdListener adListener;
        private NativeAdOptions options;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            this.options = options;
            return this;
        }

        public AdLoader build() { return new AdLoader(this); }
    }

    private static final class FilledNativeAd extends NativeAd implements GmaWaterfall.Events {
        private final GmaWaterfall.Fill fill;
        private final NativeAdMapper mapper;
        private final AdListener adListener;
        private OnPaidEventListener paidListener;
        private boolean destroyed;
        private boolean impressed;

        FilledNativeAd(GmaWaterfall.Fill fill, AdListener adListener) {
            this.fill = fill;
            this.mapper = fill.nativeAdMapper();
            this.adListener = adListener;
            fill.setEvents(this);
        }

        @Override public String getHeadline() { return mapper != null ? mapper.getHeadline() : "Google ad"; }
        @Override public String getBody() { return mapper != null ? mapper.getBody() : "An ad served by Google"; }
        @Override public String getCallToAction() { return mapper != null ? mapper.getCallToAction() : "Open"; }
        /**
         * The icon, store, price, media content and images stay empty even when a mediated ad's
         * mapper has them, unlike Google Mobile Ads, which passes the mapper's assets to the
         * native ad.
         */
        @Override public Image getIcon() { return null; }
        @Override public Double getStarRating() { return mapper != null ? mapper.getStarRating() : null; }
        @Override public String getAdvertiser() { return mapper != null ? mapper.getAdvertiser() : "Google"; }
        @Override public String getStore() { return null; }
        @Override public String getPrice() { return null; }
        @Override public MediaContent getMediaContent() { return null; }
        @Override public List<Image> getImages() { return Collections.emptyList(); }
        @Override public ResponseInfo getResponseInfo() { return fill.responseInfo; }
        @Override public void setOnPaidEventListener(OnPaidEventListener listener) { paidListener = listener; }
        /**
         * Only marks the ad destroyed, which stops further impressions and clicks.
         */
        @Override public void destroy() { destroyed = true; }

        @Override protected void impression() {
            if (destroyed || impressed) return;
            impressed = true;
            if (mapper == null) fill.reportAdImpression();
            else if (!mapper.getOverrideImpressionRecording()) fill.reportAdImpression();
            else mapper.recordImpression();
        }

        @Override protected void click(View view) {
            if (destroyed) return;
            if (mapper != null && mapper.getOverrideClickHandling()) mapper.handleClick(view);
            else fill.reportAdClicked();
        }

        @Override public void opened() {}
        @Override public void impression(AdValue value) {
            if (paidListener != null && value != null) paidListener.onPaidEvent(value);
            if (adListener != null) adListener.onAdImpression();
        }
        @Override public void clicked() { if (adListener != null) adListener.onAdClicked(); }
        @Override public void closed() {}
        @Override public void showFailed(AdError error) {}
        @Override public void rewarded() {}
    }
}
