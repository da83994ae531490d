/*
 * Maps a coupon product scope to the value of its name property, and can be passed wherever a
 * (CouponProductScope) -> String function is expected.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.CouponProductScope

internal object CouponProductScopeNameMapper : (CouponProductScope) -> String {
    override fun invoke(scope: CouponProductScope): String {
        return scope.name
    }
}
