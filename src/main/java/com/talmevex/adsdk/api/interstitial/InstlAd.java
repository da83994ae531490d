/*
 * Interstitial ad contract: an Ad that the caller displays with show().
 */
package com.talmevex.adsdk.api.interstitial;

import com.talmevex.adsdk.api.base.Ad;

public interface InstlAd extends Ad {
    void show();
}
