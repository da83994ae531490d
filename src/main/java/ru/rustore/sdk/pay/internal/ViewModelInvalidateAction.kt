/*
 * On each invocation, refreshes whichever payment view model the component holder holds at that
 * moment.
 */
package ru.rustore.sdk.pay.internal

internal class ViewModelInvalidateAction(
    private val holder: ComponentHolder
) : () -> Unit {

    override fun invoke() {
        val viewModel = holder.paymentViewModel
        viewModel.refresh()
    }
}
