package ru.rustore.sdk.reactive.subject

import java.util.concurrent.CopyOnWriteArrayList
import ru.rustore.sdk.reactive.core.BooleanDisposable
import ru.rustore.sdk.reactive.observable.Observable
import ru.rustore.sdk.reactive.observable.ObservableObserver

/**
 * A read-only view of a state: its current [value], and [observe] for it and every later one.
 */
interface Subject<T> {
    val value: T

    fun observe(): Observable<T>
}

/**
 * A hot stream: [emit] hands the item, on the caller's thread, to everyone observing at that
 * moment. Observers never see items emitted before they subscribed. Never completes.
 */
open class MutableSubject<T> {

    private val observers = CopyOnWriteArrayList<ObservableObserver<T>>()

    protected val lock = Any()

    open fun emit(value: T) {
        synchronized(lock) {
            // Callbacks run while the lock is held. This keeps emits in order and keeps a joining
            // observer from missing or doubling one.
            observers.forEach { it.onNext(value) }
        }
    }

    open fun observe(): Observable<T> = object : Observable<T>() {
        override fun subscribe(downstream: ObservableObserver<T>) {
            downstream.onSubscribe(BooleanDisposable { observers.remove(downstream) })
            synchronized(lock) {
                observers.add(downstream)
                onObserved(downstream)
            }
        }
    }

    /** Called under the lock as an observer joins. */
    protected open fun onObserved(observer: ObservableObserver<T>) = Unit
}

/**
 * A state that always has a value: setting [value] (or [emit]) stores it and sends it on, and a
 * new observer gets the current value first.
 */
class MutableStateSubject<T>(initial: T) : MutableSubject<T>(), Subject<T> {

    /**
     * Volatile so reads of value outside the lock see the last stored value.
     */
    @Volatile
    private var current: T = initial

    override var value: T
        get() = current
        set(newValue) = emit(newValue)

    override fun emit(value: T) {
        synchronized(lock) {
            // current changes under the same lock as the fan-out, so a new observer never gets a
            // value older than the others last got.
            current = value
            super.emit(value)
        }
    }

    override fun observe(): Observable<T> = super.observe()

    /**
     * This runs under the lock right after the add, so the current value comes first and no emit
     * can slip in between.
     */
    override fun onObserved(observer: ObservableObserver<T>) = observer.onNext(current)
}

/** Hides the setters: callers of the result can read and observe, not change. */
fun <T> MutableStateSubject<T>.asSubject(): Subject<T> {
    val state = this
    return object : Subject<T> {
        override val value: T
            get() = state.value

        override fun observe(): Observable<T> = state.observe()
    }
}
