package com.velvovik.sdk.base

import android.os.HandlerThread
import android.os.Looper
import com.velvovik.internal.threads.JobHandler
import com.velvovik.internal.threads.NamedThread
import java.util.concurrent.Callable
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/** The SDK's threads: the main thread, one worker thread for its own state, and a pool for network calls. */
object CASHandler {
    /**
     * Created on first use, and always bound to the main looper.
     */
    internal val mainHandler: JobHandler by lazy { JobHandler(Looper.getMainLooper()) }

    private var workThread: HandlerThread? = null
    private var workJobs: JobHandler? = null

    /** The worker thread's handler; a new thread is started if the last one has ended. */
    private val workHandler: JobHandler
        @Synchronized get() {
            val thread = workThread
            // The handler is reused only while its thread is alive; once the thread has ended, a
            // new "CAS.AI" thread and handler replace it.
            workJobs?.let { if (thread != null && thread.isAlive) return it }
            val started = HandlerThread("CAS.AI").apply { start() }
            workThread = started
            return JobHandler(started.looper).also { workJobs = it }
        }

    @JvmStatic
    val ioExecutor: ThreadPoolExecutor by lazy {
        // Four threads and an unbounded queue, so execute never rejects and extra tasks wait. Idle
        // threads end after 30 s, and daemon threads don't keep the process alive.
        ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS, LinkedBlockingQueue()) { r ->
            NamedThread(r, "CAS.IO", null).apply { isDaemon = true }
        }.apply { allowCoreThreadTimeOut(true) }
    }

    /** Runs on the worker thread; a delay of 50 ms or more gives a job that can be cancelled. */
    @JvmStatic
    fun post(action: Runnable): CASJob? = workHandler.scheduleJob(0, action)

    @JvmStatic
    fun post(delay: Int, action: Runnable): CASJob? = workHandler.scheduleJob(delay, action)

    @JvmStatic
    fun main(action: Runnable): CASJob? = mainHandler.scheduleJob(0, action)

    @JvmStatic
    fun main(delay: Int, action: Runnable): CASJob? = mainHandler.scheduleJob(delay, action)

    /** Runs a report or other background task on the pool. */
    @JvmStatic
    fun work(task: Runnable) {
        ioExecutor.execute(task)
    }

    @JvmStatic
    fun postIO(action: Runnable) {
        ioExecutor.execute(action)
    }

    @JvmStatic
    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    /** Runs the block on the worker thread and waits for its result up to the given milliseconds. */
    @JvmStatic
    fun <T> await(timeoutMillis: Int, block: () -> T): T? {
        // On the worker thread itself the block runs inline. Posting it and then waiting would
        // block the thread on its own queue until the timeout.
        if (Looper.myLooper() == workHandler.looper) return block()
        val task = java.util.concurrent.FutureTask(Callable { block() })
        workHandler.post(task)
        return try {
            task.get(timeoutMillis.toLong(), TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            // A block that is already running is left to finish. null means a timeout or a block
            // that returned null; an exception from the block reaches the caller.
            task.cancel(false)
            null
        }
    }
}
