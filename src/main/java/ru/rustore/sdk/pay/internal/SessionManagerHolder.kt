/*
 * Wraps a single session repository so it can be passed as one value.
 */
package ru.rustore.sdk.pay.internal

internal class SessionManagerHolder(
    val sessionManager: SessionRepository
)
