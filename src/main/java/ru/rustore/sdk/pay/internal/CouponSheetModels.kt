package ru.rustore.sdk.pay.internal

import java.util.Date

/** A coupon of a purchase, as the server's discount state lists it. */
internal data class Coupon2(
    val id: String,
    val amount: Long,
    val validBefore: Date,
    val expireAt: Date,
    val status: CouponStatus,
    val description: String,
    val purchaseSegment: PurchaseSegment,
    val type: CouponType,
)

internal sealed interface CouponStatus {
    object Processing : CouponStatus
    object Active : CouponStatus

    /** Applied to the purchase (the server lists it among the selected ones). */
    object Selected : CouponStatus
    /**
     * A coupon no longer open, with the reason the server gave.
     */
    data class Resolved(val reason: ResolutionReason) : CouponStatus
}

internal enum class ResolutionReason { USED, CANCELLED, EXPIRED }

internal enum class CouponType { DEFAULT, FIRST_PURCHASE_ONLY }

/** The buyer segment a coupon was issued for; each has its colour in the list. */
internal enum class PurchaseSegment(val segment: RainbowSegment) {
    /**
     * A to C each have their own colour.
     */
    A(RainbowSegment.GREEN),
    B(RainbowSegment.RASPBERRY_PINK),
    C(RainbowSegment.VIOLET),
    /**
     * D through Z all share PURPLE.
     */
    D(RainbowSegment.PURPLE),
    E(RainbowSegment.PURPLE),
    F(RainbowSegment.PURPLE),
    G(RainbowSegment.PURPLE),
    H(RainbowSegment.PURPLE),
    Z(RainbowSegment.PURPLE),
}

internal enum class RainbowSegment { GREEN, RASPBERRY_PINK, VIOLET, PURPLE }

internal data class CouponId(val value: String)

/** A coupon as the coupon list shows it: amount and end date are display strings. */
internal data class Coupon(
    val couponId: String,
    val amount: String,
    val description: String,
    val endDate: String,
    val segment: RainbowSegment,
    val selected: Boolean,
    val couponType: CouponType,
)

/** A coupon the server holds as applied to the purchase. */
internal data class LockedBonus(val id: String)

/** The purchase's coupons: whether they may be changed, and which are applied. */
internal sealed interface CouponsLockState {
    /**
     * No coupons at all; the screen shows its empty text.
     */
    object Empty : CouponsLockState
    /**
     * The coupons show but may not be picked, and none shows as selected.
     */
    data class Locked(val coupons: List<Coupon2>) : CouponsLockState
    /**
     * lockedBonuses holds the ids of the applied coupons, which the screen marks as selected.
     */
    data class LockedWithBonuses(val coupons: List<Coupon2>, val lockedBonuses: List<LockedBonus>) : CouponsLockState
    /**
     * The coupons may be picked, and none shows as selected.
     */
    data class Unlocked(val coupons: List<Coupon2>) : CouponsLockState
    data class UnlockedWithBonuses(val coupons: List<Coupon2>, val lockedBonuses: List<LockedBonus>) : CouponsLockState
}

/** The discount state of a purchase: its coupons, its bonuses and the price they make. */
internal data class CouponSheetEvent(
    val lockState: CouponsLockState,
    val bonusesState: BonusesState,
    val sheetInfo: CouponSheetTotals,
)

/**
 * Amounts are in kopecks; the screen formats totalAmount with CurrencyFormatter.
 */
internal data class CouponSheetTotals(
    val purchaseAmount: Long,
    val discountAmount: Long,
    val totalAmount: Long,
    val sections: List<SheetSection>,
)

/**
 * Each section counts one kind of discount on the purchase.
 */
internal sealed interface SheetSection {
    data class Coupon(val count: Long) : SheetSection
    data class Bonuses(val count: Long) : SheetSection
    data class Promotion(val count: Long) : SheetSection
    data class Additional(val count: Long) : SheetSection
}

/** The user's bonuses on this purchase: spent on it (withdrawal), earned by it (accrual), or none. */
internal sealed interface BonusesState {
    object Empty : BonusesState
    /**
     * Both locked states carry the reason. The screen shows one locked text for either, unless a
     * lock message overrides it.
     */
    data class WithdrawalLocked(val id: String, val withdrawalAmount: Long, val accrualAmount: Long, val callToAction: BonusesLockReason) : BonusesState
    data class AccrualLocked(val id: String, val withdrawalAmount: Long, val accrualAmount: Long, val callToAction: BonusesLockReason) : BonusesState
    /**
     * withdrawalAmount is the sum the screen shows as spent.
     */
    data class Withdrawal(val id: String, val withdrawalAmount: Long, val accrualAmount: Long) : BonusesState
    /**
     * bonusValue is the sum the screen shows as earned.
     */
    data class Accrual(val id: String, val bonusValue: Long, val accrualAmount: Long) : BonusesState
}

internal enum class BonusesLockReason { MIN_PRICE, SUBSCRIPTION, MAX_DISCOUNT, NO_BONUSES, DISABLED }

internal enum class BonusOperationType { ACCRUAL, WITHDRAWAL }

internal class CouponsMapper(val dateTimeMapper: DateTimeMapper, val statusMapper: CouponStatusMapper)

internal class CouponStatusMapper(val crashReporter: CrashReporter)

/** A coupon in the server's discount state (`coupons.available`); dates are ISO-8601 UTC with millis. */
internal data class AvailableCouponDto(
    val id: String,
    val amount: Long,
    val period: CouponPeriodDto,
    val status: String,
    val resolutionReason: String?,
    val description: String,
    val segment: String?,
    val type: String?,
)

/**
 * start and end are kept as the server's strings.
 */
internal data class CouponPeriodDto(val start: String, val end: String)

/** The server's bonuses on a purchase (`bonuses`). */
internal data class BonusesLockInfo(
    val id: String,
    val amount: Long,
    val value: Long,
    val days: Long,
    val state: String,
    val reason: String?,
)

internal data class DiscountInfoDto(
    val purchaseAmount: Long,
    val discountAmount: Long,
    val totalAmount: Long,
    val badges: List<BadgeDto>,
)

/**
 * A discount badge and its count from the server's info.
 */
internal data class BadgeDto(val type: String, val count: Long)

/** Errors of a coupon or bonus toggle, each with its own message. */
internal sealed interface SelectionError
/**
 * The locked errors are raised without a request; the others follow a failed change.
 */
internal object CouponSelectError : SelectionError
internal object CouponUnselectError : SelectionError
internal object CouponSelectLockedError : SelectionError
internal object CouponUnselectLockedError : SelectionError
internal object BonusSelectError : SelectionError
internal object BonusUnselectError : SelectionError
internal object BonusSelectLockedError : SelectionError
internal object BonusUnselectLockedError : SelectionError
