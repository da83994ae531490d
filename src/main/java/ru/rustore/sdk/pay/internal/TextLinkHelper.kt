package ru.rustore.sdk.pay.internal

import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.widget.TextView

/** Puts [text] in a TextView with its part [linkText] made a link that runs [listener]. */
internal object TextLinkHelper {
    fun setClickableLink(textView: TextView, text: String, linkText: String, listener: () -> Unit) {
        val spannable = SpannableString(text)
        val start = text.indexOf(linkText)
        if (start >= 0) {
            spannable.setSpan(
                ClickableLinkSpan(action = listener, color = textView.linkTextColors.defaultColor),
                start,
                start + linkText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
        textView.text = spannable
        textView.movementMethod = LinkMovementMethod.getInstance()
    }
}
