package ru.rustore.sdk.pay.internal

import android.util.Log

/** Records the SDK's own errors in the device log; the pay flow carries on after each. */
internal class CrashReporter {

    fun report(error: Throwable) {
        // A null message falls back to the class name. The throwable is passed so its stack trace
        // is logged.
        Log.w(TAG, error.message ?: error.javaClass.name, error)
    }

    /**
     * Same as report.
     */
    fun reportError(error: Throwable) = report(error)

    /** The channel for errors that are the SDK's own faults; here the same device log. */
    val tracer: CrashReporter get() = this

    private companion object {
        const val TAG = "RuStorePay"
    }
}
