package ru.rustore.sdk.pay.internal

import android.graphics.BitmapFactory
import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import androidx.annotation.DrawableRes
import java.net.URL
import ru.rustore.sdk.reactive.core.Dispatchers

/** Shows a picture from the network in an image view: the placeholder until it has loaded, or when it can't be. */
internal object ImageLoader {

    fun load(imageView: ImageView, url: String, @DrawableRes placeholder: Int, radius: Number = 0) {
        imageView.setImageResource(placeholder)
        imageView.tag = url
        val cornerRadius = radius.toFloat()
        if (cornerRadius > 0) {
            imageView.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setRoundRect(0, 0, view.width, view.height, cornerRadius)
                }
            }
            imageView.clipToOutline = true
        }
        Dispatchers.io.execute {
            val bitmap = runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
                ?: return@execute
            Dispatchers.main.execute {
                // A view rebound to another picture meanwhile keeps that one.
                if (imageView.tag == url) imageView.setImageBitmap(bitmap)
            }
        }
    }
}
