/*
 * Forwards success and subscription unchanged and replaces each error with parent.mapper's result
 * before passing it downstream.
 */
package ru.rustore.sdk.reactive.single

import ru.rustore.sdk.reactive.core.CompositeException
import ru.rustore.sdk.reactive.core.Disposable

class SingleMapErrorWrappedObserver<T>(
    private val downstream: SingleObserver<T>,
    private val parent: SingleMapError<T>,
) : SingleObserver<T> {

    override fun onError(e: Throwable) {
        // If the mapper throws, recover wraps its stack trace text together with the original
        // error, so the downstream still receives an error.
        runCatching { parent.mapper(e) }
            .recover {
                CompositeException(it.stackTraceToString(), e)
            }
            .onSuccess {
                downstream.onError(it)
            }
    }

    override fun onSubscribe(d: Disposable) {
        downstream.onSubscribe(d)
    }

    override fun onSuccess(item: T) {
        downstream.onSuccess(item)
    }
}
