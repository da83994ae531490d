/*
 * Groups a purchase id with the optional chosen coupons and bonus-operation choice.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.PurchaseId

internal data class DiscountSelectionParams(
    val purchaseId: PurchaseId,
    val selectedCoupons: List<String>?,
    val bonusesSelectionState: BonusOperationType?,
)
