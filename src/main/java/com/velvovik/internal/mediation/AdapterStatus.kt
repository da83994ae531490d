package com.velvovik.internal.mediation

import com.velvovik.mediation.core.MediationAdapterBase

/**
 * Markers that stand in the registry's adapter slot instead of an adapter: not created yet, disabled
 * by the server, adapter class present but its network SDK missing, too old, or class absent.
 */
internal object AdapterStatus {
    /**
     * Markers are real adapters, so the adapter slot never has to hold null. Compare them by
     * identity, as isMarker does.
     */
    private class Marker(private val label: String) : MediationAdapterBase() {
        override fun getAdapterVersion(): String = ""
        override fun getSDKVersion(): String = ""
        override fun isInitialized(): Boolean = false
        override val logTag: String get() = label
        override fun toString(): String = label
    }

    @JvmField val NONE: MediationAdapterBase = Marker("None")
    @JvmField val DISABLED: MediationAdapterBase = Marker("Disabled")
    @JvmField val INSTANCE: MediationAdapterBase = Marker("Instance")
    @JvmField val OBSOLETE: MediationAdapterBase = Marker("Obsolete")
    @JvmField val MISSING: MediationAdapterBase = Marker("Missing")

    /**
     * True for exactly the five markers.
     */
    fun isMarker(adapter: MediationAdapterBase?): Boolean =
        adapter === NONE || adapter === DISABLED || adapter === INSTANCE || adapter === OBSOLETE || adapter === MISSING
}
