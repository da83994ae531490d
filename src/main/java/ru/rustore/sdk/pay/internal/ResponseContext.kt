/*
 * Groups an HTTP dispatcher, the cached anonymous session and local user id sources, and a value
 * converter.
 */
package ru.rustore.sdk.pay.internal

internal class ResponseContext(
    val anonymousSessionInfoDataSource: HttpDispatcher,
    val cachedAnonymousSessionDataSource: CachedAnonymousSessionDataSource,
    val localUserIdDataSource: LocalUserIdDataSource,
    val encryptor: ValueConverter,
)
