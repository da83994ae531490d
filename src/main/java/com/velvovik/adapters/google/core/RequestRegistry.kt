/*
 * Keeps the table of pending requests that links an outgoing Google ad request to the bridge
 * serving the later CASBridge load call. It also turns the resulting response into fields on the
 * mediation ad. registerRequest assigns a fresh index, stores a MediationLoadBridge under it and
 * writes the index into the request's network extras. findRequest reads that index back during the
 * load, and bindResponse removes the entry once the response is handled. A ConcurrentHashMap and
 * an atomic counter hold this shared state, and bindResponse fills price, unit and extras when the
 * bridge has no applied ad.
 */
package com.velvovik.adapters.google.core

import android.os.Bundle
import android.util.Log
import com.velvovik.adapters.google.wrapper.GoogleAdBridge
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationMutableAdUnitRequest
import com.cleversolutions.ads.AdNetwork
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.mediation.MediationAdConfiguration
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import org.json.JSONStringer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

@Suppress("NOTHING_TO_INLINE", "DEPRECATION")
internal object RequestRegistry {

    /**
     * incrementAndGet returns 1 first, so a real index is never -1, the default findRequest uses
     * when the code is absent.
     */
    private val requestCounter = AtomicInteger()
    private val pendingRequests = ConcurrentHashMap<Int, MediationLoadBridge>()

    val internalError = AdError(0, "Internal", "com.velvovik")

    /**
     * "a.b.FooMediationAdapter" becomes "FooMediationAdapter", then "FooMediation", then "Foo",
     * since "Adapter" is stripped before "Mediation".
     */
    fun getAdapterShortName(className: String): String {
        return className.substringAfterLast('.')
            .removeSuffix("Adapter")
            .removeSuffix("Mediation")
    }

    fun adapterIdFor(className: String): Int {
        val shortName = getAdapterShortName(className)
        // This short name is mapped to 11 directly instead of going through
        // AdNetwork.getAdapterId.
        if (shortName == "Fyber") {
            return 11
        }
        return AdNetwork.getAdapterId(shortName)
    }

    /**
     * Gives 0 when no adapter class is reported, 33 for CASBridge itself and the looked-up id
     * otherwise. It logs a looked-up id of 32, and it also returns 32 if any step throws.
     */
    private fun resolveAdapterId(response: ResponseInfo) = try {
        val className = response.mediationAdapterClassName
        when {
            className == null -> 0
            className == CASBridge::class.java.name -> 33
            else -> {
                val id = adapterIdFor(className)
                if (id == 32) {
                    Log.e("", "Loaded ad with no match name: $className")
                }
                id
            }
        }
    } catch (unexpected: Throwable) {
        32
    }

    var timeout = 1000

    fun registerRequest(
        request: MediationAdUnitRequest,
        builder: AdRequest.Builder
    ): MediationLoadBridge {
        // Only view formats pass an ad size into the bridge; other formats pass null.
        val size = if (request.format.isAdView) request.forBannerAd().adSize else null
        val index = requestCounter.incrementAndGet()
        val bridge = MediationLoadBridge(index, request.format, size)
        pendingRequests[index] = bridge
        // The index is attached to the extras for CASBridge's class, and findRequest reads the
        // same key back from the configuration's mediation extras.
        builder.addNetworkExtrasBundle(CASBridge::class.java, Bundle().apply {
            putInt("cas_core_code", index)
        })
        return bridge
    }

    /**
     * Writes each key and value into one JSON object, so a bundle holding cas_core_code=5 gives
     * {"cas_core_code":5}.
     */
    fun bundleToJson(bundle: Bundle): String {
        val stringer = JSONStringer()
        stringer.`object`()
        for (name in bundle.keySet()) {
            stringer.key(name).value(bundle.get(name))
        }
        stringer.endObject()
        return stringer.toString()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun ignoreResponse(response: ResponseInfo, request: MediationAdUnitRequest) {
    }

    private fun removePending(index: Int) = pendingRequests.remove(index)

    fun findRequest(config: MediationAdConfiguration): MediationLoadBridge? {
        val code = config.mediationExtras.getInt("cas_core_code", -1)
        return pendingRequests[code]
    }

    // Reads the placement of the loaded network from its credentials by adapter id
    private inline fun getPlacementId(
        response: ResponseInfo,
        adapterId: Int
    ): String {
        val info = response.loadedAdapterResponseInfo
        val valueField = if (info == null) null else {
            val extras = info.credentials
            when (adapterId) {
                // Each adapter id reads its own credential key; id 9 tries "placement_id" and
                // falls back to "pubid".
                1 ->
                    extras.getString("placementID")
                3 ->
                    extras.getString("adLocation")
                4 ->
                    extras.getString("zoneId")
                5 ->
                    extras.getString("zone_id")
                23 ->
                    extras.getString("ad_unit_id")
                24 ->
                    extras.getString("placementid")
                9 -> extras.getString("placement_id")
                    ?: extras.getString("pubid")
                10 ->
                    extras.getString("placementid")
                11 /*Fyber*/ ->
                    extras.getString("spotId")
                14 ->
                    extras.getString("instanceId")
                else -> null
            }
        }
        // A missing info, an unknown id or an absent key all become the text "null", so the caller
        // always gets a non-null unit id.
        return valueField ?: "null"
    }

    fun applyNativeOptions(request: MediationMutableAdUnitRequest, config: MediationNativeAdConfiguration) {
        val options = config.nativeAdOptions
        // AdChoices placement is always copied, but the muted flag is set only when video options
        // are present.
        request.adChoicesPlacement = options.adChoicesPlacement
        val videoOptions = options.videoOptions
        if (videoOptions != null) {
            request.setVideoMuted(videoOptions.startMuted)
        }
    }

    fun MediationAdBase.bindResponse(
        loader: CoreAdOwner,
        response: ResponseInfo,
        request: MediationAdUnitRequest
    ): GoogleAdBridge? {
        val source = loader.bridge
        if (source == null) {
            // No bridge bound to this loader

            this.creativeId = response.responseId
            // A unit id starting with '/' gives source 30, otherwise 0. Precision is 2 without a
            // bid response and 1 with one.
            this.sourceId = if (request.unitId.startsWith('/')) 30 else 0
            this.unitId = request.unitId
            this.revenuePrecision = if (request.bidResponse == null) 2 else 1
            return null
        }

        ignoreResponse(response, request)
        loader.bridge = null // Unbind source from loader

        val adapterId = resolveAdapterId(response)
        this.sourceId = adapterId

        // The entry is removed before the applied ad is taken, so any later CASBridge load
        // carrying this index fails with "Invalid load state".
        removePending(source.index)
        val adapterBridge = source.takeAppliedAd(adapterId)
        if (adapterBridge != null) {
            this.information = adapterBridge.ad
            if (MediationAdFactory.isDevLogsEnabled()) {
                val extras = response.loadedAdapterResponseInfo?.credentials
                val label = extras?.getString("label")
                if (label != null) {
                    val floor = label.toDoubleOrNull()
                    // With dev logs on, a price more than 0.005 below the numeric "label"
                    // credential is logged: floor 1.00 with price 0.99 logs (0.99 < 0.995), while
                    // 0.996 does not.
                    if (floor != null && this.costPerMille < floor - 0.005) {
                        Log.e("", "(D) Invalid Mediation logic. Ad loaded price ${this.costPerMille} bellow the floor $floor")
                    }
                }
            }
        } else {
            // With no applied ad, the price falls back to the bridge floor with precision 3.
            // Adapter id 0 keeps the request's unit and response id; other ids take the placement
            // from the credentials.
            this.costPerMille = source.floorPrice
            this.revenuePrecision = 3
            if (adapterId == 0) {
                this.unitId = request.unitId
                this.creativeId = response.responseId
            } else {
                this.unitId = getPlacementId(response, adapterId)
            }

            // Extras already present are kept. Otherwise the state is the request's unit label for
            // id 0 and "Lost" for every other id.
            if (this.extras == null) {
                val state = if (adapterId == 0) request.unitLabel else "Lost"
                this.extras = MediationAdFactory.buildExtras(adapterId, state, "")
            }
        }
        return adapterBridge
    }
}
