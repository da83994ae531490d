package ru.rustore.sdk.pay.internal

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import java.util.Locale
import org.json.JSONObject

/** Formats an amount in kopecks as roubles, e.g. 29900 as "299.00 ₽". */
internal class CurrencyFormatter {
    /**
     * Locale.US keeps a dot separator on every device, e.g. 5 gives "0.05 ₽" and -150 gives "-1.50
     * ₽". The division goes through Double.
     */
    fun format(amount: Long): String = String.format(Locale.US, "%.2f \u20BD", amount / 100.0)

    fun format(amount: Int): String = format(amount.toLong())
}

internal object SnackbarHelper {
    fun showMessage(view: View, text: String) = view.showErrorSnackbar(text)
}

/** The colour the theme gives [attr]. */
internal fun Context.resolveColor(@AttrRes attr: Int): Int {
    val value = TypedValue()
    return when {
        // An attribute the theme lacks gives black.
        !theme.resolveAttribute(attr, value, true) -> Color.BLACK
        // A colour resource reference is resolved through ContextCompat; otherwise data holds the
        // colour itself.
        value.resourceId != 0 -> ContextCompat.getColor(this, value.resourceId)
        else -> value.data
    }
}

/** The colour resource the theme gives [attr], or [fallback] when the theme has none. */
@ColorRes
internal fun Context.resolveColorRes(@AttrRes attr: Int, @ColorRes fallback: Int): Int = ThemeColors.resolve(this, attr, fallback)

/** The string under [key], or null when it is absent or JSON null. */
internal fun JSONObject.optStringOrNull(key: String): String? = if (isNull(key)) null else optString(key)

/**
 * Like optStringOrNull, this gives null for an absent key instead of throwing.
 */
internal fun JSONObject.getStringOrNull(key: String): String? = optStringOrNull(key)
