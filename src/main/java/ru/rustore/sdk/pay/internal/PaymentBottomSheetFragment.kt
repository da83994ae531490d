/*
 * Hosts the payment flow in a bottom sheet dialog whose child screens are switched by a shared
 * navigator. On first creation it reads a PaymentState and a start destination from its arguments
 * and opens the first screen: the purchase screen for a subscription update, payment by purchase
 * id for Sbp or SberPay, and coupon selection otherwise. When the dialog shows, the sheet is sized
 * to the screen and expanded. Cancelling or dismissing tells the view model and finishes the host
 * activity, and onDestroy detaches the sheet from the navigator.
 */
package ru.rustore.sdk.pay.internal

import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets

import androidx.fragment.app.viewModels

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import ru.rustore.sdk.pay.R

internal class PaymentBottomSheetFragment : BottomSheetDialogFragment() {
    /**
     * This style is also passed to the BottomSheetDialog built in onCreateDialog.
     */
    override fun getTheme(): Int = R.style.SdkPayBottomSheetDialogTheme

    /**
     * Scoped to this fragment by viewModels(), so the model survives a configuration change while
     * the fragment is recreated.
     */
    private val viewModel: PayViewModel by viewModels()

    /** The sheet's view model; its screens share it (the sheet is their ComponentHolder). */
    val paymentViewModel: PayViewModel get() = viewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.sdk_pay_initial_bottom_sheet_layout,
            container,
            false
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        getNavigator().detachFragment()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        viewModel.handleDismiss()
        // Any way of closing the sheet finishes the host activity, after the view model has
        // handled the dismissal.
        requireActivity().finish()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each new sheet is attached, as onDestroy detaches the old one. Navigating runs only on
        // first creation; after a configuration change the restored fragment state already holds
        // the current screen, so navigating again would duplicate it.
        getNavigator().attachFragment(this)
        if (savedInstanceState == null) {
            // API 33 and later use the typed overload; older releases use the untyped one with a
            // safe cast, so a value of another type becomes null.
            val paymentType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arguments?.getSerializable("PAYMENT_TYPE_TAG", PaymentState::class.java)
            } else {
                arguments?.getSerializable("PAYMENT_TYPE_TAG") as? PaymentState
            }
            val startDestination = arguments?.getString("START_DESTINATION_TAG")
            // Example: Initial, or no arguments at all (null), gives true and leads to coupon
            // selection; Sbp gives false.
            val isCurrentStateChooseAValue = paymentType is PaymentState.Failed
                    || paymentType is PaymentState.SavedCard
                    || paymentType is PaymentState.Other
                    || paymentType is PaymentState.Completed
                    || paymentType is PaymentState.Initial
                    || paymentType == null
            // Branch order matters: a subscription update start destination wins over any payment
            // type. A state matching no branch opens no screen.
            when {
                startDestination == "START_DESTINATION_SUBSCRIPTION_UPDATE" -> {
                    viewModel.trackPaySheetLoad()
                    getNavigator().showPurchase(PurchaseFragment())
                }
                // Sbp and SberPay both resume the payment by purchase id, without the sheet-load
                // tracking the other two branches do.
                paymentType is PaymentState.Sbp -> {
                    getNavigator().openPayment(paymentType.purchaseId)
                }
                paymentType is PaymentState.SberPay -> {
                    getNavigator().openPayment(paymentType.purchaseId)
                }
                isCurrentStateChooseAValue -> {
                    viewModel.trackPaySheetLoad()
                    getNavigator().navigateTo(CouponSelectionFragment())
                }
            }
        }
        // Sizing waits for the show event, when the dialog holds the sheet view; it runs again
        // each time the dialog is shown.
        dialog?.setOnShowListener { dialogInterface ->
            val bottomSheetDialog = dialogInterface as? BottomSheetDialog
            bottomSheetDialog?.findViewById<View>(R.id.sdk_pay_root_bottom_sheet)
                ?.let {
                    val bottomPadding = it.measureBottomInset()

                    // Example: screen height 2400 px and inset 100 px give (2400 - 100) * 0.9 =
                    // 2070 px.
                    val maxHeight =
                        ((resources.displayMetrics.heightPixels - bottomPadding) * 0.9).toInt()
                    // Example: a landscape width of 2400 px gives 1680 px; portrait keeps the full
                    // width.
                    val maxWidth =
                        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            (resources.displayMetrics.widthPixels * 0.7).toInt()
                        } else resources.displayMetrics.widthPixels

                    val sheetBehavior = bottomSheetDialog.behavior
                    // With no peek height and collapsed skipped, the sheet is either expanded or
                    // hidden, never resting collapsed.
                    sheetBehavior.peekHeight = 0
                    sheetBehavior.isHideable = true

                    // The sheet's view takes the limits (this Material version's behavior has none).
                    it.layoutParams = it.layoutParams.apply {
                        width = maxWidth
                        // Height is cut only when the current height exceeds the limit; shorter
                        // content keeps its own height.
                        if (it.height > maxHeight) height = maxHeight
                    }

                    sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED

                    sheetBehavior.skipCollapsed = true
                }
        }
        dialog?.setOnCancelListener {
            handleCancel()
        }
    }

    /** Back on a screen shown over the purchase screen returns to it; Back on the purchase screen cancels. */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = object : BottomSheetDialog(requireContext(), theme) {
        override fun onBackPressed() {
            // False means the child back stack is empty, so the default Back cancels the dialog
            // and the cancel listener runs handleCancel.
            if (!childFragmentManager.popBackStackImmediate()) super.onBackPressed()
        }
    }

    private fun handleCancel() {
        viewModel.handleCancel()
        requireActivity().finish()
    }

    private fun getNavigator(): Navigator =
        PayComponent.getInstance().navigator

    // Reads the bottom system bar inset captured by the insets listener.
    private fun View.measureBottomInset(): Int {
        // The listener writes into this local; the function returns whatever value it holds once
        // requestApplyInsets returns.
        var bottomPadding = 0
        this.setOnApplyWindowInsetsListener { _, insets ->
            bottomPadding = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Ignoring visibility keeps the system bar height even while the bars are hidden;
                // before API R the stable inset is used, or 0 with no root insets.
                this.rootWindowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars()).bottom
            } else {
                @Suppress("DEPRECATION")
                this.rootWindowInsets?.stableInsetBottom ?: 0
            }
            // Insets are passed on unchanged, not consumed.
            insets
        }
        this.requestApplyInsets()
        return bottomPadding
    }
}
