// Stand-in for the AppLovin SDK: the base of the adapters it makes by class name, given the SDK.
package com.applovin.mediation.adapters;

import android.content.Context;
import android.util.Log;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.sdk.AppLovinSdk;

public abstract class MediationAdapterBase implements MaxAdapter {
    private final AppLovinSdk sdk;

    public MediationAdapterBase(AppLovinSdk sdk) {
        this.sdk = sdk != null ? sdk : AppLovinSdk.current();
    }

    /** How the SDK names itself to the networks it mediates. */
    public static String mediationTag() { return "applovin_" + AppLovinSdk.VERSION; }

    public Context getApplicationContext() { return sdk.getContext(); }

    public AppLovinSdk getWrappingSdk() { return sdk; }

    protected void e(String message) { Log.e(getClass().getSimpleName(), message); }
}
