/*
 * Adapts NetworkMonitor into a Boolean function that checks network availability again on each
 * call.
 */
package com.moloco.sdk.internal.error.crash.delivery

import com.moloco.sdk.internal.services.NetworkMonitor

internal class NetworkAvailabilityRef(
    private val networkMonitor: NetworkMonitor,
) : () -> Boolean {
    override fun invoke(): Boolean {
        return networkMonitor.isNetworkAvailable()
    }
}
