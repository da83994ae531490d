/*
 * Reads and changes the shared adapter tables held by AdapterRegistry. It encodes which adapters
 * are enabled as hex bits or as a '0'/'1' string, marks adapters disabled by name, merges
 * per-adapter JSON overrides and forwards mute changes to initialized adapters. Disabling
 * adapters, clearing overrides and creating sources take AdapterRegistry.lock, and merging
 * overrides takes the config's own lock. The encoders and the name lookup read the tables without
 * a lock. Custom sources are created on demand and stored in the sources list at their id, so a
 * later lookup of that id returns the same object.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.AdapterConfigParser
import com.velvovik.internal.report
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.debug
import com.velvovik.sdk.base.CASHandler
import org.json.JSONArray

internal object MediationFactory {

    /**
     * Packs each adapter that has a factory and is enabled into a 10-byte bitset, setting bit
     * index%8 of byte index/8, then prints 20 hex digits. For example, index 10 sets bit 2 of byte
     * 1, so the result starts "0004" and the rest are zeros.
     */
    fun getEnabledBits(): String {
        val flags = ByteArray(10)

        for (i in 0 until AdapterRegistry.adapters.size) {
            val adapter = AdapterRegistry.adapters[i] ?: continue
            if (adapter.factory != null && adapter.isEnabled()) {
                val index = adapter.index
                flags[index / 8] = (flags[index / 8].toInt() or (1 shl (index % 8))).toByte()
            }
        }
        return flags.joinToString("") { it.toHex() }
    }

    /**
     * A byte with bit 7 set is negative as a Byte, but %02x still prints its two low hex digits,
     * so 0x80 gives "80".
     */
    fun Byte.toHex(): CharSequence = "%02x".format(this)

    /**
     * One character per slot: '1' for a slot holding an enabled adapter, '0' for an empty or
     * disabled slot, so the string length equals the slot count.
     */
    fun getEnabledFlags(): String {
        val chars = CharArray(AdapterRegistry.adapterSlots.size)
        for (i in AdapterRegistry.adapterSlots.indices) {
            val adapter = AdapterRegistry.adapterSlots[i]
            chars[i] = if (adapter != null && adapter.isEnabled()) '1' else '0'
        }
        return String(chars)
    }

    fun disableAdapters(classNames: List<String>, disabledBy: String) {
        synchronized(AdapterRegistry.lock) {
            // For each name, only the first adapter matching by name or className is set to
            // DISABLED. The break then moves on to the next name, and names that match nothing are
            // ignored.
            for (i in classNames.indices) {
                val className = classNames[i]
                for (index in AdapterRegistry.adapters.indices) {
                    val adapter = AdapterRegistry.adapters[index]
                    if (adapter != null && (adapter.name == className || adapter.className == className)) {
                        AppServices.instance.debug("${adapter.name} Adapter disabled by $disabledBy", 3)
                        adapter.adapter = AdapterStatus.DISABLED
                        break
                    }
                }
            }
        }
    }

    fun configureAdapters(array: JSONArray?) {

        // Clearing every slot's overrides first means a null or shorter array leaves no overrides
        // from an earlier call behind.
        synchronized(AdapterRegistry.lock) {
            for (i in AdapterRegistry.adapterSlots.indices) {
                AdapterRegistry.adapterSlots[i]?.adapter?.config?.overrides = null
            }
        }

        // A null array ends the call here, after the reset.
        array ?: return

        for (arrayIndex in 0 until array.length()) {
            val services = AppServices.instance
            try {
                val json = array.optJSONObject(arrayIndex) ?: continue
                val adapterId = json.optInt("id", -1)

                // Objects whose id is missing or unmatched resolve through findAdapter; any that
                // resolve to DISABLED are skipped.
                val entry = findAdapter(adapterId).getAdapter(false)
                if (entry == AdapterStatus.DISABLED) continue

                // The first object for an adapter is parsed into a new overrides map. Later
                // objects with the same id merge their keys, lowercased, over it, so the later
                // value wins.
                synchronized(entry.config.lock) {
                    val overrides = entry.config.overrides
                    if (overrides == null) {
                        entry.config.overrides = AdapterConfigParser.parse(json)
                    } else {
                        for (key in json.keys()) {
                            overrides[key.lowercase()] = json[key]
                        }
                    }
                }
            } catch (e: AssertionError) {
                throw e
            } catch (e: Throwable) {
                report(e, StringBuilder("Configure adapter "), services, Log.ERROR)
            }
        }
    }

    fun setMuteSounds(enabled: Boolean) {
        // Posting to CASHandler runs the update on that handler instead of on the caller's thread.
        CASHandler.post {
            applyMuteSounds(enabled)
        }
    }

    fun applyMuteSounds(mute: Boolean) {
        // Only adapters whose isInitialized returns true receive the change; a throw from one is
        // logged at WARN and the others are still updated.
        AdapterRegistry.adapterSlots.forEach { adapterEntry ->
            if (adapterEntry != null) {
                val adapter = adapterEntry.adapter
                if (adapter != null) {
                    try {
                        if (adapter.isInitialized()) {
                            adapter.onMuteAdSoundsChanged(mute)
                        }
                    } catch (e: Throwable) {
                        adapter.debug("Update mute sounds failed " + Log.getStackTraceString(e), Log.WARN)
                    }
                }
            }
        }
    }

    fun findAdapter(index: Int): AdapterRegistry {
        // Slots are tried first. A missing slot with index above 33 falls back to the adapters
        // list, and anything else, including negative indexes such as -1, yields unknown.
        return AdapterRegistry.adapterSlots.getOrNull(index) ?: if (index > 4 * 8 + 1) {
            AdapterRegistry.adapters.getOrNull(index) ?: AdapterRegistry.unknown
        } else {
            AdapterRegistry.unknown
        }
    }

    /** The source of a network id, registered as a custom source when unknown. */
    fun getOrCreate(id: Int): AdapterRegistry {
        // The lookup and the insert share the lock, so two callers with the same id get one
        // object. A negative id gets a new, unregistered object on each call. Id 5 with three
        // stored entries adds three nulls, then fills index 5.
        synchronized(AdapterRegistry.lock) {
            AdapterRegistry.sources.getOrNull(id)?.let { return it }
            val source = AdapterRegistry(32, id, "Custom$id", null, null)
            if (id >= 0) {
                while (AdapterRegistry.sources.size <= id) AdapterRegistry.sources.add(null)
                AdapterRegistry.sources[id] = source
            }
            return source
        }
    }

    /**
     * create, get and findById all go through getOrCreate, so each of them registers a missing id.
     */
    fun create(id: Int): AdapterRegistry = getOrCreate(id)

    operator fun get(id: Int): AdapterRegistry = getOrCreate(id)

    fun findById(id: Int): AdapterRegistry = getOrCreate(id)

    /** The known source whose network name is the given one, or null. */
    fun findByNet(net: String): AdapterRegistry? = findAdapterByName(net)

    /**
     * A linear scan that returns the first adapter whose name or className equals the argument, or
     * null when none matches.
     */
    fun findAdapterByName(name: String): AdapterRegistry? {
        for (index in AdapterRegistry.adapters.indices) {
            val adapterEntry = AdapterRegistry.adapters[index]
            if (adapterEntry != null && (adapterEntry.name == name || adapterEntry.className == name)) {
                return adapterEntry
            }
        }
        return null
    }
}
