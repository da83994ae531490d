/*
 * Turns a failed Single into a successful one. The upstream value passes through, and an error is
 * replaced by mapper's result delivered with onSuccess. If mapper itself throws, that throwable
 * goes to onError instead. Each subscribe builds a fresh wrapper whose disposed flag lets only the
 * first terminal signal through.
 */
package ru.rustore.sdk.reactive.single

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import ru.rustore.sdk.reactive.core.Disposable

private class SingleOnErrorReturn<T>(
    private val upstream: Single<T>,
    private val mapper: (Throwable) -> T,
) : Single<T>() {

    override fun subscribe(downstream: SingleObserver<T>) {
        val wrappedObserver = object : SingleObserver<T>, Disposable {

            private val disposed = AtomicBoolean()

            private val upstreamDisposable = AtomicReference<Disposable?>(null)

            override fun dispose() {
                if (disposed.compareAndSet(false, true)) {
                    upstreamDisposable.getAndSet(null)?.dispose()
                }
            }

            override fun isDisposed(): Boolean = disposed.get()

            override fun onError(e: Throwable) {
                // Setting the flag before calling mapper means any later error or success from
                // upstream is dropped, even when mapper throws.
                if (disposed.compareAndSet(false, true)) {
                    runCatching { mapper.invoke(e) }
                        .onSuccess {
                            downstream.onSuccess(it)
                        }
                        .onFailure {
                            downstream.onError(it)
                        }
                }
            }

            override fun onSubscribe(d: Disposable) {
                // The upstream handle goes to the downstream as is, so a downstream dispose acts
                // on the upstream directly.
                downstream.onSubscribe(d)
            }

            override fun onSuccess(item: T) {
                if (disposed.compareAndSet(false, true)) {
                    downstream.onSuccess(item)
                }
            }
        }

        upstream.subscribe(wrappedObserver)
    }
}

/**
 * Only builds the wrapper; mapper is invoked only when a subscriber's upstream fails.
 */
internal fun <T> Single<T>.onErrorReturn(mapper: (Throwable) -> T): Single<T> {
    return SingleOnErrorReturn(this, mapper)
}
