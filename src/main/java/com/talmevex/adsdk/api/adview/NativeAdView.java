/*
 * Container for a whole native ad that clips everything it draws, background included, to a
 * rounded rectangle with one radius for all corners. The radius comes from the NativeAdView_radius
 * attribute at construction or from setCornerRadius, and is stored as zero or more. Its holder is
 * an AdViewHolder created on first use.
 */
package com.talmevex.adsdk.api.adview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.talmevex.adsdk.R;
import com.talmevex.adsdk.inner.element.AdViewHolder;

public class NativeAdView extends AdViewBase<AdViewHolder> {

    public NativeAdView(Context context) { super(context); readAttributes(context, null); }
    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }
    public NativeAdView(Context context, AttributeSet attrs, int defStyleAttr) { super(context,
            attrs, defStyleAttr); readAttributes(context, attrs); }

    private float cornerRadius;
    private final RectF bounds = new RectF();
    private final Path clipPath = new Path();

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs == null) return;
        TypedArray typed = null;
        try {
            typed = context.obtainStyledAttributes(attrs, R.styleable.NativeAdView);
            // A missing attribute yields 0, which turns clipping off.
            float radius = typed.getDimension(R.styleable.NativeAdView_radius, 0);
            setCornerRadius(radius);
        } finally {
            if (typed != null) typed.recycle();
        }
    }

    @Override
    protected final AdViewHolder createViewImpl() {
        return new AdViewHolder(this);
    }

    /**
     * Overriding draw rather than dispatchDraw puts the background as well as the children inside
     * the clip. With a radius of 0, drawing is unchanged.
     */
    @Override
    public void draw(Canvas canvas) {
        if (cornerRadius > 0) {
            // save and restoreToCount keep the clip from affecting anything drawn after this view.
            int save = canvas.save();
            bounds.set(0, 0, getWidth(), getHeight());
            clipPath.reset();
            clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
            canvas.clipPath(clipPath);
            super.draw(canvas);
            canvas.restoreToCount(save);
        } else {
            super.draw(canvas);
        }
    }

    public void setCornerRadius(float radius) {
        this.cornerRadius = Math.max(0, radius);
        invalidate();
    }
}
