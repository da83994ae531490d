/*
 * Wraps one DataSource3 in a read-only property and has no behaviour.
 */
package ru.rustore.sdk.pay.internal

internal class DataSourceHolder3(
    val dataSource: DataSource3
)
