package com.velvovik.internal.consent

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup

/** The consent dialog when no bottom sheet is available: a plain dialog, full screen if asked. */
internal class ConsentDialog(activity: Activity) : Dialog(activity) {
    /** How the dialog is dressed: closable by back, and its style (3: white card). */
    class Settings(private val dialog: ConsentDialog) {
        var closable = true
            set(value) {
                field = value
                // Kept in step with the dialog, so the back key follows this setting.
                dialog.setCancelable(value)
            }

        fun applyStyle(style: Int) {
            // Any other style keeps the theme's background.
            if (style == 3) dialog.window?.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        }
    }

    var fullScreen = false
        set(value) {
            field = value
            // Only widens the window. Setting false does not restore the earlier size.
            if (value) window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

    var settings: Settings? = null

    fun initSettings() {
        // settings stays null until this is called.
        settings = Settings(this)
    }
}
