// Stand-in for the AppLovin SDK: tracks a rendered native ad's view: c() once it is on screen, a() to stop.
package com.applovin.impl.mediation.ads;

import android.view.View;
import com.applovin.impl.h3;
import com.applovin.impl.sdk.l;

public final class b {
    private final h3 ad;
    private final View view;
    private final a_2.a_3 listener;

    public b(h3 ad, View view, a_2.a_3 listener, l sdk) {
        this.ad = ad;
        this.view = view;
        this.listener = listener;
    }

    public void c() {
        if (!ad.y0().getAndSet(true) && listener != null) listener.onNativeAdImpression(ad);
        view.setOnClickListener(v -> {
            ad.x0().set(true);
            if (listener != null) listener.onNativeAdClick(ad);
        });
    }

    public void a() {
        view.setOnClickListener(null);
    }
}
