/*
 * A parameterless callback that does nothing; EMPTY is one shared instance.
 */
package ru.rustore.sdk.pay.internal

internal class NoOpUnitAction : () -> Unit {

    override fun invoke() = Unit

    companion object {

        @JvmField
        val EMPTY = NoOpUnitAction()
    }
}
