/*
 * Reports whether the active network carries VPN transport, and looks up ConnectivityManager
 * lazily on first use.
 */
package ru.rustore.sdk.pay.internal

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.core.content.ContextCompat

internal class NetworkChecker(context: Context) {

    private val connectivityManager = lazy {
        ContextCompat.getSystemService(context, ConnectivityManager::class.java)
    }

    @SuppressLint("MissingPermission")
    fun isVpnActive() = runCatching {
        // Yields null when the service, the active network or its capabilities are missing, or
        // when any call throws; false means capabilities exist without VPN.
        connectivityManager.value?.run {
            activeNetwork?.let { getNetworkCapabilities(it) }?.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }
    }.getOrNull()

}
