// Stand-in for the Audience Network SDK (com.facebook.ads): a banner view showing a plain text.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout implements Ad {
    private final String placementId;
    private boolean destroyed;

    /**
     * The size is ignored here, unlike Audience Network, whose banner takes the given height.
     */
    public AdView(Context context, String placementId, AdSize size) {
        super(context);
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public boolean isAdInvalidated() {
        return destroyed;
    }

    public Ad.LoadConfigBuilder buildLoadAdConfig() {
        return new Ad.LoadConfigBuilder();
    }

    public void loadAd(Ad.LoadAdConfig config) {
        StandIn.load(this, config, () -> {
            TextView text = new TextView(getContext());
            text.setText("Audience Network ad");
            text.setOnClickListener(v -> {
                if (config.listener != null) config.listener.onAdClicked(this);
            });
            removeAllViews();
            addView(text);
            if (config.listener != null) post(() -> config.listener.onLoggingImpression(this));
        });
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
