/*
 * Fills a fragment transaction: the navigator prepares it first, then the purchase fragment
 * replaces the content of the payment container under the tag bl.
 */
package ru.rustore.sdk.pay.internal

import androidx.fragment.app.FragmentTransaction
import ru.rustore.sdk.pay.R

internal class ShowPaymentFragment(
    private val navigator: Navigator,
    private val paymentFragment: PurchaseFragment,
) : (FragmentTransaction) -> Unit {

    override fun invoke(transaction: FragmentTransaction) {
        navigator.prepareTransaction(transaction)
        transaction.replace(
            R.id.sdk_pay_pay_container,
            paymentFragment,
            "bl"
        )
    }
}
