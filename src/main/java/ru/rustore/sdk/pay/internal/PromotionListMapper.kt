/*
 * Maps promotion DTOs to model promotions in order, using the repository's mapper, which is read
 * once per call. An empty list gives an empty list.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.Promotion

internal class PromotionListMapper(
    private val repository: PromotionRepository
) : (List<PromotionDto>) -> List<Promotion> {

    override fun invoke(promotions: List<PromotionDto>): List<Promotion> {
        val promotionMapper = repository.promotionMapper
        return promotions.map { promotion ->
            promotionMapper.toPromotion(promotion)
        }
    }
}
