// Stand-in for the Audience Network SDK (com.facebook.ads): a full-screen ad shown in a Dialog.
package com.facebook.ads;

import android.content.Context;

public abstract class FullScreenAd implements Ad {
    private final String placementId;
    private AdListener listener;
    private boolean loaded;
    private boolean destroyed;

    FullScreenAd(Context context, String placementId) {
        this.placementId = placementId;
        StandIn.track(context);
    }

    public String getPlacementId() {
        return placementId;
    }

    public boolean isAdLoaded() {
        return loaded && !destroyed;
    }

    public boolean isAdInvalidated() {
        return destroyed;
    }

    public Ad.LoadConfigBuilder buildLoadAdConfig() {
        return new Ad.LoadConfigBuilder();
    }

    public void loadAd(Ad.LoadAdConfig config) {
        listener = config.listener;
        StandIn.load(this, config, () -> loaded = true);
    }

    /** Shows over the resumed activity; false, with an error, when not loaded or nothing is resumed. */
    public boolean show() {
        AdListener l = listener;
        // The ad shows in a Dialog over the resumed activity, unlike Audience Network, which opens
        // its own full-screen activity.
        if (!isAdLoaded() || !StandIn.show("Audience Network ad",
                () -> { if (l != null) l.onAdClicked(this); },
                () -> onClosed(l))) {
            if (l != null) l.onError(this, new AdError(AdError.SHOW_CALLED_BEFORE_LOAD_ERROR_CODE, "Not ready"));
            return false;
        }
        loaded = false;
        onShown(l);
        if (l != null) l.onLoggingImpression(this);
        return true;
    }

    abstract void onShown(AdListener listener);

    abstract void onClosed(AdListener listener);

    public void destroy() {
        destroyed = true;
    }
}
