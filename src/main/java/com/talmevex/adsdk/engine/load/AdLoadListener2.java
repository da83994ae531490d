/*
 * Ads implementing this load themselves and report through LoadCallback, as
 * AbstractAdLoader.startLoad expects.
 */
package com.talmevex.adsdk.engine.load;

import com.talmevex.adsdk.api.base.Ad;

public interface AdLoadListener2<T extends Ad> {

    public interface LoadCallback<T extends Ad> {
        void onAdFailed(T ad, int errorCode, String errorMessage);

        void onAdLoaded(T ad);
    }

    void load(LoadCallback<T> loadCallback);
}
