/*
 * Adds every disposable it receives to the payment view model's disposables collection, acting as
 * a one-argument callback.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.reactive.core.Disposable

internal class DisposableCollector2(private val viewModel: PaymentViewModel) : (Disposable) -> Unit {

    override fun invoke(disposable: Disposable) {
        viewModel.disposables.add(disposable)
    }
}
