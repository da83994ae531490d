/*
 * Adds each Disposable it receives to the given view model's disposables collection.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.reactive.core.Disposable

internal class DisposableCollector(
    private val viewModel: PaymentViewModel
) : (Disposable) -> Unit {

    override fun invoke(disposable: Disposable) {
        viewModel.disposables.add(disposable)
    }

}
