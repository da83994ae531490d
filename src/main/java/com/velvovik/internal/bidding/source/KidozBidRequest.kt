/*
 * Builds an OpenRTB bid request for one ad source. A top-level helper turns the ad config into the
 * auction URL, with publisher id and access token added as query parameters. The class overrides
 * the writer hooks of OpenRtbRequest, and each override appends extra fields to the JsonWriter it
 * is given. KidozIds.publisherId is shared state: the helper sets it while the superclass
 * constructor arguments are evaluated, so it is already set when writeApp later reads it.
 */
package com.velvovik.internal.bidding.source

import com.velvovik.internal.bidding.OpenRtbRequest
import com.velvovik.internal.content.AdConfig
import com.velvovik.internal.content.AdRequest2
import com.velvovik.internal.mediation.MediationSourceInfo
import com.velvovik.internal.services.AppServices
import com.velvovik.internal.JsonWriter
import com.velvovik.mediation.bidding.BidResponse
import com.velvovik.mediation.core.MediationBannerAdRequest

/**
 * Starts from the config's "endpoint" parameter or the built-in URL, and stores config.appID in
 * KidozIds.publisherId as a side effect. If the publisher id or the token is empty, both are
 * replaced as a pair, even when only one was missing. The pair is chosen by sdkType: 2 gets the
 * first pair and any other value gets the second.
 */
private fun resolveKidozEndpoint(config: AdConfig): String {
    var endpoint = config.getParameter("endpoint")?.toString() ?: "https://p.kidoz.net/openrtb2/auction?src=casai"
    KidozIds.publisherId = config.appID
    var token = config.getParameter("token")?.toString()
    if (KidozIds.publisherId.isEmpty() || token.isNullOrEmpty()) {
        // Fallback credentials when the config has none
        if (config.sdkType == 2) {
            KidozIds.publisherId = "YOUR_PUBLISHER_ID_1"
            token = "YOUR_ACCESS_TOKEN_1"
        } else {
            KidozIds.publisherId = "YOUR_PUBLISHER_ID_2"
            token = "YOUR_ACCESS_TOKEN_2"
        }
        // The fallback pair is written back into the config, so a later call finds both values set
        // and skips this branch.
        config.appID = KidozIds.publisherId
        config.setParameter("token", token)
    }
    // The parameters are appended starting with '&', so they join an existing query string such as
    // the one in the default URL.
    endpoint += "&publisher_id=" + KidozIds.publisherId + "&access_token=" + token
    return endpoint
}

internal class KidozBidRequest(
    data: MediationSourceInfo,
    request: AdRequest2,
    config: AdConfig
) : OpenRtbRequest(
    data,
    request,
    resolveKidozEndpoint(config),
    5
) {

    /**
     * After the parent's fields, names the display manager from the adapter's sdkType: 2 gives
     * "kidoz-sdk" and anything else gives "prado-sdk". The version is added only when the adapter
     * reports one, and nothing is added when there is no adapter.
     */
    override fun writeImp(imp: JsonWriter) {
        super.writeImp(imp)

        request.adapter?.let { adapter ->
            val kidozSdk = if (adapter.config.sdkType == 2) "kidoz-sdk" else "prado-sdk"
            imp.name("displaymanager").value(kidozSdk)
            adapter.sdkVersion?.let {
                imp.name("displaymanagerver").value(it)
            }
        }
    }

    override fun writeVideoImp(imp: JsonWriter) {
        imp.name("instl").value(1)
        // Orientation is read once, so every putScreenSize call below (banner, its format, video,
        // companion and its format) writes matching sizes.
        val portrait = OpenRtbRequest.isPortrait()

        // Each opening token must be paired with a closing one later in this method; this banner
        // object is closed before "video" starts.
        imp.name("banner").token(3, "{")
        imp.name("mimes").token(1, "[")
        for (mime in arrayOf("image/jpg", "image/gif", "text/html")) {
            imp.value(mime)
        }
        imp.token(1, 2, "]")
        OpenRtbRequest.putScreenSize(portrait, imp)
        imp.name("format").token(1, "[").token(3, "{")
        OpenRtbRequest.putScreenSize(portrait, imp)
        imp.token(3, 5, "}").token(1, 2, "]")
        imp.name("pos").value(7)
        imp.name("api").token(1, "[")
        for (api in intArrayOf(5, 6, 7)) {
            imp.value(api)
        }
        imp.token(1, 2, "]")
        imp.name("vcm").value(1)
        imp.token(3, 5, "}")

        imp.name("video").token(3, "{")
        imp.name("mimes").token(1, "[")
        imp.value(arrayOf("video/mp4")[0])
        imp.token(1, 2, "]")
        OpenRtbRequest.putScreenSize(portrait, imp)
        imp.name("minduration").value(5)
        imp.name("maxduration").value(120)
        imp.name("linearity").value(1)
        imp.name("boxingallowed").value(1)
        imp.name("sequence").value(1)
        imp.name("skip").value(1)
        imp.name("pos").value(7)
        imp.name("placement").value(5)
        imp.name("plcmt").value(3)
        imp.name("protocols").token(1, "[")
        for (protocol in intArrayOf(2, 5, 3, 6, 7, 8)) {
            imp.value(protocol)
        }
        imp.token(1, 2, "]")
        imp.name("delivery").token(1, "[")
        imp.value(intArrayOf(1)[0])
        imp.token(1, 2, "]")
        imp.name("playbackmethod").token(1, "[")
        for (method in intArrayOf(1, 2)) {
            imp.value(method)
        }
        imp.token(1, 2, "]")
        imp.name("api").token(1, "[")
        imp.value(intArrayOf(7)[0])
        imp.token(1, 2, "]")
        imp.name("companiontype").token(1, "[")
        for (type in intArrayOf(1, 2)) {
            imp.value(type)
        }
        imp.token(1, 2, "]")
        imp.name("battr").token(1, "[")
        for (attr in intArrayOf(1, 3, 5, 8, 9, 13)) {
            imp.value(attr)
        }
        imp.token(1, 2, "]")

        // The companion ad is nested inside the video object. Its array and object stay open until
        // the first closing pair after the companion's format, and the final token then closes the
        // video object itself.
        imp.name("companionad").token(1, "[").token(3, "{")
        imp.name("id").value("1")
        imp.put("pos", 7, "vcm", 1)
        imp.name("api").token(1, "[")
        for (api in intArrayOf(5, 6, 7)) {
            imp.value(api)
        }
        imp.token(1, 2, "]")
        imp.name("battr").token(1, "[")
        for (attr in intArrayOf(1, 3, 5, 6, 8, 9)) {
            imp.value(attr)
        }
        imp.token(1, 2, "]")
        OpenRtbRequest.putScreenSize(portrait, imp)
        imp.name("format").token(1, "[").token(3, "{")
        OpenRtbRequest.putScreenSize(portrait, imp)
        imp.token(3, 5, "}").token(1, 2, "]")
        imp.token(3, 5, "}").token(1, 2, "]")
        imp.token(3, 5, "}")
    }

    /**
     * Adds an "ext" object holding the lowercased format label and a nested buyer data object.
     * That object holds the inherited token under "data" when one is set and is empty otherwise;
     * the inner object is closed before "ext".
     */
    override fun writeBlockLists(body: JsonWriter) {
        super.writeBlockLists(body)
        body.name("ext").token(3, "{")
            .name("placementType").value(request.format.label.lowercase())
            .name("buyer_generated_request_data").token(3, "{")
        token?.let { token ->
            body.name("data").value(token)
        }
        body.token(3, 5, "}").token(3, 5, "}")
    }

    override fun writeUser(user: JsonWriter) {
        super.writeUser(user)
        val privacy = AppServices.privacy
        // The TC string is preferred. Without it the value is "1" only when hasConsent(33) returns
        // true, so a null or false result sends "0".
        val consent = AppServices.consent.tcString ?: if (privacy.hasConsent(33) == true) "1" else "0"
        user.name("consent").value(consent)
    }

    override fun writeApp(app: JsonWriter) {
        super.writeApp(app)
        // The publisher object is always written, but its id only when KidozIds.publisherId is
        // non-null.
        app.name("publisher").token(3, "{")
        KidozIds.publisherId?.let { app.name("id").value(it) }
        app.token(3, 5, "}")
    }

    override fun writeBanner(request: MediationBannerAdRequest, banner: JsonWriter) {
        super.writeBanner(request, banner)
        banner.name("api").token(1, "[")
        for (api in intArrayOf(5, 6, 7)) {
            banner.value(api)
        }
        banner.token(1, 2, "]")
        banner.name("battr").token(1, "[")
        for (attr in intArrayOf(1, 2, 3, 5, 6, 8, 9, 13, 14, 17)) {
            banner.value(attr)
        }
        banner.token(1, 2, "]")
    }

    /**
     * The raw response body is returned unchanged as the markup; the bid is not consulted.
     */
    override fun resolveMarkup(bid: BidResponse, body: String): String? {
        return body
    }
}
