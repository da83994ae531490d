// Stand-in for the AppLovin SDK: the view a native ad renders into; it holds the binder's layout.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.widget.FrameLayout;
import com.applovin.impl.h3;
import com.applovin.impl.mediation.ads.a_2;
import com.applovin.impl.mediation.ads.b;
import com.applovin.impl.sdk.l;

public class MaxNativeAdView extends FrameLayout {
    private final MaxNativeAdViewBinder binder;
    private b tracker;

    public MaxNativeAdView(MaxNativeAdViewBinder binder, Context context) {
        super(context);
        this.binder = binder;
        if (binder.mainView.getParent() == null) addView(binder.mainView);
    }

    public MaxNativeAdViewBinder getBinder() { return binder; }

    public b getAdViewTracker() { return tracker; }

    public void recycle() {
        if (tracker != null) tracker.a();
        tracker = null;
    }

    /** Starts tracking the ad's impression and clicks on this view. */
    public void render(h3 ad, a_2.a_3 listener, l sdk) {
        recycle();
        tracker = new b(ad, this, listener, sdk);
    }
}
