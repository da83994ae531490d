/*
 * Rewarded ad: an interstitial that takes a RwdAdListener, with the plain AdListener setter
 * deprecated.
 */
package com.talmevex.adsdk.api.reward;

import com.talmevex.adsdk.api.base.AdListener;
import com.talmevex.adsdk.api.interstitial.InstlAd;

/*
 * 激励视频广告
 */
public interface RwdAd extends InstlAd {

    @Override
    @Deprecated
    void setAdListener(AdListener adListener);
    void setAdListener(RwdAdListener adListener);

}
