/*
 * Marks a listener that gets configuration-change broadcasts from BroadcastDispatcher.
 */
package com.talmevex.adsdk.base.common.broadcast;

public interface ConfigurationListener extends BroadcastListener {

    // Intentionally empty.

}
