/*
 * Turns a promotion status into its name, as a function object for mapping calls.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.PromotionStatus

internal object PromotionStatusNameMapper : (PromotionStatus) -> String {

    override fun invoke(status: PromotionStatus): String {
        return status.name
    }
}
