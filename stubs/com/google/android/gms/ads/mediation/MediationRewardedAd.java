// Stand-in for Google Mobile Ads: a mediated Rewarded ad that the host shows.
package com.google.android.gms.ads.mediation;

import android.content.Context;

public interface MediationRewardedAd {
    void showAd(Context context);
}
