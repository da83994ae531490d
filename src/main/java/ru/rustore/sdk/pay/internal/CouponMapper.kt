/*
 * Turns a Coupon2 into a display Coupon. The amount goes through the currency formatter, and the
 * expiry date becomes a localized string resource. The Selected status becomes a boolean flag.
 */
package ru.rustore.sdk.pay.internal

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Locale
import ru.rustore.sdk.pay.R

internal class CouponMapper(
    private val currencyFormatter: CurrencyFormatter,
    private val context: Context
) {

    fun map(sourceCoupon: Coupon2): Coupon {
        // A new formatter with Russian locale is built on each call and yields a date like
        // 05.03.2025, which is inserted into the end date string.
        val endDate =
            SimpleDateFormat("dd.MM.yyyy", Locale("ru", "RU")).format(sourceCoupon.expireAt)
                .replace(". ", " ")
        return Coupon(
            couponId = sourceCoupon.id,
            amount = currencyFormatter.format(sourceCoupon.amount),
            description = sourceCoupon.description,
            endDate = context.getString(R.string.sdk_pay_coupon_end_date_title, endDate),
            segment = sourceCoupon.purchaseSegment.segment,
            selected = sourceCoupon.status == CouponStatus.Selected,
            couponType = sourceCoupon.type,
        )
    }
}
