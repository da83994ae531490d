/*
 * Callback with one no-argument method that signals something is ready.
 */
package com.talmevex.adsdk.inner.player;

public interface ActionCallback {
    void notifyReady();
}
