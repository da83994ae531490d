/*
 * Declares no methods, so implementing it adds no behaviour.
 */
package com.talmevex.adsdk.inner.player;

public interface PlayerMarker {
}
