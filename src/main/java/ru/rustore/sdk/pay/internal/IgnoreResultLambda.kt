/*
 * A shared handler for coupon sheet events that drops every event.
 */
package ru.rustore.sdk.pay.internal

internal object IgnoreResultLambda : (CouponSheetEvent) -> Unit {

    override fun invoke(it: CouponSheetEvent) {
        // Do nothing
    }
}
