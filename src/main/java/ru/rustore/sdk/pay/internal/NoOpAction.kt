/*
 * Shared callback that does nothing, usable wherever a () -> Unit action is required.
 */
package ru.rustore.sdk.pay.internal

internal object NoOpAction : () -> Unit {
    override fun invoke() {}
}
