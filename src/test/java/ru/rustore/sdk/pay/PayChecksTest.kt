/*
 * Drives the pay sheet under Robolectric against a local PayServer and checks the screens it opens
 * next to its payment-method list: the security-check web page, SBP binding, bank-app choice,
 * receipt sending and ERIP. Each test starts a subscription update through startUpdate, which
 * builds PayActivity from the intent the client started and returns the task together with the
 * sheet once the sheet lists payment methods. Tests then pick a method with choose, or push a
 * screen directly with open, and read the outcome through success or failure, which attach
 * listeners to the task. Purchase ids come from the shared PayComponent singleton, and
 * server.markPaid lets the status screen finish the task.
 */
package ru.rustore.sdk.pay

import android.app.Application
import android.content.Intent
import android.view.View
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.webkit.WebResourceError
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.atomic.AtomicReference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.rustore.api.PayServer
import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.pay.internal.BankAppsFragment
import ru.rustore.sdk.pay.internal.EmailFragment
import ru.rustore.sdk.pay.internal.JsMessageBridge
import ru.rustore.sdk.pay.internal.PayActivity
import ru.rustore.sdk.pay.internal.PayComponent
import ru.rustore.sdk.pay.internal.PaymentMethod
import ru.rustore.sdk.pay.internal.PaymentStatusFragment
import ru.rustore.sdk.pay.internal.ReceiptSendingFragment
import ru.rustore.sdk.pay.internal.SecurityCheckFragment
import ru.rustore.sdk.pay.model.ConsoleApplicationId
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.pay.model.Url

/** The screens the pay sheet opens beside its own: security check, SBP binding, bank apps, receipt, ERIP. */
@RunWith(RobolectricTestRunner::class)
class PayChecksTest {

    /**
     * JUnit builds a new instance of this class for each test, so each test gets its own server,
     * which tearDown closes.
     */
    private val server = PayServer.start()
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Every PayActivity built here is kept so that tearDown can destroy it, and the recreation
     * test takes the last one from this list.
     */
    private val activities = mutableListOf<ActivityController<PayActivity>>()

    @Before
    fun setUp() {
        // Sets the signatures on the app's own package before any client is built;
        // PackageInfo.signatures is deprecated, hence the suppression.
        @Suppress("DEPRECATION")
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(android.content.pm.Signature("30820122"))
        // Registers the subscription product that startUpdate asks to update.
        server.addProduct("premium", "SUBSCRIPTION", "Premium", 29900)
    }

    @After
    fun tearDown() {
        // Destroys every activity this test built, then stops the server.
        activities.forEach { it.destroy() }
        server.close()
    }

    /** Starts a subscription update and waits for the sheet to list its payment methods. */
    private fun startUpdate(): Pair<Task<PurchaseId>, DialogFragment> {
        // The console application id is built from the server's base URL, and pay_api_url points
        // the client at this server.
        val client = RuStorePayClientProvider().provide(app, ConsoleApplicationId("app-${server.baseUrl}"), mapOf("pay_api_url" to server.baseUrl))
        val task = client.getSubscriptionInteractor().update(ProductId("premium"))
        // The update call starts PayActivity through the application; Robolectric records that
        // intent, and handing it to buildActivity gives the activity the same extras, with setup
        // taking it through create, start and resume.
        val controller = Robolectric.buildActivity(PayActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        activities += controller
        // The lambda yields null until the activity's first fragment is a DialogFragment whose
        // payment-method list has at least one row.
        val sheet = idleUntil {
            (controller.get().supportFragmentManager.fragments.firstOrNull() as? DialogFragment)?.takeIf { sheet ->
                sheet.dialog?.findViewById<LinearLayout>(R.id.sdk_pay_payment_methods)?.let { it.childCount > 0 } == true
            }
        }
        return task to sheet
    }

    /**
     * Registers a success listener and waits for it to set the value; the AtomicReference carries
     * the result across whichever thread the listener runs on.
     */
    private fun <T> success(task: Task<T>): T {
        val result = AtomicReference<T>()
        task.addOnSuccessListener { result.set(it) }
        return idleUntil { result.get() }
    }

    /**
     * Same as success, but waits for the failure listener and returns the Throwable.
     */
    private fun <T> failure(task: Task<T>): Throwable {
        val result = AtomicReference<Throwable>()
        task.addOnFailureListener { result.set(it) }
        return idleUntil { result.get() }
    }

    private fun choose(sheet: DialogFragment, method: (Any?) -> Boolean) {
        val methods = sheet.dialog!!.findViewById<LinearLayout>(R.id.sdk_pay_payment_methods)
        // Picks the one method row whose view tag matches the predicate; single throws when none
        // or several match, so an ambiguous list fails the test. ERIP rows have an inner content
        // layout that takes the click, so that layout is clicked when present, otherwise the row
        // itself.
        val row = (0 until methods.childCount).map(methods::getChildAt).single { method(it.tag) }
        (row.findViewById<View>(R.id.sdk_pay_erip_item_content_layout) ?: row).performClick()
    }

    /**
     * Pushes a screen through the shared navigator and returns it only once it is resumed, so
     * callers can read its view right away.
     */
    private fun open(screen: Fragment): Fragment {
        PayComponent.getInstance().navigator.openFragment(screen)
        return idleUntil { screen.takeIf { it.isResumed } }
    }

    private fun securityCheck(): WebView {
        // The page URL travels in the fragment arguments under securityCheckUrl; the returned
        // WebView is where tests call the client callbacks and the JavaScript bridge.
        val screen = open(SecurityCheckFragment().apply { arguments = bundleOf("securityCheckUrl" to Url(server.baseUrl + "captcha")) })
        return screen.requireView().findViewById(R.id.sdk_pay_security_check_web_view)
    }

    @Test
    fun securityCheckTheServerAsksForIsPassedThenThePaymentGoesOn() {
        val (task, sheet) = startUpdate()
        // The check is required after the sheet has loaded, so it applies to the payment started
        // by the next choice.
        server.requireSecurityCheck()

        choose(sheet) { it == PaymentMethod.OtherMethod }
        // Choosing a method triggers the required check, which appears as a child fragment of the
        // sheet.
        val check = idleUntil { sheet.childFragmentManager.fragments.singleOrNull { it is SecurityCheckFragment }?.view }
        val webView = check.findViewById<WebView>(R.id.sdk_pay_security_check_web_view)
        // The page is loaded with a theme query appended, here light. Posting a success message
        // through the JavaScript interface registered as Android then closes the check screen.
        assertEquals(server.baseUrl + "captcha?theme=light", shadowOf(webView).lastLoadedUrl)
        (shadowOf(webView).getJavascriptInterface("Android") as JsMessageBridge).postMessage("""{"type": "success", "token": "t"}""")
        idleUntil { sheet.childFragmentManager.fragments.takeIf { screens -> screens.none { it is SecurityCheckFragment } } }
        val methods = sheet.dialog!!.findViewById<LinearLayout>(R.id.sdk_pay_payment_methods)
        // After the check every method row is enabled again, so the same method can be chosen a
        // second time to carry on.
        assertTrue((0 until methods.childCount).all { methods.getChildAt(it).isEnabled })
        choose(sheet) { it == PaymentMethod.OtherMethod }

        // Reaching the status screen means the payment was created; marking it paid on the server
        // lets the task complete with the same purchase id.
        idleUntil { sheet.childFragmentManager.fragments.singleOrNull { it is PaymentStatusFragment } }
        val purchaseId = PayComponent.getInstance().purchaseRepository.value.productPurchaseHolder.productPurchase!!.purchaseId
        server.markPaid(purchaseId.value)
        assertEquals(purchaseId, success(task))
    }

    /** What the security check page does on an SSL [errors] for the certificate in [pem]: proceed or cancel. */
    private fun sslAnswer(webView: WebView, pem: String, vararg errors: Int): String {
        // Builds an SslError for the certificate read from a test resource: the first code creates
        // the error and any later codes are added to it. The handler records which of proceed or
        // cancel the web view client calls, and none means it called neither.
        val certificate = java.security.cert.CertificateFactory.getInstance("X.509")
            .generateCertificate(javaClass.getResourceAsStream(pem)) as java.security.cert.X509Certificate
        val error = SslError(errors.first(), SslCertificate(certificate), server.baseUrl + "captcha")
        errors.drop(1).forEach(error::addError)
        val answer = AtomicReference("none")
        val handler = object : SslErrorHandler() {
            override fun proceed() = answer.set("proceed")
            override fun cancel() = answer.set("cancel")
        }
        // Calls the client's SSL callback directly, as the WebView would on a TLS failure.
        shadowOf(webView).webViewClient.onReceivedSslError(webView, handler, error)
        return answer.get()
    }

    @Test
    fun securityCheckPageGoesOnOnlyForCertificatesTheBundledOnesIssued() {
        startUpdate()
        val webView = securityCheck()

        // The leaf certificate with only SSL_UNTRUSTED is let through; an unrelated certificate,
        // or the leaf with an extra SSL_EXPIRED error, is cancelled.
        assertEquals("proceed", sslAnswer(webView, "captcha_leaf.pem", SslError.SSL_UNTRUSTED))
        assertEquals("cancel", sslAnswer(webView, "captcha_stranger.pem", SslError.SSL_UNTRUSTED))
        assertEquals("cancel", sslAnswer(webView, "captcha_leaf.pem", SslError.SSL_UNTRUSTED, SslError.SSL_EXPIRED))
    }

    @Test
    fun securityCheckErrorFailsThePurchase() {
        val (task, sheet) = startUpdate()
        // The bridge is reached without choosing a method, because the security check is opened
        // directly.
        val bridge = shadowOf(securityCheck()).getJavascriptInterface("Android") as JsMessageBridge

        // An error message fails the task with a common exception that carries the page's message
        // text.
        bridge.postMessage("""{"type": "error", "message": "captcha expired"}""")

        val error = failure(task)
        assertTrue(error is RuStorePaymentException.RuStorePaymentCommonException)
        assertEquals("captcha expired", error.message)
    }

    @Test
    fun securityCheckPageThatCannotLoadFailsThePurchase() {
        val (task, sheet) = startUpdate()
        val webView = securityCheck()
        // A main-frame GET for the captcha page, as the web view would report a failed load of it.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(server.baseUrl + "captcha?theme=light")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
            override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
        }

        // The failure message is built from the error's description and its code.
        shadowOf(webView).webViewClient.onReceivedError(webView, request, error)

        assertEquals(
            "Error description: net::ERR_CONNECTION_REFUSED. Error code: ${android.webkit.WebViewClient.ERROR_CONNECT}",
            failure(task).message,
        )
    }

    @Test
    fun eripOpensItsPaymentPageThenWaitsForThePayment() {
        val (task, sheet) = startUpdate()
        // ERIP opens its payment page outside the app as an ACTION_VIEW intent under the server's
        // payment path, then the sheet moves on to the status screen.
        choose(sheet) { it == PaymentMethod.Erip }

        val page = idleUntil { shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } }
        assertTrue(page.dataString!!.startsWith(server.baseUrl + "payment/"))
        idleUntil { sheet.childFragmentManager.fragments.singleOrNull { it is PaymentStatusFragment } }
        val purchaseId = PayComponent.getInstance().purchaseRepository.value.productPurchaseHolder.productPurchase!!.purchaseId
        server.markPaid(purchaseId.value)

        assertEquals(purchaseId, success(task))
    }

    @Test
    fun eripPaymentThatCannotStartFailsThePurchase() {
        val (task, sheet) = startUpdate()
        // Closing the server before the choice makes the ERIP request fail, which fails the task
        // with an IOException.
        server.close()

        choose(sheet) { it == PaymentMethod.Erip }

        assertTrue(failure(task) is java.io.IOException)
    }

    @Test
    fun sbpBindingPaymentGoesOnToThePurchaseStatus() {
        // Registered before startUpdate so that the sheet lists an SbpBinding method; that method
        // is matched by type because it carries data.
        server.addSbpBinding("binding-1")
        val (task, sheet) = startUpdate()

        choose(sheet) { it is PaymentMethod.SbpBinding }

        idleUntil { sheet.childFragmentManager.fragments.singleOrNull { it is PaymentStatusFragment } }
        val purchaseId = PayComponent.getInstance().purchaseRepository.value.productPurchaseHolder.productPurchase!!.purchaseId
        server.markPaid(purchaseId.value)
        assertEquals(purchaseId, success(task))
    }

    @Test
    fun sbpBindingPaymentIsNotAskedAgainWhenThePayActivityIsRecreated() {
        server.addSbpBinding("binding-1")
        val (_, sheet) = startUpdate()
        choose(sheet) { it is PaymentMethod.SbpBinding }
        // Waits until the server has been asked for the payment, so the recreation happens after
        // the request went out.
        idleUntil { server.paymentsAsked.takeIf { it.isNotEmpty() } }

        // recreate destroys the activity and builds a new one from its saved state.
        val activity = activities.last().recreate().get()

        // The recreated sheet goes on to the payment's status, as one that was not recreated does.
        idleUntil {
            (activity.supportFragmentManager.fragments.firstOrNull() as? DialogFragment)
                ?.childFragmentManager?.fragments?.singleOrNull { it is PaymentStatusFragment }
        }
        // The pause gives any repeated payment request time to reach the server; exactly one
        // SBP_BINDING request must have been recorded.
        Thread.sleep(500)
        assertEquals(listOf("SBP_BINDING"), server.paymentsAsked)
    }

    @Test
    fun unknownSbpBindingFailsThePurchase() {
        val (task, _) = startUpdate()
        val component = PayComponent.getInstance()
        // The purchase exists once the repository holds it; no method has to be chosen.
        val purchaseId = idleUntil { component.purchaseRepository.value.productPurchaseHolder.productPurchase }.purchaseId

        // A binding the server does not know makes it answer 404, which reaches the task as a
        // network exception carrying that code.
        component.navigator.sbpBinding("no-such-binding", purchaseId)

        assertEquals("404", (failure(task) as RuStorePaymentException.RuStorePaymentNetworkException).code)
    }

    /**
     * Opens the receipt screen for the current purchase, types the email and presses send,
     * returning the screen so tests can read its error view.
     */
    private fun receipt(sheet: DialogFragment, email: String): Pair<PurchaseId, Fragment> {
        val purchaseId = PayComponent.getInstance().purchaseRepository.value.productPurchaseHolder.productPurchase!!.purchaseId
        val screen = open(ReceiptSendingFragment.newInstance(purchaseId))
        screen.requireView().findViewById<EditText>(R.id.sdk_pay_receipt_email).setText(email)
        screen.requireView().findViewById<Button>(R.id.sdk_pay_receipt_send_button).performClick()
        return purchaseId to screen
    }

    @Test
    fun receiptGoesToTheEmailGivenThenItsScreenCloses() {
        val (_, sheet) = startUpdate()
        // The purchase is marked paid before the receipt is sent.
        server.markPaid(PayComponent.getInstance().purchaseRepository.value.productPurchaseHolder.productPurchase!!.purchaseId.value)

        val (purchaseId, _) = receipt(sheet, "user@example.com")

        // After sending, an EmailFragment confirms the address, the server stores it for the
        // purchase, and then both receipt screens leave the sheet.
        val sent = idleUntil { sheet.childFragmentManager.fragments.singleOrNull { it is EmailFragment }?.view }
        assertEquals("The receipt was sent to user@example.com", sent.findViewById<TextView>(R.id.sdk_pay_receipt_sent).text.toString())
        assertEquals("user@example.com", server.receiptEmail(purchaseId.value))
        idleUntil { sheet.childFragmentManager.fragments.takeIf { screens -> screens.none { it is EmailFragment || it is ReceiptSendingFragment } } }
    }

    @Test
    fun receiptThatCannotBeSentShowsItsError() {
        val (_, sheet) = startUpdate()

        // Unlike the test above, the purchase is not marked paid here; the error view is shown and
        // the server stores no email.
        val (purchaseId, screen) = receipt(sheet, "user@example.com")

        idleUntil { screen.requireView().findViewById<TextView>(R.id.sdk_pay_receipt_error).takeIf { it.isShown } }
        assertEquals(null, server.receiptEmail(purchaseId.value))
    }

    @Test
    fun sbpPaymentOpensInTheBankAppChosen() {
        // Two bank apps are offered but only the second package is installed; the list still shows
        // both rows.
        server.addBankApp("Bank One", "com.example.bank.one")
        server.addBankApp("Bank Two", "com.example.bank.two")
        shadowOf(app.packageManager).installPackage(android.content.pm.PackageInfo().apply { packageName = "com.example.bank.two" })
        val (_, sheet) = startUpdate()

        choose(sheet) { it == PaymentMethod.Sbp }
        val screen = idleUntil { sheet.childFragmentManager.fragments.singleOrNull { it is BankAppsFragment } }
        val banks = idleUntil { screen.view?.findViewById<RecyclerView>(R.id.sdk_pay_bank_apps_list)?.takeIf { it.childCount == 2 } }
        assertEquals("Bank Two", banks.getChildAt(1).findViewById<TextView>(R.id.sdk_pay_bank_app_name).text.toString())
        // Clicking the second row opens the payment page aimed at that app's package.
        banks.getChildAt(1).performClick()

        val page = idleUntil { shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } }
        assertTrue(page.dataString!!.startsWith(server.baseUrl + "payment/"))
        assertEquals("com.example.bank.two", page.`package`)
        idleUntil { sheet.childFragmentManager.fragments.singleOrNull { it is PaymentStatusFragment } }
    }

    @Test
    fun bankAppThatIsNotInstalledFailsThePurchase() {
        server.addBankApp("Bank One", "com.example.bank.one")
        val (task, _) = startUpdate()
        val purchaseId = PayComponent.getInstance().purchaseRepository.value.productPurchaseHolder.productPurchase!!.purchaseId
        // The bank-app screen is opened directly for an SBP payment URL.
        val screen = open(BankAppsFragment.newInstance(purchaseId, Url(server.baseUrl + "payment/sbp")))

        // Clicking an app whose package is not installed fails the task with
        // BankAppNotFoundException, and no activity is started.
        idleUntil { screen.view?.findViewById<RecyclerView>(R.id.sdk_pay_bank_apps_list)?.getChildAt(0) }.performClick()

        assertTrue(failure(task) is ru.rustore.sdk.pay.internal.BankAppNotFoundException)
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun bankAppsThatCannotLoadFailThePurchase() {
        val (task, _) = startUpdate()
        val purchaseId = PayComponent.getInstance().purchaseRepository.value.productPurchaseHolder.productPurchase!!.purchaseId
        // The server is closed after the purchase exists, so loading the bank list fails with an
        // IOException.
        server.close()

        // Opened without waiting for resume, since only the task's failure is checked.
        PayComponent.getInstance().navigator.openFragment(BankAppsFragment.newInstance(purchaseId, Url(server.baseUrl + "payment/sbp")))

        assertTrue(failure(task) is java.io.IOException)
    }
}
