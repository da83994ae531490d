package com.velvovik.mediation.api;

import android.app.Activity;
import com.cleversolutions.ads.AdError;
import com.velvovik.mediation.ContextService;
import com.velvovik.mediation.DebugUnit;
import com.velvovik.mediation.core.MediationAd;
import com.velvovik.sdk.AdFormat;

/** Hears the events of a loaded ad while it is shown. */
public interface MediationAdListener extends DebugUnit {
    AdFormat getFormat();

    ContextService getContextService();

    String getPlacement();

    String getServerSideVerificationData();

    void onAdShowed(MediationAd ad);

    void onAdImpression(MediationAd ad);

    void onAdClicked(MediationAd ad);

    void onAdDismissed(MediationAd ad);

    void onAdExpired(MediationAd ad);

    void onUserEarnedReward(MediationAd ad);

    void onAdFailedToShow(MediationAd ad, AdError error);

    /** The Activity to show in, or null after telling onAdFailedToShow. */
    Activity requireUIContext(MediationAd ad);
}
