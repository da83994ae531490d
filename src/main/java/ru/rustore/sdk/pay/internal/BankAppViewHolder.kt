/*
 * RecyclerView holder that inflates one bank-app row, shows the app's logo and name, and passes
 * taps to the onClick callback along with the bound item.
 */
package ru.rustore.sdk.pay.internal

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.rustore.sdk.pay.R

internal class BankAppViewHolder(
    viewGroup: ViewGroup,
    private val onClick: (BankAppItem) -> Unit,
) : RecyclerView.ViewHolder(viewGroup.inflateView(R.layout.sdk_pay_bank_app_item)) {

    private val bankAppLogo: ImageView = itemView.findViewById(R.id.sdk_pay_bank_app_logo)
    private val name: TextView = itemView.findViewById(R.id.sdk_pay_bank_app_name)

    fun bind(bankApp: BankAppItem) {
        ImageLoader.load(bankAppLogo, bankApp.logoUrl.value, R.drawable.sdk_pay_ic_empty_bank_logo, 4)
        name.text = bankApp.bankApp.name
        // The listener is replaced on every bind, so a recycled row reports the item it currently
        // shows.
        itemView.setOnClickListener { onClick(bankApp) }
    }
}
