/*
 * Runs one bidding round for a single mediation source. requestBid clears the previous round and
 * either reuses a cached signal or asks the request to collect one. onSignalAdSuccess then posts
 * fetchBid to an IO thread, which builds the subclass's request body, POSTs it to the endpoint and
 * passes the HTTP response to handleResponse. A parsed bid fills currentBid, the request floor and
 * the markup in bidResponse, and sets a five-minute expiry. The auction then calls loadAdContent
 * on a win, which fires the win notice and starts content loading, or noticeLoss on a loss, and
 * both end in resetState.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.CASUtils
import com.velvovik.internal.bidding.source.DisplayIoBidSource
import com.velvovik.internal.content.AdRequest2
import com.velvovik.internal.content.AdShowException
import com.velvovik.internal.mediation.MediationSourceInfo
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.api.MediationAdSignalCallback
import com.velvovik.mediation.bidding.BidResponse
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.velvovik.internal.http.HttpClientHelper
import com.velvovik.internal.http.TrackingRequest
import com.velvovik.internal.main.MainAdManager
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException
import javax.net.ssl.SSLException
import kotlin.math.floor
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

internal abstract class BidRequest2(
    data: MediationSourceInfo,
    request: AdRequest2,
    val endpoint: String
) : BidResult(data, request), MediationAdSignalCallback {

    /**
     * Bid parsed from the last successful response. Its notice-URL builders feed the win, billing
     * and loss notices, and while it is null noticeLoss does nothing.
     */
    protected var currentBid: BidResponse? = null
    /**
     * Set by requestBid, passed to CASUtils.parseBid, sent as cas_bid_auction_id on a win, and
     * cleared by resetState.
     */
    protected var auctionId = ""
    /**
     * Last collected signal. It survives into the next round only when cache_signals is 1;
     * otherwise requestBid empties it before collecting again.
     */
    private var signalData = ""

    override fun getCreativeId(): String? = currentBid?.creativeID
    override fun setCreativeId(value: String?) {}

    /**
     * The setters in this class are no-ops, so these values come only from sourceInfo,
     * request.floor and currentBid.
     */
    final override fun getRevenuePrecision(): Int = 1
    final override fun setRevenuePrecision(value: Int) {}

    override fun getSourceName(): String = sourceInfo.source.name
    override fun getSourceId(): Int = sourceInfo.sourceId
    override fun setSourceId(sourceId: Int) {}
    /**
     * handleResponse overwrites request.floor with the bid price, so after a bid this reports that
     * price, or 1.0 for a zero bid in test mode.
     */
    override fun getCostPerMille(): Double = request.floor
    override fun setCostPerMille(cpm: Double) {}
    override fun destroy() = resetState()

    /** The collected signal (the bidder token) sent in the request, or null when empty. */
    protected val token: String? get() = signalData.ifEmpty { null }

    /**
     * Cached means markup is present, losses are not blocked, and expiresAt is zero or still in
     * the future. Once the bid has expired, the listener is told: an AssertionError is rethrown
     * and any other throwable is logged. A loss notice with reason 2 is then sent, which resets
     * state when a bid is held.
     */
    final override fun isAdCached(): Boolean {
        if (request.bidResponse != null && !isLossBlocked()) {
            if (expiresAt == 0L || expiresAt > System.currentTimeMillis()) {
                return true
            }
            try {
                listener?.onAdExpired(this)
            } catch (e: AssertionError) {
                throw e
            } catch (e: Throwable) {
                debug("Expire " + Log.getStackTraceString(e), Log.ERROR)
            }
            noticeLoss(2, 0.0, 33)
        }
        return false
    }

    final override fun isExpired(): Boolean {
        // Unlike isAdCached, an expiresAt of zero counts as expired here, and isLossBlocked is not
        // consulted.
        return request.bidResponse == null || expiresAt == 0L || expiresAt < System.currentTimeMillis()
    }

    /**
     * The previous round's price, loss reason, error and bid are cleared first, so even the
     * empty-endpoint failure leaves fresh state. The floor and auction id are stored before
     * signals are collected because getBidFloor and parseBid read them later.
     */
    final override fun requestBid(mainRequest: AdRequest2, auctionId: String, floorPrice: Double) {
        expiresAt = 0L
        price = 0.0
        lossReason = 33
        error = null
        currentBid = null
        state = 10
        if (endpoint.isEmpty()) {
            onAdLoadFailure(request, AdError(10, "Endpoint not set"))
            return
        }
        request.floor = floorPrice
        this.auctionId = auctionId
        request.setMainRequest(mainRequest)
        if (isBidTrackingEnabled()) {
            MainAdManager.createEvent(17, request.casId)
                ?.apply {
                    attach(this@BidRequest2.request)
                    run()
                }
        }
        // With cache_signals set to 1, a non-empty signal from an earlier round skips collection
        // and goes straight to fetching.
        if (signalData.isNotEmpty() && sourceInfo.source.config.getIntParameter("cache_signals", 0) == 1) {
            debug("Apply signal data from cache", Log.VERBOSE)
            onSignalAdSuccess(signalData)
            return
        }
        signalData = ""
        // This object is passed as the signal callback, so the result arrives in onSignalAdSuccess
        // or onSignalAdFailure.
        request.initAndCollectSignals(this)
    }

    override fun loadAdContent(
        request: MediationAdContentRequest,
        minPrice: Double,
        lossNotice: Int
    ) {
        // The clearing price is the higher of the bid price and minPrice, and lossReason takes
        // lossNotice only when minPrice is higher. If the result is still below 0.0001, the price
        // falls back to 80% of the floor; for example, a floor of 2.50 gives 2.00.
        if (price < minPrice) {
            price = minPrice
            lossReason = lossNotice
        }
        state = 10
        if (price < 0.0001) {
            price = this.request.floor * 0.8
        }
        if (isDebugLogEnabled(Log.DEBUG)) {
            val validFloor = "$" + CASUtils.formatPrice(this.request.floor)
            val priceStr = "$" + CASUtils.formatPrice(price)
            debug(
                "Won notice $validFloor, clearing price $priceStr from ${AdNetwork.getDisplayName(lossReason)}",
                Log.DEBUG
            )
        }
        currentBid?.let { response ->
            response.createWinNoticeUrl(price)?.let {
                // The win notice is fired at once with timeout 0. The billing request is only
                // stored on the content request under cas_bid_bill with a 2000 timeout, not run.
                TrackingRequest(createRequest(it), this, 0).run()
            }
            response.createBillingUrl(price)?.let {
                debug("Create billing url: $it", Log.VERBOSE)
                request.setParameter(
                    "cas_bid_bill",
                    TrackingRequest(createRequest(it), this, BIDDING_TIMEOUT)
                )
            }
            request.setParameter("cas_bid_crid", creativeId)
            // The markup's macros are filled from the floor and minPrice, and the result is
            // written back to the content request, cast to AdRequest2.
            this.request.bidResponse?.let {
                (request as AdRequest2).bidResponse = response.applyMacros(it, this.request.floor, minPrice, "")
            }
        }
        request.setParameter("cas_bid_auction_id", auctionId)
        if (isBidTrackingEnabled()) {
            MainAdManager.createEvent(19, this.request.casId)
                ?.apply {
                    attach(this@BidRequest2.request)
                    CASHandler.work(this)
                }
        }
        // load_timeout is in seconds with a default of 50, so the default delay posted with the
        // request is 50000 ms.
        val loadTimeout = sourceInfo.source.config
            .getIntParameter("load_timeout", 50) * 1000

        (request as AdRequest2).unit = sourceInfo
        // Any job already posted for this request is cancelled before the new one is posted.
        request.cancelJob()
        CASHandler.post(loadTimeout, request)
        request.loadAdContent()

        // State is reset once loading starts, so a later noticeLoss finds currentBid null and
        // returns without sending a notice.
        resetState()
    }

    /**
     * Returns without a bid or when losses are blocked. Otherwise the reported price rises to
     * maxPrice when that is higher, a loss notice is fired, and state is reset.
     */
    override fun noticeLoss(reason: Int, maxPrice: Double, lossNotice: Int) {
        val bid = currentBid ?: return
        if (isLossBlocked()) {
            debug("Operation Notice Loss not applied", Log.DEBUG)
            return
        }
        if (price < maxPrice) {
            price = maxPrice
            lossReason = lossNotice
        }
        if (isDebugLogEnabled(Log.DEBUG)) {
            val winnerName = AdNetwork.getDisplayName(lossReason)
            val valueStr = "$" + CASUtils.formatPrice(price)
            debug("Loss notice reason $reason, won $winnerName:$valueStr", Log.DEBUG)
        }
        bid.createLossNoticeUrl(reason, price)?.let {
            TrackingRequest(createRequest(it), this, 0).run()
        }
        if (isBidTrackingEnabled()) {
            MainAdManager.createEvent(20, request.casId)
                ?.apply {
                    attach(this@BidRequest2.request)
                    CASHandler.work(this)
                }
        }
        resetState()
    }

    /**
     * Stores the signal, registers this object as the load callback and records the start time,
     * then fetches the bid off the calling thread through CASHandler.postIO.
     */
    override fun onSignalAdSuccess(signalData: String) {
        this.signalData = signalData
        request.setLoadCallback(this)
        request.timestamp = System.currentTimeMillis()
        CASHandler.postIO {
            fetchBid(this)
        }
    }

    /**
     * Only an error with code 0 can become a fetch with an empty signal. The empty_signals setting
     * decides this; it defaults to 1 for source ids 15, 19, 24 and 25 and to 0 otherwise, and any
     * other failure ends the load.
     */
    final override fun onSignalAdFailure(error: AdError) {
        if (error.code == 0) {
            val config = sourceInfo.source.config
            val fallback = when (config.sourceId) {
                15, 19, 24, 25 -> 1
                else -> 0
            }
            if (config.getIntParameter("empty_signals", fallback) == 1) {
                debug("Apply empty signal data", Log.VERBOSE)
                onSignalAdSuccess("")
                return
            }
        }
        onAdLoadFailure(request, error)
    }

    final override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        if (isBidTrackingEnabled()) {
            MainAdManager.createEvent(18, this.request.casId)?.apply {
                attach(this@BidRequest2.request)
                val time = this@BidRequest2.request.getElapsedTime()
                params.key("latency")
                params.value(time)
                CASHandler.work(this)
            }
        }
        super.onAdLoadSuccess(request, ad)
    }

    /**
     * bid_floor in the adapter config is in cents, so 150 gives 1.5. If it is negative or missing,
     * the request floor is truncated to cents (2.349 gives 2.34). A floor of 0.01 or less becomes
     * 0.0 in test mode and 0.01 otherwise.
     */
    fun getBidFloor(): Double {
        request.adapter?.let { adapter ->
            // Configured floor is given in cents
            val bidFloor = adapter.config.getIntParameter("bid_floor", -1)
            if (bidFloor >= 0) {
                return bidFloor / 100.0
            }
        }
        return when {
            request.floor > 0.01 -> floor(request.floor * 100) / 100.0
            AppServices.isTestMode() -> 0.0
            else -> 0.01
        }
    }

    @Throws(JSONException::class)
    protected abstract fun createRequestBody(): String

    /**
     * Only DisplayIoBidSource returns false by default, and the flag is passed to
     * HttpClientHelper.postJson.
     */
    open fun isDirectBidder(): Boolean = this !is DisplayIoBidSource

    fun isBidTrackingEnabled(): Boolean {
        return request.adapter?.config
            ?.getIntParameter("bid_track", 0)
            ?.let { it > 0 } ?: false
    }

    /**
     * Also clears bidResponse and floor on the shared content request, which isAdCached and
     * getCostPerMille read.
     */
    final override fun resetState() {
        expiresAt = 0
        auctionId = ""
        signalData = ""
        currentBid = null
        request.bidResponse = null
        request.floor = 0.0
        super.resetState()
    }

    protected open fun getMarkup(bid: BidResponse): String? {
        return bid.adm
    }

    /**
     * The default ignores the raw body; overrides can take markup from it instead of from bid.adm.
     */
    protected open fun resolveMarkup(bid: BidResponse, body: String): String? {
        return getMarkup(bid)
    }

    /**
     * Creates a HTTP request for bidding.
     *
     * @param url Absolute URL to request.
     * @return Request with added <i>User-Agent</i>, device User-Agent and country code headers.
     */
    protected open fun createRequest(url: String): Request.Builder {
        val request = Request.Builder()
            .url(url)
            // Apply default User-Agent header.
            .header("User-Agent", "CAS/4.5 (+https://sdk.example/mediation)")

        AppServices.device.userAgent?.let {
            request.addHeader("X-Device-User-Agent", it)
        }
        AppServices.location.countryCode?.let {
            request.addHeader("X-Country-Code", it)
        }
        return request
    }

    /**
     * Unknown-host, connect, interrupted-IO and timeout errors become NO_CONNECTION. SSL and
     * no-route errors carry their class name, and other IO errors carry their text. Anything else,
     * such as JSON or cast failures from handleResponse, is wrapped in an AdShowException.
     */
    protected fun handleError(error: Throwable) {
        if (AppServices.isDebugMode() && error is IOException) {
            debug("(D) Network error ${Log.getStackTraceString(error)}", Log.DEBUG)
        }
        val adError = when (error) {
            is UnknownHostException,
            is ConnectException,
            is InterruptedIOException,
            is TimeoutException -> AdError.NO_CONNECTION
            is SSLException,
            is NoRouteToHostException -> AdError(0, error.javaClass.simpleName)
            is IOException ->
                AdError(0, error.toString())
            else -> AdShowException("Fetch bid failed", error)
        }
        request.onFailure(adError)
    }

    /**
     * A 204, or a 200 with an empty body, means no fill. A 4xx status gives error code 10 and any
     * other status code 0, both with the body in the message.
     */
    protected open fun handleResponse(response: Response) {
        try {
            val body = HttpClientHelper.readBodyString(response)
            val responseCode = response.code

            when (responseCode) {
                204 -> request.onFailure(AdError.NO_FILL)
                200 -> {
                    if (body.isNullOrEmpty()) {
                        debug("Bid Response with empty json body", Log.VERBOSE)
                        request.onFailure(AdError.NO_FILL)
                        return
                    }
                    CASUtils.logJson(this, "Response", body)
                    // A body whose top level is not a JSON object throws ClassCastException, which
                    // the catch below reports through handleError.
                    val json = JSONTokener(body).nextValue() as JSONObject
                    val bid = CASUtils.parseBid(json, auctionId)
                    // When no bid is parsed, the nbr code picks a readable reason; a missing or
                    // unlisted code gives "No bid".
                    if (bid == null) {
                        val reason = when (json.optInt("nbr")) {
                            1 -> "Technical Error"
                            2 -> "Invalid Request"
                            3 -> "Known Web Spider"
                            4 -> "Suspected Non-Human Traffic"
                            5 -> "Cloud, Data center, or Proxy IP"
                            6 -> "Unsupported Device"
                            7 -> "Blocked Publisher or Site"
                            8 -> "Unmatched User"
                            9 -> "Daily Reader Cap Met"
                            10 -> "Daily Domain Cap Met"
                            else -> "No bid"
                        }
                        request.onFailure(AdError(0, reason))
                        return
                    }
                    currentBid = bid
                    val bidPrice = bid.price
                    request.floor = bidPrice
                    // A price below 0.001 fails with loss notice 9 outside test mode. In test mode
                    // the floor is set to 1.0 instead.
                    if (bidPrice < 0.001) {
                        if (!AppServices.isTestMode()) {
                            failBid(9)
                            return
                        }
                        request.floor = 1.0
                    }
                    val markup = resolveMarkup(bid, body)
                    // Markup is stored before it is checked. currentBid is already set, so
                    // failBid's loss notice is sent and resets that markup again.
                    request.bidResponse = markup
                    if (markup.isNullOrEmpty()) {
                        failBid(7)
                        return
                    }
                    val currency = bid.currency
                    // An empty currency is accepted; any currency other than USD fails with loss
                    // notice 10.
                    if (currency.isNotEmpty() && currency != "USD") {
                        failBid(10)
                        return
                    }
                    expiresAt = System.currentTimeMillis() + 300_000L // Expires in 5 minutes
                    request.onAdLoaded(this, null)
                }
                else -> request.onFailure(
                    AdError(
                        if (responseCode in 400..499) 10 else 0,
                        "Invalid Bid request " + responseCode + " " + body
                    )
                )
            }
        } catch (error: Throwable) {
            handleError(error)
        }
    }

    companion object {
        private const val BIDDING_TIMEOUT = 2000

        /**
         * Runs on the IO thread posted by onSignalAdSuccess. executeSync blocks, and any throwable
         * from building the body, the call or response handling ends in handleError.
         */
        @JvmStatic
        fun fetchBid(request: BidRequest2) {
            try {
                request.debug("Fetch bid", Log.DEBUG)
                val requestBody = request.createRequestBody()
                val httpRequest = request.createRequest(request.endpoint)
                HttpClientHelper.postJson(httpRequest, requestBody, request.isDirectBidder())
                request.handleResponse(HttpClientHelper.executeSync(httpRequest, request))
            } catch (e: Throwable) {
                request.handleError(e)
            }
        }
    }
}
