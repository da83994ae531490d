/*
 * Callback that delivers a reason string together with an array of version codes.
 */
package com.talmevex.adsdk.inner.callback;

public interface ResultCallback {
    void deliver(String reason, int[] versionCodes);
}
