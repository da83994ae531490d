package ru.rustore.sdk.pay.model

import java.util.Date

/**
 * Both ends are java.util.Date, which is mutable, so a caller can change an interval after
 * building it.
 */
public data class DateInterval(val start: Date, val end: Date)

public data class CouponNominal(val value: Int)

/** Whether a coupon is valid over fixed dates or for a time after it is activated. */
public sealed interface IntervalCouponType {
    public object Fixed : IntervalCouponType
    /**
     * couponDuration is how long the coupon lasts once activated.
     */
    public data class Relative(val couponDuration: Int) : IntervalCouponType
}

/** A coupon the user holds. */
public data class UserCouponInfo(
    val couponId: String,
    val couponValidityInterval: DateInterval,
    val couponTitle: String,
    val couponPromoCode: String,
    val redeemInterval: DateInterval?,
    val status: CouponUserStatus,
    val productScope: CouponProductScope,
    val isSelectable: Boolean,
    val description: Description,
    val termsDescription: Description,
    val promoDescription: Description?,
    val intervalCouponType: IntervalCouponType,
    val nominal: CouponNominal,
    val quantity: Quantity,
    val price: Price?,
)

/** What a promotion gives: a percent off, or a price of its own. */
public sealed interface PromotionDiscountType {
    /**
     * The percent is held as a whole number.
     */
    public data class PercentDiscount(val value: Int) : PromotionDiscountType
    /**
     * The amount is a Long, while Price holds an Int.
     */
    public data class PromoCost(val value: Long, val currency: Currency) : PromotionDiscountType
}

/** A promotion of the app. */
public data class Promotion(
    val code: PromotionCode,
    val name: String,
    val type: PromotionDiscountType,
    val status: PromotionStatus,
    val startDate: Date,
    val endDate: Date?,
    val applicableProductIds: List<ProductId>?,
)

/** A purchase's price before discounts, and the discounts on it. */
public data class PurchaseDiscount(val price: Price, val discounts: List<DiscountItem>)

/**
 * Each discount carries its amount as a Price. Coupons, promotions and other kinds are told apart
 * by their class.
 */
public sealed interface DiscountItem {
    public val price: Price
}

public data class CouponDiscount(override val price: Price) : DiscountItem

public data class PromotionDiscount(override val price: Price, val code: PromotionCode) : DiscountItem

/**
 * Holds a discount that is neither a coupon nor a promotion.
 */
public data class UnknownDiscount(override val price: Price) : DiscountItem

/** Whether the user can buy now; when not, why. */
public sealed interface PurchaseAvailabilityResult {
    public object Available : PurchaseAvailabilityResult
    /**
     * cause holds the error that tells why the purchase can't be made now.
     */
    public data class Unavailable(val cause: RuStorePaymentException) : PurchaseAvailabilityResult
}
