package ru.rustore.sdk.reactive.observable

import java.util.concurrent.atomic.AtomicBoolean
import ru.rustore.sdk.reactive.core.BooleanDisposable
import ru.rustore.sdk.reactive.core.Disposable

/**
 * A stream of items that ends with onComplete or onError, or never ends. Its work runs for each
 * subscription.
 */
abstract class Observable<T> {

    abstract fun subscribe(downstream: ObservableObserver<T>)

    companion object {
        /**
         * Runs [source] with an emitter on the subscribing thread; an exception it throws ends the
         * stream with that error.
         */
        fun <T> create(source: (ObservableEmitter<T>) -> Unit): Observable<T> =
            object : Observable<T>() {
                override fun subscribe(downstream: ObservableObserver<T>) {
                    val emitter = CreateEmitter(downstream)
                    // onSubscribe comes before source runs, so the downstream can dispose before
                    // the first item.
                    downstream.onSubscribe(emitter.disposable)
                    // An exception from source becomes onError. If the stream has already ended,
                    // it is dropped.
                    runCatching { source(emitter) }.onFailure(emitter::onError)
                }
            }
    }
}

interface ObservableObserver<T> {
    fun onSubscribe(d: Disposable)

    fun onNext(item: T)

    fun onError(e: Throwable)

    fun onComplete()
}

interface ObservableEmitter<T> {
    /** True once the subscriber disposed or the stream ended; later signals are dropped. */
    val isDisposed: Boolean

    fun onNext(item: T)

    fun onError(e: Throwable)

    fun onComplete()
}

private class CreateEmitter<T>(private val downstream: ObservableObserver<T>) : ObservableEmitter<T> {

    /**
     * done lets only one terminal signal through.
     */
    private val done = AtomicBoolean()

    val disposable = BooleanDisposable()

    override val isDisposed: Boolean
        get() = done.get() || disposable.isDisposed()

    override fun onNext(item: T) {
        if (!isDisposed) downstream.onNext(item)
    }

    override fun onError(e: Throwable) {
        // Once the subscriber has disposed, an error is dropped as well.
        if (!disposable.isDisposed() && done.compareAndSet(false, true)) downstream.onError(e)
    }

    override fun onComplete() {
        if (!disposable.isDisposed() && done.compareAndSet(false, true)) downstream.onComplete()
    }
}
