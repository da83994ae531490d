package ru.rustore.sdk.pay.internal

import java.util.concurrent.CountDownLatch

import ru.rustore.sdk.reactive.core.Dispatcher
import ru.rustore.sdk.reactive.core.Dispatchers

class Lazy2<T>(
    private val dispatcher: Dispatcher = Dispatchers.io,
) {

    private val lock: Any = Any()

    val latch: CountDownLatch = CountDownLatch(1)

    /**
     * These fields are volatile, so a write from one thread is visible to readers on any other.
     */
    @Volatile
    var value: T? = null

    @Volatile
    var error: Throwable? = null

    @Volatile
    var isInitialized: Boolean = false

    /**
     * Starts [block] on the dispatcher the first time; its value or error lands here and the latch
     * opens. Later calls do nothing.
     */
    fun init(block: () -> T) {
        synchronized(lock) {
            if (isInitialized) return
            isInitialized = true
        }
        dispatcher.execute(RunCatchingTask(block, this))
    }
}
