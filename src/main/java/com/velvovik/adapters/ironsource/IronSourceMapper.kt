package com.velvovik.adapters.ironsource

import android.util.Log

import com.velvovik.adapters.ironsource.core.AdapterRegistry
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBase
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.ironsource.mediationsdk.logger.IronSourceError
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayInitError
import com.unity3d.mediation.impression.LevelPlayImpressionData

import java.util.Locale

object IronSourceMapper {

    fun IronSourceError.toAdError(): AdError =
        toAdError(errorCode, errorMessage)

    fun LevelPlayAdError.toAdError(): AdError =
        toAdError(errorCode, errorMessage)

    fun LevelPlayInitError.toAdError(): AdError =
        toAdError(errorCode, errorMessage)

    /**
     * Maps an IronSource / LevelPlay [code] to a CAS [AdError].
     * Unrecognized codes keep the [message] with the IronSource code appended.
     */
    private fun toAdError(code: Int, message: String): AdError {
        // Several source codes collapse into the same CAS error. Only codes not listed here reach
        // the fallback that keeps the IronSource code in the message.
        return when (code) {
            501, 502, 505, 506, 527, 615, 616 -> AdError(10, message)
            2, 624, 626, 715, 1018, 1019, 1020, 1021, 1029, 1031, 1063 -> AdError(10, message)

            526 -> AdError.REACHED_CAP
            520 -> AdError.NO_CONNECTION
            509, 606, 621, 1024, 1035, 1058, 1158 -> AdError.NO_FILL
            // No message is passed here, so the SDK text for these codes is not kept.
            1022, 1036 -> AdError(12)

            // Code 508 is split by its message text, so a reworded SDK message moves it from the
            // first mapping to the second.
            508 -> if (message.contains("response does not contain")) {
                AdError(10, message)
            } else {
                AdError(7, message)
            }
            510 -> AdError(3, message)
            600, 601, 602, 603, 607, 612, 1010 -> AdError(7, message)
            // This branch drops the SDK message and uses a fixed text.
            604 -> AdError(0, "Frequency capped")
            608, 609, 1032, 1033, 1052, 1055 -> AdError(8, message)
            1023, 1051, 1054, 1057, 1064, 1065, 1066, 1067, 1068, 1069 -> AdError(1, message)

            else -> AdError(0, "$message; IS Code: $code")
        }
    }

    /**
     * Applies the already loaded [information] ad when the network of [adInfo] is handled
     * by the registry, otherwise fills network/source/revenue info from [LevelPlayAdInfo].
     */
    fun MediationAdBase.applyAdInfo(adInfo: LevelPlayAdInfo, information: MediationAd?) {
        val adNetwork = adInfo.adNetwork
        // The registry's loaded ad is used only when one exists and the registry claims the
        // network. Otherwise the LevelPlay fields apply.
        if (information != null && AdapterRegistry.instance.isCasAdNetwork(adNetwork)) {
            this.information = information
        } else {
            applyAdInfoWithNetwork(adInfo, adNetwork, null)
        }
    }

    /**
     * Applies network/source/revenue info from [LevelPlayAdInfo], using [debug] instead of
     * the generic "Lost" string in the extras when the source resolves to 14 (IronSource).
     */
    fun MediationAdBase.applyAdInfoWithNetwork(adInfo: LevelPlayAdInfo, adNetwork: String?, debug: String?) {
        unitId = adInfo.instanceId
        val source = resolveSourceId(adNetwork)
        sourceId = source
        creativeId = adInfo.creativeId
        // LevelPlay reports revenue per single impression. Multiplying by 1000 gives CPM, so a
        // revenue of 0.0025 becomes a costPerMille of 2.5.
        costPerMille = adInfo.revenue * 1_000.0
        revenuePrecision = parseBidType(adInfo.precision)
        // The debug text is used only for source 14. Every other source, or a null debug, reports
        // "Lost".
        val auctionError = if (source == 14)
            debug ?: "Lost" else "Lost"
        extras = MediationAdFactory.buildExtras(source, auctionError, "is")
    }

    /**
     * Applies impression info from [LevelPlayImpressionData] and notifies the listener.
     *
     * When the network is handled by the registry the loaded [information] ad is applied,
     * otherwise the impression payload's own `adNetwork` / `revenue` fields are used.
     */
    fun MediationAdBase.reportImpression(data: LevelPlayImpressionData, information: MediationAd?) {
        val adNetwork = data.adNetwork
        // This uses the same rule as applyAdInfo, so impression data and ad-info updates agree on
        // which source wins.
        if (information != null && AdapterRegistry.instance.isCasAdNetwork(adNetwork)) {
            this.information = information
        } else {
            sourceId = resolveSourceId(adNetwork)
            // Null impression fields leave the values already set from ad info unchanged.
            data.creativeId?.let { creativeId = it }
            data.instanceId?.let { unitId = it }
            // Precision is updated only together with revenue. Without revenue, both keep their
            // earlier values.
            data.revenue?.let {
                costPerMille = it * 1_000.0
                revenuePrecision = parseBidType(data.precision)
            }
        }

        // The listener is notified on both branches, even when no field changed.
        listener?.onAdImpression(this)
    }

    fun MediationAd.resolveSourceId(network: String?): Int {
        // A missing network name is attributed to IronSource (14).
        if (network == null) return 14
        // Locale.ENGLISH keeps the lowercase mapping stable on devices with locale-specific case
        // rules.
        val name = network.lowercase(Locale.ENGLISH)
        val sourceId: Int
        when (name) {
            "admob" -> sourceId = 0
            "vungle" -> sourceId = 1
            "unityads" -> sourceId = 4
            "chartboost" -> sourceId = 3
            "superawesome" -> sourceId = 6
            "facebook" -> sourceId = 9
            "inmobi" -> sourceId = 10
            "fyber" -> sourceId = 11
            "ironsource", "ironsourceads" -> sourceId = 14
            "yandex", "yandexads" -> sourceId = 15
            "hyprmx" -> sourceId = 16
            "smaato" -> sourceId = 18
            "bigo" -> sourceId = 19
            "ogury" -> sourceId = 20
            "mintegral" -> sourceId = 23
            "pangle" -> sourceId = 24
            "verve" -> sourceId = 29
            "moloco" -> sourceId = 76
            else -> {
                sourceId = AdNetwork.getAdapterId(network)
                // Falls back to IronSource when the receiver's current source id is 32
                if (sourceId == 32) {
                    Log.w("CAS.AI", "IronSource failed to map source id for: $network")
                    return 14
                }
            }
        }
        return sourceId
    }

    /**
     * Matching is exact and case-sensitive. Null or any other text maps to 0.
     */
    fun parseBidType(precision: String?): Int = when (precision) {
        "BID" -> 1
        "RATE" -> 2
        "CPM" -> 3
        else -> 0
    }
}
