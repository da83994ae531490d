/*
 * Builds the JSON body of an OpenRTB 2.x bid request for one auction and tags the HTTP request
 * with a protocol version header. createRequestBody writes the sections in a fixed order: auction
 * fields, one impression, app, user, regs, device, then block lists. Each section is handed to an
 * open write* method that subclasses can override to add bidder-specific fields. Values are read
 * at call time from shared AppServices state (privacy settings, consent, device info, geo,
 * network) and from CAS targeting options. writeImp, writeApp, writeUser, writeBanner and
 * writeRegsExt fill an object their caller has opened and will close, so opens and closes must
 * stay paired.
 */
package com.velvovik.internal.bidding

import android.os.Build
import android.util.Log
import com.velvovik.internal.JsonWriter
import com.velvovik.internal.content.AdRequest2
import com.velvovik.internal.mediation.MediationSourceInfo
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.debug
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.android.CAS
import java.util.Calendar
import java.util.Locale
import okhttp3.Request
import org.json.JSONException

/**
 * openRtbVersion is the minor protocol number that createRequest puts after "2." in the version
 * header.
 */
internal abstract class OpenRtbRequest(
    data: MediationSourceInfo,
    request: AdRequest2,
    endpoint: String,
    @JvmField val openRtbVersion: Int
) : BidRequest2(data, request, endpoint) {

    /**
     * Returns the finished request JSON as a string. A JSONException from the writer or from any
     * write* override propagates to the caller. An override must leave the writer at the nesting
     * depth it received it, or the closes that follow produce malformed JSON.
     */
    @Throws(JSONException::class)
    override fun createRequestBody(): String {
        val body = JsonWriter()
        body.open(3, "{")

        body.key("id").string(auctionId)
        body.key("at").number(1)
        body.key("tmax").number(4000)
        body.key("cur").open(1, "[").string("USD").close(1, 2, "]")

        // The test key is present only in test mode; otherwise it is omitted rather than sent as
        // 0.
        if (AppServices.isTestMode()) {
            body.key("test").number(1)
        }

        // Exactly one impression is sent; its object is opened here and filled by writeImp.
        body.key("imp").open(1, "[")
            .open(3, "{")
        writeImp(body)
        body.close(3, 5, "}").close(1, 2, "]")

        val appObject = body.key("app")
        appObject.open(3, "{")
        writeApp(appObject)
        appObject.close(3, 5, "}")

        val userObject = body.key("user")
        userObject.open(3, "{")
        writeUser(userObject)
        userObject.close(3, 5, "}")

        val regObject = body.key("regs")
        regObject.open(3, "{")

        val settings = AppServices.privacySettings
        val appliesCOPPA = settings.isAppliesCOPPA()
        // COPPA is tri-state: null writes no coppa key, true writes 1 and false writes 0. gdpr, by
        // contrast, is always written as 0 or 1.
        if (appliesCOPPA != null) {
            regObject.key("coppa").number(if (appliesCOPPA) 1 else 0)
        }
        val GDPR = if (settings.isAppliesGDPR()) 1 else 0
        regObject.key("gdpr").number(GDPR)

        val consentData = AppServices.consent
        val gpp: String? = consentData.gppString
        // gpp_sid is written only together with a non-null GPP string and only when the section
        // list is non-empty, so no empty array is sent.
        if (gpp != null) {
            regObject.key("gpp").string(gpp)
            val gppSid = consentData.gppSectionIds
            if (gppSid != null && gppSid.isNotEmpty()) {
                regObject.key("gpp_sid").open(1, "[")
                for (number in gppSid) regObject.number(number)
                regObject.close(1, 2, "]")
            }
        }

        // The US privacy string is computed once and reused, so regs and regs.ext carry the same
        // value. Neither gets the key when US privacy does not apply or the string is null.
        val usPrivacyString =
            if (settings.isAppliesUSPrivacy()) settings.getUSPrivacyString() else null
        usPrivacyString?.let { usPrivacy ->
            regObject.key("us_privacy").string(usPrivacy)
        }

        // regs.ext repeats gdpr and us_privacy before any subclass fields from writeRegsExt. The
        // chained closes below end ext first and then regs.
        regObject.key("ext").open(3, "{")
        regObject.key("gdpr").number(GDPR)
        usPrivacyString?.let { usPrivacy ->
            regObject.key("us_privacy").string(usPrivacy)
        }
        writeRegsExt(regObject)
        regObject.close(3, 5, "}")
            .close(3, 5, "}")

        val deviceObject = body.key("device")
        deviceObject.open(3, "{")

        val deviceGeo = deviceObject.key("geo")
        deviceGeo.open(3, "{")
        AppServices.deviceGeo.write(deviceGeo)
        deviceGeo.close(3, 5, "}")

        val deviceInfo = AppServices.deviceInfo
        deviceObject.key("ua").value(deviceInfo.userAgent)
        deviceObject.key("dnt").number(0)

        // lmt is 0 only when adTrackingStatus equals 3; every other status reports 1.
        deviceObject.key("lmt")
            .number(if (deviceInfo.adTrackingStatus == 3) 0 else 1)
        deviceObject.key("js").number(1)

        deviceInfo.ip?.let { ip ->
            deviceObject.key("ip").string(ip)
        }
        deviceInfo.ipv6?.let { ipv6 ->
            deviceObject.key("ipv6").string(ipv6)
        }

        // The advertising ID is sent only with an explicit consent flag,
        // or without a flag when GDPR does not apply
        var allowTracking = !settings.isChildDirected()
        // Child-directed traffic never gets an ifa. Otherwise the first character of the US
        // privacy string decides: '1' allows, '0' blocks, and a null, empty or other value allows
        // only when GDPR does not apply. For example, uspString "1YNN" still sends ifa even where
        // GDPR applies.
        if (allowTracking) {
            val privacy = AppServices.consent.uspString
            val accepted = privacy?.getOrNull(0)
            if (accepted == '1') {
                allowTracking = true
            } else if (accepted == '0') {
                allowTracking = false
            } else {
                allowTracking = !settings.isAppliesGDPR()
            }
        }
        // Even when tracking is allowed, ifa is omitted if no advertising ID is available.
        if (allowTracking) {
            deviceInfo.advertisingId?.let { advertiserID ->
                deviceObject.key("ifa").string(advertiserID)
            }
        }
        deviceObject.key("devicetype").number(deviceInfo.type)

        deviceObject.key("make").string(Build.MANUFACTURER)
        deviceObject.key("model").string(Build.MODEL)
        deviceObject.key("os").string("Android")
        deviceObject.key("osv").string(Build.VERSION.RELEASE)
        deviceObject.key("language").string(Locale.getDefault().language)
        deviceObject.key("carrier").string(deviceInfo.carrier)
        deviceInfo.mccmnc?.let { mccmnc ->
            deviceObject.key("mccmnc").string(mccmnc)
        }
        deviceObject.key("connectiontype").number(AppServices.network.type())
        deviceObject.key("hwv").string(Build.DEVICE)

        // Width and height come from the current display metrics in pixels, so they follow the
        // present orientation.
        val display = AppServices.context.getApplication().resources.displayMetrics
        deviceObject.key("w").number(display.widthPixels)
        deviceObject.key("h").number(display.heightPixels)
        deviceObject.key("pxratio").value(display.density)
        deviceObject.key("ppi").number(display.densityDpi)

        val extObject = deviceObject.key("ext")
        extObject.open(3, "{")
        // The app set ID is sent under both ifv and appsetid, together with its scope. Without
        // one, the ext object is still written but empty.
        deviceInfo.appSetId?.let {
            extObject.key("ifv").string(it)
            extObject.key("appsetid").string(it)
            extObject.key("appsetidscope").number(deviceInfo.appSetIdScope)
        }
        extObject.close(3, 5, "}")

        deviceObject.close(3, 5, "}")
        // Block lists sit at the top level after the device object, so they must be written before
        // the root object is closed.
        writeBlockLists(body)
        body.close(3, 5, "}")
        return body.builder.toString()
    }

    /**
     * id reuses auctionId, tagid is the unit ID, and the floor comes from getBidFloor in USD. The
     * format picks the creative: ad-view formats get a banner object and NATIVE gets a native
     * object. Every other format falls through to the video path, which sets instl to 1.
     */
    @Throws(JSONException::class)
    open fun writeImp(body: JsonWriter) {
        body.key("id").string(auctionId)

        body.key("tagid").string(request.unitId)

        body.key("bidfloor").decimal(getBidFloor())
        body.key("bidfloorcur").string("USD")

        val deviceInfo = AppServices.deviceInfo

        body.put(
            "secure", deviceInfo.secure,
            "exp", 14400
        )

        // rwdd is 1 only for REWARDED; all other formats send 0.
        body.key("rwdd").number(
            if (request.format == AdFormat.REWARDED) 1 else 0
        )

        if (request.format.isAdView) {
            body.key("instl").number(0)
            body.key("banner").open(3, "{")
            // The cast requires every ad-view format request to be a MediationBannerAdRequest; any
            // other type throws ClassCastException here.
            writeBanner(request as MediationBannerAdRequest, body)
            body.close(3, 5, "}")
        } else if (request.format == AdFormat.NATIVE) {
            body.key("instl").number(0)
            writeNative(request as MediationNativeAdRequest, body)
        } else {
            writeVideoImp(body)
        }
    }

    /**
     * Opens and closes its own video object inside the impression. The MIME list, position,
     * placement and duration limits are fixed values.
     */
    @Throws(JSONException::class)
    open fun writeVideoImp(body: JsonWriter) {
        body.key("instl").number(1)
        body.key("video").open(3, "{")

        body.key("mimes").open(1, "[")
            .string("video/mp4")
            .string("video/3gpp")
            .close(1, 2, "]")

        body.put(
            "pos", 7,
            "placement", 5
        )

        body.put(
            "plcmt", 3,
            "minduration", 5
        )

        body.put(
            "maxduration", 61,
            "linearity", 1
        )

        // Rewarded video is non-skippable (skip 0) unless the app is child-directed. In that case,
        // as for every non-rewarded format, it is skippable with skipafter 5.
        if (request.format == AdFormat.REWARDED) {
            if (AppServices.privacySettings.isChildDirected()) {
                body.put(
                    "skip", 1,
                    "skipafter", 5
                )
            } else {
                body.key("skip").number(0)
            }
        } else {
            body.put(
                "skip", 1,
                "skipafter", 5
            )
        }

        body.close(3, 5, "}")
    }

    // Subclasses may add extra fields to regs.ext
    open fun writeRegsExt(regsExt: JsonWriter) {
    }

    /**
     * Each list is written only when it is non-null. An empty list produces an empty array rather
     * than omitting the key.
     */
    open fun writeBlockLists(body: JsonWriter) {
        val deviceInfo = AppServices.deviceInfo
        deviceInfo.blockedCategories?.let { categories ->
            body.key("bcat").open(1, "[")
            for (category in categories) {
                body.string(category)
            }
            body.close(1, 2, "]")
        }
        deviceInfo.blockedAdvertisers?.let { advertisers ->
            body.key("badv").open(1, "[")
            for (advertiser in advertisers) {
                body.string(advertiser)
            }
            body.close(1, 2, "]")
        }
        deviceInfo.blockedApps?.let { apps ->
            body.key("bapp").open(1, "[")
            for (app in apps) {
                body.string(app)
            }
            body.close(1, 2, "]")
        }
    }

    /**
     * Geo is written here as well as under device, both from AppServices.deviceGeo.
     */
    open fun writeUser(body: JsonWriter) {
        val deviceInfo = AppServices.deviceInfo
        deviceInfo.userId?.let { userId ->
            body.key("id").string(userId)
        }

        val geo = body.key("geo")
        geo.open(3, "{")
        AppServices.deviceGeo.write(geo)
        geo.close(3, 5, "}")

        val options = CAS.targetingOptions
        val gender = options.gender
        // Gender 1 maps to "M" and 2 maps to "F"; any other value sends no gender key.
        if (gender == 1) {
            body.key("gender").string("M")
        } else if (gender == 2) {
            body.key("gender").string("F")
        }
        // yob is the current calendar year minus age, so age 30 in year Y gives Y-30, and an age
        // of 0 or below skips the field. AssertionError is rethrown, but any other failure is only
        // logged and yob is left out.
        if (options.age > 0) {
            try {
                val year = Calendar.getInstance()[Calendar.YEAR]
                body.key("yob").number(year - options.age)
            } catch (e: AssertionError) {
                throw e
            } catch (e: Throwable) {
                debug("Calculate User year of birth failed " + Log.getStackTraceString(e), 6)
            }
        }
    }

    /**
     * Writes the application section of the bid request.
     *
     * @param appObject A JSON object to write the application data to.
     */
    open fun writeApp(appObject: JsonWriter) {
        // bundle is the application package name.
        val packageName =
            AppServices.context.getApplication().applicationContext.packageName
        appObject.key("bundle").string(packageName)

        val deviceInfo = AppServices.deviceInfo
        deviceInfo.storeUrl?.let { storeURL ->
            appObject.key("storeurl").string(storeURL)
        }

        // Add whether the application has a privacy policy
        appObject.key("privacypolicy").number(1)

        deviceInfo.appName?.let { appName ->
            appObject.key("name").string(appName)
        }

        // Add the application version
        appObject.key("ver").string(deviceInfo.appVersion)

        val options = CAS.targetingOptions
        // Keywords become one string through joinToString's default ", " separator, so the list
        // [a, b] is sent as "a, b".
        options.keywords?.let { keywords ->
            appObject.key("keywords").string(keywords.joinToString())
        }

        // Add the application categories if they are available
        deviceInfo.categories?.let { categories ->
            appObject.key("cat").open(1, "[")
            for (category in categories) {
                appObject.string(category)
            }
            appObject.close(1, 2, "]")
        }
    }

    /**
     * Size IDs 0, 1 and 2 map to fixed 320x50, 728x90 and 300x250 sizes. Any other ID sends the
     * width and height of the request's own adSize.
     */
    @Throws(JSONException::class)
    open fun writeBanner(request: MediationBannerAdRequest, banner: JsonWriter) {
        when (request.adSizeId) {
            0 -> banner.put(
                "w", 320,
                "h", 50
            )

            1 -> banner.put(
                "w", 728,
                "h", 90
            )

            2 -> banner.put(
                "w", 300,
                "h", 250
            )

            else -> {
                banner.key("w").number(request.adSize.width)
                banner.key("h").number(request.adSize.height)
            }
        }
    }

    /**
     * The native request is sent as an escaped JSON string under request, not as a nested object.
     * The ver field beside it matches the "1.2" inside that string.
     */
    open fun writeNative(request: MediationNativeAdRequest, body: JsonWriter) {
        body.key("native").open(3, "{")
        body.key("request").string("{\"native\":{\"ver\":\"1.2\",\"context\":1,\"privacy\":1,\"eventtrackers\":[{\"event\":1,\"methods\":[1,2]}],\"assets\":[{\"id\":1,\"title\":{\"len\":140}},{\"id\":2,\"img\":{\"type\":1,\"hmin\":50,\"wmin\":50}},{\"id\":3,\"img\":{\"type\":3,\"hmin\":200,\"wmin\":200}},{\"id\":4,\"data\":{\"type\":1,\"len\":25}},{\"id\":5,\"data\":{\"type\":2,\"len\":140}},{\"id\":6,\"data\":{\"type\":3}},{\"id\":7,\"data\":{\"type\":4}},{\"id\":8,\"data\":{\"type\":6}},{\"id\":9,\"data\":{\"type\":11,\"len\":25}},{\"id\":10,\"data\":{\"type\":12,\"len\":25}},{\"id\":11,\"video\":{\"mimes\":[\"video\\/mp4\"],\"minduration\":0,\"maxduration\":60,\"protocols\":[2,3]}}]}}")
        body.key("ver").string("1.2")
        body.close(3, 5, "}")
    }

    /**
     * Adds the header to the builder from the base class; openRtbVersion 5 yields "2.5".
     */
    override fun createRequest(url: String): Request.Builder {
        return super.createRequest(url).addHeader(
            "X-OpenRTB-Version",
            "2.$openRtbVersion"
        )
    }

    companion object {
        @JvmStatic
        fun isPortrait(): Boolean {
            val resources = AppServices.context.getApplication().resources
            return resources.displayMetrics.let {
                it.widthPixels < it.heightPixels
            }
        }

        @JvmStatic
        fun putScreenSize(isPortrait: Boolean, body: JsonWriter) {
            val desiredWidth: Int
            val desiredHeight: Int
            val deviceType = AppServices.deviceInfo.type
            // Phone-sized screen for device types 1 and 4, tablet-sized otherwise
            if (deviceType == 1 || deviceType == 4) {
                desiredWidth = 320
                desiredHeight = 480
            } else {
                desiredWidth = 768
                desiredHeight = 1024
            }
            if (isPortrait) {
                body.put(
                    "w", desiredWidth,
                    "h", desiredHeight
                )
            } else {
                body.put(
                    "w", desiredHeight,
                    "h", desiredWidth
                )
            }
        }
    }
}
