package com.velvovik.adapters;

import com.velvovik.mediation.api.MediationAdListener;
import com.velvovik.mediation.core.MediationAdBase;
import com.velvovik.mediation.core.MediationAdLoader;
import com.velvovik.mediation.core.MediationInitAdRequest;
import com.velvovik.mediation.core.MediationAdapterBase;
import com.velvovik.mediation.core.MediationInterstitialAdRequest;
import com.velvovik.mediation.core.MediationScreenAd;

/**
 * A network adapter for the tests (network 32, "Custom"): its init succeeds at once, and an
 * interstitial loads at once (a show counts as shown and dismissed).
 */
public class CustomAdapter extends MediationAdapterBase {
    public static volatile String initAppId;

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
        request.onSuccess();
    }

    @Override
    public MediationAdLoader loadAd(MediationInterstitialAdRequest request) {
        request.onSuccess(new Interstitial());
        return null;
    }

    static class Interstitial extends MediationAdBase implements MediationScreenAd {
        @Override
        public void showScreen(MediationAdListener listener) {
            listener.onAdShowed(this);
            listener.onAdImpression(this);
            listener.onAdDismissed(this);
        }
    }
}
