/*
 * Holds one DataSource reference, exposed read-only as dataSource.
 */
package ru.rustore.sdk.pay.internal

internal class DataSourceHolder2(val dataSource: DataSource)
