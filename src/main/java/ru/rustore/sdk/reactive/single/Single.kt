package ru.rustore.sdk.reactive.single

import java.util.concurrent.atomic.AtomicBoolean
import ru.rustore.sdk.reactive.core.BooleanDisposable
import ru.rustore.sdk.reactive.core.Disposable

/**
 * A deferred computation that ends with exactly one signal: a value or an error. Nothing runs
 * until it is subscribed, and it runs again for every subscription.
 */
abstract class Single<T> {

    /**
     * Both implementations here call onSubscribe before any other signal, and the downstream may
     * dispose from inside that call.
     */
    abstract fun subscribe(downstream: SingleObserver<T>)

    companion object {
        /**
         * Runs [block] on the subscribing thread; its value is the success, a thrown exception the
         * error.
         */
        fun <T> from(block: () -> T): Single<T> = SingleFromCallable(block)

        /**
         * Hands [source] an emitter; the first success or error it gets ends the Single.
         */
        fun <T> create(source: (SingleEmitter<T>) -> Unit): Single<T> = SingleCreate(source)
    }
}

interface SingleObserver<T> {
    fun onSubscribe(d: Disposable)

    fun onSuccess(item: T)

    fun onError(e: Throwable)
}

interface SingleEmitter<T> {
    fun success(item: T)

    fun error(e: Throwable)
}

private class SingleFromCallable<T>(private val block: () -> T) : Single<T>() {

    override fun subscribe(downstream: SingleObserver<T>) {
        val disposable = BooleanDisposable()
        downstream.onSubscribe(disposable)
        // A downstream that disposed inside onSubscribe keeps the block from running at all.
        if (disposable.isDisposed()) return
        val result = runCatching(block)
        // A subscriber that disposed while the block ran gets no signal.
        if (disposable.isDisposed()) return
        // A throw from the block becomes onError, and any returned value becomes onSuccess,
        // including null.
        result.fold(downstream::onSuccess, downstream::onError)
    }
}

private class SingleCreate<T>(private val source: (SingleEmitter<T>) -> Unit) : Single<T>() {

    override fun subscribe(downstream: SingleObserver<T>) {
        val emitter = object : SingleEmitter<T>, Disposable {
            private val done = AtomicBoolean()

            override fun success(item: T) {
                // compareAndSet lets only the first of success, error or dispose win, even across
                // threads; later calls are dropped.
                if (done.compareAndSet(false, true)) downstream.onSuccess(item)
            }

            override fun error(e: Throwable) {
                if (done.compareAndSet(false, true)) downstream.onError(e)
            }

            override fun dispose() {
                // Disposing marks the emitter done, so a later success or error never reaches the
                // downstream.
                done.set(true)
            }

            override fun isDisposed(): Boolean = done.get()
        }
        downstream.onSubscribe(emitter)
        // A throw from source becomes an error only while nothing has been emitted; after a
        // success it is dropped.
        runCatching { source(emitter) }.onFailure(emitter::error)
    }
}
