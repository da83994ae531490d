/*
 * Maps a payment method through AnalyticsMapper and returns its result untyped.
 */
package ru.rustore.sdk.pay.internal

internal object ItemMapper : (PaymentMethod) -> Any? {
    override fun invoke(method: PaymentMethod): Any? {
        return AnalyticsMapper.map(method)
    }
}
