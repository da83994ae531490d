/*
 * Passes any throwable to the wrapped String single emitter as its error, so it can serve as an
 * error callback.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.reactive.single.SingleEmitter

internal class SingleErrorEmitter(
    private val emitter: SingleEmitter<String>
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        emitter.error(error)
    }
}
