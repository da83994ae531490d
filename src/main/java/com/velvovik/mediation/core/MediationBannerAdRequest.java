/*
 * Describes a banner load: its AdSize and size id, layout params for fixed and adaptive sizes, and
 * where the loaded banner is delivered.
 */
package com.velvovik.mediation.core;

import android.view.ViewGroup;
import com.cleversolutions.ads.AdSize;

/** A request for a banner. */
public interface MediationBannerAdRequest extends MediationAdUnitRequest {
    AdSize getAdSize();

    int getAdSizeId();

    ViewGroup.LayoutParams createAdLayout();

    ViewGroup.LayoutParams createAdaptiveAdLayout();

    void onSuccess(MediationBannerAd ad);
}
