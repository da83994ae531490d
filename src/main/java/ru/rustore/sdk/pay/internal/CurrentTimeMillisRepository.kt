/*
 * Built from a current-time data source; it declares no members.
 */
package ru.rustore.sdk.pay.internal

internal class CurrentTimeMillisRepository(
    dataSource: CurrentTimeMillisDataSource,
)
