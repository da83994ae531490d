/*
 * Holds a PurchaseRepository so it can be handed around as a single dependency.
 */
package ru.rustore.sdk.pay.internal

internal class RepositoryHolder(
    val repository: PurchaseRepository,
)
