/*
 * Builds the OpenRTB request for another bidding source through the same OpenRtbRequest hooks,
 * filling each part differently. writeImp keeps the base imp and only appends display-manager
 * fields. writeVideoImp writes one interstitial video object with fixed media limits and skip
 * rules. Banners get a size and an api list, and native gets a fixed request string. writeUser
 * adds the token as buyeruid plus a consent value sent only under GDPR, and writeApp adds a
 * publisher object built from device info.
 */
package com.velvovik.internal.bidding.source

import com.velvovik.internal.JsonWriter
import com.velvovik.internal.bidding.OpenRtbRequest
import com.velvovik.internal.content.AdConfig
import com.velvovik.internal.content.AdRequest2
import com.velvovik.internal.mediation.MediationSourceInfo
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.android.CAS

/**
 * The default endpoint applies only when the config lacks an "endpoint" parameter.
 */
internal class BidSourceUnity(
    data: MediationSourceInfo,
    request: AdRequest2,
    config: AdConfig
) : OpenRtbRequest(
    data,
    request,
    config.getParameter("endpoint")?.toString()
        ?: "https://api.w.inmobi.com/ortb/imsdk",
    5
) {

    override fun writeImp(imp: JsonWriter) {
        // The base imp is written first. displaymanagerver is added only when the SDK reports a
        // non-null version.
        super.writeImp(imp)
        imp.key("displaymanager").string("c_casai")
        CAS.getSDKVersion()?.also {
            imp.key("displaymanagerver").string(it)
        }
    }

    override fun writeVideoImp(imp: JsonWriter) {
        // instl is 1 for every format written here, rewarded included.
        imp.key("instl").value(1)
        imp.key("video").open(JsonWriter.OBJECT, "{")
        val mimes = arrayOf("video/mp4", "video/3gpp", "video/webm", "video/mkv")
        imp.key("mimes").open(JsonWriter.ARRAY, "[")
        for (mime in mimes)
            imp.string(mime)
        imp.close(JsonWriter.ARRAY, 2, "]")
        val metrics = AppServices.context.application.resources.displayMetrics
        // Size is in dp, truncated: 720 px at density 2.0 gives 360.
        imp.key("w").value((metrics.widthPixels / metrics.density).toInt())
        imp.key("h").value((metrics.heightPixels / metrics.density).toInt())
        imp.key("minduration").value(0)
        imp.put("maxduration", 90, "startdelay", 0)
        val protocols = intArrayOf(2, 3, 5, 6)
        imp.key("protocols").open(JsonWriter.ARRAY, "[")
        for (protocol in protocols)
            imp.value(protocol)
        imp.close(JsonWriter.ARRAY, 2, "]")
        val api = intArrayOf(1, 2, 4, 3, 5, 6, 7)
        imp.key("api").open(JsonWriter.ARRAY, "[")
        for (apiFrame in api)
            imp.value(apiFrame)
        imp.close(JsonWriter.ARRAY, 2, "]")
        imp.put("pos", 7, "placement", 5)
        imp.put("plcmt", 3, "linearity", 1)
        // Skipping is disabled only for a rewarded request when privacy.isSkipEnabled() is false.
        // Every other case writes skip 1 with skipafter 5.
        if (request.format == AdFormat.REWARDED && !AppServices.privacy.isSkipEnabled()) {
            imp.key("skip").value(0)
        } else {
            imp.put("skip", 1, "skipafter", 5)
        }
        imp.key("ext").open(JsonWriter.OBJECT, "{")
        // The rewarded flag in ext follows the format alone, not the skip decision above.
        imp.key("rewarded").value(if (request.format == AdFormat.REWARDED) 1 else 0)
        imp.close(JsonWriter.OBJECT, 5, "}")
        imp.close(JsonWriter.OBJECT, 5, "}")
    }

    override fun writeUser(user: JsonWriter) {
        super.writeUser(user)

        // buyeruid is written only when a token exists.
        token?.also { user.key("buyeruid").string(it) }

        user.key("ext").open(JsonWriter.OBJECT, "{")
        val privacy = AppServices.privacy
        // consent is written only when GDPR applies: the stored TC string if there is one,
        // otherwise "1" when hasConsent(33) is exactly true, and "0" for false or null. The ext
        // object is opened and closed even when it ends up empty.
        if (privacy.isAppliesGDPR()) {
            user.key("consent")
                .string(AppServices.consent.tcString ?: if (privacy.hasConsent(33) == true) "1" else "0")
        }
        user.close(JsonWriter.OBJECT, 5, "}")
    }

    override fun writeApp(app: JsonWriter) {
        super.writeApp(app)
        app.key("publisher").open(JsonWriter.OBJECT, "{")
        val deviceInfo = AppServices.deviceInfo
        deviceInfo.appId?.also { app.key("id").string(it) }
        deviceInfo.appName?.also { app.key("name").string(it) }
        app.close(JsonWriter.OBJECT, 5, "}")
    }

    override fun writeBanner(request: MediationBannerAdRequest, banner: JsonWriter) {
        // adSizeId 2 is always sent as 300x250, whatever request.adSize holds. Every other id uses
        // the width and height of adSize.
        if (request.adSizeId == 2) {
            banner.put("w", 300, "h", 250)
        } else {
            banner.key("w").value(request.adSize.width)
            banner.key("h").value(request.adSize.height)
        }

        val api = intArrayOf(3, 5, 7)
        banner.key("api").open(JsonWriter.ARRAY, "[")
        for (apiFrame in api)
            banner.value(apiFrame)
        banner.close(JsonWriter.ARRAY, 2, "]")
    }

    override fun writeNative(request: MediationNativeAdRequest, imp: JsonWriter) {
        imp.key("native").open(JsonWriter.OBJECT, "{")
        // The native request is embedded as an escaped JSON string rather than a nested object.
        // The "ver" written next matches the "ver" inside that string.
        imp.key("request").string("{\"native\":{\"ver\":\"1.2\",\"context\":1,\"privacy\":1,\"eventtrackers\":[{\"event\":1,\"methods\":[1,2]}],\"assets\":[{\"id\":1,\"title\":{\"len\":140}},{\"id\":2,\"img\":{\"type\":1,\"hmin\":50,\"wmin\":50}},{\"id\":3,\"img\":{\"type\":3,\"hmin\":200,\"wmin\":200}},{\"id\":4,\"data\":{\"type\":1,\"len\":25}},{\"id\":5,\"data\":{\"type\":2,\"len\":140}},{\"id\":6,\"data\":{\"type\":3}},{\"id\":7,\"data\":{\"type\":4}},{\"id\":8,\"data\":{\"type\":6}},{\"id\":9,\"data\":{\"type\":11,\"len\":25}},{\"id\":10,\"data\":{\"type\":12,\"len\":25}},{\"id\":11,\"video\":{\"mimes\":[\"video\\/mp4\"],\"minduration\":0,\"maxduration\":60,\"protocols\":[2,3]}}]}}")
        imp.key("ver").string("1.2")
        val api = intArrayOf(3, 5, 7)
        imp.key("api").open(JsonWriter.ARRAY, "[")
        for (apiFrame in api)
            imp.value(apiFrame)
        imp.close(JsonWriter.ARRAY, 2, "]")
        imp.close(JsonWriter.OBJECT, 5, "}")
    }
}
