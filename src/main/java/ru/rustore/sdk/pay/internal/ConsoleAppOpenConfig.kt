/*
 * Bundles an optional console application id with an HttpClient and a FallbackHostProvider.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.ConsoleApplicationId

internal class ConsoleAppOpenConfig(
    val consoleApplicationId: ConsoleApplicationId?,
    val openRequestFactory: HttpClient,
    val hostProvider: FallbackHostProvider,
)
