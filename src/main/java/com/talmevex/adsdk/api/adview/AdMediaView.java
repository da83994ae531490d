/*
 * Media slot of a native ad that forwards image and video binding to a MediaAdBinder built on
 * first use, and clips its children to rounded corners. Corner radii come from XML attributes at
 * construction or from setCornerRadius. They are stored as zero or more and are checked on every
 * dispatchDraw. The setters write flags straight into the binder, and release tears down the
 * binder's views.
 */
package com.talmevex.adsdk.api.adview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.talmevex.adsdk.R;
import com.talmevex.adsdk.base.cache.ImageCallback;
import com.talmevex.adsdk.inner.callback.ResultCallback;
import com.talmevex.adsdk.inner.campaign.Campaign2;
import com.talmevex.adsdk.inner.element.MediaAdBinder;
import com.talmevex.adsdk.inner.ad.model.AdMeta;

public class AdMediaView extends AdViewBase<MediaAdBinder> {

    /**
     * With no AttributeSet, readAttributes returns at once, so all four radii stay 0 and no
     * clipping happens until setCornerRadius is called.
     */
    public AdMediaView(Context context) { super(context); readAttributes(context, null); }
    public AdMediaView(Context context, AttributeSet attrs) { super(context, attrs);
        readAttributes(context, attrs); }
    public AdMediaView(Context context, AttributeSet attrs, int defStyleAttr) { super(context,
            attrs, defStyleAttr); readAttributes(context, attrs); }

    /**
     * Corner radii in pixels, as TypedArray.getDimension returns them; each one is 0 or more after
     * setCornerRadii.
     */
    private float topLeftRadius;
    private float topRightRadius;
    private float bottomLeftRadius;
    private float bottomRightRadius;
    private final RectF bounds = new RectF();
    private final Path clipPath = new Path();

    /**
     * Negative inputs become 0, so (-4, 8, 8, 8) leaves the top-left corner square. invalidate
     * then schedules a redraw with the new clip.
     */
    private void setCornerRadii(float topLeftRadius, float topRightRadius, float bottomLeftRadius, float bottomRightRadius) {
        this.topLeftRadius = Math.max(0, topLeftRadius);
        this.topRightRadius = Math.max(0, topRightRadius);
        this.bottomLeftRadius = Math.max(0, bottomLeftRadius);
        this.bottomRightRadius = Math.max(0, bottomRightRadius);
        invalidate();
    }
    /**
     * A positive talmevex_radius overrides the four per-corner attributes. They are read only when
     * it is 0 or absent.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs == null) return;

        TypedArray typed = null;
        try {
            typed = context.obtainStyledAttributes(attrs, R.styleable.MediaView);
            float radius = typed.getDimension(R.styleable.MediaView_talmevex_radius, 0);
            if (radius > 0) {
                setCornerRadius(radius);
            } else {
                float topLeftRadius = typed.getDimension(R.styleable.MediaView_talmevex_topLeftRadius, 0);
                float topRightRadius = typed.getDimension(R.styleable.MediaView_talmevex_topRightRadius, 0);
                float bottomLeftRadius = typed.getDimension(R.styleable.MediaView_talmevex_bottomLeftRadius, 0);
                float bottomRightRadius = typed.getDimension(R.styleable.MediaView_talmevex_bottomRightRadius,
                        0);
                setCornerRadii(topLeftRadius, topRightRadius, bottomLeftRadius, bottomRightRadius);
            }
        } finally {
            // Recycling in finally hands the TypedArray back even if an attribute lookup throws.
            if (typed != null) typed.recycle();
        }
    }

    @Override
    protected final MediaAdBinder createViewImpl() {
        return new MediaAdBinder(this);
    }

    public final void bindAd(Campaign2 ad, ImageCallback callback) {
        getViewImpl().bindImage(ad, callback);
    }

    public final void bindAdWithSource(Campaign2 ad, AdMeta meta, ResultCallback callback) {
        getViewImpl().bindVideo(ad, meta, callback);
    }

    /** The media element's own controls. */
    public interface MediaControls {
        void hideVolumeControl();

        void setClickable(boolean clickable);

        void hidePlayPauseControl();
    }

    /** What renders the media; it decides whether the video plays by itself. */
    public final MediaAdBinder getRenderer() {
        return getViewImpl();
    }

    /**
     * Returns the same binder typed as MediaControls, so MediaAdBinder must implement that
     * interface for this to compile.
     */
    public final MediaControls getControls() {
        return getViewImpl();
    }

    public interface MediaCallback {
        void onPlay();
        void onPause();
        void onMuteChanged(boolean muted);
    }

    public final MediaCallback getMediaCallback() {
        // Unlike getControls, this is a runtime cast and throws ClassCastException if the binder
        // does not implement MediaCallback.
        return (MediaCallback) getViewImpl();
    }

    public final void release() {
        // Each nullable view is released and then nulled, so a second call skips those steps.
        // removeAllViews on the binder's adView runs every time.
        MediaAdBinder binder = getViewImpl();
        if (binder.mediaView != null) {
            binder.mediaView.setImageBitmap(null);
            binder.mediaView.release();
            binder.mediaView = null;
        }
        if (binder.previewImage != null) {
            binder.previewImage.setImageDrawable(null);
            binder.previewImage = null;
        }
        binder.loadSequence++;
        if (binder.videoView != null) {
            binder.videoView.destroy();
            binder.videoView = null;
        }
        binder.adView.removeAllViews();
    }

    /**
     * Overriding dispatchDraw rather than draw clips only the children; this view's own background
     * is drawn unclipped.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Any positive corner turns clipping on. For example, a radius of 12 on the top-left alone
        // rounds only that corner.
        if (topLeftRadius > 0 || topRightRadius > 0|| bottomLeftRadius > 0|| bottomRightRadius > 0) {
            // save and restoreToCount keep the clip limited to this view's children, so it does
            // not affect later drawing on the shared canvas.
            int save = canvas.save();
            bounds.set(0, 0, getWidth(), getHeight());
            clipPath.reset();
            // addRoundRect takes x,y radius pairs clockwise from the top-left, so bottom-right
            // comes before bottom-left here.
            clipPath.addRoundRect(bounds, new float[] {
                    topLeftRadius, topLeftRadius,
                    topRightRadius, topRightRadius,
                    bottomRightRadius, bottomRightRadius,
                    bottomLeftRadius, bottomLeftRadius
            }, Path.Direction.CW);
            canvas.clipPath(clipPath);
            super.dispatchDraw(canvas);
            canvas.restoreToCount(save);
        } else {
            super.dispatchDraw(canvas);
        }
    }

    /**
     * This is null after release, which clears the field.
     */
    public View getImage() {
        return getViewImpl().mediaView;
    }

    public VideoController getVideoController() {
        return getViewImpl().videoController;
    }

    public void setCornerRadius(float radius) {
        setCornerRadii(radius, radius, radius, radius);
    }

    /**
     * 设置是否对图片边框做模糊处理
     * @param blur 是否模糊边框
     */
    public void setImageBlurBorder(boolean blur) {
        MediaAdBinder binder = getViewImpl();
        binder.fillImage = blur;
    }
    public void setMediaAreaClickable(boolean clickable) {
        getViewImpl().repeatEnabled = clickable;
    }
    public void setOtherClickAreaClick(boolean clickable) {
        getViewImpl().clickEnabled = clickable;
    }
}
