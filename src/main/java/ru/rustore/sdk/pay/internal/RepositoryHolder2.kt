/*
 * Holds one BillingRepository, exposed as repository.
 */
package ru.rustore.sdk.pay.internal

internal class RepositoryHolder2(
    val repository: BillingRepository,
)
