package ru.rustore.sdk.reactive.backpressure.processor

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import ru.rustore.sdk.reactive.core.Dispatcher
import ru.rustore.sdk.reactive.observable.ObservableObserver

/**
 * Queues signals and delivers them to [downstream] on [dispatcher], one drain loop at a time, in
 * the order they were queued. The terminal signal goes out once, after every queued item.
 */
class BufferEmitProcessor<T>(
    private val downstream: ObservableObserver<T>,
    private val dispatcher: Dispatcher,
) {

    /**
     * Items are boxed so that a null T can still be queued, since ConcurrentLinkedQueue refuses
     * null.
     */
    private val queue = ConcurrentLinkedQueue<Any?>()
    private val wip = AtomicInteger()
    private val disposed = AtomicBoolean()

    @Volatile
    private var done = false

    @Volatile
    private var failure: Throwable? = null

    fun emit(item: T) {
        // Once complete or error has been called, new items are dropped.
        if (!done) queue.offer(Box(item))
    }

    fun complete() {
        // This only marks the stream done. The signal goes out on a later drain.
        done = true
    }

    fun error(e: Throwable) {
        // failure is written before done, so a drain loop that sees done also sees the error.
        failure = e
        done = true
    }

    fun dispose() {
        disposed.set(true)
        // If no loop is running, the queue is cleared here. Otherwise the running loop sees
        // disposed and clears it. wip stays raised, so no later drain schedules a loop.
        if (wip.getAndIncrement() == 0) queue.clear()
    }

    /** Schedules a drain loop unless one is already running; the running one picks up new signals. */
    fun drain() {
        // wip counts the passes asked for. Only the caller that raises it from 0 schedules a loop.
        if (wip.getAndIncrement() == 0) dispatcher.execute(::drainLoop)
    }

    private fun drainLoop() {
        var missed = 1
        while (true) {
            while (true) {
                if (disposed.get()) {
                    queue.clear()
                    return
                }
                // done is read before the poll. If it was set and the queue is then empty, every
                // item queued before the end has already gone out.
                val terminated = done
                @Suppress("UNCHECKED_CAST")
                val box = queue.poll() as Box<T>?
                if (box == null) {
                    if (terminated) {
                        // Marked disposed so the terminal signal is sent once.
                        disposed.set(true)
                        failure?.let(downstream::onError) ?: downstream.onComplete()
                        return
                    }
                    break
                }
                downstream.onNext(box.item)
            }
            // The passes handled are subtracted. A non-zero result means drain was called
            // meanwhile, so the loop goes round again.
            missed = wip.addAndGet(-missed)
            if (missed == 0) return
        }
    }

    private class Box<T>(val item: T)
}
