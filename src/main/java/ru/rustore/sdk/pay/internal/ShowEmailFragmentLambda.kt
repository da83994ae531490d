/*
 * When its Unit input arrives, opens an email fragment for the given address through
 * navigateWithoutBack on the owner's navigator.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.AppUserEmail

internal class ShowEmailFragmentLambda(
    private val owner: ReceiptSendingViewModel,
    private val email: AppUserEmail
) : (Unit) -> Unit {

    override fun invoke(p1: Unit) {
        owner.fragmentNavigator.navigator.navigateWithoutBack(EmailFragment.newInstance(email.value))
    }
}
