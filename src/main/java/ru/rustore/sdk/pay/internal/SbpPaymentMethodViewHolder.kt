/*
 * Shows one SBP binding payment method in a RecyclerView row. The row's views are looked up lazily
 * on first use. Each bind overwrites the click handler, the background that marks selection, the
 * bank icon request and the binding name.
 */
package ru.rustore.sdk.pay.internal

import android.widget.ImageView
import android.widget.TextView
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import ru.rustore.sdk.pay.R

internal class SbpPaymentMethodViewHolder(
    viewGroup: ViewGroup,
    private val onClick: (paymentMethod: PaymentMethod) -> Unit
) : RecyclerView.ViewHolder(
    viewGroup.inflateView(R.layout.sdk_pay_payment_method_sbp_binding_item)
) {

    private val bankIcon by lazy { itemView.findViewById<ImageView>(R.id.sdk_pay_bank_icon) }
    private val bankInfo by lazy { itemView.findViewById<TextView>(R.id.sdk_pay_bank_info) }

    fun bind(method: PaymentMethod.SbpBinding, isSelected: Boolean) = with(itemView) {
        // The listener captures this bind's method, so a recycled row reports the method it now
        // shows.
        setOnClickListener { onClick(method) }

        background = ContextCompat.getDrawable(
            context,
            if (isSelected) R.drawable.sdk_pay_selected_payment_method_background
            else R.drawable.sdk_pay_payment_method_background
        )

        ImageLoader.load(
            imageView = bankIcon,
            imageUrl = method.bankIcon.value,
            errorResId = R.drawable.sdk_pay_ic_bank_logo
        )

        bankInfo.text = method.bindingName.value
    }
}
