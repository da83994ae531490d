/*
 * Lets purchaseWithNewCard be passed wherever a no-argument Unit callback is expected.
 */
package ru.rustore.sdk.pay.internal

// Function reference to `PurchaseFlow.purchaseWithNewCard()`.
internal class PurchaseWithNewCardAction(
    private val purchaseFlow: PurchaseFlow,
) : Function0<Unit> {
    override fun invoke() {
        purchaseFlow.purchaseWithNewCard()
    }
}
