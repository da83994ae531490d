/*
 * Native ad request whose getType returns 4, the code NativeAdLoader.createAd2 tests on the
 * placement type. Its Builder creates it from the stored placement id and extras.
 */
package com.talmevex.adsdk.api.nativead;

import com.talmevex.adsdk.api.base.AdRequest2;
import com.talmevex.adsdk.api.base.AdRequestBuilder;

import java.util.Map;

/*
 * 原生广告请求
 */
public class NativeAdLoad extends AdRequest2 {

    public NativeAdLoad(String pid, Map<String, Object> ext) {
        super(pid, ext);
    }

    @Override
    public final int getType() {
        return 4;
    }

    public static class Builder extends AdRequestBuilder<Builder, NativeAdLoad> {
        @Override
        protected NativeAdLoad createAdRequest() {
            return new NativeAdLoad(mPid, extra);
        }
    }
}
