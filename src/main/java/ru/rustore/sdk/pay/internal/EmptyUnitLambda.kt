/*
 * A shared no-op callback for places that need a () -> Unit.
 */
package ru.rustore.sdk.pay.internal

internal object EmptyUnitLambda : () -> Unit {

    override fun invoke() {
        // nothing
    }
}
