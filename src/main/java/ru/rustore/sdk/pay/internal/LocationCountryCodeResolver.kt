/*
 * Looks up the device's last known location from the system LocationManager and keeps a provider
 * that turns coordinates into a country code. The companion first requires fine or coarse location
 * permission. It then queries the GPS, network and passive providers in turn and keeps the first
 * non-null fix in that order.
 */
package ru.rustore.sdk.pay.internal

import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat

internal class LocationCountryCodeResolver(
    private val context: Context,
    val countryCodeByCoordinatesProvider: CountryCodeByCoordinatesProvider
) {
    /**
     * Resolved once, on first access; stays null if the system service is not available, and
     * getLastKnownLocation then returns null.
     */
    private val locationManager by lazy {
        val getSystemService: LocationManager?
        run {
            getSystemService = ContextCompat.getSystemService(context, LocationManager::class.java)
        }
        getSystemService
    }

    fun getLastKnownLocation(provider: String): Location? {
        val locationProvider = locationManager
        return if (locationProvider != null && locationProvider.isProviderEnabled(provider)) {
            // A disabled provider gives null without a query; runCatching turns any exception from
            // the lookup, such as a SecurityException, into null as well.
            runCatching { locationManager?.getLastKnownLocation(provider) }.getOrNull()
        } else {
            null
        }
    }

    companion object {
        fun getBestLastKnownLocation(
            locationCountryCodeResolver: LocationCountryCodeResolver
        ): Location? = if (
            locationCountryCodeResolver.context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
            && locationCountryCodeResolver.context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // With neither permission granted, no provider is queried.
            null
        } else {
            val gpsLocation = locationCountryCodeResolver.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            val networkLocation = locationCountryCodeResolver.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            val passiveLocation = locationCountryCodeResolver.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)

            // Example: if GPS gives null and network gives a fix, the network fix wins; the
            // passive result, possibly null, is returned only when both are null.
            when {
                gpsLocation != null -> gpsLocation
                networkLocation != null -> networkLocation
                else -> passiveLocation
            }
        }
    }
}
