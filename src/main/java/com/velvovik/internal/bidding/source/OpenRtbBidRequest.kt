/*
 * Builds an OpenRTB bid request for one mediation source by overriding the impression, video,
 * banner, native, user and app writers of the base request. Each override receives a JsonWriter,
 * appends its fields, and closes every begin with a matching end so the surrounding JSON stays
 * well formed. The endpoint is resolved once, inside the superclass constructor call, from config
 * parameters, privacy state and country. The configured app id and the request's format and unit
 * id feed several sections. Loss notices are remapped before they reach the base class.
 */
package com.velvovik.internal.bidding.source

import com.velvovik.internal.JsonWriter
import com.velvovik.internal.bidding.OpenRtbRequest
import com.velvovik.internal.content.AdConfig
import com.velvovik.internal.content.AdRequest2
import com.velvovik.internal.mediation.MediationFactory
import com.velvovik.internal.mediation.MediationSourceInfo
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.AdFormat

/**
 * Endpoint resolution lives in the companion because it runs inside the superclass constructor
 * call, before any instance field exists.
 */
internal class OpenRtbBidRequest(
    data: MediationSourceInfo,
    request: AdRequest2,
    config: AdConfig
) : OpenRtbRequest(data, request, resolveEndpoint(config), 5) {
    /**
     * An empty configured app id becomes null, so writeImp and writeApp leave out their app id
     * fields instead of writing empty strings.
     */
    private val appId: String? = config.appID.ifEmpty { null }

    /**
     * Loss reason 103 is forwarded as 102. Every other reason, and the price and auction id, pass
     * through unchanged.
     */
    override fun noticeLoss(reason: Int, price: Double, auctionId: Int) {
        super.noticeLoss(
            if (reason == 103) 102 else reason,
            price,
            auctionId
        )
    }

    /**
     * Writes the base impression fields first. Then it adds the display manager name, plus a
     * version only when the adapter reports a non-null SDK version. Last comes an ext object with
     * the ad type and network ids.
     */
    override fun writeImp(imp: JsonWriter) {
        super.writeImp(imp)
        imp.name("displaymanager")
        imp.value("bigo.sg")
        MediationFactory.create(19).getAdapter(true).sdkVersion?.let {
            imp.name("displaymanagerver")
            imp.value(it)
        }

        imp.name("ext")
        imp.begin(3, "{")
        // Ad-view formats always map to type 2, whatever their value. Other formats translate by
        // value: for example, value 3 gives 12, and any unlisted value gives 0.
        val adType = if (request.format.isAdView) {
            2
        } else {
            when (request.format.value) {
                1 -> 3
                2 -> 4
                3 -> 12
                4 -> 1
                else -> 0
            }
        }
        imp.name("adtype")
        imp.value(adType)
        // networkids is always written, but it stays an empty object when both the app id and the
        // unit id are null.
        imp.name("networkids")
        imp.begin(3, "{")
        appId?.let {
            imp.name("appid")
            imp.value(it)
        }
        request.unitId?.let {
            imp.name("placementid")
            imp.value(it)
        }
        // These two ends close networkids and then ext, in the reverse of their opening order.
        imp.end(3, 5, "}")
        imp.end(3, 5, "}")
    }

    /**
     * Writes an interstitial flag plus both a banner object and a video object for the same slot.
     * Both are sized from one portrait check, so their screen sizes agree.
     */
    override fun writeVideoImp(imp: JsonWriter) {
        imp.name("instl")
        // instl is 1 only for format value 1 and 0 for every other format.
        imp.value(if (request.format.value == 1) 1 else 0)
        val portrait = OpenRtbRequest.isPortrait()

        imp.name("banner")
        imp.begin(3, "{")
        imp.name("battr")
        imp.begin(1, "[")
        for (attr in intArrayOf(1, 2, 5, 8, 9, 14, 17)) {
            imp.value(attr)
        }
        imp.end(1, 2, "]")
        imp.name("btype")
        imp.begin(1, "[")
        imp.end(1, 2, "]")
        imp.name("pos")
        imp.value(7)
        // The screen size is written both on the banner itself and again as its single format
        // entry.
        OpenRtbRequest.putScreenSize(portrait, imp)
        imp.name("format")
        imp.begin(1, "[")
        imp.begin(3, "{")
        OpenRtbRequest.putScreenSize(portrait, imp)
        imp.end(3, 5, "}")
        imp.end(1, 2, "]")
        imp.end(3, 5, "}")

        imp.name("video")
        imp.begin(3, "{")
        imp.name("mimes")
        imp.begin(1, "[")
        for (mime in arrayOf("video/mp4", "video/3gpp", "video/3gpp2", "video/x-m4v")) {
            imp.value(mime)
        }
        imp.end(1, 2, "]")
        imp.put("minduration", 5, "maxduration", 60)
        OpenRtbRequest.putScreenSize(portrait, imp)
        imp.name("companiontype")
        imp.begin(1, "[")
        imp.value(1)
        imp.end(1, 2, "]")
        imp.name("battr")
        imp.begin(1, "[")
        for (attr in intArrayOf(1, 2, 5, 8, 9, 14, 17)) {
            imp.value(attr)
        }
        imp.end(1, 2, "]")
        imp.put("pos", 7, "placement", 5)
        imp.put("plcmt", 3, "linearity", 1)
        imp.name("startdelay")
        imp.value(0)
        imp.name("playbackmethod")
        imp.begin(1, "[")
        imp.value(1)
        imp.end(1, 2, "]")
        // Rewarded requests omit skipmin and skipafter; every other format adds them with 1 and 5.
        if (request.format != AdFormat.REWARDED) {
            imp.put("skipmin", 1, "skipafter", 5)
        }
        imp.end(3, 5, "}")
    }

    /**
     * Adds buyeruid from the token when one is present. A user ext object is always written and
     * stays empty unless GDPR applies.
     */
    override fun writeUser(user: JsonWriter) {
        super.writeUser(user)
        token?.let {
            user.name("buyeruid")
            user.value(it)
        }
        user.name("ext")
        user.begin(3, "{")
        AppServices.privacy.let { privacy ->
            if (privacy.isAppliesGDPR()) {
                user.name("consent")
                // Only an explicit true from hasConsent yields "1"; both false and null give "0".
                user.value(
                    if (privacy.hasConsent(33) == true) "1" else "0"
                )
            }
        }
        user.end(3, 5, "}")
    }

    /**
     * app.id comes from the configured app id, while the publisher id and name come from device
     * info. The two ids can therefore differ, and each is left out on its own when null.
     */
    override fun writeApp(app: JsonWriter) {
        super.writeApp(app)
        appId?.let {
            app.name("id")
            app.value(it)
        }
        app.name("publisher")
        app.begin(3, "{")
        AppServices.deviceInfo.let {
            it.appId?.let { bundle ->
                app.name("id")
                app.value(bundle)
            }
            it.appName?.let { name ->
                app.name("name")
                app.value(name)
            }
        }
        app.end(3, 5, "}")
    }

    /**
     * The base banner fields are written twice: once on the banner object, and again inside the
     * first format entry.
     */
    override fun writeBanner(request: MediationBannerAdRequest, banner: JsonWriter) {
        super.writeBanner(request, banner)
        banner.name("format")
        banner.begin(1, "[")
        banner.begin(3, "{")
        super.writeBanner(request, banner)
        banner.end(3, 5, "}")
        // Adaptive or inline sizes add two more format entries, a fixed 300 by 50 and the
        // requested width and height, for three entries in total. Other sizes keep the single
        // entry.
        if (request.adSize.isAdaptive || request.adSize.isInline) {
            banner.begin(3, "{")
            banner.name("w")
            banner.value(300)
            banner.name("h")
            banner.value(50)
            banner.end(3, 5, "}")
            banner.begin(3, "{")
            banner.name("w")
            banner.value(request.adSize.width)
            banner.name("h")
            banner.value(request.adSize.height)
            banner.end(3, 5, "}")
        }
        banner.end(1, 2, "]")

        banner.name("pos")
        banner.value(5)
        banner.name("api")
        banner.begin(1, "[")
        for (api in intArrayOf(3, 5, 7)) {
            banner.value(api)
        }
        banner.end(1, 2, "]")
        banner.name("battr")
        banner.begin(1, "[")
        for (attr in intArrayOf(1, 2, 5, 8, 9, 14, 17)) {
            banner.value(attr)
        }
        banner.end(1, 2, "]")
    }

    /**
     * Does not call the base writer. The whole native request is passed as one string value
     * holding a serialized native document, not built from nested writer calls.
     */
    override fun writeNative(request: MediationNativeAdRequest, imp: JsonWriter) {
        imp.name("native")
        imp.begin(3, "{")
        imp.name("ver")
        imp.value("1.2")
        imp.name("request")
        imp.value("""{"native":{"ver":"1.2","context":1,"privacy":1,"eventtrackers":[{"event":1,"methods":[1,2]}],"assets":[{"id":1,"title":{"len":140}},{"id":2,"img":{"type":1,"hmin":50,"wmin":50}},{"id":3,"img":{"type":3,"hmin":200,"wmin":200}},{"id":4,"data":{"type":1,"len":25}},{"id":5,"data":{"type":2,"len":140}},{"id":6,"data":{"type":3}},{"id":7,"data":{"type":4}},{"id":8,"data":{"type":6}},{"id":9,"data":{"type":11,"len":25}},{"id":10,"data":{"type":12,"len":25}},{"id":11,"video":{"mimes":["video\/mp4"],"minduration":0,"maxduration":60,"protocols":[2,3]}}]}}""")

        imp.name("battr")
        imp.begin(1, "[")
        // The native object uses its own shorter battr list, separate from the one used for banner
        // and video.
        for (attr in intArrayOf(8, 9, 10, 14)) {
            imp.value(attr)
        }
        imp.end(1, 2, "]")
        imp.end(3, 5, "}")
    }

    private companion object {

        /**
         * A configured endpoint parameter is returned as is, with no base URL prepended. Otherwise
         * the base URL is chosen in order: GDPR applying first, then a set of American country
         * codes, then a default. The path comes from the endpointid parameter or a built-in
         * default. For example, with no endpoint, GDPR not applying and country BR, the result is
         * the second base URL joined with the default path.
         */
        private fun resolveEndpoint(config: AdConfig): String {
            var endpoint = config.getParameter("endpoint")?.toString()
            endpoint?.also { return it }

            val url = if (AppServices.privacy.isAppliesGDPR())
                "https://api.gov-static.tech/"
            else when (AppServices.geo.countryCode) {
                "US", "CA", "MX", "BR", "CO", "CL", "AR", "PE"
                -> "https://api.img-static.tech/"

                else
                -> "https://api.gov-img.site/"
            }

            if (endpoint == null) {
                val id = config.getParameter("endpointid")?.toString()
                endpoint = id ?: "Ad/GetUniAdS2s?id=200117"
            }

            return url + endpoint
        }
    }
}
