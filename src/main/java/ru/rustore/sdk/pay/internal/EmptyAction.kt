/*
 * A no-argument callback that does nothing when invoked.
 */
package ru.rustore.sdk.pay.internal

internal object EmptyAction : () -> Unit {

    override fun invoke() {
    }
}
