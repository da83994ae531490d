/*
 * Marks a listener for screen on/off, user-present and power-connected broadcasts.
 */
package com.talmevex.adsdk.base.common.broadcast;

public interface ScreenListener extends BroadcastListener {

    // Intentionally empty.

}
