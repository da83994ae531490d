/*
 * Wraps a PromotionMapper as a function, so DTO-to-Promotion mapping can be passed as a value.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.Promotion

internal class PromotionMapperReference(private val receiver: PromotionMapper) : (PromotionDto) -> Promotion {
    override fun invoke(p1: PromotionDto): Promotion = receiver.toPromotion(p1)
}
