/*
 * Reports a coupon-sheet deselect to the interactor's analytics, with the coupon, product type,
 * invoice and coupon type fixed when the tracker is built.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.InvoiceId

internal class CouponDeselectTracker(
    private val interactor: DiscountSelectionInteractor,
    private val couponId: String,
    private val productType: AnalyticsProductType,
    private val invoiceId: InvoiceId,
    private val couponType: CouponType
) : (CouponSheetEvent) -> Unit {
    /**
     * The event itself is ignored, so every call reports the same values captured at construction.
     */
    override fun invoke(event: CouponSheetEvent) {
        interactor.analytics
            .paySheetCouponSheetDeselect(
                couponId = couponId,
                analyticsProductType = productType,
                invoiceId = invoiceId,
                couponUseConditionType = couponType
            )
    }
}
