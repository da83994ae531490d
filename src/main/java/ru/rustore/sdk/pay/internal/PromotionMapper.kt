/*
 * Turns a promotion DTO into the Promotion model. It maps string codes for type and status to
 * typed values and parses dates through the injected DateTimeMapper. Unknown codes fail fast
 * rather than producing a partial promotion.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.Currency
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.Promotion
import ru.rustore.sdk.pay.model.PromotionCode
import ru.rustore.sdk.pay.model.PromotionDiscountType
import ru.rustore.sdk.pay.model.PromotionStatus

internal class PromotionMapper(
    private val dateTimeMapper: DateTimeMapper,
) {
    /**
     * Throws IllegalStateException for an unknown type or status, and for a PROMO_COST promotion
     * whose currency is null. A null end date or null product codes stay null; they are not
     * replaced by defaults.
     */
    fun toPromotion(dto: PromotionDto): Promotion {
        return Promotion(
            code = PromotionCode(dto.code),
            name = dto.name,
            type = when (dto.type) {
                "PERCENT_DISCOUNT" -> PromotionDiscountType.PercentDiscount(dto.value)
                "PROMO_COST" -> PromotionDiscountType.PromoCost(
                    value = dto.value.toLong(),
                    currency = checkNotNull(dto.currency) { "Invalid promotion currency, value: ${dto.currency}" }.let(::Currency)
                )
                else -> throw IllegalStateException("Invalid promotion type, value: ${dto.type}")
            },
            status = when (dto.status) {
                "ACTIVE" -> PromotionStatus.ACTIVE
                "SCHEDULED" -> PromotionStatus.SCHEDULED
                else -> throw IllegalStateException("Invalid promotion status, value: ${dto.status}")
            },
            startDate = dateTimeMapper.parseDate(dto.startDate),
            endDate = dto.endDate?.let(dateTimeMapper::parseDate),
            applicableProductIds = dto.productCodes?.map(::ProductId),
        )
    }
}
