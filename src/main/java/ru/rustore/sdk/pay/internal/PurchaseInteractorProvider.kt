/*
 * Supplies the purchase interactor by reading the value held by the pay component instance.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.PurchaseInteractor

internal object PurchaseInteractorProvider : () -> PurchaseInteractor {

    override fun invoke(): PurchaseInteractor = PayComponent.getInstance().purchaseInteractor.value
}
