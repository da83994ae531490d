/*
 * Adds a bank-apps fragment to the pay container of a fragment transaction, after the navigator
 * has prepared that same transaction.
 */
package ru.rustore.sdk.pay.internal

import androidx.fragment.app.FragmentTransaction

import ru.rustore.sdk.pay.R

internal class AddFragmentTransactionLambda(
    private val fragmentNavigator: Navigator,
    private val fragment: BankAppsFragment
) : (FragmentTransaction) -> Unit {

    override fun invoke(transaction: FragmentTransaction) {
        fragmentNavigator.prepareTransaction(transaction)
        transaction.add(R.id.sdk_pay_pay_container, fragment, "yc")
    }
}
