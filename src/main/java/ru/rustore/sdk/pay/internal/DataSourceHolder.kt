/*
 * Wraps a SuccessUrlRepository so it can be passed as one dependency.
 */
package ru.rustore.sdk.pay.internal

internal class DataSourceHolder(
    val dataSource: SuccessUrlRepository,
)
