/*
 * Stores one coupon's identifiers up front so that, each time it is invoked with a coupon-sheet
 * event, it reports a coupon selection through the interactor's analytics. It sends the same
 * stored values whatever the event holds.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.InvoiceId

internal class CouponSelectAction(
    private val discountSelectionInteractor: DiscountSelectionInteractor,
    private val couponId: String,
    private val analyticsProductType: AnalyticsProductType,
    private val invoiceId: InvoiceId,
    private val couponUseConditionType: CouponType
) : (CouponSheetEvent) -> Unit {

    override fun invoke(p1: CouponSheetEvent) {
        discountSelectionInteractor.analytics.deliverCouponSelect(
            couponId = couponId,
            analyticsProductType = analyticsProductType,
            invoiceId = invoiceId,
            couponUseConditionType = couponUseConditionType
        )
    }
}
