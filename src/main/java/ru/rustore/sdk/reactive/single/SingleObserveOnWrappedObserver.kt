/*
 * Moves delivery of each upstream signal onto parent.dispatcher, since onSubscribe, onSuccess and
 * onError each post a task and call the downstream only inside it. A shared disposed flag decides
 * what gets delivered. The first of dispose, onSuccess or onError to set the flag wins, and
 * onSubscribe is forwarded only while the flag is still clear. The upstream handle sits in an
 * atomic reference so that dispose can release it once.
 */
package ru.rustore.sdk.reactive.single

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import ru.rustore.sdk.reactive.core.Disposable

class SingleObserveOnWrappedObserver<T>(
    private val parent: SingleObserveOn<T>,
    private val downstream: SingleObserver<T>,
) : SingleObserver<T>, Disposable {

    val disposed = AtomicBoolean()

    private val upstreamDisposable = AtomicReference<Disposable?>(null)

    override fun dispose() {
        if (disposed.compareAndSet(false, true)) {
            upstreamDisposable.getAndSet(null)?.dispose()
        }
    }

    override fun isDisposed(): Boolean = disposed.get()

    override fun onError(e: Throwable) {
        parent.dispatcher.execute {
            // The flag is tested inside the task, so a dispose that runs after posting but before
            // execution suppresses delivery.
            if (disposed.compareAndSet(false, true)) {
                downstream.onError(e)
            }
        }
    }

    override fun onSubscribe(d: Disposable) {
        upstreamDisposable.compareAndSet(null, d)
        if (isDisposed()) {
            // Disposable could be not yet initialized at this moment
            // Need to check upstreamDisposable once more if it was changed
            upstreamDisposable.getAndSet(null)?.dispose()
        }

        parent.dispatcher.execute {
            if (!isDisposed()) {
                // Passing this wrapper down lets a downstream dispose reach the stored upstream
                // handle.
                downstream.onSubscribe(this@SingleObserveOnWrappedObserver)
            }
        }
    }

    override fun onSuccess(item: T) {
        parent.dispatcher.execute {
            if (disposed.compareAndSet(false, true)) {
                downstream.onSuccess(item)
            }
        }
    }
}
