// Stand-in for Google Mobile Ads: the events a mediated ad reports to the host.
package com.google.android.gms.ads.mediation;

public interface MediationAdCallback {
    void reportAdImpression();
    void reportAdClicked();
    void onAdOpened();
    void onAdClosed();
}
