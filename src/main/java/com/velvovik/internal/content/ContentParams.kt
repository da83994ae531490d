package com.velvovik.internal.content

import com.velvovik.internal.mediation.AdapterRegistry

/**
 * The extras of a loaded ad: the request's parameters, the unit label, the mediation tag and the
 * source it came from.
 */
internal class ContentParams(
    map: HashMap<String, Any>?,
    @JvmField val label: String,
    @JvmField val tag: String,
    @JvmField val source: AdapterRegistry,
) : AdConfigProvider(map) {
    /** The source's adapter settings (its config), read as parameters. */
    val adapterManager: ContentParams get() = this
    /**
     * Not cached: each read asks the source for its adapter again.
     */
    val configProvider get() = source.getAdapter(false).config

    override fun getUnitLabel(): String = label
}
