package ru.rustore.sdk.pay.internal

import android.widget.TextView

/** Puts [text] in a TextView with its part [linkText] made a link (in the theme's accent) that runs [listener]. */
internal object TextLinkHelper {
    /**
     * This only forwards to the TextView extension setLinkText.
     */
    fun setClickableLink(textView: TextView, text: String, linkText: String, listener: () -> Unit) =
        textView.setLinkText(text, linkText, listener)
}
