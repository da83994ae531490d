/*
 * Builds the JSON body of a bid request for banner, native, app-open, interstitial and rewarded
 * formats with org.json's JSONStringer, filling it from the shared AppServices device, privacy and
 * consent state and from CAS targeting options. createBody starts the root object and leaves it
 * open. The create/append methods each write one section into the same stringer and return it, so
 * their calls can be chained. Several of them open an object or array that a later call must
 * close, so the caller has to keep them in order. fetchBid picks where a bid comes from, and the
 * onSuccess overloads send results to onAdLoaded.
 */
package com.velvovik.internal.bidding

import android.os.Build
import android.util.Log
import com.velvovik.internal.content.banner.BannerAdRequest2
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.BidTargeting
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationRtbAdapter
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.debug
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import org.json.JSONStringer
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Calendar
import java.util.Locale
import kotlin.math.floor

/**
 * Uses one request object as the bid source for banner, app-open, interstitial and rewarded loads,
 * so the same auction id and floor serve every format.
 */
internal class BidRequestImpl(
    format: AdFormat,
    casId: String
) : BannerAdRequest2(format, casId), BidRequest,
    MediationAppOpenAdRequest, MediationInterstitialAdRequest, MediationRewardedAdRequest {

    /**
     * When set, fetchBid returns this unit directly instead of asking the adapter for a bid.
     */
    @JvmField
    var biddingUnit: BiddingUnit? = null

    /**
     * Written as both the root "id" in createBody and the impression "id" in createImp, so the two
     * always match; it stays empty until assigned.
     */
    @JvmField
    var auctionId = ""

    override fun getAuctionId(): String {
        return auctionId
    }

    /**
     * Maps the requested height to one of three fixed sizes, checked from largest to smallest. A
     * height of 250 or more gives 300x250, 90 to 249 gives 728x90, and anything lower gives
     * 320x50. For example, a height of 100 is written as w=728, h=90.
     */
    override fun appendBanner(content: JSONStringer): JSONStringer {
        adSize.apply {
            when {
                height > 249 -> {
                    content.key("w").value(300L)
                    content.key("h").value(250L)
                }
                height > 89 -> {
                    content.key("w").value(728L)
                    content.key("h").value(90L)
                }
                else -> {
                    content.key("w").value(320L)
                    content.key("h").value(50L)
                }
            }
        }
        return content
    }

    /**
     * Builds the native request as a separate JSON document and stores its text as the string
     * value of "request", so it is nested as escaped JSON rather than as an object. An outer "ver"
     * is added next to it. Assets 1 to 10 are all marked required 0.
     */
    @Suppress("DEPRECATION")
    override fun appendNativeAd(hasVideo: Boolean, source: JSONStringer): JSONStringer {
        source.key("request").value(
            JSONStringer().`object`().key("native").`object`()
                .key("ver").value("1.2")
                .key("context").value(2)
                .key("contextsubtype").value(20)
                .key("plcmttype").value(11)
                .key("plcmtcnt").value(1)
                .key("aurlsupport").value(0)
                .key("privacy").value(1)
                .key("eventtrackers").array()
                .`object`()
                .key("event").value(1)
                .key("methods").array().value(1).value(2).endArray()
                .endObject()
                .`object`()
                .key("event").value(2)
                .key("methods").array().value(1).endArray()
                .endObject()
                .endArray()
                .key("assets").array()
                .`object`()
                .key("id").value(1).key("required").value(0)
                .key("title").`object`()
                .key("len").value(140)
                .endObject()
                .endObject()
                .`object`()
                .key("id").value(2).key("required").value(0)
                .key("img").`object`()
                .key("type").value(1).key("hmin").value(50)
                .key("wmin").value(50).endObject()
                .endObject()
                .`object`()
                .key("id").value(3).key("required").value(0)
                .key("img").`object`()
                .key("type").value(3).key("hmin").value(627)
                .key("wmin").value(1115).endObject()
                .endObject()
                .`object`()
                .key("id").value(4).key("required").value(0)
                .key("data").`object`()
                .key("type").value(1).key("len").value(25)
                .endObject().endObject()
                .`object`()
                .key("id").value(5).key("required").value(0)
                .key("data").`object`()
                .key("type").value(2).key("len").value(140)
                .endObject().endObject()
                .`object`()
                .key("id").value(6).key("required").value(0)
                .key("data").`object`()
                .key("type").value(3)
                .endObject().endObject()
                .`object`()
                .key("id").value(7).key("required").value(0)
                .key("data").`object`()
                .key("type").value(4)
                .endObject().endObject()
                .`object`()
                .key("id").value(8).key("required").value(0)
                .key("data").`object`()
                .key("type").value(6)
                .endObject().endObject()
                .`object`()
                .key("id").value(9).key("required").value(0)
                .key("data").`object`()
                .key("type").value(11).key("len").value(25)
                .endObject().endObject()
                .`object`()
                .key("id").value(10).key("required").value(0)
                .key("data").`object`()
                .key("type").value(12).key("len").value(25)
                .endObject().endObject()
                .apply {
                    // The video asset (id 11) is added inside apply so the chain stays on the same
                    // open assets array; without hasVideo the array ends after asset 10.
                    if (hasVideo) {
                        `object`()
                            .key("id").value(11).key("required").value(0)
                            .key("video").`object`()
                            .key("mimes").array().value("video/mp4").endArray()
                            .key("minduration").value(5).key("maxduration").value(60)
                            .key("protocols").array().value(2).value(3).value(5).value(6).endArray()
                            .endObject().endObject()
                    }
                }
                .endArray().endObject()
                .endObject().toString()
        ).key("ver").value("1.2")
        return source
    }

    override fun appendScreenSize(source: JSONStringer): JSONStringer {
        // Uses raw pixel dimensions of the current display, which can change with orientation
        // between requests.
        val displaySize = context.resources.displayMetrics
        source.key("w").value(displaySize.widthPixels)
            .key("h").value(displaySize.heightPixels)
        return source
    }

    /**
     * Converts pixels to dp by dividing by density and truncating with toInt. For example, 1080 px
     * at density 2.625 gives 411.4, which is written as 411.
     */
    override fun appendScreenSizeDP(source: JSONStringer): JSONStringer {
        val displaySize = context.resources.displayMetrics
        source.key("w").value((displaySize.widthPixels / displaySize.density).toInt())
            .key("h").value((displaySize.heightPixels / displaySize.density).toInt())
        return source
    }

    /**
     * Opens the "app" object and never closes it, so the caller must end it after adding any more
     * fields. An empty id or publisherId leaves that field out rather than writing an empty
     * string.
     */
    override fun createApp(id: String, publisherId: String, source: JSONStringer): JSONStringer {
        source.key("app").`object`()
        if (id.isNotEmpty()) {
            source.key("id").value(id)
        }
        if (publisherId.isNotEmpty()) {
            source.key("publisher").`object`()
                .key("id").value(publisherId)
                .endObject()
        }
        source.key("bundle").value(context.applicationContext.packageName)
        // Store URL, name and version are each optional and skipped when null; "privacypolicy" is
        // always written as 1.
        AppServices.deviceInfo.let {
            val storeURL = it.storeUrl
            if (storeURL != null)
                source.key("storeurl").value(storeURL)
            source.key("privacypolicy").value(1)

            val appName = it.appName
            if (appName != null)
                source.key("name").value(appName)
            val appVersion = it.appVersion
            if (appVersion != null)
                source.key("ver").value(appVersion)
        }

        // Keywords are joined with joinToString's default ", " separator into one string.
        val keywords = CAS.targetingOptions.keywords
        if (keywords != null) {
            source.key("keywords").value(keywords.joinToString())
        }
        return source
    }

    /**
     * Returns the stringer with the root object still open, so imp, app and user sections can be
     * appended before the caller closes it. A version of zero or less leaves "at" out.
     */
    override fun createBody(version: Int): JSONStringer {
        val json = JSONStringer().`object`()
            .key("id").value(auctionId)
        if (version > 0) {
            json.key("at").value(version)
        }
        // Opens the "device" object, which stays open until the endObject before "regs".
        json.key("device").`object`()
            .key("geo").`object`().apply {
                val location = CAS.targetingOptions.location
                // When a location is set, the coordinates are written as a side effect of this
                // condition, the chain's result is not null, and the country branch is skipped.
                // With no location, the ISO3 country code is written instead if known. If neither
                // exists, geo is an empty object.
                if (location == null || key("lat").value(location.latitude)
                        .key("lon").value(location.longitude)
                        .key("accuracy").value(location.accuracy)
                        .key("type").value(1L) == null
                ) {
                    AppServices.deviceInfo.getCountryIso3()?.let {
                        key("country").value(it)
                            .key("type").value(2L)
                    }
                }
            }
            .endObject()
            .key("ua").value(AppServices.deviceInfo.userAgent)
            .key("dnt").value(0L)
            .key("lmt").value(AppServices.deviceInfo.lmt)

        // ip, ipv6 and ifa are each omitted when null; the make, model, OS and language fields are
        // always written.
        AppServices.deviceInfo.let {
            val ip = it.ip
            if (ip != null)
                json.key("ip").value(ip)
            val ipV6 = it.ipv6
            if (ipV6 != null)
                json.key("ipv6").value(ipV6)
            val ifa = it.advertisingId
            if (ifa != null)
                json.key("ifa").value(ifa)
            json.key("devicetype").value(it.deviceType)
                .key("make").value(Build.MANUFACTURER)
                .key("model").value(Build.MODEL)
                .key("os").value("Android")
                .key("osv").value(Build.VERSION.RELEASE)
                .key("language").value(Locale.getDefault().language)
                .key("carrier").value(it.carrier)
        }
        json.key("connectiontype").value(AppServices.connectivity.connectionType())

        // The hashed device id is only sent when trackingState differs from 1.
        AppServices.privacySettings.let {
            if (it.trackingState != 1) {
                AppServices.deviceInfo.dpidMd5?.let { dpidmd5 ->
                    json.key("dpidmd5").value(dpidmd5)
                }
            }
        }

        context.resources.displayMetrics.let { size ->
            json.key("w").value(size.widthPixels)
                .key("h").value(size.heightPixels)
                .key("pxratio").value(size.density)
                .key("ppi").value(size.densityDpi)
        }

        // The device "ext" object holds only "ifv" from the app set id and is written even when
        // empty.
        json.key("ext").`object`()
        AppServices.deviceInfo.appSetId?.let {
            json.key("ifv").value(it)
        }
        json.endObject()

        // Closes "device". COPPA is three-state here: null omits the key, while true or false
        // becomes 1 or 0. GDPR is always written, and us_privacy only when it applies.
        json.endObject()
            .key("regs").`object`().apply {
                AppServices.privacySettings.let {
                    val coppa = it.isAppliesCOPPA()
                    if (coppa != null) {
                        key("coppa").value(if (coppa) 1L else 0L)
                    }
                    key("gdpr").value(if (it.isAppliesGDPR()) 1L else 0L)
                    if (it.isAppliesUSPrivacy()) {
                        key("us_privacy").value(it.getUSPrivacyString())
                    }
                }

                key("ext").`object`()

                // The regs ext "consent" flag is only written under the "gdpr" regulation and only
                // when hasConsent returns a non-null answer.
                if (AppServices.privacySettings.regulation == "gdpr") {
                    AppServices.privacySettings.hasConsent(33).let {
                        if (it != null)
                            key("consent").value(if (it) "1" else "0")
                    }
                }
                AppServices.consent.tcString?.let {
                    key("tcf_consent_string").value(it)
                }

                endObject()
            }.endObject()
            .key("cur").array().value("USD").endArray()

            .key("tmax").value(4000L)
        // Test mode adds "test": 1 to the root; otherwise the key is absent.
        if (AppServices.isTestMode()) {
            json.key("test").value(1L)
        }
        // Each block list is written only when non-null; an empty list still produces an empty
        // array.
        AppServices.deviceInfo.blockedCategories?.let { bcat ->
            json.key("bcat").array().apply {
                for (cat in bcat) value(cat)
                endArray()
            }
        }
        AppServices.deviceInfo.blockedAdvertisers?.let { badv ->
            json.key("badv").array().apply {
                for (domain in badv) value(domain)
                endArray()
            }
        }
        AppServices.deviceInfo.blockedApps?.let { bapp ->
            json.key("bapp").array().apply {
                for (packageId in bapp) value(packageId)
                endArray()
            }
        }
        return json
    }

    /**
     * Opens the "imp" array and its single object and leaves both open for format-specific fields;
     * endImp must close them before other root keys follow.
     */
    override fun createImp(placementId: String, displayManager: String?, displayManagerVersion: String?, source: JSONStringer): JSONStringer {
        source.key("imp").array().`object`()
            .key("id").value(auctionId)
            .key("tagid").value(placementId)
        if (displayManager != null) {
            source.key("displaymanager").value(displayManager)
        }
        if (displayManagerVersion != null) {
            source.key("displaymanagerver").value(displayManagerVersion)
        }
        // For example, a floor of 1.239 becomes 123.9, is floored to 123 and is written as 1.23.
        source.key("bidfloor").value(floor(bidFloor * 100.0) / 100.0) // Round down to 2 decimal places
            .key("bidfloorcur").value("USD")
            .key("secure").value(AppServices.deviceInfo.secure)
        return source
    }

    /**
     * Opens the "user" object. The id is the first non-null of the targeting user id, advertising
     * id, app set id and hashed device id, and it is only written when trackingState differs from
     * 1.
     */
    override fun createUser(source: JSONStringer, vararg ext: Pair<String, Any?>): JSONStringer {
        source.key("user").`object`()
        AppServices.privacySettings.let {
            if (it.trackingState != 1) {
                source.key("id").value(
                    CAS.targetingOptions.userID
                        ?: AppServices.deviceInfo.advertisingId
                        ?: AppServices.deviceInfo.appSetId
                        ?: AppServices.deviceInfo.dpidMd5
                )
            }
        }
        CAS.targetingOptions.let {
            // Gender 1 maps to "M" and 2 to "F"; any other value omits the key.
            if (it.gender == 1) {
                source.key("gender").value("M")
            } else if (it.gender == 2) {
                source.key("gender").value("F")
            }
            // Year of birth is the current calendar year minus age, so an age of 30 gives this
            // year minus 30. An AssertionError is rethrown, while any other failure is only logged
            // through debug and yob is left out.
            if (it.age > 0) {
                try {
                    source.key("yob").value(Calendar.getInstance().get(Calendar.YEAR) - it.age)
                } catch (e: AssertionError) {
                    throw e
                } catch (e: Throwable) {
                    debug("Calculate User year of birth failed ${Log.getStackTraceString(e)}", 6)
                }
            }
        }

        source.key("ext").`object`()

        if (AppServices.privacySettings.regulation == "gdpr") {
            AppServices.privacySettings.hasConsent(33).let {
                if (it != null)
                    source.key("consent").value(if (it) "1" else "0")
            }
        }
        // Extra pairs are written into user ext after "consent", in argument order, with each
        // value passed to JSONStringer as given.
        for ((k, v) in ext) {
            source.key(k).value(v)
        }
        // Only the ext object is closed; the user object stays open for the caller
        source.endObject()
        return source
    }

    /**
     * Closes the impression object and the "imp" array opened by createImp; calling it without
     * that earlier call leaves the stringer nesting unbalanced.
     */
    override fun endImp(source: JSONStringer): JSONStringer {
        source.endObject().endArray()
        return source
    }

    override fun getTargeting(): BidTargeting {
        return AppServices.targeting
    }

    /**
     * Both success overloads pass null as the second argument to onAdLoaded.
     */
    override fun onSuccess(ad: MediationScreenAd) {
        onAdLoaded(ad, null)
    }

    override fun onSuccess(bid: MediationAdBid) {
        onAdLoaded(bid, null)
    }

    /**
     * Checks bid sources in a fixed order. An existing loader defers to the parent, and a preset
     * biddingUnit is returned as-is. An RTB adapter with client RTB enabled then fetches its own
     * bid. In every other case onFailure is called with an AdError and null is returned.
     */
    override fun fetchBid(adapter: MediationAdapterBase): MediationAdLoader? {
        if (loader != null) {
            return super.fetchBid(adapter)
        }
        biddingUnit?.let {
            return it
        }
        if (adapter is MediationRtbAdapter) {
            if (adapter.isClientRtbDisabled()) {
                onFailure(AdError("Client RTB disabled"))
            } else {
                return adapter.fetchAdBid(this)
            }
        } else {
            onFailure(AdError("Fetch ad bid failed for not RTB adapter"))
        }
        return null
    }

    /**
     * Formats with English symbols so the decimal separator is always "." whatever the device
     * locale. "#.##" keeps at most two decimals and drops trailing zeros, so 2.0 gives "2" and 1.5
     * gives "1.5". It rounds rather than floors, so 1.239 gives "1.24" while createImp sends 1.23.
     */
    override fun getFloorStr(): String {
        return DecimalFormat(
            "#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH)
        ).format(bidFloor)
    }
}
