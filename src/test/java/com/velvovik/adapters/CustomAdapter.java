package com.velvovik.adapters;

import com.cleversolutions.ads.AdError;
import com.velvovik.mediation.api.MediationAdListener;
import com.velvovik.mediation.core.MediationAdBase;
import com.velvovik.mediation.core.MediationAdLoader;
import com.velvovik.mediation.core.MediationAdapterBase;
import com.velvovik.mediation.core.MediationAppOpenAdRequest;
import com.velvovik.mediation.core.MediationInitAdRequest;
import com.velvovik.mediation.core.MediationInterstitialAdRequest;
import com.velvovik.mediation.core.MediationRewardedAdRequest;
import com.velvovik.mediation.core.MediationScreenAd;
import com.velvovik.mediation.core.MediationScreenAdRequest;

/**
 * A network adapter for the tests (network 32, "Custom"): init succeeds at once; a unit id
 * "nofill" fails with no fill, any other loads a screen ad that, like a network's, asks for the
 * Activity, then shows, is clicked, pays and closes at once; {@link #expireLast()} expires the last ad loaded;
 * while {@link #skipReward} is set, a rewarded ad closes without paying.
 */
public class CustomAdapter extends MediationAdapterBase {
    /**
     * Static and volatile: any adapter instance writes these and the test thread reads them.
     */
    public static volatile String initAppId;
    public static volatile String lastShownUnit;
    public static volatile String lastVerificationData;
    public static volatile boolean skipReward;
    private static volatile ScreenAd lastLoaded;

    /** The network tells that its last loaded ad has expired. */
    public static void expireLast() {
        // Needs an ad loaded first: with none, lastLoaded is null and this throws.
        lastLoaded.getListener().onAdExpired(lastLoaded);
    }

    private boolean initialized;

    @Override
    public String getAdapterVersion() {
        return "1.0";
    }

    @Override
    public String getSDKVersion() {
        return "1.0";
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void initAds(MediationInitAdRequest request) {
        initAppId = request.getAppID();
        initialized = true;
        // Success is reported before initAds returns.
        request.onSuccess();
    }

    private MediationAdLoader load(MediationScreenAdRequest request, boolean rewarded) {
        // Only the unit "nofill" fails. The constant-first equals also lets a null unit through to
        // a load.
        if ("nofill".equals(request.getUnitId())) {
            request.onFailure(AdError.NO_FILL);
            return null;
        }
        ScreenAd ad = new ScreenAd(request.getUnitId(), rewarded);
        // The price is the request's floor, so the ad always clears the floor it was asked at.
        ad.setCostPerMille(request.getFloor());
        lastLoaded = ad;
        request.onSuccess(ad);
        // Returns no loader: the outcome reaches the core only through the request's callbacks.
        return null;
    }

    @Override
    public MediationAdLoader loadAd(MediationInterstitialAdRequest request) {
        return load(request, false);
    }

    @Override
    public MediationAdLoader loadAd(MediationRewardedAdRequest request) {
        return load(request, true);
    }

    @Override
    public MediationAdLoader loadAd(MediationAppOpenAdRequest request) {
        return load(request, false);
    }

    static class ScreenAd extends MediationAdBase implements MediationScreenAd {
        private final boolean rewarded;

        ScreenAd(String unit, boolean rewarded) {
            setUnitId(unit);
            this.rewarded = rewarded;
        }

        @Override
        public void showScreen(MediationAdListener listener) {
            // Without a UI context the show returns with no callback at all.
            if (listener.requireUIContext(this) == null) return;
            lastShownUnit = getUnitId();
            lastVerificationData = listener.getServerSideVerificationData();
            listener.onAdShowed(this);
            listener.onAdImpression(this);
            listener.onAdClicked(this);
            // The dismissal always comes last, and the reward only for a rewarded ad while
            // skipReward is unset.
            if (rewarded && !skipReward) listener.onUserEarnedReward(this);
            listener.onAdDismissed(this);
        }
    }
}
