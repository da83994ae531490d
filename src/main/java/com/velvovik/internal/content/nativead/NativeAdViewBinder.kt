/*
 * Fills a CASNativeView from a mediation native ad. Each bind method handles one group of views
 * and hides any view whose asset is missing, so a reused view keeps no stale content. Views made
 * by the network, AdChoices and media, are detached from any earlier parent and placed into frames
 * that are emptied first.
 */
package com.velvovik.internal.content.nativead

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.velvovik.internal.CASUtils
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.sdk.nativead.CASNativeView

/** Puts a native ad's assets into the views of a CASNativeView. */
internal object NativeAdViewBinder {

    /**
     * The network's AdChoices view, or the SDK's own, goes into the view's AdChoices frame. With
     * no frame laid out, a corner frame is added to the container at the requested placement
     * (0 top left, 1 top right, 2 bottom right, 3 bottom left).
     */
    fun addAdChoicesView(view: CASNativeView, container: FrameLayout, position: Int, ad: MediationNativeAdContent) {
        // A missing frame is created once and stored on the view, so later calls reuse it rather
        // than add another. For example, position 2 gives bottom and end, and any value other than
        // 0, 2 or 3, including 1, gives top and end.
        val frame = view.adChoicesView ?: FrameLayout(view.context).also {
            val gravity = when (position) {
                0 -> Gravity.TOP or Gravity.START
                2 -> Gravity.BOTTOM or Gravity.END
                3 -> Gravity.BOTTOM or Gravity.START
                else -> Gravity.TOP or Gravity.END
            }
            container.addView(it, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity))
            view.adChoicesView = it
        }
        // The frame is emptied first so that a rebind does not stack a second AdChoices view.
        frame.removeAllViews()
        val choices = ad.createAdChoicesContentView(view.context)
            ?: AdChoicesHelper.createAdChoicesView(view.context, view.renderer.boundContent?.impression?.casId)
        // The ad records whether an AdChoices view came from either the network or the SDK
        // fallback.
        ad.hasAdChoices = choices != null
        if (choices != null) {
            CASUtils.detachFromParent(choices)
            frame.addView(choices)
        }
        frame.visibility = if (choices != null) View.VISIBLE else View.GONE
    }

    fun bindMediaView(view: CASNativeView, ad: MediationNativeAdContent) {
        // A layout without a media view binds nothing and keeps nothing.
        val mediaView = view.mediaView ?: return
        mediaView.removeAllViews()
        val content = ad.createMediaContentView(view.context)
        if (content == null) {
            mediaView.visibility = View.GONE
            return
        }
        // The content is detached because a view can have only one parent. An ImageView also takes
        // the media view's scale type.
        CASUtils.detachFromParent(content)
        (content as? ImageView)?.scaleType = mediaView.imageScaleType
        mediaView.addView(content, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        mediaView.visibility = View.VISIBLE
    }

    fun bindAssetViews(view: CASNativeView, ad: MediationNativeAdContent) {
        setText(view.headlineView, ad.headline)
        setText(view.bodyView, ad.body)
        setText(view.callToActionView, ad.callToAction)
        setText(view.advertiserView, ad.advertiser)
        setText(view.storeView, ad.store)
        setText(view.priceView, ad.price)
        setText(view.reviewCountView, ad.reviewCount)
        // With no ad label from the network, the view's current text is written back, so it stays
        // visible when that text is not empty.
        setText(view.adLabelView, ad.adLabel ?: view.adLabelView?.text?.toString())
    }

    fun bindIconView(view: CASNativeView, ad: MediationNativeAdContent) {
        val iconView = view.iconView ?: return
        val icon = ad.icon
        // A drawable wins over a URI. With neither, the icon view is hidden and the final step
        // that shows it is skipped.
        when {
            icon != null -> iconView.setImageDrawable(icon)
            ad.iconUri != null -> iconView.setImageURI(ad.iconUri)
            else -> {
                iconView.visibility = View.GONE
                return
            }
        }
        iconView.visibility = View.VISIBLE
    }

    /** A rating bar gets the rating, a text view its value; without a rating the view hides. */
    fun setStarRatingVisible(view: View?, rating: Double?) {
        view ?: return
        // Zero or a negative value counts as no rating. For example, 4.25 sets a RatingBar to
        // 4.25, or a TextView to 4.3, formatted in the default locale.
        if (rating == null || rating <= 0.0) {
            view.visibility = View.GONE
            return
        }
        // A view of any other type keeps its content but is still shown.
        when (view) {
            is RatingBar -> view.rating = rating.toFloat()
            is TextView -> view.text = String.format("%.1f", rating)
        }
        view.visibility = View.VISIBLE
    }

    private fun setText(view: TextView?, text: String?) {
        view ?: return
        // Both null and empty text hide the view.
        if (text.isNullOrEmpty()) {
            view.visibility = View.GONE
        } else {
            view.text = text
            view.visibility = View.VISIBLE
        }
    }
}
