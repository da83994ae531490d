// Stand-in for the pay SDK maker's core module (tasks): a one-shot asynchronous result with listeners.
package ru.rustore.sdk.core.tasks

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CountDownLatch

/**
 * Ends once, with a value ([setResult]) or an error ([setError]); later calls are ignored.
 * Listeners run on the main thread, also when added after the end.
 */
class Task<T> {

    private val lock = Any()
    private val latch = CountDownLatch(1)
    private var result: Result<T>? = null
    private val listeners = mutableListOf<(Result<T>) -> Unit>()

    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> =
        addListener { it.onSuccess(listener) }

    fun addOnFailureListener(listener: (Throwable) -> Unit): Task<T> =
        addListener { it.onFailure(listener) }

    /** Blocks until the task ends; returns its value or throws its error. */
    fun await(): T {
        latch.await()
        return synchronized(lock) { result!! }.getOrThrow()
    }

    fun setResult(value: T) = finish(Result.success(value))

    fun setError(error: Throwable) = finish(Result.failure(error))

    private fun addListener(listener: (Result<T>) -> Unit): Task<T> {
        val ended = synchronized(lock) {
            result.also { if (it == null) listeners += listener }
        }
        ended?.let { post { listener(it) } }
        return this
    }

    private fun finish(outcome: Result<T>) {
        val toCall = synchronized(lock) {
            if (result != null) return
            result = outcome
            listeners.toList().also { listeners.clear() }
        }
        latch.countDown()
        toCall.forEach { listener -> post { listener(outcome) } }
    }

    private fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}
