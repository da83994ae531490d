package ru.rustore.sdk.pay.internal

import java.util.concurrent.CountDownLatch

import ru.rustore.sdk.reactive.core.Dispatcher
import ru.rustore.sdk.reactive.core.Dispatchers

class Lazy2<T>(
    private val dispatcher: Dispatcher = Dispatchers.io,
) {

    private val lock: Any = Any()

    private val latch: CountDownLatch = CountDownLatch(1)

    /**
     * These fields are volatile, so a write from one thread is visible to readers on any other.
     */
    @Volatile
    var completed: T? = null

    @Volatile
    var error: Throwable? = null

    @Volatile
    var isCompleted: Boolean = false
}
