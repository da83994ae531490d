/*
 * Groups a nullable console application id with a host resolver and a catalog gateway host
 * provider.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.ConsoleApplicationId

internal class ProductCatalogConfig(
    val consoleApplicationId: ConsoleApplicationId?,
    val requestFactory: HostResolver,
    val productCatalogGatewayHostProvider: ProductCatalogGatewayHostProvider,
)
