/*
 * Maps coupon DTOs to UserCouponInfo models, one to one and in input order. Each element's dates
 * are parsed through the shared date-time mapper. Its status, product scope and interval type
 * strings are matched against fixed literals. Any unknown literal, or a RELATIVE coupon without a
 * duration, throws. That failure aborts the whole list, so the caller gets no partial result.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.CouponNominal
import ru.rustore.sdk.pay.model.CouponProductScope
import ru.rustore.sdk.pay.model.CouponUserStatus
import ru.rustore.sdk.pay.model.DateInterval
import ru.rustore.sdk.pay.model.Description
import ru.rustore.sdk.pay.model.IntervalCouponType
import ru.rustore.sdk.pay.model.Price
import ru.rustore.sdk.pay.model.Quantity
import ru.rustore.sdk.pay.model.UserCouponInfo

internal class UserCouponListMapper(
    private val couponMapping: CouponsMapping
) : (List<CouponDto>) -> List<UserCouponInfo> {
    /**
     * An empty input list returns an empty list without touching the mapping.
     */
    override fun invoke(userCoupons: List<CouponDto>): List<UserCouponInfo> {
        return userCoupons.map { dto ->
            val userCouponMapping = couponMapping.userCouponDtoMapper
            // Bound function reference, so the validity and usage intervals both parse with the
            // same date-time mapper.
            val dtoMapper = userCouponMapping.dateTimeMapper::parseDate
            val validityInterval = DateInterval(
                start = dtoMapper(dto.validity.from),
                end = dtoMapper(dto.validity.to)
            )
            // A coupon without a usage interval gets a null redeem interval; the validity interval
            // is always built.
            val redeemInterval = dto.usageInterval?.let { interval ->
                DateInterval(
                    start = dtoMapper(interval.from),
                    end = dtoMapper(interval.to)
                )
            }
            // Matching is exact and case-sensitive: "active" is not "ACTIVE" and throws
            // IllegalStateException with the raw value.
            val status = when (dto.status) {
                "ACTIVE" -> CouponUserStatus.ACTIVE
                "NOT_ACTIVATED" -> CouponUserStatus.NOT_ACTIVATED
                "REDEEMED" -> CouponUserStatus.REDEEMED
                "EXPIRED" -> CouponUserStatus.EXPIRED
                else -> error("Invalid coupon user status, value: ${dto.status}")
            }
            val productScope = when (dto.productScope) {
                "CONSUMABLE_PRODUCTS" -> CouponProductScope.CONSUMABLE_PRODUCTS
                "ALL_PRODUCTS" -> CouponProductScope.ALL_PRODUCTS
                "NON_CONSUMABLE_PRODUCTS" -> CouponProductScope.NON_CONSUMABLE_PRODUCTS
                else -> error("Invalid coupon product scope, value: ${dto.productScope}")
            }
            val isSelectable = dto.selectable
            val description = Description(dto.description)
            val terms = Description(dto.terms)
            val notes = dto.notes?.let { Description(it) }
            // FIXED needs no duration. RELATIVE requires a non-null duration, else checkNotNull
            // throws IllegalStateException. Any other literal fails via error().
            val couponType = when (dto.intervalType) {
                "FIXED" -> IntervalCouponType.Fixed
                "RELATIVE" -> IntervalCouponType.Relative(
                    couponDuration = checkNotNull(dto.duration) {
                        "Relative interval coupon must have couponDuration"
                    }
                )

                else -> error("Invalid interval coupon type, value: ${dto.intervalType}")
            }
            val nominalValue = CouponNominal(dto.nominalValue)
            // The quantity is converted with toInt() before being wrapped.
            val quantity = Quantity(dto.quantity.toInt())
            // A null price stays null in the result instead of defaulting to zero.
            val price = dto.price?.let { Price(value = it.toInt()) }
            UserCouponInfo(
                couponId = dto.id,
                couponValidityInterval = validityInterval,
                couponTitle = dto.title,
                couponPromoCode = dto.code,
                redeemInterval = redeemInterval,
                status = status,
                productScope = productScope,
                isSelectable = isSelectable,
                description = description,
                termsDescription = terms,
                promoDescription = notes,
                intervalCouponType = couponType,
                nominal = nominalValue,
                quantity = quantity,
                price = price
            )
        }
    }
}
