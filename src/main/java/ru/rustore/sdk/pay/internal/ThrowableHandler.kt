/*
 * Adapts a throwable lambda into a named function type, forwarding each throwable unchanged.
 */
package ru.rustore.sdk.pay.internal

internal class ThrowableHandler(private val function: (Throwable) -> Unit) : (Throwable) -> Unit {

    override fun invoke(throwable: Throwable) {
        function(throwable)
    }
}
