/*
 * Wraps the active-purchase repository, which the bank apps screen asks for the active purchase
 * target.
 */
package ru.rustore.sdk.pay.internal

internal class PurchaseRepositoryHolder(
    val repository: ActivePurchaseRepository,
)
