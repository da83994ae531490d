/*
 * Maps a session state to whatever its id() call returns.
 */
package ru.rustore.sdk.pay.internal

internal object FieldSelector : (SessionState) -> Any? {
    override fun invoke(p1: SessionState): Any? = p1.id()
}
