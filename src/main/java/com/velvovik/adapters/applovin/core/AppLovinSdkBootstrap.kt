package com.velvovik.adapters.applovin.core

import android.util.Log
import com.applovin.impl.a4
import com.velvovik.adapters.applovin.AdapterVersionFilter
import com.velvovik.adapters.applovin.dev.GoogleAdManagerMediationAdapter
import com.velvovik.adapters.applovin.dev.GoogleMediationAdapter
import com.velvovik.adapters.applovin.dev.InMobiMediationAdapter
import com.velvovik.adapters.applovin.dev.InneractiveMediationAdapter
import com.velvovik.adapters.applovin.dev.PubMaticMediationAdapter

/**
 * Makes the interceptor adapters, and the CAS line's adapter, known to the SDK: each `dev`
 * adapter is added to the SDK's list of adapter classes, so that MAX can create it by name.
 * Entries the filter would remove (a custom network, or a CAS adapter of version 1.0.0.0) are
 * left out, and a name already listed is not added twice.
 */
internal class AppLovinSdkBootstrap private constructor() {

    fun prepare() {
        try {
            a4::class.java.getDeclaredField("c").apply {
                isAccessible = true
                @Suppress("UNCHECKED_CAST")
                val entries = get(null) as ArrayList<Any?>
                for (name in interceptors) {
                    if (!entries.contains(name) && !AdapterVersionFilter(name)) entries.add(name)
                }
            }
        } catch (e: Throwable) {
            Log.w("CAS.AI_C", "Failed to register interceptor adapters", e)
        }
    }

    companion object {
        @JvmStatic
        val instance = AppLovinSdkBootstrap()

        private val interceptors = listOf(
            GoogleMediationAdapter::class.java.name,
            GoogleAdManagerMediationAdapter::class.java.name,
            InMobiMediationAdapter::class.java.name,
            InneractiveMediationAdapter::class.java.name,
            PubMaticMediationAdapter::class.java.name
        )
    }
}
