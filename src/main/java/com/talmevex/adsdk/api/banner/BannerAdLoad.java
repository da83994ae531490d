/*
 * Banner load request. The Builder passes its mPid and extra map into a new BannerAdLoad, and
 * getType returns the fixed type code 3 for this kind of request.
 */
package com.talmevex.adsdk.api.banner;

import com.talmevex.adsdk.api.base.AdRequest2;
import com.talmevex.adsdk.api.base.AdRequestBuilder;

import java.util.Map;

public class BannerAdLoad extends AdRequest2 {
    BannerAdLoad(String mPid, Map<String, Object> extra) {
        super(mPid, extra);
    }

    @Override
    public final int getType() {
        return 3;
    }

    public static class Builder extends AdRequestBuilder<Builder, BannerAdLoad> {

        @Override
        protected BannerAdLoad createAdRequest() {
            return new BannerAdLoad(mPid, extra);
        }
    }
}
