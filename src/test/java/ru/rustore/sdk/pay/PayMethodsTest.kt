/*
 * Checks which payment methods the pay sheet offers for a subscription update and how each one
 * pays, against a local PayServer. startSheet creates the client and builds PayActivity from the
 * intent the update started; startUpdate adds waits for the sheet and its rows, whose tags are
 * PaymentMethod values that tests match with row. A payment ends when the status screen shows and
 * the server marks the purchase paid, after which the update task yields the purchase id. Server
 * or device state, such as a bound card, an installed package or the SIM country, is set before
 * the sheet starts.
 */
package ru.rustore.sdk.pay

import android.app.Application
import android.telephony.TelephonyManager
import java.util.Locale
import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
import ru.rustore.sdk.pay.internal.PayActivity
import ru.rustore.sdk.pay.internal.PayComponent
import ru.rustore.sdk.pay.internal.PaymentMethod
import ru.rustore.sdk.pay.internal.PaymentStatusFragment
import ru.rustore.sdk.pay.model.ConsoleApplicationId
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.reactive.single.blockingGet

/** The pay sheet's payment methods (saved card, SberPay, mobile phone), against the pay server stand-in. */
@RunWith(RobolectricTestRunner::class)
class PayMethodsTest {

    /**
     * A new server for each test instance, closed in tearDown.
     */
    private val server = PayServer.start()
    private val app: Application = RuntimeEnvironment.getApplication()
    private var controller: ActivityController<PayActivity>? = null

    @Before
    fun setUp() {
        @Suppress("DEPRECATION")
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(android.content.pm.Signature("30820122"))
        // 29900 is shown as 299.00.
        server.addProduct("premium", "SUBSCRIPTION", "Premium", 29900)
    }

    @After
    fun tearDown() {
        controller?.destroy()
        server.close()
    }

    /**
     * Destroys any earlier activity first, so a second start in one test (as in
     * theMethodUsedLastIsMarked) replaces the controller. The intent it takes is the one the
     * update call has just started.
     */
    private fun startSheet(): Task<PurchaseId> {
        val client = RuStorePayClientProvider().provide(app, ConsoleApplicationId("app-${server.baseUrl}"), mapOf("pay_api_url" to server.baseUrl))
        val task = client.getSubscriptionInteractor().update(ProductId("premium"))
        controller?.destroy()
        controller = Robolectric.buildActivity(PayActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        return task
    }

    /** Starts a subscription update; returns its task, the sheet and its payment method rows once shown. */
    private fun startUpdate(): Triple<Task<PurchaseId>, DialogFragment, LinearLayout> {
        val task = startSheet()
        val sheet = idleUntil { controller!!.get().supportFragmentManager.fragments.firstOrNull() as? DialogFragment }
        val rows = idleUntil { sheet.dialog?.findViewById<LinearLayout>(R.id.sdk_pay_payment_methods)?.takeIf { it.childCount > 0 } }
        return Triple(task, sheet, rows)
    }

    /**
     * Returns the single row whose tag passes match; throws if no row or more than one row
     * matches.
     */
    private fun LinearLayout.row(match: (Any?) -> Boolean): View = (0 until childCount).map(::getChildAt).single { match(it.tag) }

    /**
     * The purchase the SDK created for the current update, read from the repository; throws if
     * none exists yet.
     */
    private fun purchaseId(): PurchaseId =
        PayComponent.getInstance().purchaseRepository.value.productPurchaseHolder.productPurchase!!.purchaseId

    private fun waitForStatusScreen(sheet: DialogFragment) =
        idleUntil { sheet.childFragmentManager.fragments.singleOrNull { it is PaymentStatusFragment } }

    @Test
    fun savedCardPaysWithoutAPaymentPage() {
        // Binds a card for this package before the sheet starts, so the card appears as row 0 with
        // its number in the tag.
        server.bindCard(app.packageName, "**** 4242", "MIR")
        val (task, sheet, rows) = startUpdate()
        val card = rows.getChildAt(0)
        assertEquals("**** 4242", (card.tag as PaymentMethod.SavedCard).number)
        assertEquals("MIR **** 4242", card.findViewById<android.widget.TextView>(R.id.sdk_pay_card_info).text.toString())

        card.performClick()
        waitForStatusScreen(sheet)
        // A saved card pays without opening any page, so no activity was started.
        assertNull(shadowOf(app).nextStartedActivity)
        server.markPaid(purchaseId().value)

        assertEquals(purchaseId(), outcome(task).getOrThrow())
    }

    @Test
    fun savedCardRefusedByTheServerFailsTheUpdate() {
        server.bindCard(app.packageName, "**** 4242", "MIR")
        val (task, _, rows) = startUpdate()
        val component = PayComponent.getInstance()
        // Rejects the purchase through the SDK's own session request before the card is clicked,
        // so the payment is refused with code 409.
        component.sessionInteractorProvider.value.request(
            ru.rustore.sdk.pay.internal.FallbackHostProvider.PRODUCTION_BASE_URL,
            ru.rustore.sdk.pay.internal.PurchaseRejectionRequest(purchaseId()).invoke(),
        ).blockingGet().getOrThrow()

        rows.getChildAt(0).performClick()

        val error = outcome(task).exceptionOrNull()
        assertEquals("409", (error as RuStorePaymentException.RuStorePaymentNetworkException).code)
    }

    /**
     * Shared body for methods that pay on a page. It clicks the row matching method, expects an
     * ACTION_VIEW page under the server's payment/ path, waits for the status screen, then marks
     * the purchase paid and checks the result.
     */
    private fun paysOnItsPage(method: PaymentMethod, click: (View) -> Unit) {
        val (task, sheet, rows) = startUpdate()
        click(rows.row { it == method })
        val page = idleUntil { shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } }
        assertTrue(page.dataString!!.startsWith(server.baseUrl + "payment/"))
        waitForStatusScreen(sheet)
        server.markPaid(purchaseId().value)

        assertEquals(purchaseId(), outcome(task).getOrThrow())
    }

    @Test
    fun paymentMethodsAreAskedForWithTheDeviceCountryCodes() {
        // The SIM country is set in lower case; the request must carry it in upper case, "kz"
        // becoming "KZ".
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("kz")
        startUpdate()

        // The country codes the server received with this purchase's extras.
        val sent = server.extrasCountryCodes(purchaseId().value)!!
        assertEquals("KZ", sent["sim-country-code"])
        // Without the location permission the device's place is not read.
        assertNull(sent["permission-country-code"])
        // The expected locale code is the default locale's country, upper-cased the same way.
        assertEquals(Locale.getDefault().country.uppercase(), sent["locale-country-code"])
    }

    @Test
    fun sberPayOpensItsPaymentPage() {
        // Installing this package makes the Loan row appear; the click goes to its inner content
        // layout, not to the row itself.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "ru.sberbankmobile" })
        paysOnItsPage(PaymentMethod.Loan) { it.findViewById<View>(R.id.sdk_pay_sber_pay_item_content_layout).performClick() }
    }

    @Test
    fun theMethodUsedLastIsMarked() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "ru.sberbankmobile" })
        fun marker(rows: LinearLayout) = rows.row { it == PaymentMethod.Loan }.findViewById<View>(R.id.sdk_pay_selection_marker)
        val (_, sheet, rows) = startUpdate()
        // No row is marked before any method has been used.
        assertEquals(View.GONE, marker(rows).visibility)
        rows.row { it == PaymentMethod.Loan }.findViewById<View>(R.id.sdk_pay_sber_pay_item_content_layout).performClick()
        waitForStatusScreen(sheet)

        // A second update in the same test shows the marker on the Loan row that was chosen in the
        // first one.
        assertEquals(View.VISIBLE, marker(startUpdate().third).visibility)
    }

    @Test
    fun mobilePhonePaymentOpensItsConfirmationPage() {
        paysOnItsPage(PaymentMethod.OtherMethod) { it.performClick() }
    }

    @Test
    fun subscriptionWithoutAKnownTariffFailsTheUpdate() {
        // Adds premium again with tariffPeriod WEEK, so the update fails before any sheet is
        // waited for.
        server.addProduct("premium", "SUBSCRIPTION", "Premium", 29900, tariffPeriod = "WEEK")

        val error = outcome(startSheet()).exceptionOrNull()
        assertEquals("Subscription tariffs is null or empty or unknown", error!!.message)
    }
}
