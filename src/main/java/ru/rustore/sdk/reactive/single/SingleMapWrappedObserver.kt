/*
 * Applies parent.mapper to the success value, turning an observer of R into one of T; errors and
 * the subscription handle pass straight through.
 */
package ru.rustore.sdk.reactive.single

import ru.rustore.sdk.reactive.core.Disposable

class SingleMapWrappedObserver<T, R>(
    private val downstream: SingleObserver<R>,
    private val parent: SingleMap<T, R>,
) : SingleObserver<T> {

    override fun onError(e: Throwable) {
        downstream.onError(e)
    }

    override fun onSubscribe(d: Disposable) {
        downstream.onSubscribe(d)
    }

    override fun onSuccess(item: T) {
        // A throwing mapper is reported through onError, so the downstream gets either the mapped
        // value or the failure, never both.
        val mapped = runCatching { parent.mapper(item) }
        mapped
            .onSuccess {
                downstream.onSuccess(it)
            }.onFailure {
                downstream.onError(it)
            }
    }
}
