package ru.rustore.sdk.pay.internal

import androidx.lifecycle.ViewModelStore

internal class PurchaseOwnerProducer(
    private val purchaseFragment: PurchaseFragment
) : () -> PurchaseFragment {

    /**
     * Always returns the same fragment, so ViewModels from this store live as long as that
     * fragment.
     */
    override fun invoke(): PurchaseFragment {
        return purchaseFragment
    }
}

internal class PurchaseViewModelStoreProvider(
    private val ownerProducer: PurchaseOwnerProducer
) : () -> ViewModelStore {

    override fun invoke(): ViewModelStore {
        return ownerProducer().viewModelStore
    }
}
