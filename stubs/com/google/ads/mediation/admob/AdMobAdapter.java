// Stand-in for Google Mobile Ads: the key under which the ad network's own extras travel in a request.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {}
}
