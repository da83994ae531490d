/*
 * Bundles a promotion data source with promotion and date-time mappers, without behavior.
 */
package ru.rustore.sdk.pay.internal

internal class PromotionRepository(
    val dataSource: PromotionDataSource,
    val promotionMapper: PromotionMapper,
    val dateTimeMapper: DateTimeMapper
)
