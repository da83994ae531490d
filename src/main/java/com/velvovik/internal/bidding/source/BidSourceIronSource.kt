/*
 * Builds the OpenRTB auction request for one bidding source by overriding the writer hooks of
 * OpenRtbRequest. The endpoint comes from the "endpoint" config parameter, with a built-in
 * default. writeImp always emits a screen-sized video object, then the ids and the floor. It then
 * branches on the ad format: ad views get a banner object filled by writeBanner, native goes to
 * writeNative, and every other format goes to writeVideoImp. writeUser and writeApp call the base
 * first and then append an "ext" object after the base fields.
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

/**
 * The default endpoint is used only when the config has no "endpoint" parameter; any value that is
 * present is used through toString().
 */
internal class BidSourceIronSource(
    data: MediationSourceInfo,
    request: AdRequest2,
    config: AdConfig
) : OpenRtbRequest(
    data,
    request,
    config.getParameter("endpoint")?.toString()
        ?: "https://cas-bid.hyprmx.com/openrtb/v1/is/auction",
    5
) {

    override fun writeImp(imp: JsonWriter) {
        imp.key("video")
        imp.open(JsonWriter.OBJECT, "{")
        val mimes = arrayOf("video/mp4")
        imp.key("mimes").open(JsonWriter.ARRAY, "[").string(mimes[0]).close(JsonWriter.ARRAY, 2, "]")
        // Screen pixels are divided by density and truncated to dp, so 1080 px at density 2.75
        // gives 392.7, which is written as 392.
        val metrics = AppServices.context.application.resources.displayMetrics
        imp.key("w").value((metrics.widthPixels / metrics.density).toInt())
        imp.key("h").value((metrics.heightPixels / metrics.density).toInt())
        imp.key("linearity").value(2)
        imp.close(JsonWriter.OBJECT, 5, "}")

        // id and tagid are omitted, not written as null, when auctionId or unitId is null.
        auctionId?.also { imp.key("id").string(it) }
        request.unitId?.also { imp.key("tagid").string(it) }

        val bidFloor = getBidFloor()
        imp.key("bidfloor").value(bidFloor)
        imp.key("bidfloorcur").string("USD")

        // Only one branch runs per call. The casts assume the request subtype matches its format,
        // so an ad-view format whose request is not a MediationBannerAdRequest throws
        // ClassCastException.
        if (request.format.isAdView) {
            imp.key("banner").open(JsonWriter.OBJECT, "{")
            writeBanner(request as MediationBannerAdRequest, imp)
            imp.close(JsonWriter.OBJECT, 5, "}")
        } else if (request.format == AdFormat.NATIVE) {
            writeNative(request as MediationNativeAdRequest, imp)
        } else {
            writeVideoImp(imp)
        }
    }

    override fun writeVideoImp(imp: JsonWriter) {
        // instl is 1 only for INTERSTITIAL; every other format that reaches here gets 0.
        val isInterstitial = request.format == AdFormat.INTERSTITIAL
        imp.key("instl").value(if (isInterstitial) 1 else 0)

        imp.key("banner").open(JsonWriter.OBJECT, "{")
        val isPortrait = isPortrait()
        imp.key("id").string("1")
        // The same orientation-based size is written twice: once on the banner object and once as
        // the single entry of its format array.
        putScreenSize(isPortrait, imp)
        // btype is always sent as an empty array.
        imp.key("btype").open(JsonWriter.ARRAY, "[").close(JsonWriter.ARRAY, 2, "]")
        val bAttrs = intArrayOf(0x1, 0x2, 0x5, 0x8, 0x9, 0xE, 0x11)
        imp.key("battr").open(JsonWriter.ARRAY, "[")
        for (battr in bAttrs)
            imp.value(battr)
        imp.close(JsonWriter.ARRAY, 2, "]")
        imp.key("pos").value(7)
        imp.key("format").open(JsonWriter.ARRAY, "[").open(JsonWriter.OBJECT, "{")
        putScreenSize(isPortrait, imp)
        imp.close(JsonWriter.OBJECT, 5, "}").close(JsonWriter.ARRAY, 2, "]")
        imp.close(JsonWriter.OBJECT, 5, "}")
    }

    override fun writeUser(user: JsonWriter) {
        super.writeUser(user)

        user.key("ext").open(JsonWriter.OBJECT, "{")

        val registry = AppServices.privacy
        // Unknown answers are permissive: a null from hasConsent(16) counts as consent, and a null
        // from isOptOutSaleUS() counts as no opt-out. consent is "0" only when the first is
        // explicitly false or the second is explicitly true.
        val hasConsent = registry.hasConsent(16) != false
        val isUsPrivacySale = registry.isOptOutSaleUS() != true
        val consentStatus = if (isUsPrivacySale && hasConsent) "1" else "0"
        user.key("consent").string(consentStatus)

        user.close(JsonWriter.OBJECT, 5, "}")
    }

    override fun writeApp(app: JsonWriter) {
        super.writeApp(app)
        app.key("ext").open(JsonWriter.OBJECT, "{")
        // token is omitted when null, while sessionDepth is always written.
        token?.also { app.key("token").string(it) }
        val sessionDepth = AppServices.sessionDepth
        app.key("sessionDepth").value(sessionDepth)
        app.close(JsonWriter.OBJECT, 5, "}")
    }

    override fun writeBanner(request: MediationBannerAdRequest, banner: JsonWriter) {
        // The base banner fields are written on the banner object itself and again inside the
        // single format entry opened just before the second call.
        super.writeBanner(request, banner)
        banner.key("id").string("1")
        banner.key("btype").open(JsonWriter.ARRAY, "[").close(JsonWriter.ARRAY, 2, "]")
        banner.key("pos").value(1)
        banner.key("format").open(JsonWriter.ARRAY, "[").open(JsonWriter.OBJECT, "{")
        super.writeBanner(request, banner)
        banner.close(JsonWriter.OBJECT, 5, "}").close(JsonWriter.ARRAY, 2, "]")
    }
}
