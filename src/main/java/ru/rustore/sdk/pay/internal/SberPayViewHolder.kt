/*
 * Shows one Loan payment method as a row in a RecyclerView. The three child views are looked up
 * once when the holder is built. Then bind sets the selection marker, icon and background from the
 * selected and whitelabel flags, and reports clicks on the content layout to the listener.
 */
package ru.rustore.sdk.pay.internal

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import ru.rustore.sdk.pay.R

internal class SberPayViewHolder(
    viewGroup: ViewGroup,
    private val onClick: MethodClickListener
) : RecyclerView.ViewHolder(viewGroup.inflateView(R.layout.sdk_pay_sber_pay_item)) {

    private val contentLayout = itemView.findViewById<LinearLayout>(R.id.sdk_pay_sber_pay_item_content_layout)

    private val selectionMarker = itemView.findViewById<ImageView>(R.id.sdk_pay_selection_marker)
    private val iconView = itemView.findViewById<ImageView>(R.id.sdk_pay_sber_pay_icon)


    fun bind(
        method: PaymentMethod.Loan,
        isSelected: Boolean,
        isWhitelabel: Boolean,
    ) {
        selectionMarker.visibility = if (isSelected) View.VISIBLE else View.GONE
        iconView.setImageResource(
            if (isWhitelabel) {
               R.drawable.sdk_pay_ic_sber_pay_whitelabel
            } else
                R.drawable.sdk_pay_illustration_sber_pay_logo
        )
        // The background follows isSelected as well, so the marker and the highlighted background
        // change together on every rebind.
        contentLayout.background = ContextCompat.getDrawable(
            itemView.context,
            if (isSelected) R.drawable.sdk_pay_selected_payment_method_item_background
            else R.drawable.sdk_pay_payment_method_item_background
        )
        // The listener is replaced on each bind, so a recycled holder reports the method it
        // currently shows, not an earlier one.
        contentLayout.setOnClickListener {
            onClick(method)
        }
    }
}
