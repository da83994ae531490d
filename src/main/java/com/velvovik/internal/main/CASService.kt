/*
 * Holds at most one MainAdAdapter per CAS id under the map's lock; findAdapter never creates one,
 * while getOrCreateAdapter creates it on first request.
 */
package com.velvovik.internal.main

/** The main adapters by CAS id. */
internal object CASService {
    private val adapters = HashMap<String, MainAdAdapter>()

    @JvmStatic
    fun findAdapter(casId: String): MainAdAdapter? = synchronized(adapters) { adapters[casId] }

    @JvmStatic
    fun getOrCreateAdapter(casId: String): MainAdAdapter = synchronized(adapters) {
        adapters.getOrPut(casId) { MainAdAdapter(casId) }
    }
}
