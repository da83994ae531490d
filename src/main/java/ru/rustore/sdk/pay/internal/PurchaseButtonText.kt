/*
 * Picks the purchase button label for a subscription period price. The promo label takes no
 * argument, while the start and standard period labels format the price into the string.
 */
package ru.rustore.sdk.pay.internal

import android.content.res.Resources
import ru.rustore.sdk.pay.R

internal fun SubscriptionPeriodPrice.getPurchaseButtonText(resources: Resources): String {
    return when (this) {
        is SubscriptionPeriodPrice.Promo -> resources.getString(R.string.sdk_pay_subs_promo_period_purchase_button)
        is SubscriptionPeriodPrice.StartPeriod -> resources.getString(R.string.sdk_pay_subs_start_period_purchase_button, this.price)
        is SubscriptionPeriodPrice.StandardPeriod -> resources.getString(R.string.sdk_pay_subs_standard_period_purchase_button, this.price)
    }
}
