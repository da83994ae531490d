package ru.rustore.sdk.reactive.core

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

object Dispatchers {

    /**
     * Background work: each block runs on a pooled daemon thread, new threads are made as needed.
     */
    val io: Dispatcher by lazy {
        // Idle threads are reused and end after 60 seconds. Daemon threads don't keep the process
        // alive.
        val executor = Executors.newCachedThreadPool(daemonThreads("reactive-io"))
        Dispatcher { block -> executor.execute(block) }
    }

    /**
     * The Android main thread: each block is posted to the main looper, in the order given.
     */
    val main: Dispatcher by lazy {
        val handler = Handler(Looper.getMainLooper())
        // post never runs the block inline, even when called on the main thread.
        Dispatcher { block -> handler.post(block) }
    }

    /** Timer for delayed signals. */
    internal val timer: ScheduledExecutorService by lazy {
        // A single thread, so delayed tasks run one after another.
        Executors.newSingleThreadScheduledExecutor(daemonThreads("reactive-timer"))
    }

    private fun daemonThreads(name: String): ThreadFactory {
        // Threads are numbered from 1 per factory, so the first io thread is "reactive-io-1".
        val count = AtomicInteger()
        return ThreadFactory { runnable ->
            Thread(runnable, "$name-${count.incrementAndGet()}").apply { isDaemon = true }
        }
    }
}
