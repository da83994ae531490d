/*
 * Text span that runs the given action when clicked and draws its text in the given colour, never
 * underlined.
 */
package ru.rustore.sdk.pay.internal

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

internal class ClickableLinkSpan(
    val action: () -> Unit,
    val color: Int,
) : ClickableSpan() {

    override fun onClick(widget: View) {
        action.invoke()
    }

    override fun updateDrawState(ds: TextPaint) {
        // The base link styling is applied first, so the colour and underline set next replace it.
        super.updateDrawState(ds)
        ds.run {
            color = this@ClickableLinkSpan.color
            isUnderlineText = false
        }
    }
}
