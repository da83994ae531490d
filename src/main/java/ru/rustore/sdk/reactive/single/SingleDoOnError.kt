/*
 * Lets a caller run a side effect when a Single fails, while success values and the subscription
 * handle pass straight through. The error path runs block first and then forwards the original
 * error. If block throws, the downstream instead receives a CompositeException built from the
 * block's stack trace text and the original error.
 */
package ru.rustore.sdk.reactive.single

import ru.rustore.sdk.reactive.core.CompositeException
import ru.rustore.sdk.reactive.core.Disposable

private class SingleDoOnError<T>(
    private val upstream: Single<T>,
    private val block: (Throwable) -> Unit,
) : Single<T>() {

    override fun subscribe(downstream: SingleObserver<T>) {
        val wrappedObserver = object : SingleObserver<T> {

            override fun onError(e: Throwable) {
                val error = try {
                    block.invoke(e)
                    e
                } catch (consumerException: Throwable) {
                    CompositeException(consumerException.stackTraceToString(), e)
                }
                downstream.onError(error)
            }

            override fun onSubscribe(d: Disposable) {
                downstream.onSubscribe(d)
            }

            override fun onSuccess(item: T) {
                downstream.onSuccess(item)
            }
        }

        upstream.subscribe(wrappedObserver)
    }
}

/**
 * Only builds the wrapper, so block runs once for each error reaching a subscriber of the returned
 * Single.
 */
internal fun <T> Single<T>.doOnError(block: (Throwable) -> Unit): Single<T> {
    return SingleDoOnError(this, block)
}
