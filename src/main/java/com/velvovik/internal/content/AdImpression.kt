/*
 * Wraps one loaded mediation ad as the impression record exposed through the content-info
 * interfaces, resolving its source, labels and rounded CPM from the ad and its extras.
 * Construction looks up the controller for the request's CAS id, adds the ad to the shared log
 * with a three-hour expiry, and queues a report carrying load latency and mode. Later callbacks
 * share a bit set in flags, so onShown, updateRevenue and onClicked each do their main work once.
 * updateRevenue may refresh the stored data, patch bidding prices in the controller's mediation
 * table and queue a failure event when revenue drops or is undisclosed.
 */
package com.velvovik.internal.content

import android.util.Log
import com.velvovik.internal.content.nativead.AdRequestBase
import com.velvovik.internal.main.MainAdManager
import com.velvovik.internal.main.MediationController
import com.velvovik.internal.mediation.AdapterAgent
import com.velvovik.internal.mediation.AdapterRegistry
import com.velvovik.internal.services.AdFailureEvent
import com.velvovik.internal.services.AppServices
import com.velvovik.internal.services.TimedAdEntry
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import org.json.JSONArray
import java.util.Locale

internal class AdImpression(
    ad: MediationAd,
    request: AdRequestBase,
    mediationMode: Int
) : AdStatusHandler, AdContentInfo, AdContentInfo2 {


    //AdSource
    override val logTag: String
        get() = format.label
    override val sourceId: Int
        get() = source.id

    override val sourceName: String
        get() = source.name

    override fun getSourceUnitId(): String? = unitId

    override fun getNetworkName(): String {
        return sourceTag
    }

    override fun getVersionInfo(): String {
        return try {
            source.getAdapter(true).getSDKVersion()
        } catch (e: Throwable) {
            ""
        }
    }

    override fun getUnitLabel(): String? {
        return unitLabel
    }

    override fun getAdUnitId(): String? {
        // When applyExtras derived a prefix, it is appended to the source name, so source name
        // "Net" with prefix "AB" gives "NetAB"; otherwise the plain source name is returned.
        return sourcePrefix?.let { source.name + it } ?: source.name
    }

    override fun getCostPerMille(): Double {
        return costPerMille
    }

    override fun getAdType(): AdType {
        // Several format values collapse to Banner, and any value outside 0 to 6 yields
        // AdType.None.
        return when (format.value) {
            0, 5, 6 -> AdType.Banner
            1 -> AdType.Interstitial
            2 -> AdType.Rewarded
            3 -> AdType.AppOpen
            4 -> AdType.Native
            else -> AdType.None
        }
    }

    override fun getFormat(): AdFormat {
        return format
    }

    override fun getIdentifier(): String? {
        return unitId
    }

    override fun getCreativeIdentifier(): String? {
        return creativeId
    }

    override fun getPlacement(): String {
        return placement
    }

    override fun getRevenuePrecision(): Int {
        return revenuePrecision
    }

    override fun getCpm(): Double {
        return cpm
    }

    override fun getRevenue(): Double {
        // cpm is a price per thousand impressions, so a cpm of 2.5 gives a revenue of 0.0025 for
        // this single impression.
        return cpm / 1000.0
    }

    override fun getPriority(): Int {
        return source.networkId
    }

    override fun getImpressionDepth(): Int {
        return AppServices.impressionDepth
    }

    override fun getCreativeId(): String? {
        return creativeId
    }

    override fun getNetwork(): String {
        return (source.tag ?: source.name)
    }

    override fun getRevenueTotal(): Double {
        // The shared total is divided by one million, so a stored 1,500,000 reads as 1.5.
        return AppServices.revenueTotal / 1E6
    }

    override fun getLifetimeRevenue(): Double {
        return getRevenueTotal()
    }

    override fun getPriceAccuracy(): Int {
        // Inverts the precision scale: precision 0 maps to 2, precision 1 maps to 1, and every
        // other value, including negatives, maps to 0.
        return when (revenuePrecision) {
            0 -> 2
            1 -> 1
            else -> 0
        }
    }


    internal val format: AdFormat
    internal var unitId: String? = null
    internal var creativeId: String? = null
    internal var unitLabel: String? = null
    /**
     * Defaults to "cas" and is overwritten by each applyExtras call.
     */
    internal var sourceTag = "cas"

    internal val placement: String
    internal var revenuePrecision: Int = 0
    internal var costPerMille: Double = 0.0
    /**
     * Set only by updateCostPerMille; unlike costPerMille, it includes the depth multiplier and is
     * rounded to three decimals.
     */
    private var cpm: Double = 0.0

    internal val casId: String
    /**
     * Given a default in init and then reassigned by every applyExtras call.
     */
    internal lateinit var source: AdapterRegistry
    private val buildManager: MediationController

    // Bits: 1 - shown, 2 - revenue updated, 8 - clicked
    internal var flags: Int = 0
    /**
     * Reset to null at the start of every applyExtras call and set again only for matching labels.
     */
    private var sourcePrefix: String? = null

    init {
        // Throws IllegalArgumentException when no main adapter exists yet for the CAS id, so an
        // impression can only be built after that adapter is registered.
        buildManager = (MainAdManager.findAdapter(request.casId)
            ?: throw IllegalArgumentException(
                "Required Main ad adapter for CAS Id `${request.casId}` is not created yet"
            )).controller
        format = request.format
        casId = request.casId
        placement = request.placement ?: ""
        // Gives the getters a source before extras are read; applyExtras below always replaces it.
        source = AdapterRegistry.CAS
        sourceTag = "cas"
        revenuePrecision = ad.revenuePrecision
        unitId = ad.unitId
        creativeId = ad.creativeId
        // updateCostPerMille reads buildManager, which is why the controller is resolved first.
        updateCostPerMille(ad)
        applyExtras(ad)

        val adLog = AppServices.adLog
        // The entry expires three hours after creation (3 × 3,600,000 ms), and the entries list is
        // mutated only while holding the log's lock.
        val entry = TimedAdEntry(ad, System.currentTimeMillis() + 3_600_000L * 3)
        synchronized(adLog.lock) {
            adLog.entries.add(entry)
        }

        // Report kind 2 is sent only when the slot has one; latency and load mode are written into
        // its JSON before it is queued.
        val reporter = buildManager.adapterSlot.findReport(2)
        if (reporter != null) {
            reporter.onCreate(this, null)
            val latency = request.getElapsedTime()
            reporter.json.write("latency")
            reporter.json.writeValue(latency)
            // Modes 0 to 3 map to single-letter codes, and any other mode omits the load_mode
            // field entirely.
            val mode: String? = when (mediationMode) {
                0 -> "M"
                1 -> "A"
                2 -> "R"
                3 -> "I"
                else -> null
            }
            if (mode != null) {
                reporter.json.write("load_mode")
                reporter.json.writeText(mode)
            }
            CASHandler.work(reporter)
        }
    }

    /**
     * Without ContentParams extras, the source is looked up by the ad's source id and the tag and
     * label are reset. With extras, the label, tag and source are all taken from them.
     */
    internal fun applyExtras(ad: MediationAd) {
        sourcePrefix = null
        val extras = ad.extras as? ContentParams
        if (extras == null) {
            sourceTag = "cas"
            unitLabel = null
            source = AdapterAgent.getSource(ad.sourceId)
        } else {
            unitLabel = extras.label
            sourceTag = extras.tag
            // For source id 30, a label "ab12" gives the prefix "AB". A label starting with 'x' or
            // with a non-letter, or made only of letters, leaves the prefix null, because it is
            // assigned only at a first non-letter past index 0.
            if (ad.sourceId == 30 && !extras.label.startsWith('x')) {
                // Leading letters of the label become the source name suffix
                for (i in 0 until extras.label.length) {
                    if (!extras.label[i].isLetter()) {
                        if (i != 0) {
                            sourcePrefix =
                                extras.label.substring(0, i).uppercase(Locale.ROOT)
                        }
                        break
                    }
                }
            }
            source = extras.source
        }
    }


    /**
     * A negative input clamps both values to zero. Otherwise costPerMille keeps the raw input and
     * cpm is the input times the depth, rounded to three decimals. For example, 1.23456 with depth
     * 1.5 gives rint(1851.84) / 1000 = 1.852.
     */
    fun updateCostPerMille(ad: MediationAd) {
        costPerMille = ad.costPerMille
        val rintDepth: Double
        if (ad.costPerMille < 0.0) {
            costPerMille = 0.0
            rintDepth = 0.0
        } else {
            val settings = buildManager.costSettings
            // Flag 0x200 enables the cost multiplier
            val depth = if ((settings.flags and 0x200) == 0x200) {
                settings.depth
            } else 1.0f
            rintDepth = Math.rint(ad.costPerMille * depth * 1000.0) / 1000.0
        }
        cpm = rintDepth
    }

    /**
     * Test-and-set: returns true if every bit of flag was already set, otherwise sets them and
     * returns false. With flags at 1 and flag 2, it returns false and leaves flags at 3.
     */
    fun checkAndSetFlag(flag: Int): Boolean {
        if ((flags and flag) == flag) return true
        flags = flags or flag
        return false
    }

    /**
     * Returns true only on the first call. Ad data is re-read only if revenue has not been updated
     * yet (bit 2), so a prior revenue update is not overwritten.
     */
    fun onShown(ad: MediationAd, debugUnit: MediationAdListener): Boolean {
        if (checkAndSetFlag(1)) return false

        if ((flags and 2) != 2) {
            unitId = ad.unitId
            creativeId = ad.creativeId
            revenuePrecision = ad.revenuePrecision
            updateCostPerMille(ad)
            applyExtras(ad)
        }

        val info = "Shown creative ${ad.creativeId} "
        if (debugUnit.isDebugLogEnabled(Log.DEBUG)) {
            debugUnit.debug("${ad.sourceName}: $info", Log.DEBUG)
        }

        // When the source settings enable irld_on_show, revenue is updated at show time, and bit 2
        // keeps a later updateRevenue call from repeating it.
        if (source.settings.getIntParameter("irld_on_show", 0) == 1) {
            updateRevenue(ad, debugUnit)
        }
        return true
    }

    /**
     * @return True if revenue is updated for first time
     */
    fun updateRevenue(ad: MediationAd, debugUnit: MediationAdListener): Boolean {
        // Only the first call proceeds; later calls return false without any side effects.
        if (checkAndSetFlag(2)) return false

        var invalidFlags = 0
        val extras = ad.extras
        if (extras != null) {
            // Post billing notice
            val billingNotice = extras.getParameter("cas_bid_bill")
            if (billingNotice != null) {
                // The notice is removed from the extras before it is posted, so it runs at most
                // once even if these extras are processed again.
                extras.setParameter("cas_bid_bill", null)
                if (debugUnit.isDebugLogEnabled(Log.VERBOSE)) {
                    debugUnit.debug("${ad.sourceName}: Post billing notice", Log.VERBOSE)
                }
                CASHandler.postIO(billingNotice as Runnable)
            }

            // Resolve unknown bidding price
            if (extras.getParameter("cas_bid_unknown") == 1) {
                val price = ad.costPerMille.toFloat()
                val sourceId = ad.sourceId
                val mediation = buildManager.mediation
                for (index in mediation.units.indices) {
                    val unit = mediation.units[index]
                    if (unit.source.id == sourceId && unit.label.endsWith("Bid")) {
                        val prices = mediation.prices[format.value]
                        if (prices != null && index < prices.size) {
                            prices[index] = price
                        } else {
                            AppServices.debug(
                                "Invalid CPM update for $format with index $index",
                                Log.ERROR
                            )
                        }
                    }
                }
            }
        }

        // Post update revenue
        val oldCPM = costPerMille
        val ignoreFreshIrld =
            buildManager.parameters.getParameter("ignore_fresh_irld_sc") as? JSONArray

        // A non-empty ignore_fresh_irld_sc list decides by network id; optInt falls back to -2 for
        // non-integer entries. Without the list, source id 30 keeps its old revenue unless its
        // network id is 61.
        val keepOldRevenue = if (ignoreFreshIrld != null && ignoreFreshIrld.length() > 0) {
            (0 until ignoreFreshIrld.length()).any {
                source.networkId == ignoreFreshIrld.optInt(it, -2)
            }
        } else {
            source.id == 30 && source.networkId != 61
        }

        if (keepOldRevenue) {
            // Keeping old revenue pushes the stored CPM and precision back into the ad instead of
            // reading them from it.
            ad.costPerMille = costPerMille
            ad.revenuePrecision = revenuePrecision
        } else {
            val newCPM = ad.costPerMille
            if (newCPM > 0.0) {
                // Flags a drop of more than 20% of the previous raw CPM. For example, old 2.0 and
                // new 1.5 differ by 0.5 > 0.4, giving flag 32, while new 1.7 differs by only 0.3
                // and passes.
                if ((oldCPM - newCPM) > (oldCPM * 0.2)) { // More 20%
                    if (debugUnit.isDebugLogEnabled(Log.DEBUG)) {
                        debugUnit.debug("${ad.sourceName}: Revenue fell more than 20%", Log.DEBUG)
                    }
                    invalidFlags = 32
                }
            } else if (ad.revenuePrecision == 0) {
                if (debugUnit.isDebugLogEnabled(Log.WARN)) {
                    debugUnit.debug("${ad.sourceName}: Revenue undisclosed", Log.WARN)
                }
                invalidFlags = 64
            }
            unitId = ad.unitId
            creativeId = ad.creativeId
            revenuePrecision = ad.revenuePrecision
            updateCostPerMille(ad)
            applyExtras(ad)
        }
        // Receives the CPM from before this update in both branches, so the log can compare the
        // old and new values.
        buildManager.updateImpressionsLog(this, oldCPM)

        if (invalidFlags != 0) {
            val failEvent = AdFailureEvent(
                flags = invalidFlags,
                casId = casId,
                format = format,
                criteria = source.networkId,
                unitId = unitLabel
            )
            CASHandler.work(failEvent)
        }
        AppServices.adLog.add(ad)
        return true
    }

    /**
     * The click is logged every time, but report kind 4 is sent only for the first click because
     * of bit 8.
     */
    internal fun onClicked(ad: MediationAd, debugUnit: MediationAdListener) {
        if (debugUnit.isDebugLogEnabled(Log.DEBUG)) {
            debugUnit.debug("${ad.sourceName}: Click", Log.DEBUG)
        }
        if (checkAndSetFlag(8)) return
        val reporter = buildManager.adapterSlot.findReport(4)
        if (reporter != null) {
            reporter.onCreate(this, null)
            CASHandler.work(reporter)
        }
    }
}
