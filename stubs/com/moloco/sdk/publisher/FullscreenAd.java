// Stand-in for the Moloco SDK: a full-screen ad (load with a bid, show over the current activity).
package com.moloco.sdk.publisher;

public interface FullscreenAd extends AdLoad {
    boolean isLoaded();

    void show(AdShowListener listener);

    void destroy();
}
