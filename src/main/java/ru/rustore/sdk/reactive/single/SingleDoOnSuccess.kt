/*
 * Runs a side effect on a Single's success value before handing that same value downstream. Errors
 * and the subscription handle pass through unchanged. If block throws, its throwable replaces the
 * success, so for that item the downstream gets onError and never onSuccess.
 */
package ru.rustore.sdk.reactive.single

import ru.rustore.sdk.reactive.core.Disposable

private class SingleDoOnSuccess<T>(
    private val upstream: Single<T>,
    private val block: (T) -> Unit,
) : Single<T>() {

    override fun subscribe(downstream: SingleObserver<T>) {
        val wrappedObserver = object : SingleObserver<T> {

            override fun onError(e: Throwable) {
                downstream.onError(e)
            }

            override fun onSubscribe(d: Disposable) {
                downstream.onSubscribe(d)
            }

            override fun onSuccess(item: T) {
                runCatching { block.invoke(item) }
                    .onSuccess { downstream.onSuccess(item) }
                    .onFailure { downstream.onError(it) }
            }
        }

        upstream.subscribe(wrappedObserver)
    }
}

/**
 * Nothing runs until the returned Single is subscribed; each subscription gets its own wrapping
 * observer.
 */
internal fun <T> Single<T>.doOnSuccess(block: (T) -> Unit): Single<T> {
    return SingleDoOnSuccess(this, block)
}
