/*
 * An error handler that discards every Throwable passed to it.
 */
package ru.rustore.sdk.pay.internal

internal class IgnoreErrorLambda(
    analyticsParameters: Map<String, String>
) : (Throwable) -> Unit {

    override fun invoke(error: Throwable) {
        // ignored
    }
}
