package ru.rustore.sdk.pay.internal

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes

/** The pay SDK's colours: the host theme may set each through an attribute. */
internal object ThemeColors {

    /** The colour resource the theme gives [attr], or [defaultColor] when the theme has none. */
    @ColorRes
    fun resolve(context: Context, @AttrRes attr: Int, @ColorRes defaultColor: Int): Int {
        val value = TypedValue()
        val resolved = context.theme.resolveAttribute(attr, value, true)
        // With resolveRefs true, references are followed. A colour written as a literal in the
        // theme has resourceId 0, so the default is used then as well.
        return if (resolved && value.resourceId != 0) value.resourceId else defaultColor
    }
}
