/*
 * Handles the product data of a successful purchase-creation step by choosing between two routes.
 * A PSP payment whose consent status is NOT_REQUESTED opens a PspConsentFragment through the
 * navigator. Every other case continues the purchase in the view model with the extras, the
 * purchase and the success flag.
 */
package ru.rustore.sdk.pay.internal

import androidx.core.os.bundleOf

internal class SuccessPurchaseProceedReference(
    private val receiver: PurchaseCreationViewModel
) : (PurchaseCreationViewModel.ContentStateProductData) -> Unit {

    override fun invoke(params: PurchaseCreationViewModel.ContentStateProductData) {
        val viewModel = receiver
        val isPspPayment = params.purchase.paymentFlow == PaymentSystem.PSP
        val isConsentNotRequested = params.extras.consentStatus == ConsentStatus.NOT_REQUESTED
        // PSP purchases without a requested consent open the consent screen first.
        if (isPspPayment && isConsentNotRequested) {
            val stateHolder = viewModel.stateHolder
            // The navigator is read from the current value of browserLinks at call time.
            val navigator = stateHolder.browserLinks.value.navigator
            val fragment = PspConsentFragment().apply {
                arguments = bundleOf(
                    "consentStatus" to params.extras.consentStatus,
                    "purchaseId" to params.purchase.purchaseId
                )
            }
            navigator.openFragment(
                fragment = fragment,
                fragmentResolver = OpenFragmentCallback(navigator, fragment)
            )
        } else {
            // No fragment opens on this path, and params.flag becomes the success purchase event.
            viewModel.proceedPurchase(
                extras = params.extras,
                purchase = params.purchase,
                successPurchaseEvent = params.flag
            )
        }
    }
}
