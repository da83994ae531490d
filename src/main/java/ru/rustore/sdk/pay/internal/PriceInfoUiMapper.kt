/*
 * Turns price data into the PriceInfoUi shown to the user, with one optional row per discount
 * kind. The first map builds from the coupon sheet info when present, otherwise from the amount
 * label. The second refreshes the discount rows and total of an existing PriceInfoUi from new
 * PriceInfo.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.AmountLabel

internal class PriceInfoUiMapper(
    private val amountLabelUiMapper: AmountLabelUiMapper,
    private val currencyFormatter: CurrencyFormatter,
) {
    fun map(
        paymentExtras: PaymentExtras,
        amountLabel: AmountLabel,
    ): PriceInfoUi = paymentExtras.couponSheetEvent?.info?.run {
        val originalPrice = currencyFormatter.format(basePrice)
        // Each row takes the first discount of its class: AmountDiscount feeds the coupon row,
        // PercentDiscount the bonus row, BonusDiscount the promotion row, and CashbackDiscount the
        // additional row.
        val coupon = (discounts.firstPositive<Discount.AmountDiscount>())?.let {
            formatDiscount(it)
        }
        val bonus = (discounts.firstPositive<Discount.PercentDiscount>())?.let {
            formatDiscount(it)
        }
        val promotion = (discounts.firstPositive<Discount.BonusDiscount>())?.let {
            formatDiscount(it)
        }
        val additional = (discounts.firstPositive<Discount.CashbackDiscount>())?.let {
            formatDiscount(it)
        }

        PriceInfoUi(
            originalPrice = originalPrice,
            couponDiscount = coupon,
            bonusesDiscount = bonus,
            promotionDiscount = promotion,
            additionalDiscount = additional,
            totalPrice = currencyFormatter.format(totalPrice),
            isFree = false,
        )
    } ?: PriceInfoUi(
        originalPrice = amountLabelUiMapper.toString(amountLabel),
        couponDiscount = null,
        bonusesDiscount = null,
        promotionDiscount = null,
        additionalDiscount = null,
        totalPrice = amountLabelUiMapper.toString(amountLabel),
        isFree = false,
    )

    /**
     * originalPrice and isFree come from priceInfoUi unchanged; any discount kind without a
     * positive entry becomes null, which clears a row shown earlier.
     */
    fun map(
        info: PriceInfo,
        priceInfoUi: PriceInfoUi,
    ): PriceInfoUi = priceInfoUi.copy(
        couponDiscount = info.discounts.firstPositive<Discount.AmountDiscount>()?.let {
            formatDiscount(it)
        },
        bonusesDiscount = info.discounts.firstPositive<Discount.PercentDiscount>()?.let {
            formatDiscount(it)
        },
        promotionDiscount = info.discounts.firstPositive<Discount.BonusDiscount>()?.let {
            formatDiscount(it)
        },
        additionalDiscount = info.discounts.firstPositive<Discount.CashbackDiscount>()?.let {
            formatDiscount(it)
        },
        totalPrice = currencyFormatter.format(info.totalPrice),
    )

    /**
     * Skips zero or negative values, so for [AmountDiscount(0), AmountDiscount(50)] it returns the
     * 50 one; it returns null if none is positive.
     */
    private inline fun <reified T : Discount> List<Discount>.firstPositive(): T? = filterIsInstance<T>().find {
        it.discountValue > 0
    }

    /**
     * Prefixes a minus sign to the formatted value, so 50 becomes "-" plus format(50).
     */
    private fun formatDiscount(discount: Discount): String =
        "-" + currencyFormatter.format(discount.discountValue)
}
