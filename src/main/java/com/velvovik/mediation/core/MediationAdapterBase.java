package com.velvovik.mediation.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import com.cleversolutions.ads.AdError;
import com.velvovik.mediation.DebugUnit;
import com.velvovik.mediation.MediationUserPrivacy;

/**
 * The base of a network adapter: initialises the network's SDK and loads its ads for the
 * mediation. A format the adapter does not load fails with "not supported".
 */
public abstract class MediationAdapterBase implements DebugUnit {
    /** supportBidding() flags: the formats' bits, native bidding and client side bidding. */
    public static final int BIDDING_NATIVE = 0x200;
    /**
     * The flags sit above every AdFormat bit (the highest is 64 = 0x40), so 0x200 and 0x400 never
     * clash with a format bit in the same mask.
     */
    public static final int BIDDING_CLIENT = 0x400;

    /**
     * One object serves as both config and init request, so a setting written through either
     * getter is seen through the other.
     */
    private final com.velvovik.internal.content.AdConfig config = new com.velvovik.internal.content.AdConfig();

    /** The adapter's init request and settings from the mediation server. */
    public com.velvovik.internal.content.AdConfig getConfig() {
        return config;
    }

    /** The request the adapter is initialised with: its config. */
    public MediationMutableInitAdRequest getInitRequest() {
        return config;
    }

    @Override
    public String getLogTag() {
        String name = getClass().getSimpleName();
        // Drops a trailing "Adapter" (7 characters): FooAdapter logs as Foo, and any other name
        // stays whole.
        return name.endsWith("Adapter") ? name.substring(0, name.length() - 7) : name;
    }

    public abstract String getAdapterVersion();

    public abstract String getSDKVersion();

    /** The least network SDK version the adapter works with, or null. */
    public String getMinSDKVersion() {
        return null;
    }

    /** An Activity class of the network's SDK that must be declared, or null. */
    public Class<?> getActivityClass() {
        return null;
    }

    public boolean isInitialized() {
        // Ready by default; an adapter whose SDK needs time to start overrides this.
        return true;
    }

    /** Initialises the network's SDK and answers on the request. */
    public void initAds(MediationInitAdRequest request) {
        // Answers at once, so an adapter with nothing to start need not override this.
        request.onSuccess();
    }

    /** The formats bits the network bids for, with BIDDING_NATIVE and BIDDING_CLIENT. */
    public int supportBidding() {
        // 0 means the network bids for no format.
        return 0;
    }

    public void collectSignals(MediationAdSignalRequest request) {
        request.onFailure(notSupported("Signals"));
    }

    public MediationAdLoader loadAd(MediationBannerAdRequest request) {
        request.onFailure(notSupported("Banner"));
        // The request has already failed, so no loader is returned, and callers get null.
        return null;
    }

    public MediationAdLoader loadAd(MediationInterstitialAdRequest request) {
        request.onFailure(notSupported("Interstitial"));
        return null;
    }

    public MediationAdLoader loadAd(MediationRewardedAdRequest request) {
        request.onFailure(notSupported("Rewarded"));
        return null;
    }

    public MediationAdLoader loadAd(MediationAppOpenAdRequest request) {
        request.onFailure(notSupported("AppOpen"));
        return null;
    }

    public MediationAdLoader loadAd(MediationNativeAdRequest request) {
        request.onFailure(notSupported("Native"));
        return null;
    }

    public void onUserPrivacyChanged(MediationUserPrivacy privacy) {
    }

    public void onMuteAdSoundsChanged(boolean muted) {
    }

    /** The server moves this network's units into another mediation (network id). */
    public void migrateToMediation(int mediation) {
    }

    /** This adapter's own mediation takes over the given unit of the CAS mediation. */
    public void connectToOwnMediation(com.velvovik.mediation.MediationInfo info) {
    }

    /** A value of the app's manifest meta-data, or null. */
    public String getMetaData(String key) {
        MediationMutableInitAdRequest request = config;
        // Any failure on the way, such as a missing package or a runtime error, gives null instead
        // of throwing.
        try {
            Context context = request.getContext();
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle data = info.metaData;
            if (data == null) return null;
            Object value = data.get(key);
            // A value that is not a string, such as a number or a boolean, comes back through
            // toString.
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return null;
        }
    }

    /** A static constant of a class as text (a network SDK's version), or "" when absent. */
    public String getConstValue(Class<?> owner, String field) {
        try {
            // getField sees only public fields, inherited ones included; for an instance field
            // get(null) throws, and that also gives "".
            Object value = owner.getField(field).get(null);
            return value == null ? "" : value.toString();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return "";
        }
    }

    private AdError notSupported(String what) {
        // For example "Banner not supported by Foo" from FooAdapter, as a configuration error.
        return new AdError(AdError.CONFIGURATION_ERROR, what + " not supported by " + getLogTag());
    }
}
