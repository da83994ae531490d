/*
 * Operators that chain onto a Single, each returning a new Single whose subscribe subscribes the
 * upstream through an observer that maps, reschedules, delays or watches the one terminal signal.
 * Nothing runs until the outermost subscribe. flatMap, subscribeOn and delay give the downstream
 * its Disposable before they start the upstream, so a caller can dispose early. SequentialObserver
 * holds their shared rule: it keeps one upstream Disposable at a time and lets only the first
 * terminal signal through.
 */
package ru.rustore.sdk.reactive.single

import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import ru.rustore.sdk.reactive.core.Dispatcher
import ru.rustore.sdk.reactive.core.Dispatchers
import ru.rustore.sdk.reactive.core.Disposable

/**
 * The wrapping observer is given this operator itself, which is why mapper is a public property.
 */
class SingleMap<T, R>(
    private val upstream: Single<T>,
    val mapper: (T) -> R,
) : Single<R>() {
    override fun subscribe(downstream: SingleObserver<R>) {
        upstream.subscribe(SingleMapWrappedObserver(downstream, this))
    }
}

fun <T, R> Single<T>.map(mapper: (T) -> R): Single<R> = SingleMap(this, mapper)

class SingleMapError<T>(
    private val upstream: Single<T>,
    val mapper: (Throwable) -> Throwable,
) : Single<T>() {
    override fun subscribe(downstream: SingleObserver<T>) {
        upstream.subscribe(SingleMapErrorWrappedObserver(downstream, this))
    }
}

fun <T> Single<T>.mapError(mapper: (Throwable) -> Throwable): Single<T> = SingleMapError(this, mapper)

class SingleObserveOn<T>(
    private val upstream: Single<T>,
    val dispatcher: Dispatcher,
) : Single<T>() {
    override fun subscribe(downstream: SingleObserver<T>) {
        upstream.subscribe(SingleObserveOnWrappedObserver(this, downstream))
    }
}

/** Delivers the result (and onSubscribe) on [dispatcher]. */
fun <T> Single<T>.observeOn(dispatcher: Dispatcher): Single<T> = SingleObserveOn(this, dispatcher)

/**
 * The wrapping observer is handed this operator, and its public onDispose runs block.
 */
class SingleDoOnDispose<T>(
    private val upstream: Single<T>,
    private val block: () -> Unit,
) : Single<T>() {

    fun onDispose() = block()

    override fun subscribe(downstream: SingleObserver<T>) {
        upstream.subscribe(SingleDoOnDisposeWrappedObserver(downstream, this))
    }
}

fun <T> Single<T>.doOnDispose(block: () -> Unit): Single<T> = SingleDoOnDispose(this, block)

/**
 * Holds the current upstream (first the outer one, then whichever follows); disposing it
 * disposes that upstream and any set later, and lets only the first terminal signal through.
 */
private abstract class SequentialObserver<T, R>(
    protected val downstream: SingleObserver<R>,
) : SingleObserver<T>, Disposable {

    private val done = AtomicBoolean()
    private val current = AtomicReference<Disposable?>(null)

    // The previous Disposable is dropped without being disposed, because in each use here it
    // belongs to an upstream that has already signalled. A Disposable that arrives after this
    // observer was disposed is disposed at once, so late work is not left running.
    fun replace(d: Disposable) {
        current.getAndSet(d)
        if (isDisposed()) current.getAndSet(null)?.dispose()
    }

    override fun onSubscribe(d: Disposable) = replace(d)

    // The done flag makes success, error and dispose exclusive, and whichever sets it first wins.
    // A success that arrives after a dispose or an error is dropped.
    protected fun emitSuccess(item: R) {
        if (done.compareAndSet(false, true)) downstream.onSuccess(item)
    }

    override fun onError(e: Throwable) {
        if (done.compareAndSet(false, true)) downstream.onError(e)
    }

    override fun dispose() {
        if (done.compareAndSet(false, true)) current.getAndSet(null)?.dispose()
    }

    override fun isDisposed(): Boolean = done.get()
}

/** Runs the Single that [mapper] makes from the value, and ends with its result. */
fun <T, R> Single<T>.flatMap(mapper: (T) -> Single<R>): Single<R> {
    val upstream = this
    return object : Single<R>() {
        override fun subscribe(downstream: SingleObserver<R>) {
            val parent = object : SequentialObserver<T, R>(downstream) {
                override fun onSuccess(item: T) {
                    if (isDisposed()) return
                    // If the mapper throws, the Single ends with that error and no inner Single is
                    // subscribed.
                    val next = runCatching { mapper(item) }.getOrElse { return onError(it) }
                    val self = this
                    next.subscribe(object : SingleObserver<R> {
                        // The inner Single's Disposable replaces the spent outer one, so disposing
                        // the parent now cancels the inner work.
                        override fun onSubscribe(d: Disposable) = self.replace(d)
                        override fun onSuccess(item: R) = self.emitSuccess(item)
                        override fun onError(e: Throwable) = self.onError(e)
                    })
                }
            }
            downstream.onSubscribe(parent)
            upstream.subscribe(parent)
        }
    }
}

/** Subscribes to the upstream, and so runs its work, on [dispatcher]. */
fun <T> Single<T>.subscribeOn(dispatcher: Dispatcher): Single<T> {
    val upstream = this
    return object : Single<T>() {
        override fun subscribe(downstream: SingleObserver<T>) {
            val parent = object : SequentialObserver<T, T>(downstream) {
                override fun onSuccess(item: T) = emitSuccess(item)
            }
            downstream.onSubscribe(parent)
            // This check runs on the dispatcher's thread, so a dispose that happens before the
            // block runs skips the upstream subscription entirely.
            dispatcher.execute {
                if (!parent.isDisposed()) upstream.subscribe(parent)
            }
        }
    }
}

/** Delivers the success [millis] ms after the upstream gives it; an error is not delayed. */
fun <T> Single<T>.delay(millis: Long): Single<T> {
    val upstream = this
    return object : Single<T>() {
        override fun subscribe(downstream: SingleObserver<T>) {
            val parent = object : SequentialObserver<T, T>(downstream) {
                override fun onSuccess(item: T) {
                    // The timer is one shared daemon thread, so every delayed success runs there,
                    // one at a time. Errors use the inherited onError and pass through at once.
                    val task: Future<*> = Dispatchers.timer.schedule({ emitSuccess(item) }, millis, TimeUnit.MILLISECONDS)
                    // Swapping in the scheduled task lets a dispose cancel a pending emission.
                    // cancel(false) does not interrupt an emitSuccess that is already running.
                    replace(object : Disposable {
                        override fun dispose() {
                            task.cancel(false)
                        }

                        override fun isDisposed(): Boolean = task.isDone
                    })
                }
            }
            downstream.onSubscribe(parent)
            upstream.subscribe(parent)
        }
    }
}

/**
 * Subscribes with the two callbacks and returns the subscription; disposing it stops both.
 * Without [onError], errors are dropped.
 */
fun <T> Single<T>.subscribe(
    onSuccess: (T) -> Unit = {},
    onError: (Throwable) -> Unit = {},
): Disposable {
    val successBlock = onSuccess
    val errorBlock = onError
    // The inner onSubscribe does nothing, because the returned observer is itself the handle the
    // caller disposes.
    val observer = object : SequentialObserver<T, T>(object : SingleObserver<T> {
        override fun onSubscribe(d: Disposable) = Unit
        override fun onSuccess(item: T) = successBlock(item)
        override fun onError(e: Throwable) = errorBlock(e)
    }) {
        override fun onSuccess(item: T) = emitSuccess(item)
    }
    subscribe(observer)
    return observer
}

/** Subscribes and blocks the calling thread until the result arrives. */
fun <T> Single<T>.blockingGet(): Result<T> {
    // Whichever callback fires counts the latch down once. await has no timeout, so the calling
    // thread waits until the Single signals.
    val latch = java.util.concurrent.CountDownLatch(1)
    val result = AtomicReference<Result<T>>()
    subscribe(
        onSuccess = { result.set(Result.success(it)); latch.countDown() },
        onError = { result.set(Result.failure(it)); latch.countDown() },
    )
    latch.await()
    // The result is set before countDown, so it is visible to the read that follows await.
    return result.get()
}
