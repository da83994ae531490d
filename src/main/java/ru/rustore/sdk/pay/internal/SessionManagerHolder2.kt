/*
 * Wraps one SessionRepository, exposed as sessionManager, and has no behaviour.
 */
package ru.rustore.sdk.pay.internal

internal class SessionManagerHolder2(
    val sessionManager: SessionRepository
)
