/*
 * Opens a fixed card-conditions PDF link through the navigator reached via the consent fragment's
 * view model, as a no-argument callback.
 */
package ru.rustore.sdk.pay.internal

internal class CardConditionsAction(private val fragment: PspConsentFragment) : () -> Unit {

    override fun invoke() {
        fragment.viewModel.fragmentNavigator.navigator.openUrl(PAGE_CONDITIONS_LINK)
    }
    companion object {
        private const val PAGE_CONDITIONS_LINK = "https://money.mail.ru/img/cards_conditions.pdf"
    }
}
