package ru.rustore.sdk.pay

import java.util.concurrent.atomic.AtomicReference
import org.robolectric.shadows.ShadowLooper
import ru.rustore.sdk.core.tasks.Task

/** Runs the main looper until [value] gives something (20 s at most); the pay tests' one wait. */
internal fun <T : Any> idleUntil(value: () -> T?): T {
    // The deadline is fixed once, so the 20 s cap covers every looper pass together, not each
    // pass.
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        ShadowLooper.idleMainLooper()
        value()?.let { return it }
        // Checked after value(), so a result that turns up on the last pass is still returned
        // rather than timing out.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** The task's result once it ends. */
internal fun <T> outcome(task: Task<T>): Result<T> {
    // Atomic because the listener may set it on another thread than the one polling in idleUntil.
    val result = AtomicReference<Result<T>>()
    task.addOnSuccessListener { result.set(Result.success(it)) }.addOnFailureListener { result.set(Result.failure(it)) }
    return idleUntil { result.get() }
}
