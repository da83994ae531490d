/*
 * Wraps a single PromotionRepository reference, exposed as a read-only property.
 */
package ru.rustore.sdk.pay.internal

internal class PaymentRepositoryHolder2(
    val repository: PromotionRepository,
)
