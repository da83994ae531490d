/*
 * Holds process-wide state for the MAX adapters: a map with one CoreAdapter per ad unit id, shared
 * flags, a reward and the SDK handle. getAdapter creates adapters on demand. When MAX reports a
 * result, handleLoadedAd or handleLoadFailure removes that unit's adapter and asks it through
 * applyWinner whether its own ad won. The MAX ad data is then copied onto a MediationAdBase by
 * applyAdInfo, and the MAX waterfall goes to prepareWaterfall. keepAdForReuse can put an adapter
 * back into the map so its parked ad lasts until the next request.
 */
package com.velvovik.adapters.applovin.core

import android.content.Context
import android.util.Log
import com.applovin.impl.mediation.MaxRewardImpl
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxReward
import com.applovin.mediation.adapter.parameters.MaxAdapterParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.sdk.AppLovinSdk
import com.velvovik.adapters.applovin.getAdNetworkId
import com.velvovik.adapters.applovin.prepareWaterfall
import com.velvovik.adapters.applovin.registerAd
import com.velvovik.adapters.applovin.toAppLovinAd
import com.velvovik.mediation.debug
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationMutableAdUnitRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import java.util.concurrent.ConcurrentHashMap

internal object CoreAdapterManager {

    val isEnabled: Boolean get() = enabled

    /**
     * These flags and the sdk field are plain fields written from outside, with no locking or
     * volatile.
     */
    private var enabled = false
    private var adapterTag: String? = null
    private var blocked = false
    private var sdk: AppLovinSdk? = null
    private val reward = MaxRewardImpl.createDefault()
    /**
     * Keyed by MAX ad unit id. An entry lives from getAdapter until a load result removes it.
     */
    private val adapters = ConcurrentHashMap<String, CoreAdapter>()

    fun getAdapterTag(): String? = adapterTag

    fun setAdapterTag(value: String?) {
        adapterTag = value
    }

    fun setBlocked(value: Boolean) {
        blocked = value
    }

    fun isBlocked(): Boolean = blocked

    fun getReward(): MaxReward = reward

    fun getSdk(): AppLovinSdk? = sdk

    fun setSdk(value: AppLovinSdk?) {
        sdk = value
    }

    private fun removeAdapter(adUnitId: String): CoreAdapter? {
        return adapters.remove(adUnitId)
    }

    /**
     * If two threads race to create an adapter for the same unit, putIfAbsent makes both of them
     * use whichever adapter was stored first.
     */
    fun getAdapter(params: MaxAdapterResponseParameters): CoreAdapter {
        val id = params.adUnitId
        return adapters[id] ?: run {
            if (MediationAdFactory.isDevLogsEnabled()) {
                Log.i("CAS.AI_C", "(D) Core adapter create new for $id")
            }
            val newAdapter = CoreAdapter()
            adapters.putIfAbsent(id, newAdapter) ?: newAdapter
        }
    }

    /**
     * Because the adapter is removed before applyWinner runs, the next getAdapter for this unit
     * creates a fresh adapter unless keepAdForReuse has put this one back.
     */
    private fun resolveWinner(ad: MaxAd): MediationAd? {
        // A null ad unit id throws here.
        val unitId = ad.getAdUnitId()!!
        val adapter = removeAdapter(unitId)
        if (adapter == null) {
            if (MediationAdFactory.isDevLogsEnabled()) {
                Log.w("CAS.AI_C", "(D) Core adapter not found for $unitId")
            }
            return null
        }
        return adapter.applyWinner(unitId, ad)
    }

    fun handleLoadedAd(
        instance: MediationAdBase,
        maxAd: MaxAd,
        request: MediationAdUnitRequest
    ): MediationAd? {
        val loadedAd = resolveWinner(maxAd)
        instance.applyAdInfo(maxAd, loadedAd, request)
        // Only when this adapter's ad won is the MAX ad registered with the SDK. Any failure here,
        // including a null sdk or an ad that cannot be converted, is only logged.
        if (loadedAd != null) {
            try {
                val privateAd = maxAd.toAppLovinAd()!!
                sdk!!.registerAd(privateAd)
                if (MediationAdFactory.isDevLogsEnabled()) {
                    request.debug("(D) Clear winning ad from mediation tracker for ${privateAd.adUnitId}", 3)
                }
            } catch (e: Throwable) {
                request.debug("Failed clear winning ad ${Log.getStackTraceString(e)}", 5)
            }
        }
        maxAd.waterfall?.let { prepareWaterfall(it, request) }
        return loadedAd
    }

    /**
     * The native check comes first, so any format whose server parameters set is_native maps to
     * NATIVE. LEADER becomes BANNER, REWARDED_INTERSTITIAL becomes INTERSTITIAL, and unlisted
     * formats throw.
     */
    fun toAdFormat(adFormat: MaxAdFormat, parameters: MaxAdapterParameters) =
        if (adFormat == MaxAdFormat.NATIVE || parameters.serverParameters.getBoolean("is_native")) {
            AdFormat.NATIVE
        } else when (adFormat) {
            MaxAdFormat.MREC -> AdFormat.MEDIUM_RECTANGLE
            MaxAdFormat.BANNER, MaxAdFormat.LEADER -> AdFormat.BANNER
            MaxAdFormat.INTERSTITIAL, MaxAdFormat.REWARDED_INTERSTITIAL -> AdFormat.INTERSTITIAL
            MaxAdFormat.REWARDED -> AdFormat.REWARDED
            MaxAdFormat.APP_OPEN -> AdFormat.APP_OPEN
            else -> throw IllegalArgumentException("Unsupported ad format: $adFormat")
        }

    fun handleLoadFailure(ad: MaxAd, error: AdError, request: MediationAdUnitRequest) {
        try {
            // If the adapter had delivered an ad, that ad is destroyed because the MAX load
            // failed. The waterfall is still passed on before the failure is reported.
            resolveWinner(ad)?.destroy()
        } catch (e: Throwable) {
            request.debug("Destroy ad failed ${Log.getStackTraceString(e)}", 5)
        }
        ad.waterfall?.let { prepareWaterfall(it, request) }
        request.onFailure(error)
    }

    /**
     * When loadedAd is given, the instance copies that ad's information and only a dev-log price
     * check runs. Otherwise every field is filled from the MAX ad.
     */
    fun MediationAdBase.applyAdInfo(
        maxAd: MaxAd,
        loadedAd: MediationAd?,
        request: MediationAdUnitRequest?
    ) {
        if (loadedAd != null) {
            setInformation(loadedAd)
            if (MediationAdFactory.isDevLogsEnabled()) {
                val floor = maxAd.networkPlacement.toDoubleOrNull()
                // Same 0.005 tolerance as the load check: with a floor of 2.0, a CPM of 1.99 logs
                // an error and 1.996 does not.
                if (floor != null && costPerMille < floor - 0.005) {
                    Log.e(
                        "CAS.AI_C",
                        "(D) Invalid Mediation logic. Ad loaded price $costPerMille bellow the floor $floor"
                    )
                }
            }
            return
        }
        // Revenue precision: 1 exact, 2 publisher defined, 3 estimated, 0 undefined
        setRevenuePrecision(
            when (maxAd.revenuePrecision) {
                "exact" -> 1
                "estimated" -> 3
                "publisher_defined" -> 2
                else -> {
                    Log.w("CAS.AI_C", "Undefined revenue: ${maxAd.revenuePrecision}")
                    0
                }
            }
        )
        val winAd = getAdNetworkId(maxAd)
        // A null request means the instance already carries a source. If the winning network
        // differs from it, all fields are left unchanged.
        if (request == null && winAd != sourceId) {
            Log.e(
                "CAS.AI_C", "(D) Invalid Mediation logic. " +
                        "Ad impression source changed to ${maxAd.networkName}"
            )
            return
        }
        sourceId = winAd
        costPerMille = maxAd.revenue * 1000.0
        if (costPerMille < 0.0) {
            costPerMille = 0.0
        }
        creativeId = maxAd.creativeId
        // For network id 5, the MAX ad unit id is used and extras take the request's unitLabel.
        // Any other network uses its network placement, and its extras carry the label "Lost".
        // Extras are built only once.
        val adUnitId = if (winAd == 5) {
            if (request != null && extras == null) {
                extras = MediationAdFactory.buildExtras(winAd, request.unitLabel, "max")
            }
            maxAd.adUnitId
        } else {
            if (extras == null) {
                extras = MediationAdFactory.buildExtras(winAd, "Lost", "max")
            }
            maxAd.networkPlacement
        }
        // A null unit id throws here.
        setUnitId(adUnitId!!)
    }

    fun applyRequestOptions(
        request: MediationMutableAdUnitRequest,
        params: MaxAdapterParameters
    ) {
        val extraParameters = params.localExtraParameters
        // Each option is applied only when it is present with the expected type.
        val chosenPosition = extraParameters?.get("admob_ad_choices_placement") as? Int
        if (chosenPosition != null) {
            request.setAdChoicesPlacement(chosenPosition)
        }
        val mute = extraParameters?.get("cas_mute") as? Boolean
        if (mute != null) {
            request.setVideoMuted(mute)
        }
    }

    fun applyBannerSize(
        request: MediationMutableAdUnitRequest,
        params: MaxAdapterParameters,
        context: Context
    ) {
        val extraParameters = params.localExtraParameters
        val adaptiveWidth = extraParameters?.get("adaptive_banner_width") as? Int
        // A positive width selects an adaptive size. With a positive max height too, an inline
        // banner is used (width 320 and height 100 give getInlineBanner(320, 100)); otherwise the
        // adaptive size is derived from the context.
        if (adaptiveWidth != null && adaptiveWidth > 0) {
            val maxAdaptiveHeight =
                extraParameters.get("inline_adaptive_banner_max_height") as? Int

            if (maxAdaptiveHeight != null && maxAdaptiveHeight > 0) {
                request.setAdSize(
                    AdSize.getInlineBanner(adaptiveWidth, maxAdaptiveHeight)
                )
            } else {
                request.setAdSize(
                    AdSize.getAdaptiveBanner(context, adaptiveWidth)
                )
            }
        } else {
            val casBannerSize = extraParameters?.get("cas_banner_size_id") as? Int
            request.setAdSize(
                when (casBannerSize ?: 0) {
                    1 -> AdSize.LEADERBOARD
                    2 -> AdSize.MEDIUM_RECTANGLE
                    else -> AdSize.BANNER
                }
            )
        }
    }

    /**
     * The adapter goes back into the map only if the unit has no adapter yet. If one was created
     * in the meantime, the parked ad is destroyed instead, and any error from destroy is ignored.
     */
    fun keepAdForReuse(unitId: String, adapter: CoreAdapter, ad: MediationAd) {
        if (MediationAdFactory.isDevLogsEnabled()) {
            Log.i(
                "CAS.AI_C",
                "(D) Core adapter keep loaded ad for next request in MAX for $unitId"
            )
        }
        if (adapters.putIfAbsent(unitId, adapter) != null) {
            runCatching { ad.destroy() }
        }
    }

    /**
     * Read through isEnabled by applyWinner to decide whether a losing ad may be parked.
     */
    fun setEnabled(value: Boolean) {
        enabled = value
    }
}
