/*
 * Zero-argument click callback that opens a fixed consent help page through the holder's
 * navigator.
 */
package ru.rustore.sdk.pay.internal

internal class ConsentHelpClickHandler(
    private val holder: ComponentHolder,
) : () -> Unit {
    override fun invoke() {
        with(holder) {
            paymentViewModel.serviceLocator.navigator.openUrl("https://www.appstore.example/help/legal/concent")
        }
    }

}
