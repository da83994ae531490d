/*
 * RecyclerView row for the new-card option that inflates its own layout and runs the given action
 * when tapped.
 */
package ru.rustore.sdk.pay.internal

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ru.rustore.sdk.pay.R

internal class NewCardViewHolder(
    viewGroup: ViewGroup,
    onClick: PurchaseWithNewCardAction,
) : RecyclerView.ViewHolder(viewGroup.inflateView(R.layout.sdk_pay_new_card_item)) {
    init {
        // The whole row acts as the button.
        itemView.setOnClickListener { onClick.invoke() }
    }
}
