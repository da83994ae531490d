/*
 * Holds a single PaymentDataSource instance as a read-only property.
 */
package ru.rustore.sdk.pay.internal

internal class DataSourceHolder4(val dataSource: PaymentDataSource)
