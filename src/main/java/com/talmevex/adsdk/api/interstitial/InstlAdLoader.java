/*
 * Turns load parameters into interstitial ad objects. The Builder stores a load callback, the
 * constructor passes it with the extras string to AbstractAdLoader, and createAd2 picks the ad
 * class.
 */
package com.talmevex.adsdk.api.interstitial;

import com.talmevex.adsdk.ad.interstitial.banner.VideoInstlAd;
import com.talmevex.adsdk.ad.interstitial.nativead.InterstitialAdWrapper;
import com.talmevex.adsdk.api.base.Ad;
import com.talmevex.adsdk.api.base.AdLoadCallback;
import com.talmevex.adsdk.api.base.AdLoader;
import com.talmevex.adsdk.engine.load.AbstractAdLoader;
import com.talmevex.adsdk.engine.load.LoadParams;

/*
 * 插屏广告加载器
 */
public class InstlAdLoader extends AbstractAdLoader {

    public InstlAdLoader(Builder builder) {
        super(builder.mAdLoadListener, builder.mExt);
    }

    @Override
    public final Ad createAd2(LoadParams params) {
        // ad type 1 is interstitial; the load mode picks the implementation
        if (params.placement.getType() == 1) {
            // Adx types 1, 2 and 4 share InterstitialAdWrapper, 3 gets VideoInstlAd, and any other
            // value returns null without trying the base class.
            switch (params.placement.getAdxType()) {
                case 1:
                case 2:
                case 4:
                    return new InterstitialAdWrapper(params);
                case 3:
                    return new VideoInstlAd(params);
                default:
                    return null;
            }
        }
        // Other placement types go to the base class; the cast throws ClassCastException unless
        // its result is null or an InstlAd.
        return (InstlAd) super.createAd2(params);
    }

    public static class Builder implements AdLoader.Builder<InstlAd, Builder, InstlAdLoader> {

        private AdLoadCallback<? super InstlAd> mAdLoadListener;
        private String mExt;

        @Override
        public Builder withAdLoadCallback(AdLoadCallback<? super InstlAd> callback) {
            mAdLoadListener = callback;
            return this;
        }

        @Override
        public InstlAdLoader build() {
            return new InstlAdLoader(this);
        }
    }
}
