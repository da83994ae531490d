/*
 * Wraps a PurchaseRepository so it can be supplied as a dependency of its own.
 */
package ru.rustore.sdk.pay.internal

internal class PurchaseRepositoryUseCase(private val repository: PurchaseRepository)
