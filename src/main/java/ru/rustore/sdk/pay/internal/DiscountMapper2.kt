/*
 * Converts a purchase-discount DTO into the model: the base price plus a list with one entry per
 * coupon or promotion, followed by one merged entry for all other discount types.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.CouponDiscount
import ru.rustore.sdk.pay.model.Price
import ru.rustore.sdk.pay.model.PromotionCode
import ru.rustore.sdk.pay.model.PromotionDiscount
import ru.rustore.sdk.pay.model.PurchaseDiscount
import ru.rustore.sdk.pay.model.UnknownDiscount

internal object DiscountMapper2 {
    private val discountTypes = listOf("COUPON", "PROMOTION")

    fun toPurchaseDiscount(dto: PurchaseDiscountDto): PurchaseDiscount {
        val price = Price(dto.basePrice)
        // Coupons and promotions keep their own entries in DTO order; a promotion without a code
        // gets an empty PromotionCode.
        val discountsList = dto.discounts.filter { discountTypes.contains(it.type) }
            .map {
                when (it.type) {
                    "COUPON" -> CouponDiscount(Price(it.discountValue))
                    "PROMOTION" -> PromotionDiscount(
                        Price(it.discountValue),
                        PromotionCode(it.code ?: ""),
                    )
                    else -> UnknownDiscount(Price(it.discountValue))
                }
            }
            .toMutableList()
        // Discounts of any other type are merged into one entry with their summed value
        val allDiscountsList = dto.discounts.filter { !discountTypes.contains(it.type) }
        if (allDiscountsList.isNotEmpty()) {
            // Example: COUPON 100, GIFT 30 and BONUS 20 give [CouponDiscount(100),
            // UnknownDiscount(50)].
            val sum = allDiscountsList.fold(0) { acc, discount ->
                acc + discount.discountValue
            }
            // The subject is the fixed string UNKNOWN, so the else branch is taken and the merged
            // entry is an UnknownDiscount.
            val allDiscountsDiscount = when ("UNKNOWN") {
                "COUPON" -> CouponDiscount(Price(sum))
                "PROMOTION" -> PromotionDiscount(Price(sum), PromotionCode(""))
                else -> UnknownDiscount(Price(sum))
            }
            discountsList += allDiscountsDiscount
        }
        return PurchaseDiscount(price, discountsList)
    }
}
