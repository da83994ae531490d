/*
 * Forwards every received Throwable to the presenter's reportError method.
 */
package ru.rustore.sdk.pay.internal

internal class SubscriptionSuccessHandler(
    private val errorHandler: PurchaseFlowPresenter
) : (Throwable) -> Unit {

    override fun invoke(e: Throwable) {
        errorHandler.reportError(e)
    }
}
