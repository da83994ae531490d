/*
 * Ignores the thrown error and hands the fixed stored state to the callback.
 */
package ru.rustore.sdk.pay.internal

private class ErrorCallbackLambda(
    private val callback: StateCallback,
    private val state: PaymentState2,
): (Throwable) -> Unit {

    override fun invoke(error: Throwable) {
        callback.invoke(state)
    }
}
