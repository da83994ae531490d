/*
 * Wraps one active session and returns that same instance on every invocation.
 */
package ru.rustore.sdk.pay.internal

internal class ValueProvider(
    private val value: SessionState.ActiveSession,
) : () -> SessionState.ActiveSession {

    override fun invoke(): SessionState.ActiveSession = value

}
