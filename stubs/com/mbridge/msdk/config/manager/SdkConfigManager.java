// Stand-in for the Mintegral SDK's remote settings: none are loaded here (no settings server), so every switch is off.
package com.mbridge.msdk.config.manager;

import java.util.Collections;
import java.util.Set;

public final class SdkConfigManager {
    private static final SdkConfigManager INSTANCE = new SdkConfigManager();
    private final Set<Integer> switches = Collections.emptySet();

    private SdkConfigManager() {
    }

    public static SdkConfigManager getInstance() {
        return INSTANCE;
    }

    public boolean isLoaded() {
        return false;
    }

    public boolean isSwitchOn(int key) {
        return isLoaded() && switches.contains(key);
    }
}
