// Stand-in for the AppLovin SDK: tracks a rendered native ad's view: c() once it is on screen (at once if it already is), a() to stop.
package com.applovin.impl.mediation.ads;

import android.view.View;
import com.applovin.impl.h3;
import com.applovin.impl.sdk.l;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;
import java.util.ArrayList;
import java.util.List;

public final class b {
    private final h3 ad;
    private final View view;
    private final a_2.a_3 listener;

    public b(h3 ad, View view, a_2.a_3 listener, l sdk) {
        this.ad = ad;
        this.view = view;
        this.listener = listener;
        if (view.isAttachedToWindow()) c();
    }

    /** The views a tap on clicks the ad: the binder's text, icon and call to action views, else the whole view. */
    private List<View> clickViews() {
        List<View> views = new ArrayList<>();
        if (view instanceof MaxNativeAdView) {
            MaxNativeAdViewBinder binder = ((MaxNativeAdView) view).getBinder();
            for (int id : new int[]{binder.titleTextViewId, binder.bodyTextViewId, binder.advertiserTextViewId,
                    binder.callToActionButtonId, binder.iconImageViewId}) {
                View child = id == View.NO_ID ? null : view.findViewById(id);
                if (child != null) views.add(child);
            }
        }
        if (views.isEmpty()) views.add(view);
        return views;
    }

    public void c() {
        if (!ad.y0().getAndSet(true) && listener != null) listener.onNativeAdImpression(ad);
        for (View clickView : clickViews()) {
            clickView.setOnClickListener(v -> {
                ad.x0().set(true);
                if (listener != null) listener.onNativeAdClick(ad);
            });
        }
    }

    public void a() {
        for (View clickView : clickViews()) clickView.setOnClickListener(null);
    }
}
