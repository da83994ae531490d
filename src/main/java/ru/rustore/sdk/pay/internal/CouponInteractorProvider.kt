/*
 * Looks up the coupon interactor from the PayComponent instance on every call, shared through one
 * instance.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.CouponInteractor

internal class CouponInteractorProvider : () -> CouponInteractor {
    override fun invoke(): CouponInteractor {
        return PayComponent.getInstance().couponInteractor.value
    }

    companion object {
        val instance = CouponInteractorProvider()
    }
}
