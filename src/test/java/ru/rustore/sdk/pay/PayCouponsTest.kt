/*
 * Drives the coupon and bonus controls of the pay sheet that a subscription update opens, with a
 * local PayServer answering its requests. Each test runs setUp and then openCoupons, which starts
 * the update, builds PayActivity from the intent that update started, and waits for the payment
 * method rows before it clicks the coupons button. couponSwitch and text then read the dialog, and
 * prices are awaited as the strings shown on screen. Server amounts are in hundredths: 29900 shows
 * as 299.00, and the 5000 coupon lowers it to 249.00. Closing the server partway through a test
 * makes the next request fail, which is how the error paths are reached.
 */
package ru.rustore.sdk.pay

import android.app.Application
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.rustore.api.PayServer
import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.pay.R
import ru.rustore.sdk.pay.internal.CouponSelectionFragment
import ru.rustore.sdk.pay.internal.PayActivity
import ru.rustore.sdk.pay.internal.PayComponent
import ru.rustore.sdk.pay.internal.PaymentMethod
import ru.rustore.sdk.pay.internal.PaymentStatusFragment
import ru.rustore.sdk.pay.internal.presentation.ui.view.SdkPaySwitchView
import ru.rustore.sdk.pay.model.ConsoleApplicationId
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.reactive.single.blockingGet

/** Coupons on the pay sheet of a subscription update, against the pay server stand-in. */
@RunWith(RobolectricTestRunner::class)
class PayCouponsTest {

    /**
     * JUnit 4 makes a new instance for each test, so each test gets its own server, which tearDown
     * closes.
     */
    private val server = PayServer.start()
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Set by openCoupons and destroyed in tearDown; it stays null if a test fails before the
     * activity is built.
     */
    private var controller: org.robolectric.android.controller.ActivityController<PayActivity>? = null
    /**
     * The task of the update, kept so a test can await its result after paying; set in
     * openCoupons.
     */
    private var update: Task<PurchaseId>? = null

    @Before
    fun setUp() {
        // Sets a signature on the app's package info in the Robolectric package manager, before
        // openCoupons creates the client.
        @Suppress("DEPRECATION")
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(android.content.pm.Signature("30820122"))
        // One subscription priced 29900, shown as 299.00, and one coupon worth 5000 off, which
        // brings the total to 249.00.
        server.addProduct("premium", "SUBSCRIPTION", "Premium", 29900)
        server.addCoupon("c50", 5000)
    }

    @After
    fun tearDown() {
        // Null-aware call, because a test that fails before openCoupons leaves the controller
        // unset.
        controller?.destroy()
        server.close()
    }

    /** Opens the sheet of a subscription update and, from its purchase screen ([beforeCoupons] done), the coupon list. */
    private fun openCoupons(beforeCoupons: () -> Unit = {}): DialogFragment {
        // Points the client at the local server through the pay_api_url option and puts its base
        // URL into the application id; the update call starts PayActivity.
        update = RuStorePayClientProvider().provide(app, ConsoleApplicationId("app-${server.baseUrl}"), mapOf("pay_api_url" to server.baseUrl))
            .getSubscriptionInteractor().update(ProductId("premium"))
        // nextStartedActivity returns the intent the update has just started, so this line must
        // come after the update call; setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(PayActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        // The sheet is the first fragment of the activity once it has been added; the block yields
        // null until then.
        val sheet = idleUntil { controller!!.get().supportFragmentManager.fragments.firstOrNull() as? DialogFragment }
        // At least one payment method row means the purchase screen has loaded; beforeCoupons runs
        // only after this, so the purchase already exists when it runs.
        idleUntil { sheet.dialog?.findViewById<LinearLayout>(R.id.sdk_pay_payment_methods)?.takeIf { it.childCount > 0 } }
        beforeCoupons()
        sheet.dialog!!.findViewById<Button>(R.id.sdk_pay_coupons_button).performClick()
        return sheet
    }

    /**
     * Returns the switch of the first coupon row. A RecyclerView has no child views until it is
     * laid out, so on each try the list is measured 1000 wide and at most 2000 high, then laid
     * out. The block yields null until the adapter has items and row 0 exists.
     */
    private fun couponSwitch(sheet: DialogFragment): SdkPaySwitchView = idleUntil {
        val list = sheet.dialog?.findViewById<RecyclerView>(R.id.sdk_pay_coupon_list)?.takeIf { (it.adapter?.itemCount ?: 0) > 0 }
        list?.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST))
        list?.layout(0, 0, 1000, list.measuredHeight)
        list?.getChildAt(0)?.findViewById<SdkPaySwitchView>(R.id.sdk_pay_coupon_item_switch)
    }

    /**
     * Reads a TextView of the dialog as a string; it throws if the dialog or the view is missing.
     */
    private fun text(sheet: DialogFragment, id: Int): String = sheet.dialog!!.findViewById<TextView>(id).text.toString()

    @Test
    fun aCouponSelectedLowersThePriceAndRemovingItRestoresIt() {
        val sheet = openCoupons()
        val switch = couponSwitch(sheet)
        // The coupon starts unselected, and the bonus row is hidden because no bonuses were set on
        // the server.
        assertFalse(switch.isChecked)
        assertFalse(sheet.dialog!!.findViewById<View>(R.id.sdk_pay_bonuses_row).isShown)

        switch.performClick()

        // Selecting the 5000 coupon gives 299.00 - 50.00 = 249.00, which must show in both the
        // coupon total and the product subtitle.
        idleUntil { text(sheet, R.id.sdk_pay_coupon_total_price).takeIf { it == "Total: 249.00 \u20BD" } }
        idleUntil { text(sheet, R.id.sdk_pay_product_subtitle).takeIf { it == "Subscription, 249.00 RUB" } }
        // Read again through couponSwitch, which lays out the list once more before reading row 0.
        assertEquals(true, couponSwitch(sheet).isChecked)

        couponSwitch(sheet).performClick()

        // Unselecting the coupon restores the full 299.00 in both places.
        idleUntil { text(sheet, R.id.sdk_pay_coupon_total_price).takeIf { it == "Total: 299.00 \u20BD" } }
        idleUntil { text(sheet, R.id.sdk_pay_product_subtitle).takeIf { it == "Subscription, 299.00 RUB" } }
    }

    @Test
    fun backFromTheCouponsReturnsToThePurchaseScreenWhichPaysTheNewPrice() {
        val sheet = openCoupons()
        couponSwitch(sheet).performClick()
        idleUntil { text(sheet, R.id.sdk_pay_coupon_total_price).takeIf { it == "Total: 249.00 \u20BD" } }

        // A back press is sent to the dialog as a down event and an up event; it must leave the
        // coupon screen while the sheet itself stays open.
        sheet.dialog!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        sheet.dialog!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))

        // The block yields a value only once no CouponSelectionFragment is left among the sheet's
        // child fragments.
        idleUntil { sheet.childFragmentManager.fragments.takeIf { screens -> screens.none { it is CouponSelectionFragment } } }
        assertTrue(sheet.dialog!!.isShowing)
        idleUntil { text(sheet, R.id.sdk_pay_product_subtitle).takeIf { it == "Subscription, 249.00 RUB" } }
        val rows = sheet.dialog!!.findViewById<LinearLayout>(R.id.sdk_pay_payment_methods)
        (0 until rows.childCount).map(rows::getChildAt).single { it.tag == PaymentMethod.OtherMethod }.performClick()

        // Paying with the OtherMethod row opens a payment page as an ACTION_VIEW intent, and then
        // the status screen appears.
        idleUntil { shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } }
        idleUntil { sheet.childFragmentManager.fragments.singleOrNull { it is PaymentStatusFragment } }
        // Loads the purchase back from the repository to confirm that it carries the reduced
        // 249.00 rather than 299.00.
        val purchases = PayComponent.getInstance().purchaseRepository.value
        val purchaseId = purchases.productPurchaseHolder.productPurchase!!.purchaseId
        assertEquals("249.00 RUB", purchases.loadProductPurchase(purchaseId).blockingGet().getOrThrow().purchaseInfo.amountLabel.value)
        // Marking the purchase paid on the server lets the update task complete with that same
        // purchase id.
        server.markPaid(purchaseId.value)
        assertEquals(purchaseId, outcome(update!!).getOrThrow())
    }

    @Test
    fun bonusesSpentOnThePurchaseLowerThePrice() {
        // 10000 in bonuses is 100.00. It is set before the sheet opens; in the first test, with no
        // bonuses, the bonus row stays hidden.
        server.setBonuses(10000)
        val sheet = openCoupons()
        val bonuses = idleUntil { sheet.dialog?.findViewById<SdkPaySwitchView>(R.id.sdk_pay_bonuses_switch)?.takeIf { it.isShown } }
        // Before any bonuses are spent, the info line shows what this purchase would earn.
        assertEquals("+14.95 \u20BD in bonuses for this purchase", text(sheet, R.id.sdk_pay_bonuses_info))

        bonuses.performClick()

        // Spending the 100.00 in bonuses gives 299.00 - 100.00 = 199.00.
        idleUntil { text(sheet, R.id.sdk_pay_coupon_total_price).takeIf { it == "Total: 199.00 \u20BD" } }
        idleUntil { text(sheet, R.id.sdk_pay_product_subtitle).takeIf { it == "Subscription, 199.00 RUB" } }
        assertEquals("100.00 \u20BD paid with bonuses", text(sheet, R.id.sdk_pay_bonuses_info))
    }

    /**
     * Looks for the snackbar text inside the dialog window's decor view, not the activity's.
     */
    private fun snackbar(sheet: DialogFragment): String = idleUntil {
        sheet.dialog!!.window!!.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
    }.text.toString()

    @Test
    fun bonusesTheServerCannotChangeShowTheBonusError() {
        server.setBonuses(10000)
        val sheet = openCoupons()
        val bonuses = idleUntil { sheet.dialog?.findViewById<SdkPaySwitchView>(R.id.sdk_pay_bonuses_switch)?.takeIf { it.isShown } }
        // The server is closed only after the switch is shown, so only the request to change the
        // bonuses fails.
        server.close()

        bonuses.performClick()

        assertEquals(app.getString(R.string.sdk_pay_bonuses_selection_error), snackbar(sheet))
        // A failed change leaves the switch off and the earning text as it was.
        assertFalse(bonuses.isChecked)
        assertEquals("+14.95 \u20BD in bonuses for this purchase", text(sheet, R.id.sdk_pay_bonuses_info))
    }

    @Test
    fun aCouponRemovalTheServerCannotMakeKeepsTheCoupon() {
        val sheet = openCoupons()
        couponSwitch(sheet).performClick()
        idleUntil { text(sheet, R.id.sdk_pay_product_subtitle).takeIf { it == "Subscription, 249.00 RUB" } }
        // The server is closed once the coupon is applied, so the removal request is the one that
        // fails.
        server.close()

        couponSwitch(sheet).performClick()

        assertEquals(app.getString(R.string.sdk_pay_coupon_unselect_error), snackbar(sheet))
        // The coupon stays selected and the total stays at 249.00.
        assertEquals(true, couponSwitch(sheet).isChecked)
        assertEquals("Total: 249.00 \u20BD", text(sheet, R.id.sdk_pay_coupon_total_price))
    }

    @Test
    fun bonusesOfAPurchaseNoLongerUnpaidShowWhyTheyCannotChange() {
        server.setBonuses(10000)
        // Marks the purchase paid before the coupon list opens; the purchase exists by then
        // because openCoupons has already waited for the method rows.
        val sheet = openCoupons { server.markPaid(PayComponent.getInstance().purchaseRepository.value.productPurchaseHolder.productPurchase!!.purchaseId.value) }
        val bonuses = idleUntil { sheet.dialog?.findViewById<SdkPaySwitchView>(R.id.sdk_pay_bonuses_switch)?.takeIf { it.isShown } }
        assertEquals(app.getString(R.string.sdk_pay_bonuses_locked), text(sheet, R.id.sdk_pay_bonuses_info))

        bonuses.performClick()

        // Clicking the locked switch replaces the locked text with another message and leaves the
        // switch off.
        assertEquals(app.getString(R.string.sdk_pay_bonuses_select_locked_message), text(sheet, R.id.sdk_pay_bonuses_info))
        assertFalse(bonuses.isChecked)
    }

    @Test
    fun couponsThatCannotLoadShowNone() {
        // With the server closed before the coupons button is pressed, loading the coupons fails,
        // and the empty view shows instead of the list.
        val sheet = openCoupons { server.close() }

        idleUntil { sheet.dialog?.findViewById<View>(R.id.sdk_pay_coupons_empty)?.takeIf { it.isShown } }
        assertFalse(sheet.dialog!!.findViewById<View>(R.id.sdk_pay_coupon_list).isShown)
    }

    @Test
    fun aCouponNoLongerOfferedShowsTheSelectionError() {
        val sheet = openCoupons()
        val switch = couponSwitch(sheet)
        // Waits until the total is filled in before removing the coupon, so the list was loaded
        // while the coupon still existed.
        idleUntil { text(sheet, R.id.sdk_pay_coupon_total_price).takeIf { it.isNotEmpty() } }
        server.removeCoupon("c50")

        switch.performClick()

        // Selecting a coupon the server no longer offers shows an error snackbar, leaves the
        // switch off and keeps the total at 299.00.
        assertEquals(app.getString(R.string.sdk_pay_coupon_selection_error), snackbar(sheet))
        assertFalse(couponSwitch(sheet).isChecked)
        assertEquals("Total: 299.00 \u20BD", text(sheet, R.id.sdk_pay_coupon_total_price))
    }
}
