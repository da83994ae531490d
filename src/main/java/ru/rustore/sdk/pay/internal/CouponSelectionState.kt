/*
 * Sealed set of coupon-picker states, so a when over them can be exhaustive; every state reports
 * whether the coupon list is shown.
 */
package ru.rustore.sdk.pay.internal

internal sealed interface CouponSelectionState {
    val listVisible: Boolean

    /**
     * Initial always reports the list as hidden instead of taking visibility as a parameter.
     */
    object Initial : CouponSelectionState {
        override val listVisible: Boolean
            get() = false
    }

    data class Progress(
        override val listVisible: Boolean
    ) : CouponSelectionState

    data class NotSelected(
        override val listVisible: Boolean,
        val locked: Boolean,
        val coupons: List<Coupon>
    ) : CouponSelectionState

    data class Selected(
        override val listVisible: Boolean,
        val locked: Boolean,
        val selectedCoupon: Coupon,
        val coupons: List<Coupon>
    ) : CouponSelectionState
}
