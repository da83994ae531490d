// Stand-in for the pay SDK's server (the pay API host and its fallback): an HTTP server on loopback that never takes money.
package ru.rustore.api

import android.util.Base64
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves the pay API paths the pay SDK's requests name, under [baseUrl] (`http://127.0.0.1:<port>/`).
 *
 * Wire format. JSON responses are `{"body": ...}`; errors are `{"code": "...", "message": "..."}`
 * with an HTTP status. Every JSON response (errors too) carries the headers `Signature-Key-Id` (the
 * key's name) and `Signature` (Base64 of SHA256withRSA over the exact body bytes).
 * - `POST v2/monetization/api/token/anonymous` `{packageName, signature, localUserId?}` opens a
 *   session: `{"token", "paymentToken", "localUserId", "authorized": false}`. Calls marked
 *   (session) need `Authorization: Bearer <token>`, else 401 `UNAUTHORIZED`.
 * - `GET api/v1/keys/public`: `[{"name", "value"}]`, value = Base64 of the X.509 RSA public key.
 * - (session) `POST api/v1/purchases/applications/{packageName}` and
 *   `POST api/v1/purchases/products/{productId}` (body optional: `quantity`, `orderId`,
 *   `developerPayload`, `purchaseType`) create a purchase of a catalog item: `{"purchaseId", "invoiceId"}`.
 * - (session) `GET api/v1/purchases/{id}`: the purchase (see [purchaseJson]); `purchaseStatus` is
 *   `CREATED` until a test calls [markPaid] (then `PAID`), or `REJECTED`.
 * - (session) `POST api/v1/purchases/{id}/rejection`: rejects an unpaid purchase (409 once paid).
 * - (session) `GET api/v3/purchases/{id}/payment/extras?supportedPaymentMethods=A,B`:
 *   `{"paymentMethods": {"availablePaymentMethods": [{"paymentMethod"}], "selectedPaymentMethod"?},
 *   "pspConsentStatus"}`; methods offered are those asked for among [paymentMethods], after the
 *   app's saved cards when `CARD_BINDING` is asked for (`{"paymentMethod": "CARD_BINDING",
 *   "bindingInfo": {bindingId, bankIcon, cardMask, paymentSystemIcon, paymentSystem}}`, see [bindCard]),
 *   and the purchase's `discount` as `.../discounts` answers it; the `*-country-code` headers sent are
 *   kept (see [extrasCountryCodes]).
 * - (session) `POST api/v1/purchases/{id}/payment` `{paymentMethod, bindingId?, successUrl?, failureUrl?}`
 *   (an `SBP_BINDING` payment is asked of the binding named, with no page):
 *   `{"purchaseId", "invoiceId", "paymentUrl", "purchaseStatus", "purchaseType"}`; the payment page
 *   at `paymentUrl` takes no payment. A saved card (`CARD_BINDING` with its `bindingId`, else 404
 *   `BINDING_NOT_FOUND`) is charged without a page (`paymentUrl` null), and stays unpaid here too.
 *   After [requireSecurityCheck], the next one answers 403 `SECURITY_CHECK_REQUIRED` with
 *   `"securityCheckUrl"` (the `captcha` page) instead.
 * - (session) `PUT v1/monetization/api/agreement/PSP_BINDING` `{"value": bool}`: the consent,
 *   then shown as `GRANTED`/`DENIED` (else `NOT_REQUESTED`) in the extras.
 * - (session) `GET api/v1/invoices/{bindingId}/status?productType=SBP_BINDING&purchaseId=`: whether
 *   the SBP binding (see [addSbpBinding]) took the purchase's payment request (409 while none was asked of it): `{"status": "SUCCESS"}`
 *   (`FAILED` for a rejected purchase); the purchase stays unpaid.
 * - (session) `POST api/v1/purchases/{id}/receipt` `{"email"}`: sends a paid purchase's receipt there
 *   (400 `INVALID_EMAIL`, 409 `PURCHASE_NOT_PAID`); see [receiptEmail].
 * - (session) `GET api/v1/sbp/bank-apps`: `[{"name", "logoUrl", "packageName"}]`, the banks added
 *   with [addBankApp].
 * - `GET captcha`: the security check page (HTML); it reports to the pay SDK's JavaScript bridge.
 * - (session) `GET api/v1/purchases/{id}/discounts`: the purchase's discounts (see [discountsJson]);
 *   `PUT` the same path `{"selectedCoupons": [id]|null}` applies the coupons listed (null: unchanged,
 *   `[]`: none) and answers the new state; the purchase's `amount` is its price less the coupons
 *   applied. A coupon not offered (any more) or a purchase no longer unpaid gives 409. With
 *   bonuses on ([setBonuses]), `"bonusesOperationType": "WITHDRAWAL"` spends them on the purchase
 *   (up to its price after coupons) and `"ACCRUAL"` earns them instead; sessions then carry the
 *   setting `config.featureLoyaltyEnabled = "true"`.
 * - `GET v1/monetization/api/apps/{consoleAppId}/promotions`: `[]`;
 *   `GET v1/monetization/app/{consoleAppId}/deeplink`: `{"elements": []}` (this server runs none).
 */
class PayServer private constructor() : Closeable {

    private class Session(val token: String, val packageName: String, val localUserId: String) {
        @Volatile
        var pspConsent = "NOT_REQUESTED"

        @Volatile
        var lastPaymentMethod: String? = null
    }

    private class CatalogItem(
        val productId: String,
        val productType: String,
        val title: String,
        val price: Int,
        val currency: String,
        val tariffPeriod: String,
        val paymentFlow: String,
    )

    private class Purchase(
        val purchaseId: String,
        val invoiceId: String,
        val item: CatalogItem,
        val packageName: String,
        val quantity: Int,
        val orderId: String?,
        val developerPayload: String?,
        val purchaseType: String,
        val created: Date,
    ) {
        @Volatile
        var status = "CREATED"
            private set

        @Volatile
        var selectedCoupons: List<Coupon> = emptyList()

        @Volatile
        var bonusesWithdrawal = false

        /** The SBP binding the purchase's payment was asked of, if any. */
        @Volatile
        var sbpBindingAsked: String? = null

        /** Moves an unpaid purchase to its final [newStatus]; false if it already has one. */
        @Synchronized
        fun finish(newStatus: String): Boolean {
            if (status != "CREATED") return false
            status = newStatus
            return true
        }
    }

    private class Coupon(val id: String, val amount: Int, val type: String, val segment: String, val description: String, val end: Date)
    private class SavedCard(val bindingId: String, val packageName: String, val cardMask: String, val paymentSystem: String)

    private class HttpError(val status: Int, val code: String, message: String) : Exception(message)
    private class SecurityCheckRequired : Exception("Security check required")

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val keyName = UUID.randomUUID().toString()
    private val keys: KeyPair = rsaKeys()

    /** Signs with a key that [keyName] does not name, after [breakSignatures]. */
    @Volatile
    private var signingKeys: KeyPair = keys

    private val sessions = ConcurrentHashMap<String, Session>()
    private val catalog = ConcurrentHashMap<String, CatalogItem>()
    private val purchases = ConcurrentHashMap<String, Purchase>()
    private val sbpBindings: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val receipts = ConcurrentHashMap<String, String>()
    private val extrasCountryCodes = ConcurrentHashMap<String, Map<String, String>>()
    private val bankApps = java.util.concurrent.CopyOnWriteArrayList<JSONObject>()

    /** Whether the next payment request must first send the user through the security check. */
    @Volatile
    private var securityCheckRequired = false

    private val coupons = ConcurrentHashMap<String, Coupon>()

    /** The user's bonus balance in kopecks; null while the loyalty programme is off. */
    @Volatile
    private var bonusBalance: Int? = null
    private val savedCards = ConcurrentHashMap<String, SavedCard>()

    val baseUrl: String = "http://127.0.0.1:${server.address.port}/"

    /** The payment method of every payment request, in order. */
    val paymentsAsked: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

    /** The payment methods this server takes requests for. */
    val paymentMethods = listOf("CARD", "SBP", "SBER_PAY", "MOBILE", "ERIP")

    private var tlsServer: HttpsServer? = null

    /**
     * The same server over HTTPS with a self-signed certificate that no client trusts, so every
     * request to it fails with a certificate error (for the SDK's fallback to [baseUrl]).
     */
    val untrustedTlsBaseUrl: String by lazy {
        val tls = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        tls.httpsConfigurator = HttpsConfigurator(selfSignedContext())
        serve(tls)
        tlsServer = tls
        "https://127.0.0.1:${tls.address.port}/"
    }

    init {
        serve(server)
    }

    private fun serve(target: HttpServer) {
        target.executor = Executors.newCachedThreadPool { r -> Thread(r, "pay-server").apply { isDaemon = true } }
        target.createContext("/") { exchange ->
            runCatching { handle(exchange) }
            exchange.close()
        }
        target.start()
    }

    /** A key and certificate made by the JDK's keytool, valid for 127.0.0.1 only. */
    private fun selfSignedContext(): SSLContext {
        val store = File.createTempFile("pay-server", ".p12").apply { delete(); deleteOnExit() }
        val password = UUID.randomUUID().toString()
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", store.path, "-storepass", password, "-keypass", password,
        ).redirectErrorStream(true).start()
        process.inputStream.readBytes()
        check(process.waitFor() == 0) { "keytool failed" }
        val keyStore = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, password.toCharArray()) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, password.toCharArray()) }.keyManagers
        return SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
    }

    /**
     * Puts an item in the app's catalog: `productType` is CONSUMABLE, NON_CONSUMABLE, SUBSCRIPTION
     * (one standard tariff at [price] per [tariffPeriod]: DAY, MONTH or YEAR) or APPLICATION (keyed
     * by the app's package name). Its purchases are paid by [paymentFlow]: `DIRECT`, or `PSP` (a
     * payment service provider, which asks the user's consent to card binding first).
     */
    fun addProduct(productId: String, productType: String, title: String, price: Int, currency: String = "RUB", tariffPeriod: String = "MONTH", paymentFlow: String = "DIRECT") {
        catalog[productId] = CatalogItem(productId, productType, title, price, currency, tariffPeriod, paymentFlow)
    }

    /**
     * A saved SBP binding (a bank account linked for payments), offered in the extras as `SBP_BINDING`:
     * payments through it are asked for, not taken.
     */
    fun addSbpBinding(bindingId: String) {
        sbpBindings += bindingId
    }

    /** Offers a coupon worth [amount] kopecks on every purchase; `type` is DEFAULT or FIRST_PURCHASE_ONLY. */
    fun addCoupon(id: String, amount: Int, type: String = "DEFAULT", segment: String = "A", description: String = "Coupon $id") {
        coupons[id] = Coupon(id, amount, type, segment, description, Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000))
    }

    /** Turns the loyalty programme on for new sessions, the user holding [balance] kopecks of bonuses. */
    fun setBonuses(balance: Int) {
        bonusBalance = balance
    }

    /** The coupon is no longer offered (used up elsewhere or withdrawn). */
    fun removeCoupon(id: String) {
        coupons.remove(id)
    }

    /** For tests only: the user paid this purchase. */
    fun markPaid(purchaseId: String) {
        val purchase = purchases[purchaseId] ?: error("No purchase $purchaseId")
        check(purchase.finish("PAID")) { "Purchase $purchaseId is ${purchase.status}" }
    }

    /** For tests only: the user of [packageName] saved a card on a payment page; returns its binding id. */
    fun bindCard(packageName: String, cardMask: String, paymentSystem: String): String {
        val card = SavedCard(UUID.randomUUID().toString(), packageName, cardMask, paymentSystem)
        savedCards[card.bindingId] = card
        return card.bindingId
    }

    /** The next payment request asks for the security check (the `captcha` page) instead of starting. */
    fun requireSecurityCheck() {
        securityCheckRequired = true
    }

    fun purchaseStatus(purchaseId: String): String? = purchases[purchaseId]?.status

    /** A bank whose app takes SBP payments (listed at `api/v1/sbp/bank-apps`). */
    fun addBankApp(name: String, packageName: String) {
        bankApps += JSONObject().put("name", name).put("logoUrl", "${baseUrl}images/$packageName.png").put("packageName", packageName)
    }

    /** The e-mail address the purchase's receipt was sent to, if any. */
    fun receiptEmail(purchaseId: String): String? = receipts[purchaseId]

    /** The country code headers (`*-country-code`) of the last extras request of the purchase. */
    fun extrasCountryCodes(purchaseId: String): Map<String, String>? = extrasCountryCodes[purchaseId]

    /** For tests only: every session token issued so far stops working (401), as when they expire. */
    fun expireSessions() {
        sessions.clear()
    }

    /** For tests only: from now on responses are signed with a key the server does not publish. */
    fun breakSignatures() {
        signingKeys = rsaKeys()
    }

    override fun close() {
        server.stop(0)
        tlsServer?.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath.trimStart('/')
        val query = parseQuery(exchange.requestURI.rawQuery)
        val method = exchange.requestMethod
        val request = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = request.takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()
        val paymentPage = Regex("payment/([^/]+)").matchEntire(path)
        if (method == "GET" && paymentPage != null) {
            val html = "<html><body><p>Payment stand-in: invoice ${paymentPage.groupValues[1]} is not paid.</p></body></html>"
            return respond(exchange, 200, html.toByteArray(), "text/html; charset=utf-8")
        }
        if (method == "GET" && path == "captcha") {
            return respond(exchange, 200, CAPTCHA_PAGE.toByteArray(), "text/html; charset=utf-8")
        }
        Regex("api/v3/purchases/([^/]+)/payment/extras").matchEntire(path)?.let { extras ->
            extrasCountryCodes[extras.groupValues[1]] = exchange.requestHeaders.entries
                .filter { it.key.lowercase().endsWith("-country-code") }.associate { it.key.lowercase() to it.value.first() }
        }
        try {
            val result: Any = route(method, path, query, body) { session(exchange) }
            respondJson(exchange, 200, JSONObject().put("body", result))
        } catch (e: SecurityCheckRequired) {
            val answer = JSONObject().put("code", "SECURITY_CHECK_REQUIRED").put("message", e.message).put("securityCheckUrl", "${baseUrl}captcha")
            respondJson(exchange, 403, answer)
        } catch (e: HttpError) {
            respondJson(exchange, e.status, JSONObject().put("code", e.code).put("message", e.message))
        } catch (e: Exception) {
            respondJson(exchange, 400, JSONObject().put("code", "BAD_REQUEST").put("message", e.message ?: e.toString()))
        }
    }

    private fun route(
        method: String,
        path: String,
        query: Map<String, String>,
        body: JSONObject,
        session: () -> Session,
    ): Any {
        fun match(verb: String, pattern: String): List<String>? =
            if (method == verb) Regex(pattern).matchEntire(path)?.groupValues?.drop(1) else null

        match("POST", "v2/monetization/api/token/anonymous")?.let { return openSession(body) }
        match("GET", "api/v1/keys/public")?.let {
            val key = Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP)
            return JSONArray().put(JSONObject().put("name", keyName).put("value", key))
        }
        match("GET", "v1/monetization/api/apps/([^/]+)/promotions")?.let { return JSONArray() }
        match("GET", "v1/monetization/app/([^/]+)/deeplink")?.let { return JSONObject().put("elements", JSONArray()) }
        match("POST", "api/v1/purchases/applications/([^/]+)")?.let { (packageName) ->
            return createPurchase(session(), packageName, body)
        }
        match("POST", "api/v1/purchases/products/([^/]+)")?.let { (productId) ->
            return createPurchase(session(), productId, body)
        }
        match("GET", "api/v1/purchases/([^/]+)")?.let { (id) -> return purchaseJson(purchase(session(), id)) }
        match("POST", "api/v1/purchases/([^/]+)/rejection")?.let { (id) ->
            val purchase = purchase(session(), id)
            if (!purchase.finish("REJECTED")) throw HttpError(409, "PURCHASE_FINISHED", "Purchase $id is ${purchase.status}")
            return JSONObject().put("purchaseId", id)
        }
        match("GET", "api/v3/purchases/([^/]+)/payment/extras")?.let { (id) ->
            val current = session()
            purchase(current, id)
            val asked = query["supportedPaymentMethods"].orEmpty().split(",")
            val offered = paymentMethods.filter { it in asked }
            val cards = savedCards.values.filter { "CARD_BINDING" in asked && it.packageName == current.packageName }.map {
                val info = JSONObject().put("bindingId", it.bindingId).put("bankIcon", "${baseUrl}images/bank.png")
                    .put("cardMask", it.cardMask).put("paymentSystemIcon", "${baseUrl}images/${it.paymentSystem}.png")
                    .put("paymentSystem", it.paymentSystem)
                JSONObject().put("paymentMethod", "CARD_BINDING").put("bindingInfo", info)
            }
            val bindings = sbpBindings.filter { "SBP_BINDING" in asked }.map {
                val info = JSONObject().put("bindingId", it).put("bankIcon", "${baseUrl}images/bank.png")
                    .put("bindingName", "SBP account").put("paymentSystemIcon", "${baseUrl}images/sbp.png")
                JSONObject().put("paymentMethod", "SBP_BINDING").put("bindingInfo", info)
            }
            val available = cards + bindings + offered.map { JSONObject().put("paymentMethod", it) }
            val methods = JSONObject().put("availablePaymentMethods", JSONArray(available))
            current.lastPaymentMethod?.takeIf { it in offered }?.let {
                methods.put("selectedPaymentMethod", JSONObject().put("paymentMethod", it))
            }
            return JSONObject().put("paymentMethods", methods).put("pspConsentStatus", current.pspConsent)
                .put("discount", discountsJson(purchase(current, id)))
        }
        match("POST", "api/v1/purchases/([^/]+)/payment")?.let { (id) ->
            paymentsAsked += body.optString("paymentMethod")
            val current = session()
            val purchase = purchase(current, id)
            if (securityCheckRequired) {
                securityCheckRequired = false
                throw SecurityCheckRequired()
            }
            val paymentMethod = body.getString("paymentMethod")
            val savedCard = paymentMethod == "CARD_BINDING"
            val sbpBinding = paymentMethod == "SBP_BINDING"
            if (paymentMethod !in paymentMethods && !savedCard && !sbpBinding) throw HttpError(400, "PAYMENT_METHOD_UNSUPPORTED", paymentMethod)
            if (sbpBinding && body.optString("bindingId") !in sbpBindings) {
                throw HttpError(404, "BINDING_NOT_FOUND", "No SBP binding ${body.optString("bindingId")}")
            }
            if (savedCard && savedCards[body.optString("bindingId")]?.packageName != current.packageName) {
                throw HttpError(404, "BINDING_NOT_FOUND", "No saved card ${body.optString("bindingId")}")
            }
            if (purchase.status != "CREATED") throw HttpError(409, "PURCHASE_FINISHED", "Purchase $id is ${purchase.status}")
            if (!savedCard && !sbpBinding) current.lastPaymentMethod = paymentMethod
            if (sbpBinding) purchase.sbpBindingAsked = body.getString("bindingId")
            return JSONObject()
                .put("purchaseId", purchase.purchaseId)
                .put("invoiceId", purchase.invoiceId)
                .put("paymentUrl", if (savedCard || sbpBinding) JSONObject.NULL else "${baseUrl}payment/${purchase.invoiceId}")
                .put("purchaseStatus", purchase.status)
                .put("purchaseType", purchase.purchaseType)
        }
        match("GET", "api/v1/sbp/bank-apps")?.let {
            session()
            return JSONArray(bankApps)
        }
        match("POST", "api/v1/purchases/([^/]+)/receipt")?.let { (id) ->
            val purchase = purchase(session(), id)
            val email = body.optString("email")
            if (!Regex("[^@\\s]+@[^@\\s]+").matches(email)) throw HttpError(400, "INVALID_EMAIL", "Not an e-mail address: $email")
            if (purchase.status != "PAID") throw HttpError(409, "PURCHASE_NOT_PAID", "Purchase $id is ${purchase.status}")
            receipts[id] = email
            return JSONObject().put("email", email)
        }
        match("GET", "api/v1/invoices/([^/]+)/status")?.let { (bindingId) ->
            val purchase = purchase(session(), query["purchaseId"].orEmpty())
            if (query["productType"] != "SBP_BINDING" || bindingId !in sbpBindings) {
                throw HttpError(404, "BINDING_NOT_FOUND", "No SBP binding $bindingId")
            }
            if (purchase.sbpBindingAsked != bindingId) throw HttpError(409, "PAYMENT_NOT_REQUESTED", "No payment asked of $bindingId")
            return JSONObject().put("status", if (purchase.status == "REJECTED") "FAILED" else "SUCCESS")
        }
        match("GET", "api/v1/purchases/([^/]+)/discounts")?.let { (id) -> return discountsJson(purchase(session(), id)) }
        match("PUT", "api/v1/purchases/([^/]+)/discounts")?.let { (id) ->
            val purchase = purchase(session(), id)
            val bonusesOperation = body.optString("bonusesOperationType").takeIf { it == "WITHDRAWAL" || it == "ACCRUAL" }
            val asked = body.optJSONArray("selectedCoupons")
            if (purchase.status != "CREATED") throw HttpError(409, "PURCHASE_FINISHED", "Purchase $id is ${purchase.status}")
            if (bonusesOperation != null) {
                if (bonusBalance == null) throw HttpError(409, "BONUSES_UNAVAILABLE", "No loyalty programme")
                purchase.bonusesWithdrawal = bonusesOperation == "WITHDRAWAL"
            }
            if (asked == null) return discountsJson(purchase)
            if (asked.length() > 1) throw HttpError(400, "BAD_REQUEST", "One coupon at most")
            purchase.selectedCoupons = List(asked.length()) {
                coupons[asked.getString(it)] ?: throw HttpError(409, "COUPON_NOT_AVAILABLE", "No coupon ${asked.getString(it)}")
            }
            return discountsJson(purchase)
        }
        match("PUT", "v1/monetization/api/agreement/PSP_BINDING")?.let {
            val granted = body.getBoolean("value")
            session().pspConsent = if (granted) "GRANTED" else "DENIED"
            return JSONObject().put("value", granted)
        }
        throw HttpError(404, "NOT_FOUND", "$method /$path")
    }

    private fun openSession(body: JSONObject): JSONObject {
        val packageName = body.optString("packageName")
        if (packageName.isBlank() || body.optString("signature").isBlank()) {
            throw HttpError(400, "BAD_REQUEST", "packageName and signature are required")
        }
        val localUserId = body.optString("localUserId").ifBlank { UUID.randomUUID().toString() }
        val session = Session(UUID.randomUUID().toString(), packageName, localUserId)
        sessions[session.token] = session
        return JSONObject()
            .put("token", session.token)
            .put("paymentToken", UUID.randomUUID().toString())
            .put("localUserId", localUserId)
            .put("authorized", false)
            .put("config", JSONObject().put("featureLoyaltyEnabled", (bonusBalance != null).toString()))
    }

    private fun createPurchase(session: Session, productId: String, body: JSONObject): JSONObject {
        val item = catalog[productId] ?: throw HttpError(404, "PRODUCT_NOT_FOUND", "No product $productId")
        if (item.productType == "APPLICATION" && productId != session.packageName) {
            throw HttpError(403, "FORBIDDEN", "Session belongs to ${session.packageName}")
        }
        val purchase = Purchase(
            purchaseId = UUID.randomUUID().toString(),
            invoiceId = UUID.randomUUID().toString(),
            item = item,
            packageName = session.packageName,
            quantity = body.optInt("quantity", 1),
            orderId = body.optString("orderId").ifBlank { null },
            developerPayload = body.optString("developerPayload").ifBlank { null },
            purchaseType = body.optString("purchaseType").ifBlank { "ONE_STEP" },
            created = Date(),
        )
        purchases[purchase.purchaseId] = purchase
        return JSONObject().put("purchaseId", purchase.purchaseId).put("invoiceId", purchase.invoiceId)
    }

    /**
     * A purchase: `purchaseId, invoiceId, orderId?, description, amount, basePrice, amountLabel,
     * currency, purchaseStatus, productType, purchaseType, purchaseTime, developerPayload?, quantity,
     * product {productId, title, url, subscriptionTariffs?[{price, periodType, periodCount, offerType}]},
     * metaData {sandbox, whiteLabel, paymentFlow}`. Prices are in kopecks; the time is ISO-8601 UTC.
     */
    private fun purchaseJson(purchase: Purchase): JSONObject {
        val item = purchase.item
        val amount = total(purchase)
        val tariffs = if (item.productType == "SUBSCRIPTION") {
            JSONArray().put(
                JSONObject().put("price", item.price).put("periodType", item.tariffPeriod).put("periodCount", 1)
                    .put("offerType", "STANDARD")
            )
        } else {
            null
        }
        val product = JSONObject()
            .put("productId", item.productId)
            .put("title", item.title)
            .put("url", "${baseUrl}images/${item.productId}.png")
            .put("subscriptionTariffs", tariffs ?: JSONObject.NULL)
        val time = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(purchase.created)
        return JSONObject()
            .put("purchaseId", purchase.purchaseId)
            .put("invoiceId", purchase.invoiceId)
            .put("orderId", purchase.orderId ?: JSONObject.NULL)
            .put("description", item.title)
            .put("amount", amount)
            .put("basePrice", item.price * purchase.quantity)
            .put("amountLabel", String.format(Locale.US, "%.2f %s", amount / 100.0, item.currency))
            .put("currency", item.currency)
            .put("purchaseStatus", purchase.status)
            .put("productType", item.productType)
            .put("purchaseType", purchase.purchaseType)
            .put("purchaseTime", time)
            .put("developerPayload", purchase.developerPayload ?: JSONObject.NULL)
            .put("quantity", purchase.quantity)
            .put("product", product)
            .put("metaData", JSONObject().put("sandbox", false).put("whiteLabel", false).put("paymentFlow", item.paymentFlow))
    }

    private fun afterCoupons(purchase: Purchase): Int =
        maxOf(0, purchase.item.price * purchase.quantity - purchase.selectedCoupons.sumOf { it.amount })

    /** The bonuses that may go to the purchase: the balance, up to its price after coupons. */
    private fun withdrawable(purchase: Purchase): Int = minOf(bonusBalance ?: 0, afterCoupons(purchase))

    private fun total(purchase: Purchase): Int =
        afterCoupons(purchase) - if (purchase.bonusesWithdrawal) withdrawable(purchase) else 0

    /**
     * `{"coupons": {"state": UNLOCKED|LOCKED, "available": [{id, amount, period {start, end}, status,
     * description, segment, type}], "selected": [{id}]}, "bonuses": null, "info": {purchaseAmount,
     * discountAmount, totalAmount, badges [{type, count}]}}`; coupons are LOCKED once the purchase is not unpaid.
     */
    private fun discountsJson(purchase: Purchase): JSONObject {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val offered = coupons.values.sortedBy { it.id }
        val available = JSONArray(offered.map {
            JSONObject().put("id", it.id).put("amount", it.amount).put("status", "ACTIVE")
                .put("period", JSONObject().put("start", format.format(purchase.created)).put("end", format.format(it.end)))
                .put("description", it.description).put("segment", it.segment).put("type", it.type)
        })
        val selected = JSONArray(purchase.selectedCoupons.map { JSONObject().put("id", it.id) })
        val base = purchase.item.price * purchase.quantity
        val total = total(purchase)
        val state = if (purchase.status == "CREATED") "UNLOCKED" else "LOCKED"
        return JSONObject()
            .put("coupons", JSONObject().put("state", state).put("available", available).put("selected", selected))
            .put("bonuses", bonusesJson(purchase))
            .put("info", JSONObject().put("purchaseAmount", base).put("discountAmount", base - total).put("totalAmount", total)
                .put("badges", JSONArray().put(JSONObject().put("type", "COUPON").put("count", offered.size))))
    }

    /**
     * `{id, state: ACCRUAL|WITHDRAWAL (…_LOCKED once not unpaid, with reason DISABLED), amount (the
     * bonuses that may be spent on it), value (those earned by it: 5% of its price after coupons), days}`.
     */
    private fun bonusesJson(purchase: Purchase): Any {
        if (bonusBalance == null) return JSONObject.NULL
        val operation = if (purchase.bonusesWithdrawal) "WITHDRAWAL" else "ACCRUAL"
        val json = JSONObject().put("id", "bonuses").put("amount", withdrawable(purchase))
            .put("value", afterCoupons(purchase) / 20).put("days", 0)
        return if (purchase.status == "CREATED") json.put("state", operation) else json.put("state", operation + "_LOCKED").put("reason", "DISABLED")
    }

    private fun purchase(session: Session, id: String): Purchase {
        val purchase = purchases[id]
        if (purchase == null || purchase.packageName != session.packageName) {
            throw HttpError(404, "PURCHASE_NOT_FOUND", "No purchase $id")
        }
        return purchase
    }

    private fun HttpExchange.bearer(): String? =
        requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()

    private fun session(exchange: HttpExchange): Session =
        exchange.bearer()?.let(sessions::get) ?: throw HttpError(401, "UNAUTHORIZED", "No session")

    private fun respondJson(exchange: HttpExchange, status: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        val signature = Signature.getInstance("SHA256withRSA").run {
            initSign(signingKeys.private)
            update(bytes)
            Base64.encodeToString(sign(), Base64.NO_WRAP)
        }
        exchange.responseHeaders.add("Signature-Key-Id", keyName)
        exchange.responseHeaders.add("Signature", signature)
        respond(exchange, status, bytes, "application/json; charset=utf-8")
    }

    private fun respond(exchange: HttpExchange, status: Int, bytes: ByteArray, contentType: String) {
        exchange.responseHeaders.add("Content-Type", contentType)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            val (key, value) = (it.split("=", limit = 2) + "").take(2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    companion object {
        /** The security check page: its buttons post the result to the pay SDK's JavaScript bridge. */
        private const val CAPTCHA_PAGE = """<html><body><p>Security check stand-in.</p>
<button onclick='Android.postMessage(JSON.stringify({type: "success", token: String(Date.now())}))'>I am not a robot</button>
<button onclick='Android.postMessage(JSON.stringify({type: "close"}))'>Close</button>
</body></html>"""

        /** Starts a server on a free loopback port. */
        fun start(): PayServer = PayServer()

        private fun rsaKeys(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    }
}
