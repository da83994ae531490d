/*
 * Builds the OpenRTB bid request for one mediation source by extending the shared `OpenRtbRequest`
 * writer and hooking into its sections: impression, video impression, user, app, block lists,
 * banner and native. Each override streams JSON tokens into the `JsonWriter` it is given, so every
 * `open` must be matched by a `close` in the same order, or the document becomes malformed.
 * Settings come from the `AdConfig` and `AdRequest2` passed to the constructor and are read once
 * at construction (`publisherId`, `profileId`). Session and consent data are read from
 * `AppServices` each time a request is written. The bid response body is passed back unchanged as
 * the ad markup.
 */
package com.velvovik.internal.bidding.source

import android.os.SystemClock
import com.velvovik.internal.JsonWriter
import com.velvovik.internal.bidding.OpenRtbRequest
import com.velvovik.internal.content.AdConfig
import com.velvovik.internal.content.AdRequest2
import com.velvovik.internal.mediation.AdapterRegistry
import com.velvovik.internal.mediation.MediationSourceInfo
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.bidding.BidResponse
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.AdFormat

/**
 * The endpoint comes from the config's "endpoint" parameter when present, otherwise from a fixed
 * default URL; the trailing 5 is passed straight to the base constructor.
 */
internal class PubMaticBidder(
    data: MediationSourceInfo,
    private val adRequest: AdRequest2,
    config: AdConfig
) : OpenRtbRequest(
    data,
    adRequest,
    config.getParameter("endpoint")?.toString()
        ?: "https://ow.pubmatic.com/openrtb/2.5",
    5
) {

    /**
     * An empty app ID becomes null, so `writeApp` leaves the publisher object without an "id"
     * field.
     */
    val publisherId = config.appID.ifEmpty { null }
    /**
     * Resolved in `init` from three sources, where 0 means "not set". A format-specific request
     * key wins, then the generic "profileid" request key, then the config. Example: format key
     * absent (0) and request "profileid" = 1234 gives 1234. If all three are 0 the value stays 0
     * and is still sent.
     */
    val profileId: Int

    init {
        // The key is the format's `field` plus "_profileid", so each ad format can carry its own
        // profile.
        var id = adRequest.getIntParameter(adRequest.format.field + "_profileid", 0)
        if (id == 0) {
            id = adRequest.getIntParameter("profileid", 0)
        }
        profileId = if (id != 0) id else config.getIntParameter("profileid", 0)
    }

    /**
     * Adds fields after the base impression. The "ext" object is always written, even when it ends
     * up empty.
     */
    override fun writeImp(imp: JsonWriter) {
        super.writeImp(imp)

        imp.run {
            name("clickbrowser")
            value(1) // native browser
            name("displaymanager")
            value("PubMatic_OpenWrap_SDK")
            // The version field is left out entirely when the adapter reports no SDK version.
            AdapterRegistry.create(28).withSettings(true).getSDKVersion()?.let {
                name("displaymanagerver")
                value(it)
            }
            name("ext")
            open(3, "{")
            adRequest.unitId?.let {
                name("gpid")
                value(it)
            }
            // The "owsdk" block is written only for full-screen formats, meaning formats that are
            // neither ad-view nor native. "reward" is written after "owsdk" closes, so it sits
            // directly in "ext" and only for rewarded requests.
            if (!adRequest.format.isAdView && adRequest.format !== AdFormat.NATIVE) {
                name("owsdk")
                open(3, "{")
                name("ctaoverlay")
                value(1)
                close(3, 5, "}")
                if (adRequest.format === AdFormat.REWARDED) {
                    name("reward")
                    value(1)
                }
            }
            close(3, 5, "}")
        }


        // MREC requests also carry a video object.
        if (adRequest.format === AdFormat.MEDIUM_RECTANGLE) {
            // Appended after "ext" on the same impression, so an MREC request offers both the base
            // banner data and a 300×250 video with a matching 300×250 companion.
            imp.run {
                name("video")
                open(3, "{")
                this.put("w", 300,
                    "h", 250
                )
                name("protocols")
                open(1, "[")
                value(2)
                value(3)
                value(5)
                value(6)
                value(7)
                value(8)
                value(11)
                value(12)
                value(13)
                value(14)
                close(1, 2, "]")
                name("mimes")
                open(1, "[")
                value("video/3gpp")
                value("video/mp4")
                value("video/webm")
                close(1, 2, "]")
                this.put("linearity", 1, // linear/InStream
                    "boxingallowed", 1
                )
                name("delivery")
                open(1, "[")
                value(2)
                close(1, 2, "]")
                name("companiontype")
                open(1, "[")
                value(1)
                value(2)
                value(3)
                close(1, 2, "]")
                this.put("placement", 2, // In banner
                    "plcmt", 4 // Standalone
                )
                this.put("minbitrate", 250,
                    "maxbitrate", 5000
                )
                this.put("playbackend", 1, // end of video
                    "startdelay", 0
                )
                name("api")
                open(1, "[")
                value(7)
                close(1, 2, "]")
                name("companionad")
                open(1, "[")
                open(3, "{")
                name("format")
                open(1, "[")
                open(3, "{")
                name("w")
                value(300)
                name("h")
                value(250)
                close(3, 5, "}")
                close(1, 2, "]")
                name("vcm")
                value(1)
                close(3, 5, "}")
                close(1, 2, "]")
                close(3, 5, "}")
            }
        }
    }

    /**
     * Replaces the base video impression: it marks the impression as interstitial and describes
     * full-screen video sized to the screen.
     */
    override fun writeVideoImp(imp: JsonWriter) {
        imp.run {
            name("instl")
            value(1)
            // Orientation is read once, so the banner, the video and the companion all get the
            // same screen size.
            val portrait = OpenRtbRequest.isPortrait()

            // Interstitial requests also offer a banner format.
            if (adRequest.format === AdFormat.INTERSTITIAL) {
                name("banner")
                open(3, "{")

                name("pos")
                value(7) // Fullscreen
                name("format")
                open(1, "[")
                open(3, "{")
                OpenRtbRequest.putScreenSize(portrait, this)
                close(3, 5, "}")
                close(1, 2, "]")
                name("api")
                open(1, "[")
                value(5)
                value(6)
                value(7)
                close(1, 2, "]")
                close(3, 5, "}")

            }

            // The video object is written for every format that reaches this method; the banner
            // above is added only for `INTERSTITIAL`.
            name("video")
            open(3, "{")
            OpenRtbRequest.putScreenSize(portrait, this)
            name("pos")
            value(7) // Fullscreen

            name("protocols")
            open(1, "[")
            value(2)
            value(3)
            value(5)
            value(6)
            value(7)
            value(8)
            value(11)
            value(12)
            value(13)
            value(14)
            close(1, 2, "]")

            name("mimes")
            open(1, "[")
            value("video/3gpp")
            value("video/mp4")
            value("video/webm")
            close(1, 2, "]")

            this.put("linearity", 1, // linear/InStream
                "boxingallowed", 1
            )

            name("delivery")
            open(1, "[")
            value(2)
            close(1, 2, "]")

            name("companiontype")
            open(1, "[")
            value(1)
            value(2)
            value(3)
            close(1, 2, "]")

            this.put("placement", 5, // Interstitial, fullscreen
                "plcmt", 3 // Interstitial, fullscreen
            )
            this.put("minbitrate", 250,
                "maxbitrate", 5000
            )
            this.put("playbackend", 1, // end of video
                "startdelay", 0
            )

            name("api") // Allowed values
            open(1, "[")
            value(7) // OM
            close(1, 2, "]")

            // The companion slot is also sized to the full screen, using the same orientation as
            // the video.
            name("companionad")
            open(1, "[")
            open(3, "{")
            name("pos")
            value(7) // Fullscreen
            name("format")
            open(1, "[")
            open(3, "{")
            OpenRtbRequest.putScreenSize(portrait, this)
            close(3, 5, "}")
            close(1, 2, "]")
            name("vcm")
            value(1)
            name("api")
            open(1, "[")
            value(5)
            value(6)
            close(1, 2, "]")
            close(3, 5, "}")
            close(1, 2, "]")
            close(3, 5, "}")
        }
    }

    /**
     * The whole response body is returned as the markup, whatever bid it belongs to.
     */
    override fun resolveMarkup(bid: BidResponse, body: String): String? {
        return body
    }

    /**
     * Adds an "ext" object to the user section carrying impression depth, session length and,
     * under GDPR, a consent value.
     */
    override fun writeUser(user: JsonWriter) {
        super.writeUser(user)
        user.run {
            name("ext")
            open(3, "{")

            name("impdepth")
            value(AppServices.impDepth)

            val timestamp = AppServices.foreground
            // Session length in whole seconds is the stored time in the session plus, while
            // resumed, the time since `resumeTime`. Example: timeInSession 60000 ms,
            // elapsedRealtime − resumeTime = 15500 ms, giving (15500 + 60000) / 1000 = 75. Integer
            // division drops the remainder, a `resumeTime` of 0 adds nothing, and a null
            // foreground record gives 0.
            val duration = if (timestamp != null) {
                val self = timestamp.timeInSession
                ((if (timestamp.resumeTime != 0L) SystemClock.elapsedRealtime() - timestamp.resumeTime else 0L) + self) / 1000L
            } else 0L
            name("sessionduration")
            value(duration)

            val privacy = AppServices.privacy
            if (privacy.isAppliesGDPR()) {
                name("consent")
                // The TCF string is preferred. Without it, "1" is sent only when `hasConsent`
                // returns true, so both false and null send "0".
                value(AppServices.consent.tcString ?: if (privacy.hasConsent(28) == true) "1" else "0")
            }
            close(3, 5, "}")
        }
    }

    /**
     * A "publisher" object is always added; it stays empty when `publisherId` is null.
     */
    override fun writeApp(app: JsonWriter) {
        super.writeApp(app)
        app.run {
            name("publisher")
            open(3, "{")
            publisherId?.let {
                name("id")
                value(it)
            }
            close(3, 5, "}")
        }
    }

    /**
     * After the base block lists, writes two objects: "source.ext" carrying the measurement
     * partner name and version, and a top-level "ext.wrapper" carrying the profile.
     */
    override fun writeBlockLists(body: JsonWriter) {
        super.writeBlockLists(body)
        body.run {
            name("source")
            open(3, "{")
            name("ext")
            open(3, "{")

            name("omidpn")
            value("Pubmatic")
            AdapterRegistry.create(28).withSettings(true).getSDKVersion()?.let {
                name("omidpv")
                value(it)
            }

            close(3, 5, "}")
            close(3, 5, "}")
            name("ext")
            open(3, "{")
            name("wrapper")
            open(3, "{")

            // `profileId` is written even when it resolved to 0.
            this.put("profileid", profileId,
                "clientconfig", 1
            )

            close(3, 5, "}")
            close(3, 5, "}")
        }
    }

    /**
     * Whatever the base `writeBanner` emits ends up as the single entry of the "format" array,
     * followed by the banner's "api" list.
     */
    override fun writeBanner(request: MediationBannerAdRequest, banner: JsonWriter) {
        banner.apply {
            name("format")
            open(1, "[")
            open(3, "{")
            super.writeBanner(request, banner)
            close(3, 5, "}")
            close(1, 2, "]")
            name("api")
            open(1, "[")
            value(5)
            value(6)
            value(7)
            close(1, 2, "]")
        }
    }

    /**
     * The native asset request is built in a separate `JsonWriter`, then embedded as a
     * JSON-encoded string under "request" rather than as a nested object.
     */
    override fun writeNative(request: MediationNativeAdRequest, imp: JsonWriter) {
        imp.run {
            name("native")
            open(3, "{")
            name("ver")
            value("1.2")
            name("api")
            open(1, "[")
            value(7)
            close(1, 2, "]")

            // The separate writer's braces are balanced independently of `imp`; only its finished
            // text is copied into `imp`.
            val json = JsonWriter()
            json.open(3, "{")
            json.run {
                name("ver").value("1.2")
                name("assets")
                open(1, "[")
                open(3, "{")
                // Asset ids 0–7 are unique within this request, and every asset is optional
                // ("required" is 0), so a bid may omit any of them.
                name("id").value(0)
                name("required").value(0)
                name("data").run {
                    open(3, "{")
                    name("type").value(12) // ctatext
                    close(3, 5, "}")
                }
                close(3, 5, "}")
                open(3, "{")
                name("id").value(1)
                name("required").value(0)
                name("data").run {
                    open(3, "{")
                    name("type").value(1) // sponsored
                    close(3, 5, "}")
                }
                close(3, 5, "}")
                open(3, "{")
                name("id").value(2)
                name("required").value(0)
                name("data").run {
                    open(3, "{")
                    name("type").value(2) // desc
                    close(3, 5, "}")
                }
                close(3, 5, "}")
                open(3, "{")
                name("id").value(3)
                name("required").value(0)
                name("data").run {
                    open(3, "{")
                    name("type").value(3) // rating
                    close(3, 5, "}")
                }
                close(3, 5, "}")
                open(3, "{")
                name("id").value(4)
                name("required").value(0)
                name("data").run {
                    open(3, "{")
                    name("type").value(6) // price
                    close(3, 5, "}")
                }
                close(3, 5, "}")
                open(3, "{")
                name("id").value(5)
                name("required").value(0)
                name("title").run {
                    open(3, "{")
                    name("len").value(25)
                    close(3, 5, "}")
                }
                close(3, 5, "}")
                open(3, "{")
                name("id").value(6)
                name("required").value(0)
                name("img").run {
                    open(3, "{")
                    name("type").value(1) // Icon
                    name("wmin").value(50)
                    name("hmin").value(50)
                    name("mimes")
                    open(1, "[")
                    value("image/jpg")
                    value("image/jpeg")
                    value("image/png")
                    close(1, 2, "]")
                    close(3, 5, "}")
                }
                close(3, 5, "}")
                open(3, "{")
                name("id").value(7)
                name("required").value(0)
                name("img").run {
                    open(3, "{")
                    name("type").value(3) // main
                    name("wmin").value(284)
                    name("hmin").value(144)
                    name("mimes")
                    open(1, "[")
                    value("image/jpg")
                    value("image/jpeg")
                    value("image/png")
                    close(1, 2, "]")
                    close(3, 5, "}")
                }
                close(3, 5, "}")
                close(1, 2, "]")
                name("eventtrackers")
                open(1, "[")
                open(3, "{")
                name("event").value(1) // impression
                name("methods")
                open(1, "[")
                value(1) // img
                value(2) // js
                close(1, 2, "]")
                close(3, 5, "}")
                close(1, 2, "]")
                name("privacy").value(1)
            }
            json.close(3, 5, "}")

            name("request")
            // The buffer must be read only after `json.close`, or the embedded request would be
            // unterminated.
            value(json.buffer.toString())
            close(3, 5, "}")
        }
    }
}
