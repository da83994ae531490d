package ru.rustore.sdk.pay.internal

/**
 * Adapts an ErrorConsumer to a plain Throwable callback, passing each error through unchanged.
 */
internal class ThrowableConsumerLambda(private val consumer: ErrorConsumer) :
    (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        consumer(e)
    }
}

/** Takes an error; the callbacks the pay sheet's requests end in. */
internal typealias ErrorConsumer = (Throwable) -> Unit
