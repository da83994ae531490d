/*
 * A payment method choice: either none, or a method with its selected and white-label flags.
 */
package ru.rustore.sdk.pay.internal

internal sealed interface MethodSelection {

    object NoMethodSelection : MethodSelection

    data class MethodWithSelection(
        val method: PaymentMethod,
        val selected: Boolean,
        val whiteLabelEnabled: Boolean
    ) : MethodSelection
}
