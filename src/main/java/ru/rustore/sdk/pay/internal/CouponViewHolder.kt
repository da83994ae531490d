/*
 * Renders one coupon as a list row. bind fills in the nominal, the end date and the first-purchase
 * badge, and builds a spoken description. It also picks the selected or unselected backgrounds and
 * badge colors. The icon and its background are tinted from the coupon's rainbow segment. Toggling
 * the switch passes the coupon bound at that time to onToggleChanged.
 */
package ru.rustore.sdk.pay.internal

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import ru.rustore.sdk.pay.R
import ru.rustore.sdk.pay.internal.presentation.ui.view.SdkPaySwitchView

internal class CouponViewHolder(
    viewGroup: ViewGroup,
    private val onToggleChanged: (Coupon) -> Unit,
): RecyclerView.ViewHolder(viewGroup.inflateView(R.layout.sdk_pay_coupon_item)) {

    /**
     * Each view is looked up once per holder and reused on every later bind of a recycled row.
     */
    private val iconBackground = itemView.findViewById<View>(R.id.sdk_pay_coupon_icon_bg)
    private val icon = itemView.findViewById<ImageView>(R.id.sdk_pay_coupon_icon)
    private val nominalText = itemView.findViewById<TextView>(R.id.sdk_pay_coupon_item_nominal)
    private val intervalText = itemView.findViewById<TextView>(R.id.sdk_pay_coupon_item_interval)
    private val firstPurchaseBadge = itemView.findViewById<TextView>(R.id.sdk_pay_coupon_item_first_purchase)
    private val switchView = itemView.findViewById<SdkPaySwitchView>(R.id.sdk_pay_coupon_item_switch)
    private val container = itemView.findViewById<View>(R.id.sdk_pay_coupon_item_container)

    fun bind(coupon: Coupon) {
        nominalText.text = coupon.amount
        intervalText.text = coupon.endDate
        // Visibility is set in both branches because a recycled holder keeps whatever the previous
        // coupon left.
        if (coupon.couponType == CouponType.FIRST_PURCHASE_ONLY) {
            firstPurchaseBadge.visibility = View.VISIBLE
        } else {
            firstPurchaseBadge.visibility = View.GONE
        }

        // The order is selection state, amount, end date, then the optional first-purchase label,
        // and joinToString separates them with ", ", giving for example "<selected text>,
        // <amount>, <end date>".
        val contentDescription = mutableListOf(
            itemView.context.getString(
                if (coupon.selected) R.string.sdk_pay_coupon_selected else R.string.sdk_pay_coupon_not_selected
            ),
            coupon.amount,
            coupon.endDate
        )
        if (coupon.couponType == CouponType.FIRST_PURCHASE_ONLY) {
            contentDescription.add(itemView.context.getString(R.string.sdk_pay_coupon_first_purchase))
        }
        container.contentDescription = contentDescription.joinToString()

        // The badge background and text color follow the selection even when the badge is hidden,
        // so they are already right if a later bind shows it.
        val firstPurchaseBadgeBackgroundRes = if (coupon.selected) {
            R.drawable.sdk_pay_coupon_first_purchase_badge_selected
        } else {
            R.drawable.sdk_pay_coupon_first_purchase_badge
        }
        firstPurchaseBadge.setBackgroundResource(firstPurchaseBadgeBackgroundRes)

        val firstPurchaseBadgeTextColor = itemView.context.resolveColor(
            if (coupon.selected) R.attr.sdk_pay_text_accent else R.attr.sdk_pay_text_secondary
        )
        firstPurchaseBadge.setTextColor(firstPurchaseBadgeTextColor)

        container.background = ContextCompat.getDrawable(
            itemView.context,
            if (coupon.selected) {
                R.drawable.sdk_pay_coupon_list_item_selected_background
            } else {
                R.drawable.sdk_pay_coupon_list_item_background
            },
        )

        // The listener is cleared before setChecked and reattached afterwards, so restoring the
        // checked state is never seen by the previous coupon's callback, and the new lambda
        // captures this coupon.
        switchView.setListener(null)
        switchView.setChecked(coupon.selected)
        switchView.setListener { onToggleChanged.invoke(coupon) }

        // Any segment other than GREEN, RASPBERRY_PINK and VIOLET falls back to purple.
        // resolveColorRes receives a theme attribute and a light color resource, and the resulting
        // resource id is turned into a color int by ContextCompat.getColor.
        val couponSegmentTint = when (coupon.segment) {
            RainbowSegment.GREEN -> itemView.context.resolveColorRes(R.attr.sdk_pay_rainbow_green, R.color.sdk_pay_rainbow_green_light)
            RainbowSegment.RASPBERRY_PINK -> itemView.context.resolveColorRes(R.attr.sdk_pay_rainbow_raspberry_pink, R.color.sdk_pay_rainbow_raspberry_pink_light)
            RainbowSegment.VIOLET -> itemView.context.resolveColorRes(R.attr.sdk_pay_rainbow_violet, R.color.sdk_pay_rainbow_violet_light)
            else -> itemView.context.resolveColorRes(R.attr.sdk_pay_rainbow_purple, R.color.sdk_pay_rainbow_purple_light)
        }.let { ContextCompat.getColor(itemView.context, it) }
        // SRC_IN keeps the icon's shape and alpha but replaces its colors with the segment tint.
        icon.setColorFilter(
            PorterDuffColorFilter(couponSegmentTint, PorterDuff.Mode.SRC_IN),
        )

        // This uses the same segment mapping with the subdued variants, for the view behind the
        // icon.
        val iconBackgroundTint = when (coupon.segment) {
            RainbowSegment.GREEN -> itemView.context.resolveColorRes(R.attr.sdk_pay_rainbow_green_subdued, R.color.sdk_pay_rainbow_green_subdued_light)
            RainbowSegment.RASPBERRY_PINK -> itemView.context.resolveColorRes(R.attr.sdk_pay_rainbow_raspberry_pink_subdued, R.color.sdk_pay_rainbow_raspberry_pink_subdued_light)
            RainbowSegment.VIOLET -> itemView.context.resolveColorRes(R.attr.sdk_pay_rainbow_violet_subdued, R.color.sdk_pay_rainbow_violet_subdued_light)
            else -> itemView.context.resolveColorRes(R.attr.sdk_pay_rainbow_purple_subdued, R.color.sdk_pay_rainbow_purple_subdued_light)
        }.let { ContextCompat.getColor(itemView.context, it) }
        // If the background view has no drawable, no tint is applied.
        iconBackground.background?.setTint(iconBackgroundTint)
    }
}
