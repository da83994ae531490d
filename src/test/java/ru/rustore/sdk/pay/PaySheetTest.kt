/*
 * Runs full subscription updates through the pay sheet against a local PayServer, covering
 * payment, cancellation, server errors and the card consent step. startUpdate creates the client,
 * checks that the started intent targets PayActivity and builds it, keeping every controller in
 * activities so tearDown destroys each one; methodButtons waits for the sheet's payment rows.
 * Results are read from the update task through outcome, from the purchase repositories in
 * PayComponent, from the server's own purchase state and from the events the SDK logs. Row
 * positions follow the order asserted in paidUpdateEndsWithThePurchaseId: 0 is NewCard and 2 is
 * OtherMethod.
 */
package ru.rustore.sdk.pay

import android.app.Application
import android.content.Intent
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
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
import org.robolectric.shadows.ShadowLog
import ru.rustore.api.PayServer
import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.pay.internal.PayActivity
import ru.rustore.sdk.pay.internal.PayComponent
import ru.rustore.sdk.pay.internal.PaymentMethod
import ru.rustore.sdk.pay.model.ConsoleApplicationId
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.reactive.single.blockingGet

/** A subscription update through the pay sheet, against the pay server stand-in. */
@RunWith(RobolectricTestRunner::class)
class PaySheetTest {

    /**
     * A new server for each test instance, closed in tearDown.
     */
    private val server = PayServer.start()
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        @Suppress("DEPRECATION")
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(android.content.pm.Signature("30820122"))
        // 29900 is shown as 299.00.
        server.addProduct("premium", "SUBSCRIPTION", "Premium", 29900)
    }

    /**
     * Every controller built during a test, so tearDown can destroy all of them, not just the
     * last.
     */
    private val activities = mutableListOf<org.robolectric.android.controller.ActivityController<PayActivity>>()

    @After
    fun tearDown() {
        activities.forEach { it.destroy() }
        server.close()
    }

    /**
     * The update call starts PayActivity. nextStartedActivity takes that intent, and the className
     * check fails at once if some other activity was started.
     */
    private fun startUpdate(productId: String): Pair<Task<PurchaseId>, PayActivity> {
        val client = RuStorePayClientProvider().provide(app, ConsoleApplicationId("app-${server.baseUrl}"), mapOf("pay_api_url" to server.baseUrl))
        val task = client.getSubscriptionInteractor().update(ProductId(productId))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(PayActivity::class.java.name, intent.component?.className)
        val controller = Robolectric.buildActivity(PayActivity::class.java, intent).setup()
        activities += controller
        return task to controller.get()
    }

    /**
     * Waits until the sheet is the activity's first fragment and its payment method list has at
     * least one row, then returns that list.
     */
    private fun methodButtons(activity: PayActivity): LinearLayout = idleUntil {
        val sheet = activity.supportFragmentManager.fragments.firstOrNull() as? DialogFragment
        sheet?.dialog?.findViewById<LinearLayout>(ru.rustore.sdk.pay.R.id.sdk_pay_payment_methods)?.takeIf { it.childCount > 0 }
    }

    @Test
    fun paidUpdateEndsWithThePurchaseId() {
        val (task, activity) = startUpdate("premium")
        val methods = methodButtons(activity)
        // Without the package that sberPayIsOfferedWhenItsAppIsInstalled installs, four methods
        // show, in this order.
        assertEquals(listOf(PaymentMethod.NewCard, PaymentMethod.Sbp, PaymentMethod.OtherMethod, PaymentMethod.Erip), (0 until methods.childCount).map { methods.getChildAt(it).tag })

        // Index 2 is OtherMethod, following the order asserted above.
        methods.getChildAt(2).performClick()
        val page = idleUntil { shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } }
        val purchaseId = PayComponent.getInstance().purchaseRepository.value.productPurchaseHolder.productPurchase!!.purchaseId
        assertTrue(page.dataString!!.startsWith(server.baseUrl + "payment/"))
        // The task completes only once the server reports the purchase paid, and the activity then
        // finishes.
        server.markPaid(purchaseId.value)

        assertEquals(purchaseId, outcome(task).getOrThrow())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun dismissedSheetCancelsTheUpdate() {
        val (task, activity) = startUpdate("premium")
        methodButtons(activity)
        (activity.supportFragmentManager.fragments.first() as DialogFragment).dialog!!.cancel()

        // Cancelling the dialog fails the task with a common exception and finishes the activity.
        val error = outcome(task).exceptionOrNull()
        assertTrue(error is RuStorePaymentException.RuStorePaymentCommonException)
        assertTrue(activity.isFinishing)
        val purchaseId = PayComponent.getInstance().purchaseRepository.value.productPurchaseHolder.productPurchase?.purchaseId
        // The last paySheetCancel event in the log must name the purchase and the subscription
        // payment.
        val cancel = ShadowLog.getLogsForTag("RuStorePay").map { it.msg }.last { it.startsWith("event paySheetCancel") }
        assertTrue(cancel, "purchaseId=${purchaseId?.value}" in cancel && "rustore_payment=subscription" in cancel)
        // Cancelling also rejects the purchase on the server; the wait skips CREATED until the
        // status changes.
        assertEquals("REJECTED", idleUntil { server.purchaseStatus(purchaseId!!.value)?.takeIf { it != "CREATED" } })
    }

    @Test
    fun unknownProductFailsTheUpdate() {
        // The server has no such product, so the update fails with a network exception carrying
        // 404.
        val (task, _) = startUpdate("no-such-product")

        val error = outcome(task).exceptionOrNull()
        assertTrue(error is RuStorePaymentException.RuStorePaymentNetworkException)
        assertEquals("404", (error as RuStorePaymentException.RuStorePaymentNetworkException).code)
    }

    /**
     * Clicks the NewCard row, answers the consent with the given button, waits for
     * PurchaseFragment to return, and clicks the card row again to reach its payment page. It
     * returns the consent status stored in the purchase's payment extras.
     */
    private fun consentGivenAs(button: Int): String {
        val (_, activity) = startUpdate("premium")
        val methods = methodButtons(activity)
        // The first card click shows the consent instead of paying.
        methods.getChildAt(0).performClick()
        val sheet = activity.supportFragmentManager.fragments.first() as DialogFragment
        val choice = idleUntil { sheet.dialog?.findViewById<Button>(button)?.takeIf { it.isShown } }
        choice.performClick()
        idleUntil { sheet.childFragmentManager.fragments.singleOrNull { it is ru.rustore.sdk.pay.internal.PurchaseFragment } }

        // After either answer, the second click goes on to the payment page.
        methods.getChildAt(0).performClick()
        idleUntil { shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } }
        val component = PayComponent.getInstance()
        val purchaseId = component.purchaseRepository.value.productPurchaseHolder.productPurchase!!.purchaseId
        // The payment extras are read through purchaseRepository2, not purchaseRepository.
        return component.purchaseRepository2.value.loadPaymentExtras(purchaseId)
            .blockingGet().getOrThrow().consentStatus.name
    }

    @Test
    fun cardPaymentAsksForTheConsentFirst() {
        assertEquals("GRANTED", consentGivenAs(ru.rustore.sdk.pay.R.id.sdk_pay_psp_consent_grant_button))
    }

    @Test
    fun refusedConsentStillLetsTheCardPay() {
        assertEquals("DENIED", consentGivenAs(ru.rustore.sdk.pay.R.id.sdk_pay_psp_consent_deny_button))
    }

    @Test
    fun consentHelpLinkOpensTheHelpPage() {
        val (_, activity) = startUpdate("premium")
        methodButtons(activity).getChildAt(0).performClick()
        val sheet = activity.supportFragmentManager.fragments.first() as DialogFragment
        val help = idleUntil { sheet.dialog?.findViewById<android.view.View>(ru.rustore.sdk.pay.R.id.sdk_pay_psp_consent_help)?.takeIf { it.isShown } }

        // The help control opens its page as an ACTION_VIEW intent.
        help.performClick()

        val page = idleUntil { shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } }
        assertEquals("https://www.appstore.example/help/legal/concent", page.dataString)
    }

    @Test
    fun consentThatCannotBeSavedShowsItsError() {
        val (_, activity) = startUpdate("premium")
        methodButtons(activity).getChildAt(0).performClick()
        val sheet = activity.supportFragmentManager.fragments.first() as DialogFragment
        val grant = idleUntil { sheet.dialog?.findViewById<Button>(ru.rustore.sdk.pay.R.id.sdk_pay_psp_consent_grant_button)?.takeIf { it.isShown } }
        // The server is closed once the grant button shows, so saving the consent is the step that
        // fails.
        server.close()

        grant.performClick()

        idleUntil { sheet.dialog?.findViewById<android.view.View>(ru.rustore.sdk.pay.R.id.sdk_pay_psp_consent_error_content)?.takeIf { it.isShown } }
        // The error content is shown together with a retry button.
        assertTrue(sheet.dialog!!.findViewById<android.view.View>(ru.rustore.sdk.pay.R.id.sdk_pay_psp_consent_retry_button).isShown)
    }

    @Test
    fun purchaseRejectedWhilePayingFailsTheUpdate() {
        val (task, activity) = startUpdate("premium")
        methodButtons(activity).getChildAt(2).performClick()
        idleUntil { shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } }
        val component = PayComponent.getInstance()
        val purchaseId = component.purchaseRepository.value.productPurchaseHolder.productPurchase!!.purchaseId
        // Rejects the purchase on the server while its payment page is open; the task then fails
        // with a message containing REJECTED.
        component.sessionInteractorProvider.value.request(
            ru.rustore.sdk.pay.internal.FallbackHostProvider.PRODUCTION_BASE_URL,
            ru.rustore.sdk.pay.internal.PurchaseRejectionRequest(purchaseId).invoke(),
        ).blockingGet().getOrThrow()

        val error = outcome(task).exceptionOrNull()
        assertTrue(error is RuStorePaymentException.RuStorePaymentCommonException)
        assertTrue(error!!.message!!.contains("REJECTED"))
    }

    @Test
    fun sberPayIsOfferedWhenItsAppIsInstalled() {
        // With this package installed, Loan is added between Sbp and OtherMethod.
        shadowOf(app.packageManager).installPackage(android.content.pm.PackageInfo().apply { packageName = "ru.sberbankmobile" })
        val (_, activity) = startUpdate("premium")
        val methods = methodButtons(activity)
        assertEquals(listOf(PaymentMethod.NewCard, PaymentMethod.Sbp, PaymentMethod.Loan, PaymentMethod.OtherMethod, PaymentMethod.Erip), (0 until methods.childCount).map { methods.getChildAt(it).tag })
    }

    @Test
    fun pspPurchaseAsksForTheConsentBeforeItsMethods() {
        // A product with the PSP payment flow asks for consent before it shows any method row.
        server.addProduct("psp", "SUBSCRIPTION", "Premium", 29900, paymentFlow = "PSP")
        val (_, activity) = startUpdate("psp")
        val sheet = idleUntil { activity.supportFragmentManager.fragments.firstOrNull() as? DialogFragment }
        val grant = idleUntil { sheet.dialog?.findViewById<Button>(ru.rustore.sdk.pay.R.id.sdk_pay_psp_consent_grant_button)?.takeIf { it.isShown } }
        // There are no method rows until consent is given.
        assertEquals(0, sheet.dialog!!.findViewById<LinearLayout>(ru.rustore.sdk.pay.R.id.sdk_pay_payment_methods).childCount)

        grant.performClick()
        // After the grant, NewCard is the first row and GRANTED is stored in the payment extras.
        assertEquals(PaymentMethod.NewCard, methodButtons(activity).getChildAt(0).tag)
        val component = PayComponent.getInstance()
        val purchaseId = component.purchaseRepository.value.productPurchaseHolder.productPurchase!!.purchaseId
        assertEquals("GRANTED", component.purchaseRepository2.value.loadPaymentExtras(purchaseId)
            .blockingGet().getOrThrow().consentStatus.name)
    }

    @Test
    fun updateOfAProductThatIsNoSubscriptionFails() {
        // A consumable product cannot be updated as a subscription, so the task fails with
        // RuStorePayInvalidActivePurchase.
        server.addProduct("coins", "CONSUMABLE", "Coins", 100)
        val (task, _) = startUpdate("coins")
        assertTrue(outcome(task).exceptionOrNull() is RuStorePaymentException.RuStorePayInvalidActivePurchase)
    }

    @Test
    fun mobilePhonePaymentTheServerCannotStartFailsTheUpdate() {
        val (task, activity) = startUpdate("premium")
        val methods = methodButtons(activity)
        // The server is closed after the rows load, so only starting the payment fails, and it
        // fails with an IOException.
        server.close()

        methods.getChildAt(2).performClick()

        val error = outcome(task).exceptionOrNull()
        assertTrue("$error", error is java.io.IOException)
        // The OtherMethod choice is logged as MOBILE in the selection event even though the
        // payment then failed.
        val chosen = ShadowLog.getLogsForTag("RuStorePay").map { it.msg }.last { it.startsWith("event PaySheetPaymentMethodSelected") }
        assertTrue(chosen, "paymentMethod=MOBILE" in chosen)
    }
}
