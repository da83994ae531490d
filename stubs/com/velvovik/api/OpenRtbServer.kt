// Stand-in for the bidders' OpenRTB servers: an HTTP server on loopback that answers each bid request and records the notices.
package com.velvovik.api

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves under [baseUrl] (`http://127.0.0.1:<port>/`):
 * - `POST` any path: an OpenRTB 2.5 bid request (gzipped or plain), kept in [requests]. Its first
 *   imp's `tagid` (the placement) decides the answer: a bid at the placement's price or the imp's
 *   `bidfloor`, whichever is higher, with `${AUCTION_PRICE}` win (`nurl`), billing (`burl`) and loss
 *   (`lurl`) notice addresses; 204 (no bid) for a placement with no price; the placement's error code.
 * - `GET win|bill|loss?...`: a notice, kept in [notices] as its path and query, e.g.
 *   `loss?reason=102&price=2.000000`.
 */
class OpenRtbServer private constructor(private val server: HttpServer) {
    private val prices = ConcurrentHashMap<String, Double>()
    private val errors = ConcurrentHashMap<String, Int>()
    val requests: MutableList<JSONObject> = CopyOnWriteArrayList()
    val notices: MutableList<String> = CopyOnWriteArrayList()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    /** The placement bids this price (in dollars per thousand) or the request's floor if higher. */
    fun bid(tagId: String, price: Double) {
        errors.remove(tagId)
        prices[tagId] = price
    }

    /** The placement answers with this HTTP status and no bid. */
    fun fail(tagId: String, status: Int) {
        prices.remove(tagId)
        errors[tagId] = status
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimStart('/')
        var code = 204
        var body = ""
        if (exchange.requestMethod == "POST") {
            var input = exchange.requestBody
            if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") input = GZIPInputStream(input)
            val request = JSONObject(input.readBytes().toString(Charsets.UTF_8))
            requests.add(request)
            val imp = request.getJSONArray("imp").getJSONObject(0)
            val tagId = imp.optString("tagid")
            val price = prices[tagId]
            when {
                errors[tagId] != null -> {
                    code = errors[tagId]!!
                    body = "{\"error\":\"Bidder error\"}"
                }
                price != null -> {
                    code = 200
                    body = bidResponse(request, imp, maxOf(price, imp.optDouble("bidfloor", 0.0))).toString()
                }
            }
        } else {
            val query = exchange.requestURI.rawQuery?.let { URLDecoder.decode(it, "UTF-8") }
            notices.add(if (query == null) path else "$path?$query")
            code = 200
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { if (bytes.isNotEmpty()) it.write(bytes) }
    }

    private fun bidResponse(request: JSONObject, imp: JSONObject, price: Double): JSONObject {
        val id = request.optString("id")
        val bid = JSONObject()
            .put("id", "bid-$id")
            .put("impid", imp.optString("id"))
            .put("price", price)
            .put("crid", "creative-${imp.optString("tagid")}")
            .put("adm", "<ad placement=\"${imp.optString("tagid")}\" price=\"\${AUCTION_PRICE}\"/>")
            .put("nurl", baseUrl + "win?auction=\${AUCTION_ID}&price=\${AUCTION_PRICE}")
            .put("burl", baseUrl + "bill?auction=\${AUCTION_ID}&price=\${AUCTION_PRICE}")
            .put("lurl", baseUrl + "loss?auction=\${AUCTION_ID}&reason=\${AUCTION_LOSS}&price=\${AUCTION_PRICE}")
        return JSONObject().put("id", id).put("cur", "USD")
            .put("seatbid", JSONArray().put(JSONObject().put("bid", JSONArray().put(bid))))
    }

    companion object {
        /** Starts a server on a free loopback port. */
        @JvmStatic
        fun start(): OpenRtbServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val server = OpenRtbServer(http)
            http.createContext("/") { server.handle(it) }
            http.start()
            return server
        }
    }
}
