/*
 * Supplies the current system time in milliseconds as a reusable clock function.
 */
package com.moloco.sdk.internal.error.crash.delivery

internal object CurrentTimeMillisRef : () -> Long {
    override fun invoke(): Long {
        return System.currentTimeMillis()
    }
}
