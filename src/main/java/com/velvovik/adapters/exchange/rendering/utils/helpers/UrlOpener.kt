package com.velvovik.adapters.exchange.rendering.utils.helpers

import android.content.Context
import android.content.Intent
import android.net.Uri

object UrlOpener {
    /** Opens the URL in whatever app views it; throws when none does. */
    fun open(context: Context, url: String) {
        // NEW_TASK lets a non-Activity context, such as a view's or the application's, start the
        // viewer.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
