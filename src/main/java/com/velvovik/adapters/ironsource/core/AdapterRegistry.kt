/*
 * Keeps a process-wide map from ad unit id to LoadBridge and routes LevelPlay custom-adapter loads
 * to the matching bridge. createAdapter adds a bridge only for requests whose unitLabel starts
 * with "Core". postLoad hands each load to dispatchLoad on CASHandler, which finds the bridge
 * through the AdData ad unit id or fails with no fill. When the banner finishes, applyLoadedAd
 * removes the bridge and either returns its core ad or applies the other network's info and
 * notices the core loss. releaseAdapter removes the bridge after a failed load.
 */
package com.velvovik.adapters.ironsource.core

import android.util.Log
import com.velvovik.adapters.ironsource.IronSourceMapper
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdSize
import com.ironsource.mediationsdk.adunit.adapter.internal.listener.AdapterAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.unity3d.mediation.LevelPlayAdInfo
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

internal class AdapterRegistry private constructor() {

    companion object {
        val instance = AdapterRegistry()
        /**
         * Lives in the companion, so all registry users share it. A second createAdapter for the
         * same unitId replaces the earlier bridge without notifying it.
         */
        private val adapters = ConcurrentHashMap<String, LoadBridge>()

        private fun dispatchLoad(
            data: AdData,
            loader: IronSourceAdLoader,
            listener: AdapterAdListener
        ) {
            // When adUnitData or its key is missing, getAdUnitId returns the text "null". The
            // lookup then finds nothing and the load fails with no fill.
            val bridge = adapters[instance.getAdUnitId(data)]
            if (bridge != null) {
                bridge.loadAd(data, loader, listener)
            } else {
                if (MediationAdFactory.isDevLogsEnabled) {
                    Log.v(
                        "CAS.AI_C",
                        "(D) " + data.adUnitData.get("adUnit") +
                                " load floor " + instance.getInstanceName(data) +
                                " but adapter not found"
                    )
                }
                listener.onAdLoadFailed(
                    AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL,
                    0,
                    "Invalid state"
                )
            }
        }
    }

    fun getInstanceName(data: AdData): String? {
        return data.getString("instanceName")
    }

    fun isCasAdNetwork(network: String?): Boolean {
        // A null network counts as a match. Lowercasing with Locale.ROOT keeps the comparison the
        // same under any device locale.
        return network == null || network.lowercase(Locale.ROOT) == "cas.ai"
    }

    fun applyLoadedAd(
        base: MediationAdBase,
        request: MediationAdUnitRequest,
        info: LevelPlayAdInfo
    ): MediationAd? {
        // Removed up front, so each bridge serves at most one applyLoadedAd; a later call for the
        // same unit finds nothing.
        val registered = adapters.remove(request.unitId)
        val adNetwork = info.adNetwork
        if (isCasAdNetwork(adNetwork)) {
            val coreAd = registered?.getLoadedAd()
            // If the matching network reports a load but the bridge has no ad, this only logs and
            // falls through to the other-network path below.
            if (coreAd != null) {
                base.setInformation(coreAd)
                if (MediationAdFactory.isDevLogsEnabled) {
                    if (request.isDebugLogEnabled(2)) {
                        request.debug(base.sourceName + ": (D) Applied Core Ad", 2)
                    }
                    val floor = info.instanceName.toDoubleOrNull()
                    // Dev-log check with a 0.005 tolerance, using the instanceName as the floor.
                    // Example: floor 1.0 with price 0.99 is logged, but price 0.996 is not.
                    if (floor != null && base.costPerMille < floor - 0.005) {
                        request.debug(
                            "(D) Invalid Mediation logic. Ad loaded price ${base.costPerMille}" +
                                    " bellow the floor $floor",
                            6
                        )
                    }
                }
                return coreAd
            }
            request.debug("Invalid state. Loaded Core ad without Core adapter", 6)
        }
        with(IronSourceMapper) {
            base.applyAdInfoWithNetwork(
            info,
            adNetwork,
            request.unitLabel
        ) }
        // The winning price and source go to the bridge, which then drops its own core ad.
        registered?.noticeCoreLoss(
            base.costPerMille,
            base.sourceId
        )
        // noticeCoreLoss clears the bridge's ad unless it was already applied, so this is usually
        // null.
        return registered?.getLoadedAd()
    }

    fun getAdUnitId(data: AdData): String {
        return data.adUnitData?.get("adUnitId").toString()
    }

    fun createAdapter(request: MediationAdUnitRequest) {
        // Only "Core"-labelled units get a bridge; other units make dispatchLoad fail with no
        // fill.
        if (request.unitLabel.startsWith("Core")) {
            if (MediationAdFactory.isDevLogsEnabled) {
                Log.d("CAS.AI_C", "(D) Created adapter " + request.unitId)
            }
            // Only view formats carry a size; other formats pass null, and LoadBridge then skips
            // setAdSize.
            val display: AdSize? = if (request.format.isAdView) {
                request.forBannerAd().adSize
            } else null
            val orCreate = LoadBridge(
                request.format,
                display,
                request.floor
            )
            adapters[request.unitId] = orCreate
        }
    }

    fun postLoad(data: AdData, bridge: IronSourceAdLoader, listener: AdapterAdListener) {
        // Dispatch always runs later on CASHandler, never inside the caller's stack, so the
        // listener gets its result asynchronously.
        CASHandler.post {
            dispatchLoad(data, bridge, listener)
        }
    }

    fun releaseAdapter(adUnitId: String) {
        val adapter = adapters.remove(adUnitId)
        adapter?.noticeCoreLoss(0.0, 33)
    }
}
