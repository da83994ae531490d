package ru.rustore.sdk.pay.internal

import android.util.Log

/** Records the SDK's own errors in the device log; the pay flow carries on after each. */
internal class CrashReporter {

    fun report(error: Throwable) {
        Log.w(TAG, error.message ?: error.javaClass.name, error)
    }

    private companion object {
        const val TAG = "RuStorePay"
    }
}
