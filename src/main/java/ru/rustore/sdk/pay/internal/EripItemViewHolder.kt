/*
 * Shows one ERIP payment method row in a RecyclerView and reports taps on it. The holder inflates
 * its layout and finds its two views once, at construction. Each bind sets the marker's visibility
 * and the content background from the selected flag, then attaches a click listener that passes
 * the bound method to the callback.
 */
package ru.rustore.sdk.pay.internal

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import ru.rustore.sdk.pay.R

/**
 * ViewHolder for an ERIP payment method item
 *
 * @param viewGroup Parent view group
 * @param onClick Click listener for the item
 */
internal class EripItemViewHolder(
    viewGroup: ViewGroup,
    private val onClick: MethodClickListener
) : RecyclerView.ViewHolder(
    viewGroup.inflateView(
        R.layout.sdk_pay_erip_item
    )
) {
    private val contentLayout: LinearLayout =
        itemView.findViewById(R.id.sdk_pay_erip_item_content_layout)
    private val selectionMarker: ImageView =
        itemView.findViewById(R.id.sdk_pay_selection_marker)

    fun bind(method: PaymentMethod.Erip, previousMethodSelected: Boolean) {
        (selectionMarker as View).isVisible = previousMethodSelected

        // Both branches assign a background, so a recycled holder does not keep the previous row's
        // look.
        if (previousMethodSelected) {
            contentLayout.background = ContextCompat.getDrawable(
                itemView.context,
                R.drawable.sdk_pay_selected_payment_method_item_background
            )
        } else {
            contentLayout.background = ContextCompat.getDrawable(
                itemView.context,
                R.drawable.sdk_pay_payment_method_item_background
            )
        }

        // The listener is replaced on every bind, so a recycled row reports the method it was last
        // bound with.
        contentLayout.setOnClickListener {
            onClick(method)
        }
    }
}
