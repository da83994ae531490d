/*
 * Turns a slot's configured sources and its per-source CPM array into an AdLoadController that
 * runs a bidding stage and a waterfall stage. buildAdUnitGroup first creates one request per
 * positive CPM through createAdUnit and sorts them highest floor first. It then moves units whose
 * adapters accept bidding into BiddingUnitSource entries, or hands a source over to another
 * mediation, and sets each moved unit's slot to null. The remaining units become MediationAdEntry
 * waterfall entries, optionally followed by Endless and LastPage fallbacks. Priority levels are
 * computed last, and the WaterfallController, BiddingController and AdLoadController are wired to
 * each other.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.StringUtils
import com.velvovik.internal.bidding.BidResult
import com.velvovik.internal.bidding.BidSourceFactory
import com.velvovik.internal.bidding.BiddingController
import com.velvovik.internal.bidding.BiddingUnitSource
import com.velvovik.internal.content.AdRequest2
import com.velvovik.internal.content.banner.BannerAdRequest2
import com.velvovik.internal.content.nativead.AdRequestBase
import com.velvovik.internal.content.screen.ScreenAdRequest
import com.velvovik.internal.main.AdapterSlot
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.debug
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdSize
import java.util.Locale

internal abstract class AdUnitFactory {

    companion object {
        @JvmStatic
        fun compareByPrice(first: AdRequest2?, second: AdRequest2?): Int {
            return if (first == null || second == null) 0
            else second.floor.compareTo(first.floor)
        }

        @JvmStatic
        fun createAdUnit(format: AdFormat, sourceInfo: MediationSourceInfo, cpm: Double, casId: String): AdRequestBase {
            // Adview formats and NATIVE share the banner request type, and every other format gets
            // a screen request.
            val unit = if (format.isAdView || format == AdFormat.NATIVE) {
                BannerAdRequest2(format, casId)
            } else {
                ScreenAdRequest(format, casId)
            }
            unit.floor = cpm
            // Source info and adapter are assigned only when getAdapter(true) gives something
            // other than AdapterStatus.NONE. buildAdUnitGroup later skips any unit whose unit or
            // adapter is null.
            val adapter = sourceInfo.source.getAdapter(true)
            if (adapter !== AdapterStatus.NONE) {
                unit.unit = sourceInfo
                unit.adapter = adapter
            }
            return unit
        }

        @JvmStatic
        fun buildAdUnitGroup(
            format: AdFormat,
            casId: String,
            remoteData: AdapterSlot,
            cpm: FloatArray?
        ): AdLoadController? {
            val sources = remoteData.sources

            // Entries are nullable because a unit's slot is set to null once it moves to bidding
            // or migration. This keeps indices aligned inside forEachIndexed.
            val zeroUnits = ArrayList<AdRequest2?>(sources.size / 2)
            // CPM index i pairs with sources[i]. A null array, prices of zero or below, indices
            // past the end of sources, and labels starting with "Core" all produce no unit.
            cpm?.withIndex()
                ?.filter { it.value > 0f }
                ?.forEach { (index, value) ->
                    if (index < sources.size) {
                        val source = sources[index]
                        if (!source.label.startsWith("Core")) {
                            zeroUnits.add(createAdUnit(format, source, value.toDouble(), casId))
                        }
                    }
                }
            // An empty list ends the build with null unless AppServices.isEmptyAllowed() allows
            // it. A single unit needs no sort.
            if (zeroUnits.size > 1) {
                zeroUnits.sortWith(::compareByPrice)
            } else if (zeroUnits.isEmpty()) {
                if (!AppServices.isEmptyAllowed()) {
                    return null
                }
            }

            val bidSourceList = ArrayList<BidResult>()
            val bidFormat = format.bit
            // For example, a format bit of 1 gives a bidNativeFormat of 9.
            val bidNativeFormat = bidFormat or 8
            // Only format values 0 and 5 pass an AdSize to initBidding; every other format passes
            // null.
            val bannerAdSize = when (format.value) {
                0 -> AdSize.BANNER
                5 -> AdSize.MEDIUM_RECTANGLE
                else -> null
            }
            zeroUnits.forEachIndexed { index, unit ->
                if (unit != null) {
                    val sourceInfo = unit.unit ?: return@forEachIndexed
                    val adapter = unit.adapter ?: return@forEachIndexed
                    // A unit goes on toward bidding only if supportBidding() contains this
                    // format's bit, or the banner bit when the format is MEDIUM_RECTANGLE.
                    val supportFormat = adapter.supportBidding()
                    if (!supportFormat.hasFlag(bidFormat)) {
                        // Medium rectangle may also use banner bidding
                        if (format != AdFormat.MEDIUM_RECTANGLE
                            || !supportFormat.hasFlag(AdFormat.BANNER.bit)
                        ) {
                            return@forEachIndexed
                        }
                    }
                    // When the "mediation" parameter maps to a registry entry other than the
                    // unit's own source, the unit leaves both bidding and the waterfall. Migration
                    // and connection are each attempted, and the format is switched off in the
                    // adapter config.
                    val migrateMediation = sourceInfo.getParameter("mediation")?.toString()
                    val targetAdapter = if (migrateMediation.isNullOrEmpty()) null
                    else when (migrateMediation.lowercase(Locale.ROOT)) {
                        "is" -> AdapterRegistry.IRONSOURCE
                        "max" -> AdapterRegistry.APPLOVIN_MAX
                        "gad", "admob" -> AdapterRegistry.ADMOB
                        else -> null
                    }
                    if (targetAdapter != null && targetAdapter != sourceInfo.source) {
                        if (AppServices.isDebugEnabled) {
                            adapter.debug("(D) ${format.label} > Migrate to '$migrateMediation' mediation", Log.VERBOSE)
                        }
                        val migrateError = "${format.label} > Migrate failed"
                        // AssertionError is rethrown, but any other Throwable is only logged with
                        // its stack trace, so a failed migration still goes on to the connect
                        // attempt.
                        try {
                            adapter.migrateToMediation(targetAdapter.id)
                        } catch (e: AssertionError) {
                            throw e
                        } catch (e: Throwable) {
                            adapter.debug(
                                StringUtils.builderWith(migrateError, ' ')
                                    .append(Log.getStackTraceString(e)).toString(),
                                Log.ERROR
                            )
                        }
                        val connectError = "${format.label} > Connect failed"
                        try {
                            targetAdapter.getAdapter(true).connectToOwnMediation(sourceInfo)
                        } catch (e: AssertionError) {
                            throw e
                        } catch (e: Throwable) {
                            adapter.debug(
                                StringUtils.builderWith(connectError, ' ')
                                    .append(Log.getStackTraceString(e)).toString(),
                                Log.ERROR
                            )
                        }
                        adapter.config.setFormatState(format, false)
                        // The slot is cleared whether or not migration and connection succeeded.
                        zeroUnits[index] = null
                        return@forEachIndexed
                    }
                    // Without flag 0x400 in supportBidding the unit stays in the waterfall.
                    if (!supportFormat.hasFlag(0x400)) {
                        return@forEachIndexed
                    }

                    val label = format.label
                    try {
                        val bidder: BidResult? = if (adapter is MediationAdapter) {
                            // For bidFormat 1 with flag 0x200, an extra native bid request comes
                            // first. If it succeeds, NATIVE is disabled and the slot is cleared,
                            // and the regular request below still runs for the same unit.
                            if (bidFormat == 1
                                && supportFormat.hasFlag(0x200)
                            ) {
                                val request = adapter.initBidding(
                                    bidNativeFormat,
                                    sourceInfo,
                                    null
                                )
                                if (request != null) {
                                    val bidSource = BiddingUnitSource(request, unit)
                                    bidSource.request.format = AdFormat.NATIVE
                                    bidSourceList.add(bidSource)
                                    adapter.config.setFormatState(AdFormat.NATIVE, false)
                                    zeroUnits[index] = null
                                }
                            }
                            adapter.initBidding(bidFormat, sourceInfo, bannerAdSize)?.let {
                                BiddingUnitSource(it, unit)
                            }
                        } else {
                            // Adapters that are not MediationAdapter get their bid request from
                            // BidSourceFactory, which uses the slot data.
                            BidSourceFactory.selectBidRequest(unit, sourceInfo, adapter, remoteData)
                        }
                        // A bidder takes the unit out of the waterfall and turns the format off in
                        // the adapter config.
                        if (bidder != null) {
                            bidSourceList.add(bidder)
                            adapter.config.setFormatState(format, false)
                            zeroUnits[index] = null
                        }
                    } catch (e: AssertionError) {
                        throw e
                    } catch (e: Throwable) {
                        adapter.debug(
                            StringUtils.builderWith(label, ' ')
                                .append(Log.getStackTraceString(e)).toString(),
                            Log.ERROR
                        )
                    }
                }
            }

            // A nonzero endlessEnabled enables the Endless fallback and also the LastPage
            // fallback. The Endless fallback is dropped as soon as a waterfall source with id 13
            // is seen.
            val skipByes = remoteData.endlessEnabled != 0
            var useEndless = skipByes

            val units = ArrayList<MediationAdEntry>()
            for (zeroUnit in zeroUnits) {
                if (zeroUnit != null) {
                    val sourceInfo = zeroUnit.unit ?: continue
                    val adapter = zeroUnit.adapter ?: continue
                    val adapterConfig = adapter.config

                    // Units whose adapter config already carries this format bit for the same
                    // source id are left out of the waterfall.
                    if (adapterConfig.formatMask.hasFlag(format.bit)
                        && adapterConfig.adapterId == sourceInfo.source.id
                    ) {
                        continue
                    }
                    if (useEndless
                        && sourceInfo.source.id == 13
                    ) {
                        useEndless = false
                    }
                    units.add(MediationAdEntry(sourceInfo, zeroUnit))
                }
            }
            // Endless is appended after the sorted units with a floor of -1.0, and only when the
            // PAGES adapter is available.
            if (skipByes && useEndless && AdapterRegistry.PAGES.getAdapter(false) != AdapterStatus.NONE
            ) {
                val sourceInfo = MediationSourceInfo(
                    AdapterRegistry.ENDLESS,
                    "Endless",
                    12
                )
                val zeroUnit = createAdUnit(format, sourceInfo, -1.0, casId)
                zeroUnit.unitId = sourceInfo.label
                units.add(MediationAdEntry(sourceInfo, zeroUnit))
            }
            // LastPage always goes last. When zeroUnits was empty and empty groups are allowed, it
            // can be the only waterfall entry.
            if (
                (skipByes || AppServices.isEmptyAllowed())
                && AdapterRegistry.PAGES.getAdapter(false) != AdapterStatus.NONE
            ) {
                val sourceInfo = MediationSourceInfo(
                    AdapterRegistry.PAGES,
                    "",
                    14
                )
                val zeroUnit = createAdUnit(format, sourceInfo, -1.0, casId)
                zeroUnit.unitId = "LastPage"
                units.add(MediationAdEntry(sourceInfo, zeroUnit))
            }


            var bidPriority = 0
            var sortPriority = 0
            // Priority levels are used only for non-rewarded formats with at least 10 waterfall units
            if (
                format != AdFormat.REWARDED
                && units.size >= 10
                && !remoteData.formatFlags[format.value].hasFlag(1)
            ) {
                // bidPriority becomes the highest lvl among bids, and sortPriority the highest lvl
                // across bids and waterfall entries. For example, bids at lvl 2 and entries up to
                // lvl 3 give 2 and 3. Otherwise both stay 0.
                for (bid in bidSourceList) {
                    if (bid.sourceInfo.lvl > bidPriority) {
                        bidPriority = bid.sourceInfo.lvl
                    }
                }
                sortPriority = bidPriority
                for (entry in units) {
                    if (entry.sourceInfo.lvl > sortPriority) {
                        sortPriority = entry.sourceInfo.lvl
                    }
                }
            }
            // Flag 2 of the format's flags goes to the WaterfallController, and flag 8 selects
            // sequential loading in AdLoadController.
            val loaderResult = WaterfallController(units.toTypedArray(),
                remoteData.formatFlags[format.value].hasFlag(2))
            val bidLoader = BiddingController(bidSourceList.toTypedArray(), bidPriority)
            val adLoader = AdLoadController(format, bidLoader, loaderResult, sortPriority,
                sequential = remoteData.formatFlags[format.value].hasFlag(8))
            // Both controllers point back to adLoader: the waterfall as its listener and the bid
            // controller as its loader.
            loaderResult.listener = adLoader
            bidLoader.loader = adLoader

            if (bidSourceList.isNotEmpty())
                bidLoader.debug("Init ${bidSourceList.size} ad units", Log.DEBUG)
            loaderResult.debug("Init ${units.size} ad units", Log.DEBUG)
            return adLoader
        }
    }
}
