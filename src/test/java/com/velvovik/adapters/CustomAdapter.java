package com.velvovik.adapters;

import com.velvovik.mediation.core.MediationInitAdRequest;
import com.velvovik.mediation.core.MediationAdapterBase;

/** A network adapter for the tests (network 32, "Custom"): its init succeeds at once. */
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
}
