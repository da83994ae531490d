package com.velvovik.mediation.core;

import android.view.View;
import com.velvovik.mediation.api.MediationAdListener;

/** A loaded banner: makes the view the SDK adds to its banner view. */
public interface MediationBannerAd extends MediationAd {
    /**
     * The returned view goes into the SDK's banner view, and the ad's events go to the listener.
     */
    View createView(MediationBannerAdRequest request, MediationAdListener listener);
}
