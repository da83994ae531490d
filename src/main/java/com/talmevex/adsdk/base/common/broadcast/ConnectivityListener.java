/*
 * Marks a listener that BroadcastDispatcher sends connectivity-change broadcasts to.
 */
package com.talmevex.adsdk.base.common.broadcast;

public interface ConnectivityListener extends BroadcastListener {

    // Intentionally empty.

}
