/*
 * Callback interface whose single no-argument method, onReady, implementers receive.
 */
package com.talmevex.adsdk.ad.interstitial.nativead;

public interface Callback2 {
    void onReady();
}
