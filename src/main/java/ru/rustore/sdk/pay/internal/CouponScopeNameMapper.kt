/*
 * Maps a coupon product scope to its name property, shared through one stateless instance.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.CouponProductScope

internal class CouponScopeNameMapper : (CouponProductScope) -> String {
    override fun invoke(scope: CouponProductScope): String {
        return scope.name
    }

    companion object {
        val instance = CouponScopeNameMapper()
    }
}
