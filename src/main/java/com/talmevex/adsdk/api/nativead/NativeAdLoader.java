/*
 * Turns load parameters into native ads. The Builder keeps a load callback, the constructor passes
 * it with the extras string to AbstractAdLoader, and createAd2 delegates type 4 placements to
 * NativeAdCreator.
 */
package com.talmevex.adsdk.api.nativead;

import com.talmevex.adsdk.ad.nativead.NativeAdCreator;
import com.talmevex.adsdk.api.base.Ad;
import com.talmevex.adsdk.api.base.AdLoadCallback;
import com.talmevex.adsdk.api.base.AdLoader;
import com.talmevex.adsdk.engine.load.AbstractAdLoader;
import com.talmevex.adsdk.engine.load.LoadParams;

/*
 * 原生广告加载器
 */
public class NativeAdLoader extends AbstractAdLoader {

    public NativeAdLoader(Builder builder) {
        super(builder.mNativeAdLoadCallback, builder.mExt);
    }

    @Override
    public final Ad createAd2(LoadParams params) {
        // ad type 4 is native
        if (params != null && params.placement.getType() == 4) {
            return NativeAdCreator.create(params);
        }
        // A null params object or any non-native type reaches the base class; the cast throws
        // ClassCastException unless its result is null or a NativeAd.
        return (NativeAd) super.createAd2(params);
    }

    public static class Builder implements AdLoader.Builder<NativeAd, NativeAdLoader.Builder, NativeAdLoader> {

        private String mExt;

        private AdLoadCallback<? super NativeAd> mNativeAdLoadCallback;

        @Override
        public NativeAdLoader.Builder withAdLoadCallback(AdLoadCallback<? super NativeAd> callback) {
            mNativeAdLoadCallback = callback;
            return this;
        }

        @Override
        public NativeAdLoader build() {
            return new NativeAdLoader(this);
        }
    }
}
