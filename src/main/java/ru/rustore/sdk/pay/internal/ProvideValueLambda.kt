/*
 * Reads the loyalty feature flag from the view model's loyalty config provider on each call.
 */
package ru.rustore.sdk.pay.internal

internal class ProvideValueLambda(private val component: PaymentViewModel) : () -> Any? {

    override fun invoke(): Any? = component.serviceLocator.loyaltyConfigProvider.value.getLoyaltyConfig().featureLoyaltyEnabled
}
