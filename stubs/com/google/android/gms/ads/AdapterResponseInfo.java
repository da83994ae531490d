// Stand-in for Google Mobile Ads: the mediation line that filled an ad and its server parameters.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdapterResponseInfo {
    private final String adapterClassName;
    private final Bundle credentials;

    public AdapterResponseInfo(String adapterClassName, Bundle credentials) {
        this.adapterClassName = adapterClassName;
        this.credentials = credentials;
    }

    public String getAdapterClassName() { return adapterClassName; }

    public Bundle getCredentials() { return credentials; }
}
