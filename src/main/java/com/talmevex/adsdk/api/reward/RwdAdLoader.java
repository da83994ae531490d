/*
 * Turns load parameters into rewarded ads. The Builder stores a load callback, the constructor
 * passes it with the extras string to AbstractAdLoader, and createAd2 picks the ad class from the
 * placement's type and adx type.
 */
package com.talmevex.adsdk.api.reward;

import com.talmevex.adsdk.ad.reward.RwdNativeAd;
import com.talmevex.adsdk.ad.reward.RwdVideoAd;
import com.talmevex.adsdk.api.base.Ad;
import com.talmevex.adsdk.api.base.AdLoadCallback;
import com.talmevex.adsdk.api.base.AdLoader;
import com.talmevex.adsdk.engine.load.AbstractAdLoader;
import com.talmevex.adsdk.engine.load.LoadParams;

public class RwdAdLoader extends AbstractAdLoader {

    public RwdAdLoader(Builder builder) {
        super(builder.mAdLoadListener, builder.mExt);
    }

    @Override
    public final Ad createAd2(LoadParams params) {
        // ad type 2 is reward; the load mode picks the implementation
        if (params.placement.getType() == 2) {
            // Adx types 1, 2 and 4 share RwdNativeAd, 3 gets RwdVideoAd, and any other value
            // returns null without trying the base class.
            switch (params.placement.getAdxType()) {
                case 1:
                case 2:
                case 4:
                    return new RwdNativeAd(params);
                case 3:
                    return new RwdVideoAd(params);
                default:
                    return null;
            }
        }
        // Non-reward types go to the base class; the cast throws ClassCastException unless its
        // result is null or an RwdAd.
        return (RwdAd) super.createAd2(params);
    }

    public static class Builder implements AdLoader.Builder<RwdAd, Builder, RwdAdLoader> {

        private AdLoadCallback<? super RwdAd> mAdLoadListener;

        private String mExt;

        @Override
        public Builder withAdLoadCallback(AdLoadCallback<? super RwdAd> callback) {
            mAdLoadListener = callback;
            return this;
        }

        @Override
        public RwdAdLoader build() {
            return new RwdAdLoader(this);
        }
    }
}
