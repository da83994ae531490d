package com.velvovik.internal.main

import org.json.JSONObject

/** The settings the mediation server sends beside the units ("settings" of its answer). */
internal class ServiceConfig(@JvmField val settings: Settings) {
    /**
     * MainAdAdapter builds this only when the server's answer has a "settings" object.
     */
    class Settings(@JvmField val remoteConfig: JSONObject?)
}

/** Told when the server's configuration has arrived. */
internal interface ServiceListener {
    fun onServicesLoaded(services: ServiceConfig)
}
