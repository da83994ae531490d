package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.InvoiceId

/**
 * Sends the coupon-sheet deselect analytics event with the coupon and invoice data fixed at
 * construction.
 */
internal class CouponDeselectTracker(
    private val analyticsComponent: DiscountSelectionInteractor,
    private val couponId: String,
    private val productType: AnalyticsProductType,
    private val invoiceId: InvoiceId,
    private val couponUseConditionType: CouponType
) : (CouponSheetEvent) -> Unit {
    /**
     * The event argument is ignored, so every event passed in is reported as a deselect.
     */
    override fun invoke(event: CouponSheetEvent) {
        analyticsComponent.analytics
            .paySheetCouponSheetDeselect(
                couponId = couponId,
                analyticsProductType = productType,
                invoiceId = invoiceId,
                couponUseConditionType = couponUseConditionType
            )
    }
}
