/*
 * Groups the network and cached data sources, the session URL holder and the mappers used for
 * product purchases.
 */
package ru.rustore.sdk.pay.internal

internal class ProductPurchaseRepository(
    val networkDataSource: NetworkDataSource,
    val cachedDataSource: CachedDataSource,
    val purchaseBrandingDataSource: SessionUrlHolder,
    val productPurchaseMapper: PurchaseMapper,
    val productPurchaseErrorMapper: ProductPurchaseErrorMapper
)
