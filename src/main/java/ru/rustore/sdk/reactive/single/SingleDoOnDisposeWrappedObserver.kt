/*
 * Wraps a Single observer so that disposing it runs parent.onDispose and then releases the stored
 * upstream handle. If that callback throws, its throwable goes to downstream.onError after the
 * upstream has been released. One disposed flag is set by whichever of dispose, onSuccess or
 * onError comes first. So the downstream sees at most one terminal signal from this wrapper.
 */
package ru.rustore.sdk.reactive.single

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import ru.rustore.sdk.reactive.core.Disposable

class SingleDoOnDisposeWrappedObserver<T>(
    private val downstream: SingleObserver<T>,
    private val parent: SingleDoOnDispose<T>
) : SingleObserver<T>, Disposable {

    private val disposed = AtomicBoolean()

    private val upstreamDisposable = AtomicReference<Disposable?>(null)

    override fun dispose() {
        if (disposed.compareAndSet(false, true)) {
            runCatching { parent.onDispose() }
                .onFailure {
                    upstreamDisposable.getAndSet(null)?.dispose()
                    downstream.onError(it)
                }.onSuccess {
                    upstreamDisposable.getAndSet(null)?.dispose()
                }
        }
    }

    override fun isDisposed(): Boolean = disposed.get()

    override fun onError(e: Throwable) {
        // A success, an earlier error or a dispose has already set the flag, so a late error is
        // dropped here.
        if (disposed.compareAndSet(false, true)) {
            downstream.onError(e)
        }
    }

    override fun onSubscribe(d: Disposable) {
        upstreamDisposable.compareAndSet(null, d)
        if (isDisposed()) {
            // Disposable could be not yet initialized at this moment
            // Need to check upstreamDisposable once more if it was changed
            upstreamDisposable.getAndSet(null)?.dispose()
        }
        // Hands down this wrapper rather than the upstream handle, so a downstream dispose goes
        // through the onDispose callback.
        downstream.onSubscribe(this)
    }

    override fun onSuccess(item: T) {
        if (disposed.compareAndSet(false, true)) {
            downstream.onSuccess(item)
        }
    }
}
