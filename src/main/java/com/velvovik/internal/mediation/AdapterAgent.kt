package com.velvovik.internal.mediation

/** The source of a network id, for an ad that names its network. */
internal object AdapterAgent {
    @JvmStatic
    fun getSource(id: Int): AdapterRegistry = MediationFactory.getOrCreate(id)
}
