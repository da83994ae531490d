// Stand-in for the AppLovin SDK: a loaded ad (full-screen or banner); z() is its view, b() its adapter's class name.
package com.applovin.impl;

import android.app.Activity;
import android.view.View;
import com.applovin.impl.mediation.MaxWaterfall;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.sdk.AppLovinSdkUtils;

public class c3 extends MaxAdImplBase implements MaxAd {
    /** What the owner of a loaded ad (full-screen ad, ad view, native loader) hears of it. */
    public interface Events {
        void displayed(c3 ad);
        void clicked(c3 ad);
        void hidden(c3 ad);
        void rewarded(c3 ad, MaxReward reward);
        void displayFailed(c3 ad, MaxError error);
    }

    private final MaxAdFormat format;
    private final String adUnitId;
    private final MaxWaterfall.Line line;
    private final double revenue;
    private final MaxAdWaterfallInfo waterfall;
    private final String creativeId;
    private final View view;
    private Events events;
    private boolean displayed;
    private boolean destroyed;

    public c3(MaxAdFormat format, String adUnitId, MaxWaterfall.Line line, MaxAdWaterfallInfo waterfall,
              String creativeId, View view) {
        this.format = format;
        this.adUnitId = adUnitId;
        this.line = line;
        this.revenue = line == null ? 0.0 : line.cpm / 1000.0;
        this.waterfall = waterfall;
        this.creativeId = creativeId;
        this.view = view;
    }

    public View z() { return view; }

    public String b() { return line == null ? null : line.className; }

    @Override public MaxAdFormat getFormat() { return format; }
    @Override public String getAdUnitId() { return adUnitId; }
    @Override public String getNetworkName() { return line == null ? "" : line.networkName(); }
    @Override public String getNetworkPlacement() { return line == null ? "" : line.placement; }
    @Override public String getCreativeId() { return creativeId; }
    @Override public double getRevenue() { return revenue; }
    @Override public String getRevenuePrecision() { return line != null && line.isOwn() ? "exact" : "publisher_defined"; }
    @Override public MaxAdWaterfallInfo getWaterfall() { return waterfall; }
    @Override public MaxNativeAd getNativeAd() { return null; }

    @Override public AppLovinSdkUtils.Size getSize() {
        switch (format) {
            case BANNER: return new AppLovinSdkUtils.Size(320, 50);
            case LEADER: return new AppLovinSdkUtils.Size(728, 90);
            case MREC: return new AppLovinSdkUtils.Size(300, 250);
            default: return AppLovinSdkUtils.Size.ZERO;
        }
    }

    public void setEvents(Events events) { this.events = events; }

    public boolean isDestroyed() { return destroyed; }

    /** Shows a full-screen ad over the activity. */
    public void show(Activity activity) {
        if (line.isOwn()) MaxWaterfall.showOwn(this, activity);
        else line.show(activity);
    }

    public void displayed() {
        if (displayed || events == null) return;
        displayed = true;
        events.displayed(this);
    }

    public void clicked() { if (events != null) events.clicked(this); }

    public void hidden() { if (events != null) events.hidden(this); }

    public void rewarded(MaxReward reward) { if (events != null) events.rewarded(this, reward); }

    public void displayFailed(MaxError error) { if (events != null) events.displayFailed(this, error); }

    public void destroy() {
        destroyed = true;
        events = null;
        if (line != null) line.destroy();
    }
}
