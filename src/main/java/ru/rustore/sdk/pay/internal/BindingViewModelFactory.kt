/*
 * Builds the SbpBindingViewModel for one binding id and one purchase id whenever the lifecycle
 * provider asks for a ViewModel.
 */
package ru.rustore.sdk.pay.internal

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ru.rustore.sdk.pay.model.PurchaseId

@Suppress("UNCHECKED_CAST")
internal class BindingViewModelFactory(
    private val bindingId: String,
    private val purchaseId: PurchaseId,
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is ignored, so the cast only holds when SbpBindingViewModel is requested.
        return SbpBindingViewModel(bindingId, purchaseId) as T
    }
}
