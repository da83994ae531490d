/*
 * Wraps a PurchaseRepository so it can be passed as one dependency.
 */
package ru.rustore.sdk.pay.internal

internal class PaymentRepositoryHolder(
    val repository: PurchaseRepository,
)
