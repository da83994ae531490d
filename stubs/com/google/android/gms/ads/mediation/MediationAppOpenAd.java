// Stand-in for Google Mobile Ads: a mediated AppOpen ad that the host shows.
package com.google.android.gms.ads.mediation;

import android.content.Context;

public interface MediationAppOpenAd {
    void showAd(Context context);
}
