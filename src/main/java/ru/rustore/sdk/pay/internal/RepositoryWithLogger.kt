/*
 * Pairs a ProductPurchaseRepository with a CrashReporter in one read-only holder.
 */
package ru.rustore.sdk.pay.internal

internal class RepositoryWithLogger(
    val repository: ProductPurchaseRepository,
    val logger: CrashReporter
)
