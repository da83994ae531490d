/*
 * Shows one saved payment card as a list row and reports taps on it. The holder inflates its
 * layout once and looks up its four views. Each time the row is reused, bind redraws them: the
 * bank and payment system logos are loaded from the card's URLs, the text joins payment system and
 * number, and the selection flag drives both the marker and the row background.
 */
package ru.rustore.sdk.pay.internal

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import ru.rustore.sdk.pay.R

internal class SavedCardViewHolder(
    viewGroup: ViewGroup,
    private val onClick: MethodClickListener
) : RecyclerView.ViewHolder(
    viewGroup.inflateView(
        layoutId = R.layout.sdk_pay_saved_card_item
    )
) {

    private val bankLogo: ImageView = itemView.findViewById(R.id.sdk_pay_bank_logo)
    private val cardInfo: TextView = itemView.findViewById(R.id.sdk_pay_card_info)
    private val paymentSystemLogo: ImageView = itemView.findViewById(R.id.sdk_pay_payment_system_logo)
    private val selectionMarker: ImageView = itemView.findViewById(R.id.sdk_pay_selection_marker)

    fun bind(card: PaymentMethod.SavedCard, isSelected: Boolean) {
        ImageLoader.load(
            imageView = this.bankLogo,
            imageUrl = card.bankIcon.value,
            errorResId = R.drawable.sdk_pay_ic_bank_logo
        )
        this.cardInfo.text = "${card.paymentSystem} ${card.number}"
        ImageLoader.load(
            imageView = paymentSystemLogo,
            imageUrl = card.paymentSystemIcon.value
        )
        this.selectionMarker.visibility = if (isSelected) View.VISIBLE else View.GONE
        this.itemView.background = ContextCompat.getDrawable(
            this.itemView.context,
            if (isSelected) {
                R.drawable.sdk_pay_selected_payment_method_item_background
            } else {
                R.drawable.sdk_pay_payment_method_item_background
            }
        )

        // The listener is replaced on every bind, so a recycled row passes its current card, not
        // an earlier one.
        this.itemView.setOnClickListener { this.onClick(card) }
    }
}
