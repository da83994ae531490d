package ru.rustore.sdk.pay.internal

import android.graphics.BitmapFactory
import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import androidx.annotation.DrawableRes
import java.net.URL
import ru.rustore.sdk.reactive.core.Dispatchers
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.observeOn
import ru.rustore.sdk.reactive.single.subscribe
import ru.rustore.sdk.reactive.single.subscribeOn

/** Loads the pay sheet's pictures (bank and card logos) from their URLs into image views. */
internal object ImageLoader {

    /** Shows the picture at [imageUrl]; if it can't be loaded, [errorResId] (when given) instead. */
    fun load(imageView: ImageView, imageUrl: String, @DrawableRes errorResId: Int = 0) {
        Single.from {
            // decodeStream returns null for data it can't decode. That becomes an error, so the
            // error drawable is shown. `use` closes the stream either way.
            URL(imageUrl).openStream().use(BitmapFactory::decodeStream) ?: error("Not an image: $imageUrl")
        }
            .subscribeOn(Dispatchers.io)
            .observeOn(Dispatchers.main)
            .subscribe(
                onSuccess = imageView::setImageBitmap,
                onError = { if (errorResId != 0) imageView.setImageResource(errorResId) },
            )
    }

    /** Shows [placeholder] until the picture at [url] has loaded, with corners rounded by [radius] (pixels). */
    fun load(imageView: ImageView, url: String, @DrawableRes placeholder: Int, radius: Number = 0) {
        imageView.setImageResource(placeholder)
        val cornerRadius = radius.toFloat()
        // A radius of 0 or less leaves the view's outline and clipping as they were.
        if (cornerRadius > 0) {
            imageView.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    // The view's size is read on each call, so the corners follow a resize.
                    outline.setRoundRect(0, 0, view.width, view.height, cornerRadius)
                }
            }
            imageView.clipToOutline = true
        }
        // No error drawable is passed, so on failure the placeholder stays.
        load(imageView, url)
    }
}
