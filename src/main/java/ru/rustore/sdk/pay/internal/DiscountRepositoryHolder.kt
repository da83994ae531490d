/*
 * Wraps one discount repository so it can be passed along as a property.
 */
package ru.rustore.sdk.pay.internal

internal class DiscountRepositoryHolder(
    val discountRepository: DiscountRepository,
)
