package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.debug
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdNetwork

/**
 * One network source: its id, name and adapter class, and the adapter made from that class by
 * name once it is needed (or a marker of AdapterStatus when it can't be made).
 */
internal class AdapterRegistry(
    val sourceId: Int,
    val id: Int,
    val name: String,
    className: String?,
    val netOverride: String?
) {
    /**
     * Without a class name, a network named "Foo" uses "com.velvovik.adapters.FooAdapter".
     */
    val className: String = className ?: "com.velvovik.adapters.${name}Adapter"
    val index: Int get() = id
    val sourceIndex: Int get() = sourceId
    val networkId: Int get() = sourceId
    val sourceCode: Int get() = sourceId
    val position: Int get() = id
    val typeId: Int get() = sourceId
    val tag: String get() = name
    /** The type id the unit iterator matches this network's units by (UnitIterator reads it as format). */
    val format: Int get() = typeId
    /** The least adapter version the server asks for. */
    var version: String = ""
    /** The adapter's class once found, or null. */
    var factory: Class<*>? = null

    @Volatile
    var adapter: MediationAdapterBase? = null

    val config get() = getAdapter(true).config
    val settings get() = config

    /**
     * Only DISABLED and MISSING count as off. An adapter not made yet (null or NONE), INSTANCE and
     * OBSOLETE all count as enabled.
     */
    fun isEnabled(): Boolean {
        val current = adapter
        return current !== AdapterStatus.DISABLED && current !== AdapterStatus.MISSING
    }

    /** The adapter, made from its class when create is set; a marker when it can't be. */
    fun getAdapter(create: Boolean): MediationAdapterBase {
        // Any adapter already held, markers included, is returned without taking the lock.
        adapter?.let { return it }
        if (!create) return AdapterStatus.NONE
        return loadAdapter(true)
    }

    fun loadAdapter(create: Boolean): MediationAdapterBase {
        // One lock is shared by all networks, so a second caller waits and then gets the first
        // caller's result.
        synchronized(lock) {
            // NONE is treated like no adapter and gets replaced.
            adapter?.let { if (it !== AdapterStatus.NONE) return it }
            if (!create) return AdapterStatus.NONE
            val made = try {
                val type = Class.forName(className)
                factory = type
                // The class needs a reachable no-argument constructor. Otherwise the Throwable
                // branch marks the network MISSING.
                val instance = type.getDeclaredConstructor().newInstance() as MediationAdapterBase
                instance.config.adapterHolder.reference = java.lang.ref.WeakReference(instance)
                instance.config.sourceId = sourceId
                instance.config.adapterId = id
                instance.config.adTypeId = sourceId
                instance
            } catch (e: ClassNotFoundException) {
                AppServices.debug("$name adapter not found: $className", Log.WARN)
                AdapterStatus.MISSING
            } catch (e: NoClassDefFoundError) {
                AppServices.debug("$name network SDK not found: ${e.message}", Log.WARN)
                AdapterStatus.INSTANCE
            } catch (e: Throwable) {
                AppServices.debug("$name adapter create failed: ${Log.getStackTraceString(e)}", Log.ERROR)
                AdapterStatus.MISSING
            }
            // The outcome is kept, markers too, so a failed class is not looked up again.
            adapter = made
            return made
        }
    }

    fun checkStatus(create: Boolean): MediationAdapterBase = getAdapter(create)

    fun withSettings(create: Boolean): MediationAdapterBase = getAdapter(create)

    override fun toString(): String = name

    companion object {
        /**
         * Guards the creation of every network's adapter.
         */
        @JvmField
        val lock = Any()

        /** Known sources by network id (AdSourceId), padded with nulls. */
        @JvmField
        val sources = ArrayList<AdapterRegistry?>()

        /** The sources with an adapter class, by id. */
        @JvmStatic
        val adapters: List<AdapterRegistry?> get() = sources

        @JvmStatic
        val adapterSlots: List<AdapterRegistry?> get() = sources

        private fun register(id: Int, name: String, className: String? = null): AdapterRegistry {
            val source = AdapterRegistry(id, id, name, className, null)
            // Pads the list with nulls so that the id is the list index.
            while (sources.size <= id) sources.add(null)
            sources[id] = source
            return source
        }

        init {
            // Registers each id from 0 to 78 that has a known display name, and always registers
            // 33.
            for (id in 0..78) {
                val name = AdNetwork.getDisplayName(id)
                if (name != "Unknown" || id == 33) register(id, name)
            }
        }

        /**
         * Each id read here must have been registered above, or the class fails to load.
         */
        @JvmField val unknown: AdapterRegistry = sources[33]!!
        @JvmField val source14: AdapterRegistry = sources[14]!!
        @JvmField val source29: AdapterRegistry = sources[29]!!
        @JvmField val IRONSOURCE: AdapterRegistry = sources[14]!!
        @JvmField val APPLOVIN_MAX: AdapterRegistry = sources[5]!!
        @JvmField val ADMOB: AdapterRegistry = sources[0]!!
        @JvmField val PAGES: AdapterRegistry = sources[31]!!
        @JvmField val ENDLESS: AdapterRegistry = sources[13]!!
        /** The mediation itself, the source of its own "Main" unit. */
        @JvmField val CAS: AdapterRegistry = AdapterRegistry(33, 33, "CAS", "", null)

        /** The source that serves units given by a Google Ad Manager path ("/network/unit"). */
        @JvmStatic
        val instance: AdapterRegistry get() = ADMOB

        @JvmStatic
        fun create(id: Int): AdapterRegistry = MediationFactory.getOrCreate(id)

        @JvmStatic
        fun findAdapter(id: Int): AdapterRegistry = MediationFactory.findAdapter(id)
    }
}
