// Stand-in for Google Mobile Ads: a banner view, loaded through the stand-in waterfall; it holds the filled view.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements GmaWaterfall.Events {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private ResponseInfo responseInfo;
    private GmaWaterfall.Fill ownFill;

    public AdView(Context context) { super(context); }

    public AdSize getAdSize() { return adSize; }

    /**
     * The size can be set again here, unlike Google Mobile Ads, which throws once it is set; the
     * ad unit ID below is the same.
     */
    public void setAdSize(AdSize adSize) { this.adSize = adSize; }

    public String getAdUnitId() { return adUnitId; }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public AdListener getAdListener() { return adListener; }

    public void setAdListener(AdListener adListener) { this.adListener = adListener; }

    public OnPaidEventListener getOnPaidEventListener() { return onPaidEventListener; }

    public void setOnPaidEventListener(OnPaidEventListener listener) { onPaidEventListener = listener; }

    public ResponseInfo getResponseInfo() { return responseInfo; }

    /**
     * An unset size or ad unit ID goes on to the waterfall here, while Google Mobile Ads throws if
     * either is unset.
     */
    public void loadAd(AdRequest request) {
        GmaWaterfall.load(getContext(), adUnitId, request, GmaWaterfall.Format.BANNER, adSize, new GmaWaterfall.Result() {
            @Override public void onLoaded(GmaWaterfall.Fill fill) {
                fill.setEvents(AdView.this);
                responseInfo = fill.responseInfo;
                removeAllViews();
                addView(fill.bannerView(getContext()));
                if (adListener != null) adListener.onAdLoaded();
                // The network's own banner counts its impression once it is on screen; a mediated one reports its own.
                ownFill = fill.isOwn() ? fill : null;
                if (ownFill != null && isAttachedToWindow()) reportOwnImpression();
            }

            @Override public void onFailed(LoadAdError error) {
                if (adListener != null) adListener.onAdFailedToLoad(error);
            }
        });
    }

    public void destroy() {
        ownFill = null;
        removeAllViews();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reportOwnImpression();
    }

    private void reportOwnImpression() {
        GmaWaterfall.Fill fill = ownFill;
        ownFill = null;
        if (fill != null) fill.reportAdImpression();
    }

    @Override public void opened() { if (adListener != null) adListener.onAdOpened(); }

    @Override public void impression(AdValue value) {
        if (adListener != null) adListener.onAdImpression();
        if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(value);
    }

    @Override public void clicked() { if (adListener != null) adListener.onAdClicked(); }

    @Override public void closed() { if (adListener != null) adListener.onAdClosed(); }

    @Override public void showFailed(AdError error) {}

    @Override public void rewarded() {}
}
