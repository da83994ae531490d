/*
 * Supplies a ConsentViewModel built from the consent status and purchase id it was constructed
 * with, whatever model class the provider asks for.
 */
package ru.rustore.sdk.pay.internal

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ru.rustore.sdk.pay.model.PurchaseId

internal class ConsentViewModelFactory(
    private val consentStatus: ConsentStatus,
    private val purchaseId: PurchaseId,
): ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return ConsentViewModel(consentStatus, purchaseId) as T
    }
}
