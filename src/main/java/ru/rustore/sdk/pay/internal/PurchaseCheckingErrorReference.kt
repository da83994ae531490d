package ru.rustore.sdk.pay.internal

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to PurchaseCheckingPresenter::handlePurchaseCheckingError
internal class PurchaseCheckingErrorReference(
    presenter: PurchaseCheckingPresenter
) : FunctionReferenceImpl(
    1,
    presenter,
    PurchaseCheckingPresenter::class.java,
    "handlePurchaseCheckingError",
    "handlePurchaseCheckingError(Ljava/lang/Throwable;)V",
    0
), (Throwable) -> Unit {

    /**
     * The receiver is the presenter given to the constructor, so this cast always matches.
     */
    override fun invoke(p0: Throwable) {
        (receiver as PurchaseCheckingPresenter).handlePurchaseCheckingError(p0)
    }
}
