/*
 * Sits between an upstream observable and its downstream observer, passing every item, completion
 * and error to a BufferEmitProcessor and calling drain right after each one, so the processor
 * decides how signals reach the downstream. It is also the Disposable the downstream receives.
 * onSubscribe stores the upstream handle and then passes this wrapper down. dispose tears down
 * both the processor and that stored handle.
 */
package ru.rustore.sdk.reactive.observable

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import ru.rustore.sdk.reactive.backpressure.processor.BufferEmitProcessor
import ru.rustore.sdk.reactive.core.Disposable

class ObservableObserveOnWrappedDownstream<T>(
    private val downstream: ObservableObserver<T>,
    private val emitProcessor: BufferEmitProcessor<T>,
) : ObservableObserver<T>, Disposable {

    private val disposed = AtomicBoolean()

    private val upstreamDisposable = AtomicReference<Disposable?>(null)

    override fun dispose() {
        // The compareAndSet lets teardown run at most once, even when several threads call dispose
        // at the same time.
        if (disposed.compareAndSet(false, true)) {
            emitProcessor.dispose()
            upstreamDisposable.getAndSet(null)?.dispose()
        }
    }

    override fun isDisposed(): Boolean = disposed.get()

    override fun onComplete() {
        // Setting the flag before handing completion to the processor means a later dispose call
        // skips teardown of the processor and upstream.
        disposed.set(true)
        emitProcessor.complete()
        emitProcessor.drain()
    }

    override fun onError(e: Throwable) {
        disposed.set(true)
        emitProcessor.error(e)
        emitProcessor.drain()
    }

    override fun onNext(item: T) {
        emitProcessor.emit(item)
        emitProcessor.drain()
    }

    override fun onSubscribe(d: Disposable) {
        upstreamDisposable.compareAndSet(null, d)
        if (isDisposed()) {
            // Disposable could be not yet initialized at this moment
            // Need to check upstreamDisposable once more if it was changed
            upstreamDisposable.getAndSet(null)?.dispose()
        }

        downstream.onSubscribe(this)
    }
}
