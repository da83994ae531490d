package com.talmevex.adsdk.api.base;

/**
 * Loads ads of one format for the requests given to loadAd.
 */
public interface AdLoader<T extends AdRequest2> {
    void loadAd(T request);

    interface Builder<A extends Ad, B, L> {
        /**
         * The callback may take any supertype of A, for example an AdLoadCallback<Ad> for a
         * BannerAd loader.
         */
        B withAdLoadCallback(AdLoadCallback<? super A> callback);

        L build();
    }
}
