/*
 * Holds an HttpRequestExecutor and a ResponseMapper together as one read-only pair.
 */
package ru.rustore.sdk.pay.internal

internal class DataSourceMapper(
    val dataSource: HttpRequestExecutor,
    val mapper: ResponseMapper
)
