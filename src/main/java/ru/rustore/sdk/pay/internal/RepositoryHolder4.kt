/*
 * Wraps a single payment repository so it can be passed as one value.
 */
package ru.rustore.sdk.pay.internal

internal class RepositoryHolder4(val repository: PaymentRepository)
