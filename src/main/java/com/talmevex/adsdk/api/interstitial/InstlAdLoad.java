/*
 * Interstitial ad request whose getType returns 1, the same code InstlAdLoader.createAd2 tests on
 * the placement type. Its Builder creates it from the stored placement id and extras.
 */
package com.talmevex.adsdk.api.interstitial;

import com.talmevex.adsdk.api.base.AdRequest2;
import com.talmevex.adsdk.api.base.AdRequestBuilder;

import java.util.Map;

/*
 * 插屏广告请求
 */
public class InstlAdLoad extends AdRequest2 {

    /**
     * Private and never reassigned here, so getType always returns 1.
     */
    private int adType = 1;

    public InstlAdLoad(String pid, Map<String, Object> ext) {
        super(pid, ext);
    }

    @Override
    public final int getType() {
        return adType;
    }

    public static class Builder extends AdRequestBuilder<Builder, InstlAdLoad> {

        @Override
        protected InstlAdLoad createAdRequest() {
            return new InstlAdLoad(mPid, extra);
        }
    }
}
