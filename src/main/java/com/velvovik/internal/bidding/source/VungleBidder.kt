/*
 * Builds the OpenRTB bid request for another mediation source on top of `OpenRtbRequest`,
 * overriding the impression, user, app and native sections. The constructor resolves the endpoint
 * and reads the app and account IDs once, and `init` tags the shared `AdRequest2` with a parameter
 * before any section is written. Consent values come from `AppServices` each time a request is
 * written. Every `open` on a writer must be closed in the same order.
 */
package com.velvovik.internal.bidding.source

import com.velvovik.internal.JsonWriter
import com.velvovik.internal.bidding.OpenRtbRequest
import com.velvovik.internal.content.AdConfig
import com.velvovik.internal.content.AdRequest2
import com.velvovik.internal.mediation.AdapterRegistry
import com.velvovik.internal.mediation.MediationSourceInfo
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.core.MediationNativeAdRequest

/**
 * A configured "endpoint" replaces the URL entirely. Otherwise the "EndPointID" parameter, or a
 * fixed default id, is appended to the base bid path.
 */
internal class VungleBidder(
    data: MediationSourceInfo,
    private val adRequest: AdRequest2,
    config: AdConfig
) : OpenRtbRequest(
        data,
        adRequest,
        config.getParameter("endpoint")?.toString() ?: (
                "https://rtb.ads.vungle.com/bid/t/" +
                        (config.getParameter("EndPointID")?.toString() ?: "e4ac799")),
        5
    ) {

    val appId = config.appID.ifEmpty { null }
    /**
     * A missing parameter becomes an empty string, which makes `writeApp` skip the publisher
     * object.
     */
    val accountId = config.getParameter("AccountID")?.toString() ?: ""

    init {
        // This modifies the `AdRequest2` instance passed in, so any later reader of that request
        // also sees this parameter.
        adRequest.setParameter("cas_mediation_ver", "16.0.0")
    }

    override fun writeImp(imp: JsonWriter) {
        super.writeImp(imp)
        imp.name("displaymanager").value("Vungle")
        imp.name("displaymanagerver").value(
            AdapterRegistry.create(1).withSettings(true).getSDKVersion()
        )

        imp.name("ext").run {
            open(3, "{")
            name("vungle").run {
                open(3, "{")
                // The inherited bid `token` is sent inside the impression's "ext.vungle" object.
                name("bid_token").value(token)
                close(3, 5, "}")
            }
            close(3, 5, "}")
        }

        // Ad-view formats also get an empty video object.
        if (adRequest.format.isAdView) {
            imp.name("video").run { open(3, "{").close(3, 5, "}") }
        }
    }

    /**
     * Under GDPR, a top-level "consent" field is added only when a TCF string exists. The "ext"
     * object is always written, but it holds a "1"/"0" consent flag only when `hasConsent` returns
     * a non-null answer.
     */
    override fun writeUser(user: JsonWriter) {
        super.writeUser(user)

        val privacy = AppServices.privacy
        val isGdpr = privacy.isAppliesGDPR()

        if (isGdpr) {
            val consent = AppServices.consent.tcString
            if (consent != null) user.name("consent").value(consent)
        }

        user.name("ext").run {
            open(3, "{")
            if (isGdpr) {
                privacy.hasConsent(33)?.let {
                    name("consent").value(if (it) "1" else "0")
                }
            }
            close(3, 5, "}")
        }
    }

    /**
     * The app id and the publisher block are each written only when their value is present; the
     * publisher name is also optional.
     */
    override fun writeApp(app: JsonWriter) {
        super.writeApp(app)
        appId?.let {
            app.name("id").value(it)
        }
        if (accountId.isNotEmpty()) {
            app.name("publisher").run {
                open(3, "{")
                name("id").value(accountId)
                val appName = AppServices.deviceInfo.appName
                if (appName != null) {
                    name("name").value(appName)
                }
                close(3, 5, "}")
            }
        }
    }

    /**
     * The native asset request is a fixed, pre-encoded JSON string; the "api" and "battr" lists
     * are written into the same native object before it closes.
     */
    override fun writeNative(request: MediationNativeAdRequest, imp: JsonWriter) {
        imp.name("native").run {
            open(3, "{")
            name("request").run {
                value("{\"native\":{\"ver\":\"1.2\",\"context\":1,\"privacy\":1,\"eventtrackers\":[{\"event\":1,\"methods\":[1,2]}],\"assets\":[{\"id\":1,\"title\":{\"len\":140}},{\"id\":2,\"img\":{\"type\":1,\"hmin\":50,\"wmin\":50}},{\"id\":3,\"img\":{\"type\":3,\"hmin\":200,\"wmin\":200}},{\"id\":4,\"data\":{\"type\":1,\"len\":25}},{\"id\":5,\"data\":{\"type\":2,\"len\":140}},{\"id\":6,\"data\":{\"type\":3}},{\"id\":7,\"data\":{\"type\":4}},{\"id\":8,\"data\":{\"type\":6}},{\"id\":9,\"data\":{\"type\":11,\"len\":25}},{\"id\":10,\"data\":{\"type\":12,\"len\":25}},{\"id\":11,\"video\":{\"mimes\":[\"video\\/mp4\"],\"minduration\":0,\"maxduration\":60,\"protocols\":[2,3]}}]}}")
            }
            name("ver").value("1.2")
            imp.name("api")
            imp.open(1, "[")
            imp.value(5)
            imp.close(1, 2, "]")
            imp.name("battr")
            imp.open(1, "[")
            imp.value(5)
            imp.close(1, 2, "]")
            close(3, 5, "}")
        }
    }
}
