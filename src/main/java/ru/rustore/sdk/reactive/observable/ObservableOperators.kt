package ru.rustore.sdk.reactive.observable

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import ru.rustore.sdk.reactive.backpressure.processor.BufferEmitProcessor
import ru.rustore.sdk.reactive.core.Dispatcher
import ru.rustore.sdk.reactive.core.Disposable

/**
 * Passes signals on until disposed or ended; disposing it disposes the upstream it holds.
 */
private open class ForwardingObserver<T, R>(
    private val downstream: ObservableObserver<R>,
    private val onItem: ForwardingObserver<T, R>.(T) -> Unit,
) : ObservableObserver<T>, Disposable {

    /**
     * done is set both by the end of the stream and by dispose. Either one stops every later
     * signal.
     */
    private val done = AtomicBoolean()
    private val upstream = AtomicReference<Disposable?>(null)

    override fun onSubscribe(d: Disposable) {
        upstream.set(d)
        // Covers a dispose that comes before onSubscribe: the upstream arriving late is disposed
        // at once.
        if (isDisposed()) upstream.getAndSet(null)?.dispose()
    }

    override fun onNext(item: T) {
        if (!isDisposed()) onItem(item)
    }

    fun next(item: R) {
        if (!isDisposed()) downstream.onNext(item)
    }

    override fun onError(e: Throwable) {
        // Only the first terminal signal passes; any later onError or onComplete is dropped.
        if (done.compareAndSet(false, true)) downstream.onError(e)
    }

    override fun onComplete() {
        if (done.compareAndSet(false, true)) downstream.onComplete()
    }

    override fun dispose() {
        // Disposing marks the observer done, so no terminal signal follows a dispose.
        if (done.compareAndSet(false, true)) upstream.getAndSet(null)?.dispose()
    }

    override fun isDisposed(): Boolean = done.get()

    /** Releases the upstream after this observer has ended the stream itself. */
    fun disposeUpstream() {
        // done is left as it is. This is called after onError or onComplete has set done, when
        // dispose() would no longer reach the upstream.
        upstream.getAndSet(null)?.dispose()
    }
}

/** Maps each item; a mapper exception ends the stream with that error. */
fun <T, R> Observable<T>.map(mapper: (T) -> R): Observable<R> {
    val source = this
    return object : Observable<R>() {
        override fun subscribe(downstream: ObservableObserver<R>) {
            val parent = ForwardingObserver<T, R>(downstream) { item ->
                runCatching { mapper(item) }
                    .onSuccess { next(it) }
                    .onFailure {
                        onError(it)
                        // onError goes first so the downstream hears the failure. Then the
                        // upstream is cut directly, because dispose() is a no-op once done is set.
                        disposeUpstream()
                    }
            }
            // The downstream gets the parent before the source is subscribed, so it can cancel
            // early.
            downstream.onSubscribe(parent)
            source.subscribe(parent)
        }
    }
}

/** Subscribes to the upstream, and so runs its work, on [dispatcher]. */
fun <T> Observable<T>.subscribeOn(dispatcher: Dispatcher): Observable<T> {
    val source = this
    return object : Observable<T>() {
        override fun subscribe(downstream: ObservableObserver<T>) {
            val parent = ForwardingObserver<T, T>(downstream) { next(it) }
            downstream.onSubscribe(parent)
            // If disposed before the dispatcher runs this block, the upstream is never subscribed
            // and its work never starts.
            dispatcher.execute {
                if (!parent.isDisposed()) source.subscribe(parent)
            }
        }
    }
}

/** Passes on the first item only, then completes and disposes the upstream. */
fun <T> Observable<T>.takeFirst(): Observable<T> {
    val source = this
    return object : Observable<T>() {
        override fun subscribe(downstream: ObservableObserver<T>) {
            // taken keeps a second item out even when two arrive at once on different threads.
            val taken = AtomicBoolean()
            val parent = ForwardingObserver<T, T>(downstream) { item ->
                if (taken.compareAndSet(false, true)) {
                    next(item)
                    onComplete()
                    // The upstream is cut after onComplete, because done is already set and
                    // dispose() would do nothing.
                    disposeUpstream()
                }
            }
            downstream.onSubscribe(parent)
            source.subscribe(parent)
        }
    }
}

/** Delivers every signal on [dispatcher], in order, through a buffer. */
fun <T> Observable<T>.observeOn(dispatcher: Dispatcher): Observable<T> {
    val source = this
    return object : Observable<T>() {
        override fun subscribe(downstream: ObservableObserver<T>) {
            // The upstream is subscribed on the calling thread; only the delivery of signals moves
            // to the dispatcher.
            source.subscribe(
                ObservableObserveOnWrappedDownstream(downstream, BufferEmitProcessor(downstream, dispatcher))
            )
        }
    }
}

/**
 * Subscribes with callbacks and returns the subscription; disposing it stops them all. Without
 * [onError], errors are dropped.
 */
fun <T> Observable<T>.subscribe(
    onError: (Throwable) -> Unit = {},
    onComplete: () -> Unit = {},
    onNext: (T) -> Unit,
): Disposable {
    val nextBlock = onNext
    val errorBlock = onError
    val completeBlock = onComplete
    // The inner observer only runs the callbacks. The wrapper around it lets a single terminal
    // signal through and handles disposal.
    val observer = ForwardingObserver<T, T>(object : ObservableObserver<T> {
        // The upstream's Disposable is kept by the wrapper, not here.
        override fun onSubscribe(d: Disposable) = Unit
        override fun onNext(item: T) = nextBlock(item)
        override fun onError(e: Throwable) = errorBlock(e)
        override fun onComplete() = completeBlock()
    }) { next(it) }
    // The subscription happens on the calling thread, so the upstream's work may run before this
    // returns.
    subscribe(observer)
    // Disposing the returned observer disposes the upstream as well.
    return observer
}
