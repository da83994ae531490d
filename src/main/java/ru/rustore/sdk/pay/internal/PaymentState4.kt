/*
 * States of a payment sheet: loading, failure, or content carrying the offered methods (entries
 * may be null), the active method, the amount label and subscription details.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.AmountLabel

internal sealed interface PaymentState4 {
    object Loading : PaymentState4
    object Failure : PaymentState4

    data class Content(
        val paymentMethods: List<MethodSelection?>,
        val activeMethod: PaymentMethod,
        val amountLabel: AmountLabel,
        val subscriptionTariff: SubscriptionTariff?,
        val updateSubscription: Boolean,
        val whiteLabelEnabled: Boolean,
    ) : PaymentState4
}
