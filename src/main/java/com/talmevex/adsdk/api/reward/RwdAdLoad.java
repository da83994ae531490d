/*
 * Rewarded ad request whose getType returns 2, the code RwdAdLoader.createAd2 tests on the
 * placement type. Its Builder creates it from the stored placement id and extras.
 */
package com.talmevex.adsdk.api.reward;

import com.talmevex.adsdk.api.base.AdRequest2;
import com.talmevex.adsdk.api.base.AdRequestBuilder;

import java.util.Map;

/*
 * 激励视频广告请求
 */
public class RwdAdLoad extends AdRequest2 {

    public RwdAdLoad(String pid, Map<String, Object> ext) {
        super(pid, ext);
    }

    @Override
    public final int getType() {
        return 2;
    }

    public static class Builder extends AdRequestBuilder<Builder, RwdAdLoad> {

        @Override
        protected RwdAdLoad createAdRequest() {
            return new RwdAdLoad(mPid, extra);
        }
    }
}
