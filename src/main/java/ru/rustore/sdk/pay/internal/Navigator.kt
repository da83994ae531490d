package ru.rustore.sdk.pay.internal

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import ru.rustore.sdk.pay.R
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.Url

/**
 * Moves the pay sheet between its screens (in `sdk_pay_pay_container`), opens payment pages, and
 * ends the sheet with a result.
 */
internal class Navigator(private val context: Context) {

    @Volatile
    private var sheet: DialogFragment? = null

    @Volatile
    private var pendingResult: PurchaseResult2? = null

    fun attachFragment(fragment: DialogFragment) {
        sheet = fragment
        // A result left by an earlier sheet is dropped, so it can't be delivered as this sheet's
        // result.
        pendingResult = null
    }

    fun detachFragment() {
        // The pending result is kept, so it can still be taken after the sheet has gone.
        sheet = null
    }

    fun navigateTo(screen: Fragment) {
        // With no sheet attached, the navigation is dropped.
        val fragmentManager = sheet?.childFragmentManager ?: return
        // This replaces the screen without a back stack entry. commitAllowingStateLoss also runs
        // after the state is saved, but the change is lost if the state is restored.
        fragmentManager.beginTransaction()
            .replace(R.id.sdk_pay_pay_container, screen)
            .commitAllowingStateLoss()
    }

    /** The sheet's screens, while the sheet is shown. */
    val fragmentManager: FragmentManager? get() = sheet?.childFragmentManager

    fun findFragmentManager(): FragmentManager? = fragmentManager

    /** Shows [screen] over the current one; going back returns to it as it was. */
    fun openFragment(screen: Fragment) = openFragment(screen, OpenFragmentCallback(this, screen))

    /** Opens [fragment] by the transaction [fragmentResolver] builds. */
    fun openFragment(fragment: Fragment, fragmentResolver: (FragmentTransaction) -> Unit) {
        val fragmentManager = fragmentManager ?: return
        // The callback must add the screen itself; this only begins and commits the transaction.
        fragmentManager.beginTransaction().also(fragmentResolver).commitAllowingStateLoss()
    }

    /** Shows the purchase screen (tag "bl") in the sheet. */
    fun showPurchase(fragment: PurchaseFragment) = openFragment(fragment, ShowPaymentFragment(this, fragment))

    /** What every screen change of the sheet starts with: its animations. */
    fun prepareTransaction(transaction: FragmentTransaction) {
        // The order is enter, exit, pop enter, pop exit.
        transaction.setCustomAnimations(
            R.anim.sdk_pay_anim_fade_in_move_up,
            R.anim.sdk_pay_anim_fade_out,
            R.anim.sdk_pay_anim_fade_out,
            R.anim.sdk_pay_anim_fade_out,
        )
    }

    /** Pays with the saved SBP binding [bindingId]. */
    fun sbpBinding(bindingId: String, purchaseId: PurchaseId) {
        navigateTo(SbpBindingFragment.newInstance(bindingId, purchaseId))
    }

    /** The purchase screen shown (tag "bl"): it starts the payments of its methods. */
    private fun purchaseScreen(): PurchaseFragment? = fragmentManager?.findFragmentByTag("bl") as? PurchaseFragment

    /** Pays with the saved card [bindingId]. */
    fun savedCard(bindingId: String) {
        // When the purchase screen isn't shown, nothing happens (the same for the payment methods
        // below).
        purchaseScreen()?.startSavedCardPayment(bindingId)
    }

    /** Pays [purchaseId] with SberPay. */
    fun loan(purchaseId: PurchaseId) {
        purchaseScreen()?.startPayment(purchaseId, PaymentMethod.Loan)
    }

    /** Pays [purchaseId] through SBP. */
    fun sbp(purchaseId: PurchaseId) {
        purchaseScreen()?.startPayment(purchaseId, PaymentMethod.Sbp)
    }

    /** Pays [purchaseId] with a new card. */
    fun newCard(purchaseId: PurchaseId) {
        purchaseScreen()?.startPayment(purchaseId, PaymentMethod.NewCard)
    }

    /** Pays [purchaseId] from the mobile phone account. */
    fun otherMethod(purchaseId: PurchaseId) {
        purchaseScreen()?.startPayment(purchaseId, PaymentMethod.OtherMethod)
    }

    /** ERIP: its screen shows the purchase while the payment page is asked for. */
    fun erip(purchaseId: PurchaseId) {
        openFragment(PurchaseWithEripFragment().apply { arguments = bundleOf("purchaseId" to purchaseId) })
    }

    /** Shows [screen] in place of the current one, which going back no longer returns to. */
    fun navigateWithoutBack(screen: Fragment) {
        // popBackStack is queued, and it runs before the commit queued after it. Only the top
        // screen is removed.
        fragmentManager?.popBackStack()
        openFragment(screen)
    }

    /** Back to the screen under the current one. */
    fun closeScreen() {
        fragmentManager?.popBackStack()
    }

    /** The payment of [purchaseId] is under way: its status screen. */
    fun openPayment(purchaseId: PurchaseId) {
        navigateTo(PaymentStatusFragment.newInstance(purchaseId))
    }

    fun openStatus(purchaseId: PurchaseId) = openPayment(purchaseId)

    /** Opens a payment page in the browser. */
    fun openUrl(url: String) {
        // NEW_TASK is required to start an activity from a context that isn't an Activity.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Ends the sheet with [result]; it goes out as the sheet is dismissed. A failure because the
     * server asks for a security check first opens the check instead.
     */
    fun publishResult(result: PurchaseResult2, isUserInteraction: Boolean) {
        // The cause may come from either kind of failure.
        val cause = (result as? PurchaseResult2.PurchaseFlowResult.Failure)?.cause ?: (result as? PurchaseResult2.PurchaseStatusResult.Failure)?.cause
        // The result is not stored and the sheet stays open.
        if (cause is SecurityCheckRequiredException) return securityCheck(cause.securityCheckUrl)
        // Stored before the dismiss, so it is there when the sheet's dismissal reads it.
        pendingResult = result
        sheet?.dismissAllowingStateLoss()
    }

    /**
     * A result is handed out once; the next call gets null.
     */
    fun takePendingResult(): PurchaseResult2? = pendingResult.also { pendingResult = null }

    /** An SBP payment: the bank app chooser, whose app chosen opens [paymentUrl]. */
    fun bankApps(purchaseId: PurchaseId, paymentUrl: Url) {
        val screen = BankAppsFragment.newInstance(purchaseId, paymentUrl)
        openFragment(screen, AddFragmentTransactionLambda(this, screen))
    }

    /** The server asks for a security check first: its page over the purchase screen, whose methods can be chosen again once it is passed. */
    fun securityCheck(securityCheckUrl: Url) {
        // The methods are enabled before the check opens, so they can be chosen again after it.
        purchaseScreen()?.setMethodsEnabled(true)
        openFragment(SecurityCheckFragment().apply { arguments = bundleOf("securityCheckUrl" to securityCheckUrl) })
    }
}
