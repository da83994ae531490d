// Stand-in for the AppLovin SDK: a loaded native ad; y0() is set once its impression is tracked, x0() once it is clicked.
package com.applovin.impl;

import com.applovin.impl.mediation.MaxWaterfall;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import java.util.concurrent.atomic.AtomicBoolean;

public class h3 extends c3 {
    private final MaxNativeAd nativeAd;
    private final AtomicBoolean impressionTracked = new AtomicBoolean();
    private final AtomicBoolean clickTracked = new AtomicBoolean();

    public h3(String adUnitId, MaxWaterfall.Line line, MaxAdWaterfallInfo waterfall, String creativeId, MaxNativeAd nativeAd) {
        super(MaxAdFormat.NATIVE, adUnitId, line, waterfall, creativeId, null);
        this.nativeAd = nativeAd;
    }

    @Override public MaxNativeAd getNativeAd() { return isDestroyed() ? null : nativeAd; }

    public AtomicBoolean y0() { return impressionTracked; }

    public AtomicBoolean x0() { return clickTracked; }
}
