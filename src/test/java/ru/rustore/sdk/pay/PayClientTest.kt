/*
 * Exercises the pay client and the PayComponent internals against a local PayServer under
 * Robolectric: client creation from the launcher activity, user authorization status, session
 * renewal and finishing, response signature checks, the fallback host on TLS errors, and purchase
 * status polling. Most tests build a client first, because that fills the PayComponent singleton
 * whose repositories and data sources they then call directly. createPurchase registers a
 * consumable product and posts a purchase through the session interactor, returning the id that
 * the status calls need. The package signature is set before each test, and the user is signed out
 * and the server closed after each one.
 */
package ru.rustore.sdk.pay

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import ru.rustore.api.PayServer
import ru.rustore.sdk.pay.internal.FallbackHostProvider
import ru.rustore.sdk.pay.internal.HttpRequest
import ru.rustore.sdk.pay.internal.PayComponent
import ru.rustore.sdk.pay.internal.SessionEntity
import ru.rustore.sdk.pay.internal.SessionFinisher
import ru.rustore.sdk.pay.internal.SessionState
import ru.rustore.sdk.pay.model.ConsoleApplicationId
import ru.rustore.sdk.pay.model.ProductPurchaseStatus
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.PurchaseStatus
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.pay.model.Url
import ru.rustore.sdk.pay.model.UserAuthorizationStatus
import ru.rustore.sdk.reactive.observable.Observable
import ru.rustore.sdk.reactive.single.blockingGet
import ru.rustore.sdk.user.profile.UserProfileProvider
import ru.rustore.sdk.user.profile.model.UserProfile

/** The pay client against the pay server stand-in: client, sessions, signatures, hosts, status polling. */
@RunWith(RobolectricTestRunner::class)
class PayClientTest {

    /**
     * JUnit makes a new instance for each test, so each test has its own server.
     */
    private val server = PayServer.start()
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun signTheApp() {
        @Suppress("DEPRECATION")
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signatures =
            arrayOf(android.content.pm.Signature("30820122"))
    }

    @After
    fun tearDown() {
        UserProfileProvider.signOut()
        server.close()
    }

    /**
     * The default config points only pay_api_url at the local server; the TLS and fallback tests
     * pass their own map.
     */
    private fun client(config: Map<String, Any> = mapOf("pay_api_url" to server.baseUrl)): RuStorePayClient =
        RuStorePayClientProvider().provide(context, ConsoleApplicationId("app-${server.baseUrl}"), config)

    private fun createPurchase(component: PayComponent): PurchaseId {
        server.addProduct("coins", "CONSUMABLE", "Coins", 9900)
        // Posts straight to the purchase endpoint through the session interactor, with
        // FallbackHostProvider.PRODUCTION_BASE_URL as the host argument; the reply is JSON whose
        // body object holds purchaseId.
        val response = component.sessionInteractorProvider.value
            .request(FallbackHostProvider.PRODUCTION_BASE_URL, HttpRequest.Post("api/v1/purchases/products/coins", emptyMap(), null))
            .blockingGet().getOrThrow()
        return PurchaseId(org.json.JSONObject(response.body).getJSONObject("body").getString("purchaseId"))
    }

    @Test
    fun launcherCreatesTheClient() {
        // Set for the client the launcher builds, and cleared in finally so it does not leak into
        // later tests.
        System.setProperty("pay_api_url", server.baseUrl)
        try {
            Robolectric.buildActivity(com.cyderel.garage.MainActivity::class.java).setup()
            val component = PayComponent.getInstance()
            // Checks the console id and the config on the component that the launcher's client
            // filled in.
            assertEquals("2063541237", component.consoleApplicationId.value)
            assertEquals(server.baseUrl, component.internalConfig["pay_api_url"])
        } finally {
            System.clearProperty("pay_api_url")
        }
    }

    @Test
    fun userAuthorizationStatusFollowsTheStoreSignIn() {
        val client = client()
        val users = client.getUserInteractor()
        // Before sign-in the status is UNAUTHORIZED; after signIn both the existing interactor and
        // a new client report AUTHORIZED.
        assertEquals(UserAuthorizationStatus.UNAUTHORIZED, users.getUserAuthorizationStatus().await())

        UserProfileProvider.signIn(UserProfile("Ivan", null))

        assertEquals(UserAuthorizationStatus.AUTHORIZED, users.getUserAuthorizationStatus().await())
        assertEquals(UserAuthorizationStatus.AUTHORIZED, client().getUserInteractor().getUserAuthorizationStatus().await())
        // While the same user stays signed in, the session loaded for them is kept.
        val session = PayComponent.getInstance().activeSessionDataSource.value.dataSource.get()
        // A repeated check must leave the same session object in place, compared by identity.
        users.getUserAuthorizationStatus().await()
        assertSame(session, PayComponent.getInstance().activeSessionDataSource.value.dataSource.get())
    }

    @Test
    fun noNetworkMeansUnauthorized() {
        // A server that was started and then closed gives a URL that nothing answers; the status
        // comes back UNAUTHORIZED rather than as an error.
        val closed = PayServer.start().apply { close() }
        val status = client(mapOf("pay_api_url" to closed.baseUrl)).getUserInteractor().getUserAuthorizationStatus().await()
        assertEquals(UserAuthorizationStatus.UNAUTHORIZED, status)
    }

    @Test
    fun refusedTokenLoadsANewSession() {
        client()
        val component = PayComponent.getInstance()
        val purchaseId = createPurchase(component)
        val before = (component.activeSessionDataSource.value.dataSource.get() as SessionEntity.Loaded).session.token
        // Expiring sessions makes the server refuse the current token; the status call still
        // succeeds, and the stored session afterwards holds a different token.
        server.expireSessions()

        val status = component.purchaseStatusRepository.value.getPurchaseStatus(purchaseId).blockingGet().getOrThrow()

        assertEquals(ProductPurchaseStatus.CREATED, status)
        val renewed = component.activeSessionDataSource.value.dataSource.get() as SessionEntity.Loaded
        assertNotEquals(before, renewed.session.token)
    }

    @Test
    fun finishingTheActiveSessionGivesItsUrlAndClearsIt() {
        client()
        val component = PayComponent.getInstance()
        val url = Url(server.baseUrl + "session")
        // A loaded active session is put in place by hand; finishing it returns its URL and
        // empties the data source.
        component.activeSessionDataSource.value.dataSource.set(
            SessionEntity.Loaded(SessionState.ActiveSession(url, null, "token", "payment-token"), emptyMap()))

        assertEquals(url, SessionFinisher(component.repositoryProvider.value).finishSessionAndGetUrl())
        assertEquals(null, component.activeSessionDataSource.value.dataSource.get())
    }

    @Test
    fun badSignatureIsRefused() {
        client()
        val component = PayComponent.getInstance()
        val purchaseId = createPurchase(component)
        // With signatures broken, the status call gives a failed result carrying
        // RuStorePaySignatureException.
        server.breakSignatures()

        val result = component.purchaseStatusRepository.value.getPurchaseStatus(purchaseId).blockingGet()

        assertTrue(result.exceptionOrNull() is RuStorePaymentException.RuStorePaySignatureException)
    }

    @Test
    fun certificateErrorFallsBackToTheFallbackHost() {
        // The untrusted TLS URL fails its certificate check; with a fallback URL the purchase
        // still goes through, and fallbackEnabled is switched on.
        val https = server.untrustedTlsBaseUrl
        client(mapOf("pay_api_url" to https, "pay_api_fallback_url" to server.baseUrl))
        val component = PayComponent.getInstance()

        createPurchase(component)

        assertTrue(component.fallbackHostDataSource.value.fallbackEnabled.get())
    }

    @Test
    fun certificateErrorWithoutFallbackFails() {
        val https = server.untrustedTlsBaseUrl
        // Without a fallback URL, the same TLS failure leaves the user UNAUTHORIZED and fallback
        // stays off.
        val status = client(mapOf("pay_api_url" to https)).getUserInteractor().getUserAuthorizationStatus().await()
        assertEquals(UserAuthorizationStatus.UNAUTHORIZED, status)
        assertTrue(!PayComponent.getInstance().fallbackHostDataSource.value.fallbackEnabled.get())
    }

    @Test
    fun statusPollingEndsWithThePaidStatus() {
        client()
        val component = PayComponent.getInstance()
        val purchaseId = createPurchase(component)
        val statuses = CopyOnWriteArrayList<PurchaseStatus>()
        // The poller emits statuses into the emitter until the deadline, 20 seconds of elapsed
        // realtime from now.
        val poll = Observable.create<PurchaseStatus> { emitter ->
            component.purchaseStatusPoller.value.poll(emitter, purchaseId, android.os.SystemClock.elapsedRealtime() + 20_000)
        }

        // Subscribing on a worker thread keeps the test thread free. On the first CREATED the
        // observer marks the purchase paid, so the next poll sees PAID, and exactly CREATED then
        // PAID is expected.
        val worker = Thread {
            poll.subscribe(object : ru.rustore.sdk.reactive.observable.ObservableObserver<PurchaseStatus> {
                override fun onSubscribe(d: ru.rustore.sdk.reactive.core.Disposable) = Unit
                override fun onNext(item: PurchaseStatus) {
                    statuses += item
                    if (item == ProductPurchaseStatus.CREATED) server.markPaid(purchaseId.value)
                }
                override fun onError(e: Throwable) = Unit
                override fun onComplete() = Unit
            })
        }
        worker.start()
        // The join waits at most 20 seconds, the same span as the deadline.
        worker.join(20_000)

        assertEquals(listOf(ProductPurchaseStatus.CREATED, ProductPurchaseStatus.PAID), statuses.toList())
    }

    @Test
    fun statusPollingStopsAtTheDeadline() {
        client()
        val component = PayComponent.getInstance()
        val purchaseId = createPurchase(component)
        val statuses = CopyOnWriteArrayList<PurchaseStatus>()
        // Set on the worker thread and read only after the join.
        var completed = false
        // The deadline is 3 seconds ahead on Robolectric's clock.
        val deadline = android.os.SystemClock.elapsedRealtime() + 3_000

        val worker = Thread {
            Observable.create<PurchaseStatus> { emitter ->
                component.purchaseStatusPoller.value.poll(emitter, purchaseId, deadline)
            }.subscribe(object : ru.rustore.sdk.reactive.observable.ObservableObserver<PurchaseStatus> {
                override fun onSubscribe(d: ru.rustore.sdk.reactive.core.Disposable) = Unit
                override fun onNext(item: PurchaseStatus) { statuses += item }
                override fun onError(e: Throwable) = Unit
                override fun onComplete() { completed = true }
            })
        }
        worker.start()
        // Waits for the first status so that polling has started before the clock moves.
        while (statuses.isEmpty()) Thread.sleep(10)
        // Moving the clock 5 seconds, past the 3-second deadline, stops the poller. The purchase
        // was never paid, so only CREATED statuses were seen and onComplete was not called.
        ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(5))
        worker.join(10_000)

        assertTrue(statuses.isNotEmpty() && statuses.all { it == ProductPurchaseStatus.CREATED })
        assertTrue(!completed)
    }

    @Test
    fun purchaseIsAvailableWithAPaymentToken() {
        // A fresh client with the default config reports Available.
        val availability = client().getPurchaseInteractor().getPurchaseAvailability().await()
        assertEquals(ru.rustore.sdk.pay.model.PurchaseAvailabilityResult.Available, availability)
    }
}
