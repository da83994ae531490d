/*
 * Wraps one PaymentDataStorage in a read-only property and has no behaviour.
 */
package ru.rustore.sdk.pay.internal

internal class StorageDataSourceHolder(
    val dataSource: PaymentDataStorage
)
