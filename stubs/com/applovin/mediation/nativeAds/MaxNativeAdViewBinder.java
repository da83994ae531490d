// Stand-in for the AppLovin SDK: which views of a layout show which native asset.
package com.applovin.mediation.nativeAds;

import android.view.View;
import android.view.ViewGroup;

public final class MaxNativeAdViewBinder {
    public final ViewGroup mainView;
    public final int titleTextViewId, bodyTextViewId, advertiserTextViewId, callToActionButtonId;
    public final int iconImageViewId, mediaContentViewGroupId, optionsContentViewGroupId;

    private MaxNativeAdViewBinder(Builder b) {
        mainView = b.mainView;
        titleTextViewId = b.title;
        bodyTextViewId = b.body;
        advertiserTextViewId = b.advertiser;
        callToActionButtonId = b.callToAction;
        iconImageViewId = b.icon;
        mediaContentViewGroupId = b.media;
        optionsContentViewGroupId = b.options;
    }

    public static final class Builder {
        private final ViewGroup mainView;
        private int title = View.NO_ID, body = View.NO_ID, advertiser = View.NO_ID, callToAction = View.NO_ID;
        private int icon = View.NO_ID, media = View.NO_ID, options = View.NO_ID;

        /**
         * Only a ready ViewGroup is taken here, whereas the SDK's Builder can also start from a
         * layout resource id.
         */
        public Builder(ViewGroup mainView) { this.mainView = mainView; }
        public Builder setTitleTextViewId(int id) { title = id; return this; }
        public Builder setBodyTextViewId(int id) { body = id; return this; }
        public Builder setAdvertiserTextViewId(int id) { advertiser = id; return this; }
        public Builder setCallToActionButtonId(int id) { callToAction = id; return this; }
        public Builder setIconImageViewId(int id) { icon = id; return this; }
        public Builder setMediaContentViewGroupId(int id) { media = id; return this; }
        public Builder setOptionsContentViewGroupId(int id) { options = id; return this; }
        public MaxNativeAdViewBinder build() { return new MaxNativeAdViewBinder(this); }
    }
}
