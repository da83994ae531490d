/*
 * Sends a flat JSON bid request to a regional endpoint and turns the custom JSON reply into a
 * loaded bid or a failure. A top-level helper picks the endpoint. createRequestBody gathers
 * device, app, geo and consent fields into one object, with the consent block built separately and
 * embedded as a string. handleResponse maps the reply's "code" to a failure or a BidResponse,
 * checks its price and markup, then stores the bid on the request with a five-minute expiry.
 * lastSignalTime is set by onSignalAdSuccess and sent as "timestamp", so a body built before any
 * signal success sends 0.
 */
package com.velvovik.internal.bidding.source

import android.os.Build
import com.velvovik.internal.CASUtils
import com.velvovik.internal.JsonWriter
import com.velvovik.internal.bidding.BidRequest2
import com.velvovik.internal.content.AdRequest2
import com.velvovik.internal.content.AdConfig
import com.velvovik.internal.content.AdShowException
import com.velvovik.internal.http.HttpClientHelper
import com.velvovik.internal.mediation.MediationSourceInfo
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.debug
import com.velvovik.mediation.bidding.BidResponse
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import java.util.Locale
import java.util.TimeZone
import okhttp3.Response
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Precedence is the config override, then GDPR, then country. A user under GDPR always gets the
 * GDPR host, even in a listed country. For example, "BR" without GDPR gets the host for that
 * country group, while a null or unlisted country code falls through to the default host.
 */
private fun resolveMaticooEndpoint(config: AdConfig): String {
    val parameter = config.getParameter("endpoint")?.toString()
    if (parameter != null) return parameter
    if (AppServices.privacy.isAppliesGDPR()) return "https://sdk-api-fra.maticooads.com/bidding"
    return when (AppServices.geo.countryCode) {
        "US", "CL", "BR", "CA", "CO", "MX", "AR", "PE" -> "https://sdk-api-usa.maticooads.com/bidding"
        else -> "https://sdk-api.maticooads.com/bidding"
    }
}

internal class MaticooBidRequest(
    data: MediationSourceInfo,
    request: AdRequest2,
    config: AdConfig
) : BidRequest2(data, request, resolveMaticooEndpoint(config)) {

    @JvmField
    var lastSignalTime = 0L

    override fun onSignalAdSuccess(signalData: String) {
        // Set before calling super so that anything the parent triggers already sees the new
        // signal time.
        lastSignalTime = request.timestamp
        super.onSignalAdSuccess(signalData)
    }

    override fun createRequestBody(): String {
        val body = JsonWriter()
        body.token(3, "{")
        val ctx = AppServices.app.application.applicationContext
        val dm = ctx.resources.displayMetrics
        val device = AppServices.device
        val clientId = device.advertisingId.orEmpty()

        body.name("adx_id").value("cas.ai")
        // toInt throws NumberFormatException for a non-numeric unit id, and the exception leaves
        // this method.
        body.name("placement_id").value(request.unitId.toInt())
        val floor = getBidFloor()
        body.name("bid_floor").value(floor)
        token?.let { body.name("sdk_token").value(it) }
        body.name("timestamp").value(lastSignalTime)
        // The advertising id, or an empty string when it is absent; the same value is sent again
        // as "did".
        body.name("device_id").value(clientId)

        (device.userId ?: device.fallbackUserId ?: AppServices.fallbackUid)
            ?.let { uid ->
                body.name("uid").value(uid)
            }
        body.name("device_type").value(device.deviceType)

        Locale.getDefault().language?.let {
            body.name("language").value(it)
        }
        AppServices.deviceInfo.appId?.let {
            body.name("bundle").value(it)
        }
        val make = Build.MANUFACTURER
        make?.let {
            body.name("make").value(it)
        }
        val model = Build.MODEL
        model?.let {
            body.name("model").value(it)
        }
        val osv = Build.VERSION.RELEASE
        osv?.let {
            body.name("osv").value(it)
        }
        body.name("width").value(dm.widthPixels)
        body.name("height").value(dm.heightPixels)
        body.name("contype").value(AppServices.connection.connectionType())

        // A carrier of "--" is sent as an empty string, while a null carrier is left out.
        val carrier = if (device.carrier == "--") "" else device.carrier
        carrier?.let {
            body.name("carrier").value(it)
        }
        (device.ip ?: device.fallbackIp)?.let {
            body.name("ip").value(it)
        }
        val geo = AppServices.geo
        geo.countryCode?.let {
            body.name("country").value(it)
        }
        geo.city?.let {
            body.name("city").value(it)
        }
        device.userAgent?.let {
            body.name("ua").value(it)
        }

        body.name("os").value("android")

        // Coordinates are sent only when the targeting options hold a location.
        val location = CAS.targetingOptions.location
        if (location != null) {
            val lat = location.latitude
            body.name("lat").value(lat)
            val lon = location.longitude
            body.name("lon").value(lon)
        }

        // Consent fields go into a separate writer whose text is then stored under "iabtcf", so
        // the receiver gets a JSON string rather than a nested object. Zero values for the CMP id,
        // CMP version and policy version are left out.
        val subRequest = JsonWriter()
            .token(3, "{")
        subRequest.name("gdprApplies").value(if (AppServices.privacy.isAppliesGDPR()) 1 else 0)
        val consent = AppServices.consent
        consent.cmpSdkId.takeIf { it != 0 }?.let {
            subRequest.name("cmpSdkID").value(it)
        }
        consent.cmpSdkVersion.takeIf { it != 0 }?.let {
            subRequest.name("cmpSdkVersion").value(it)
        }
        consent.policyVersion.takeIf { it != 0 }?.let {
            subRequest.name("policyVersion").value(it)
        }
        consent.tcString?.let {
            subRequest.name("tcString").value(it)
        }
        consent.purposeConsents?.let {
            subRequest.name("purposeConsents").value(it)
        }
        consent.purposeLegitimateInterests?.let {
            subRequest.name("purposeLegitimateInterests").value(it)
        }
        subRequest.token(3, 5, "}")
        subRequest.buffer.toString().let {
            body.name("iabtcf").value(it)
        }

        body.name("did").value(clientId)
        Build.BRAND?.let {
            body.name("brand").value(it)
        }
        Build.DISPLAY?.let {
            body.name("build").value(it)
        }
        device.appVersion?.let {
            body.name("appv").value(it)
        }
        body.name("fit").value(AppServices.installTime)

        TimeZone.getDefault().id?.let {
            body.name("tz").value(it)
        }

        // Title-cases the manufacturer's first character and appends a space and the model, e.g.
        // "samsung" and "SM-A505F" give "Samsung SM-A505F". An empty manufacturer gives a leading
        // space, and the result is never null, so "hwv" is always written.
        val manu = Build.MANUFACTURER
        val mfName = StringBuilder().run {
            if (manu.isNotEmpty()) {
                append(if (manu[0].isLowerCase()) manu[0].titlecase() else manu[0])
                append(manu.substring(1))
            }
            append(' ')
            append(model)
            toString()
        }
        mfName?.let {
            body.name("hwv").value(it)
        }

        request.adapter?.sdkVersion?.let {
            body.name("sdkv").value(it)
        }

        // Unlike "uid", only the primary userId is used here, with no fallbacks.
        device.userId?.let {
            body.name("appsid").value(it)
        }

        body.token(3, 5, "}")
        return body.buffer.toString()
    }

    /**
     * Non-200 replies are left to the parent. An empty body counts as no fill. A missing "code"
     * defaults to 0 and so takes the generic failure branch. Codes 1002 to 1005 fail with code 10,
     * and 1006 is no fill.
     */
    override fun handleResponse(response: Response) {
        if (response.code != 200) {
            super.handleResponse(response)
            return
        }
        try {
            val body = HttpClientHelper.readBodyString(response)
            if (body.isNullOrEmpty()) {
                debug(this, "Bid Response with empty json body", 2)
                request.onFailure(AdError.NO_FILL)
                return
            }
            CASUtils.log(this, "Response", body)
            // The cast throws if the body is not a JSON object; the catch below reports that as a
            // parse failure.
            val data = JSONTokener(body).nextValue() as JSONObject
            val code = data.optInt("code", 0)
            when (code) {
                1 -> {
                    // getJSONObject throws when "bid_result" is missing. A missing "ecpm" becomes
                    // 0.0, which the price check below then rejects.
                    currentBid = data.getJSONObject("bid_result").run {
                        BidResponse(
                            this,
                            price = optDouble("ecpm", 0.0),
                            id = optString("request_id")
                        )
                    }
                    // Response OK
                }
                1006 -> {
                    request.onFailure(AdError.NO_FILL)
                    return
                }
                1002, 1003, 1004, 1005 -> {
                    val msg = data.opt("msg")?.toString()
                    request.onFailure(AdError(10, msg))
                    return
                }
                else -> {
                    val msg = data.opt("msg")?.toString()
                    request.onFailure(AdError(0, msg))
                    return
                }
            }

            val bid = currentBid ?: return
            // Price is checked before markup, so a zero-price bid that also has no markup fails
            // with 9, not 7.
            if (bid.price < 0.001) {
                failBid(9)
                return
            }
            if (bid.adm.isNullOrEmpty()) {
                failBid(7)
                return
            }
            // The accepted price becomes the request's floor, and the markup is kept as its bid
            // response.
            request.floor = bid.price
            request.bidResponse = bid.adm

            // The bid stays valid for five minutes
            expiresAt = System.currentTimeMillis() + 300000L
            request.onAdLoaded(this, null)
        } catch (e: Throwable) {
            request.onFailure(AdShowException("Parse bid response failed", e))
        }
    }
}
