/*
 * Callbacks a banner view sends its listener: loaded, failed with an AdError, clicked, and
 * presented with the shown ad's details.
 */
package com.cleversolutions.ads;

import com.cleversolutions.ads.android.CASBannerView;

/** Events of a banner view. */
public interface AdViewListener {
    void onAdViewLoaded(CASBannerView view);

    void onAdViewFailed(CASBannerView view, AdError error);

    void onAdViewClicked(CASBannerView view);

    void onAdViewPresented(CASBannerView view, AdStatusHandler info);
}
