package com.talmevex.adsdk.inner.landing;

/**
 * How a screen wants a landing page opened: the Activity that shows it, the kind of landing, the
 * height the ad took on screen and the ad's position.
 */
public final class LandingConfig {
    public final Class<?> activityClass;
    public final int type;
    public final int displayHeight;
    public final int position;

    /**
     * Values are stored as given; no range check is made on type, height or position.
     */
    public LandingConfig(Class<?> activityClass, int type, int displayHeight, int position) {
        this.activityClass = activityClass;
        this.type = type;
        this.displayHeight = displayHeight;
        this.position = position;
    }
}
