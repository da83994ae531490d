/*
 * Opens the pay sheet: on first creation it shows the bottom sheet fragment, handing it the start
 * destination and payment type extras of the launching intent as its arguments.
 */
package ru.rustore.sdk.pay.internal

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf

/** Hosts the pay sheet; it finishes when the sheet goes. */
internal class PayActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the sheet on its own, so showing it again
        // here would stack a second sheet.
        if (savedInstanceState == null) {
            PaymentBottomSheetFragment().apply {
                arguments = bundleOf(
                    "START_DESTINATION_TAG" to intent.getStringExtra("START_DESTINATION_TAG"),
                    "PAYMENT_TYPE_TAG" to intent.getSerializableExtra("PAYMENT_TYPE_TAG"),
                )
            }.show(supportFragmentManager, SHEET_TAG)
        }
    }

    companion object {
        const val THEME_TAG = "SDK_THEME_TAG"
        private const val SHEET_TAG = "pay_sheet"
    }
}
