package com.velvovik.mediation.core;

import com.velvovik.mediation.api.MediationAdListener;

/** A loaded full screen ad. */
public interface MediationScreenAd extends MediationAd {
    /**
     * Shows the ad full screen, and its events go to the listener.
     */
    void showScreen(MediationAdListener listener);
}
