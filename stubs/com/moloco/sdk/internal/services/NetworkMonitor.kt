// Stand-in for the Moloco SDK's network monitor: asks the system for an active network.
package com.moloco.sdk.internal.services

import android.content.Context
import android.net.ConnectivityManager

class NetworkMonitor(private val context: Context) {
    fun isNetworkAvailable(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        return cm.activeNetwork != null
    }
}
