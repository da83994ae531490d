/*
 * Wraps one PurchaseRepository and exposes it as a public property.
 */
package ru.rustore.sdk.pay.internal

internal class RepositoryHolder6(
    val repository: PurchaseRepository,
)
