package ru.rustore.sdk.pay.internal

// Bound reference to PurchaseCheckingPresenter::handlePurchaseCheckingError
internal class PurchaseCheckingErrorReference(
    private val presenter: PurchaseCheckingPresenter
) : (Throwable) -> Unit {

    /**
     * The receiver is the presenter given to the constructor.
     */
    override fun invoke(p0: Throwable) {
        presenter.handlePurchaseCheckingError(p0)
    }
}
