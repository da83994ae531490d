package com.talmevex.adsdk.ad.interstitial.nativead;

import com.talmevex.adsdk.inner.campaign.Campaign2;

public final class AdOptions {
    public boolean enabled = true;
    public boolean showSkip = false;
    public int closeDelay;
    public boolean preload = false;
    public boolean autoRefresh = false;
    public boolean rewarded;
    public boolean loaded;
    public int retryCount;
    public int position;
    public int index;
    public int count;
    /** Whether the end card follows the video. */
    public boolean endCardEnabled = true;
    /** Whether the whole screen is one click area. */
    public boolean fullscreen;
    /** Seconds before the video may be skipped; -1 never. */
    public int skipTime = -1;
    /** The auto-close kind, mapped to seconds by mapAdType. */
    public int ctaDelay = 2;
    /** Seconds the end card stays before it may be closed. */
    public int closeSeconds;

    public AdOptions() {}

    /**
     * A null style keeps the field defaults (enabled true, others false or zero).
     */
    public AdOptions(Campaign2.AdStyle adStyle) {
        if (adStyle == null) return;
        showSkip = adStyle.isMediaViewClickable();
        // Three flags all copy the container-clickable setting.
        autoRefresh = adStyle.isContainerClickable();
        preload = adStyle.isContainerClickable();
        rewarded = adStyle.isContainerClickable();
        closeDelay = adStyle.getVideoSkipTime();
        endCardEnabled = adStyle.isEndCardEnabled();
        fullscreen = adStyle.getClickType() == 1;
        skipTime = adStyle.getSkipSeconds();
        closeSeconds = adStyle.getCloseSeconds();
        enabled = true;
        position = 0;
        index = -1;
        loaded = false;
        retryCount = 0;
        count = 0;
    }

    /**
     * Maps 0→1, 1→3, 3→10. Type 2 and any unknown value map to 5.
     */
    public static int mapAdType(int type) {
        switch (type) {
            case 0:
                return 1;
            case 1:
                return 3;
            case 2:
                break;
            case 3:
                return 10;
        }
        return 5;
    }
}
