/*
 * Groups an optional console application id with a host resolver and a fallback host provider.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.ConsoleApplicationId

internal class OpenRequestConfig(
    val applicationId: ConsoleApplicationId?,
    val openRequestFactory: HostResolver,
    val hostProvider: FallbackHostProvider,
)
