/*
 * Android view helpers. One turns part of a TextView's text into a clickable, accent-coloured
 * link. Another shows a long error Snackbar with a custom background, an error icon and white
 * text.
 */
package ru.rustore.sdk.pay.internal

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.Snackbar

import ru.rustore.sdk.pay.R

internal fun SpannableString.applyLinkSpan(fullText: String, linkText: String, color: Int, onClick: () -> Unit) {
    // Only the first occurrence of linkText gets the span, and absent text stays plain. For
    // example, "Read terms" with "terms" gives the span 5 to 10.
    val start = fullText.indexOf(linkText)
    if (start < 0) return
    val end = start + linkText.length
    setSpan(
        ClickableLinkSpan(action = onClick, color = color),
        start,
        end,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
    )
}

internal fun View.showErrorSnackbar(errorMessage: String) {
    Snackbar.make(this, errorMessage, Snackbar.LENGTH_LONG).apply {
        // Anchoring the Snackbar to this same view places it above that view.
        anchorView = this@showErrorSnackbar
        view.background = ContextCompat.getDrawable(view.context, R.drawable.sdk_pay_bg_snack_bar)
        view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).apply {
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.sdk_pay_ic_snackbar_error, 0, 0, 0)
            setTextColor(Color.WHITE)
            compoundDrawablePadding = this@showErrorSnackbar.resources.getDimensionPixelOffset(R.dimen.sdk_pay_spacer_xs)
        }
        show()
    }
}

internal fun TextView.setLinkText(fullText: String, linkText: String, onClick: () -> Unit) {
    val spannable = SpannableString(fullText)
    spannable.applyLinkSpan(
        fullText, linkText,
        color = ContextCompat.getColor(context, ThemeColors.resolve(context, R.attr.sdk_pay_text_accent, R.color.sdk_pay_text_accent_light)),
        onClick = onClick
    )
    text = spannable
    // Without LinkMovementMethod the clickable span would not receive taps.
    movementMethod = LinkMovementMethod.getInstance()
}
