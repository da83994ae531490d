// Stand-in for the mediation server: an HTTP server on loopback that serves each registered app's configuration and takes the reports.
package com.velvovik.api

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves under [baseUrl] (`http://127.0.0.1:<port>/`):
 * - `GET config/{casId}`: the configuration of a registered app, built from its units:
 *   `{"id", "country", "providers": [{"id", "net", "label", "settings"}], "prices": {"<format value>":
 *   [cpm by provider index]}, "settings": {...}}`; an app not registered gets 404 `{"error": "Not registered ID"}`.
 * - `POST report`: a report or event of the SDK (JSON), kept in [reports].
 */
class MediationServer private constructor(private val server: HttpServer) {
    /** One network unit: network id and name, unit label, its settings (unit ids by format) and its cpm by format value. */
    class Unit(
        val id: Int,
        val net: String,
        val settings: Map<String, Any> = emptyMap(),
        val cpm: Map<Int, Double> = emptyMap(),
        val label: String = "",
    )

    private val apps = ConcurrentHashMap<String, JSONObject>()
    val reports: MutableList<JSONObject> = CopyOnWriteArrayList()
    val requests: MutableList<String> = CopyOnWriteArrayList()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    /** Registers an app (CAS id) with its units and its settings. */
    fun addApp(casId: String, units: List<Unit>, settings: Map<String, Any> = emptyMap(), country: String = "US") {
        val providers = JSONArray()
        val prices = JSONObject()
        units.forEachIndexed { index, unit ->
            providers.put(JSONObject().put("id", unit.id).put("net", unit.net).put("label", unit.label)
                .put("settings", JSONObject(unit.settings).toString()))
            for ((format, cpm) in unit.cpm) {
                val row = prices.optJSONArray(format.toString()) ?: JSONArray().also { prices.put(format.toString(), it) }
                while (row.length() < units.size) row.put(0.0)
                row.put(index, cpm)
            }
        }
        apps[casId] = JSONObject().put("id", casId).put("country", country)
            .put("providers", providers).put("prices", prices).put("settings", JSONObject(settings))
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimStart('/')
        requests.add(exchange.requestMethod + " " + path)
        val (code, body) = when {
            exchange.requestMethod == "GET" && path.startsWith("config/") -> {
                val config = apps[path.removePrefix("config/")]
                if (config == null) 404 to JSONObject().put("error", "Not registered ID") else 200 to config
            }
            exchange.requestMethod == "POST" && path == "report" -> {
                val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                reports.add(JSONObject(text))
                200 to JSONObject()
            }
            else -> 404 to JSONObject().put("error", "Not found")
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** Starts a server on a free loopback port. */
        @JvmStatic
        fun start(): MediationServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val server = MediationServer(http)
            http.createContext("/") { server.handle(it) }
            http.start()
            return server
        }
    }
}
