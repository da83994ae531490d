/*
 * Picks a prebuilt native-ad layout from the requested ad size, inflates it into the given
 * container and binds each asset slot of the CASNativeView to the view with the matching id. It
 * then styles the result: a dark backdrop for the fullscreen layouts, or a white one with an
 * outlined ad badge otherwise. The call-to-action view gets a rounded blue background in every
 * layout. For the three smaller tiers, text sizes and image scaling are also set.
 */
package com.velvovik.internal.content.nativead

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.velvovik.sdk.android.R
import com.velvovik.sdk.nativead.CASMediaView
import com.velvovik.sdk.nativead.CASNativeView
import com.cleversolutions.ads.AdSize

internal object NativeAdLayoutHelper {

    fun applyNativeAdLayout(nativeView: CASNativeView, adSize: AdSize, view: FrameLayout) {
        // Height tiers: below 50 is tier 3 (small layout), 50 to 89 is tier 0 (banner), 90 to 199
        // is tier 1 (banner with larger text), and 200 or more is tier 2 (MREC or fullscreen). For
        // example, 320x50 gives tier 0.
        val viewSize: Int = if (adSize.height < 50) {
            VIEW_SIZE_3
        } else if (adSize.height < 90) {
            VIEW_SIZE_0
        } else if (adSize.height < 200) {
            VIEW_SIZE_1
        } else {
            VIEW_SIZE_2
        }

        val layoutRes: Int = if (viewSize != VIEW_SIZE_2) {
            if (viewSize == VIEW_SIZE_3) {
                R.layout.cas_native_ad_small_view
            } else {
                R.layout.cas_native_ad_banner_view
            }
        } else {
            // A square size counts as vertical. For example, 360x640 is vertical and meets both
            // minimums, so it gets the portrait layout; 300x250 is horizontal but under 500 wide,
            // so it gets the MREC layout.
            val vertical = adSize.height >= adSize.width
            when {
                vertical && adSize.width >= 350 && adSize.height >= 500 -> R.layout.cas_native_ad_fullscreen_portrait
                !vertical && adSize.width >= 500 && adSize.height >= 350 -> R.layout.cas_native_ad_fullscreen_landscape
                else -> R.layout.cas_native_ad_mrec_view
            }
        }
        nativeView.removeAllViews()
        LayoutInflater.from(nativeView.context).inflate(layoutRes, view, true)
        // Child 0 is taken as the freshly inflated root, which holds when the container was empty.
        // The root is stretched to fill the container regardless of its XML params.
        val root = view.getChildAt(0)
        root?.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Each slot gets the view with the matching id, or null when the chosen layout lacks it.
        // The styling below uses safe calls, so missing views are simply skipped.
        nativeView.adChoicesView = nativeView.findViewById(R.id.cas_native_ad_choices)
        nativeView.headlineView = nativeView.findViewById(R.id.cas_native_headline)
        nativeView.bodyView = nativeView.findViewById<TextView>(R.id.cas_native_body)
        nativeView.callToActionView = nativeView.findViewById(R.id.cas_native_cta)
        // The tint list is cleared first; otherwise a tint from the layout would recolor the
        // custom drawable.
        nativeView.callToActionView?.backgroundTintList = null
        nativeView.callToActionView?.background = createCtaBackground(nativeView.context)
        nativeView.priceView = nativeView.findViewById<TextView>(R.id.cas_native_price)
        nativeView.adLabelView = nativeView.findViewById<TextView>(R.id.cas_native_ad_badge)
        nativeView.advertiserView = nativeView.findViewById<TextView>(R.id.cas_native_advertiser)
        nativeView.storeView = nativeView.findViewById<TextView>(R.id.cas_native_store)
        nativeView.iconView = nativeView.findViewById<ImageView>(R.id.cas_native_icon)
        nativeView.mediaView = nativeView.findViewById<CASMediaView>(R.id.cas_native_media_content)
        nativeView.starRatingView = nativeView.findViewById<View>(R.id.cas_native_rating)
        val starView = nativeView.starRatingView
        // Only a TextView rating gets a star drawn on its left, tinted the same blue as the CTA.
        // Other view types keep what the layout gave them.
        if (starView is TextView) {
            val star = ContextCompat.getDrawable(nativeView.context, R.drawable.cas_star)
            star?.setTint(Color.rgb(66, 133, 244))
            starView.setCompoundDrawablesWithIntrinsicBounds(star, null, null, null)
        }
        nativeView.reviewCountView = nativeView.findViewById<TextView>(R.id.cas_native_reviews)
        val cardLayout = nativeView.findViewById<LinearLayout>(R.id.cas_bg_card_liner_layout)
        if (layoutRes == R.layout.cas_native_ad_fullscreen_portrait || layoutRes == R.layout.cas_native_ad_fullscreen_landscape) {
            nativeView.setBackgroundColor(Color.rgb(50, 50, 50))
            if (layoutRes == R.layout.cas_native_ad_fullscreen_portrait) {
                cardLayout.background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    setColor(Color.argb(100, 50, 50, 50))
                    // 18 dp rounded to whole pixels: at density 3.0, 18 * 3 + 0.5 = 54.5, giving a
                    // 54 px radius.
                    cornerRadius = (18 * nativeView.context.resources.displayMetrics.density + 0.5f).toInt().toFloat()
                }
            }
        } else {
            nativeView.setBackgroundColor(Color.WHITE)
            nativeView.adLabelView?.let { adLabelView ->
                adLabelView.background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    // A transparent fill leaves only the 1 dp blue outline visible around the
                    // badge.
                    setColor(0)
                    val metrics = nativeView.context.resources.displayMetrics
                    cornerRadius = (2f * metrics.density + 0.5f).toInt().toFloat()
                    setStroke((1f * metrics.density + 0.5f).toInt(), Color.rgb(66, 133, 244))
                }
            }
        }
        // Applies to tiers 3, 0 and 1 only; MREC and fullscreen layouts keep their XML sizes and
        // scaling.
        if (viewSize != VIEW_SIZE_2) {
            nativeView.mediaView?.setImageScaleType(ImageView.ScaleType.CENTER_CROP)
            val icon = nativeView.iconView
            if (icon != null) {
                icon.scaleType = ImageView.ScaleType.CENTER_INSIDE
                // The icon width is set to the ad height in pixels, so it tracks the slot height.
                icon.layoutParams = icon.layoutParams.apply {
                    width = adSize.heightPixels(nativeView.context)
                }
            }
            // TextView sizes here are in sp. Tiers 0 and 3 use 9 sp for the secondary labels; tier
            // 1 uses 17 sp and also enlarges the main texts.
            var textSize = 9.0f
            if (viewSize == VIEW_SIZE_1) {
                nativeView.headlineView?.textSize = 20f
                nativeView.priceView?.textSize = 17f
                nativeView.bodyView?.textSize = 17f
                nativeView.callToActionView?.let { cta ->
                    cta.textSize = 17f
                    // Caps the CTA at 160 dp so it leaves room for the text beside it.
                    cta.maxWidth = (160 * nativeView.context.resources.displayMetrics.density + 0.5f).toInt()
                }
                textSize = 17f
            }
            nativeView.adLabelView?.textSize = textSize
            nativeView.advertiserView?.textSize = textSize
            nativeView.storeView?.textSize = textSize
            nativeView.reviewCountView?.textSize = textSize
        }
    }

    private fun createCtaBackground(context: android.content.Context): Drawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(Color.rgb(66, 133, 244))
            cornerRadius = (20 * context.resources.displayMetrics.density + 0.5f).toInt().toFloat()
        }
    }

    /**
     * The tier codes follow the height checks above, not their numeric order: 3 is the smallest,
     * then 0, 1 and 2.
     */
    private const val VIEW_SIZE_0 = 0
    private const val VIEW_SIZE_1 = 1
    private const val VIEW_SIZE_2 = 2
    private const val VIEW_SIZE_3 = 3
}
