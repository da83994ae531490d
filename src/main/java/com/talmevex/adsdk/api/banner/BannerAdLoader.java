/*
 * Loads banner ads: the Builder stores the app's load callback and passes it to AbstractAdLoader,
 * and createAd2 builds a banner through BannerAdFactory for a placement of type 3, leaving every
 * other type to the base loader.
 */
package com.talmevex.adsdk.api.banner;

import com.talmevex.adsdk.ad.banner.BannerAdFactory;
import com.talmevex.adsdk.api.base.Ad;
import com.talmevex.adsdk.api.base.AdLoadCallback;
import com.talmevex.adsdk.api.base.AdLoader;
import com.talmevex.adsdk.engine.load.AbstractAdLoader;
import com.talmevex.adsdk.engine.load.LoadParams;

/**
 * Loads banners: a campaign of ad type 3 becomes a BannerAd.
 */
public class BannerAdLoader extends AbstractAdLoader {

    /**
     * The Builder keeps a raw AdLoadCallback, so handing it to the base constructor is an
     * unchecked use.
     */
    @SuppressWarnings("unchecked")
    public BannerAdLoader(Builder builder) {
        super(builder.mAdLoadListener, null);
    }

    @Override
    public final Ad createAd2(LoadParams params) {
        // Only placements of type 3 are built here; any other type falls through to the base
        // loader's choice.
        if (params.placement.getType() == 3) {
            return BannerAdFactory.create(params);
        }
        return super.createAd2(params);
    }

    public static class Builder implements AdLoader.Builder<BannerAd, Builder, BannerAdLoader> {
        private AdLoadCallback mAdLoadListener;

        @Override
        public Builder withAdLoadCallback(AdLoadCallback<? super BannerAd> callback) {
            mAdLoadListener = callback;
            return this;
        }

        @Override
        public BannerAdLoader build() {
            return new BannerAdLoader(this);
        }
    }
}
