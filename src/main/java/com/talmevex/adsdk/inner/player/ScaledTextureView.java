/*
 * TextureView that sizes itself from a stored content size (originalWidth by originalHeight) and a
 * scale mode. The constructor picks FrameLayout params: modes 1 and 4 fill the parent, and any
 * other mode fills the width and wraps the height. onMeasure lets TextureView measure first and
 * then replaces the result. Modes 1, 2 and 4 fit or cover the measured box while keeping the
 * content aspect ratio, and any other mode keeps the spec width and derives the height. When
 * either stored size is zero or negative, the TextureView measurement is kept.
 */
package com.talmevex.adsdk.inner.player;

import android.content.Context;
import android.view.Gravity;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.talmevex.adsdk.base.common.utils.DensityUtils;

public final class ScaledTextureView extends TextureView {
    /**
     * Content width and height are used only as an aspect ratio in onMeasure, and both must be
     * positive for the view to resize itself.
     */
    int originalWidth;
    int originalHeight;
    private int scaleMode;

    public ScaledTextureView(Context context, int screenWidth, int screenHeight, int scaleMode) {
        super(context);
        this.originalWidth = screenWidth;
        this.originalHeight = screenHeight;
        this.scaleMode = scaleMode;

        if (scaleMode == 1 || scaleMode == 4) {
            // Match parent and center
            this.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER
            ));
        } else {
            // Full width, height wraps content, centered
            this.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
            ));
        }
    }

    @Override
    protected final void onDetachedFromWindow() {
        // Any RuntimeException thrown by TextureView's own detach handling is dropped, so removing
        // the view never propagates it.
        try {
            super.onDetachedFromWindow();
        } catch (RuntimeException e) {
            // ignored
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (this.originalWidth > 0 && this.originalHeight > 0) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);

            // These are the three modes MeasureSpec defines, so the resize runs whenever both
            // stored sizes are positive.
            if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.UNSPECIFIED || widthMode == MeasureSpec.EXACTLY) {

                int finalWidth, finalHeight;

                if (this.scaleMode == 1 || this.scaleMode == 2 || this.scaleMode == 4) {
                    double outWidth = this.getMeasuredWidth();
                    double outHeight = this.getMeasuredHeight();
                    DensityUtils.getDensity(this.getContext());
                    // Calculate scaled dimensions
                    if (outWidth <= 0.0D && outHeight <= 0.0D) {
                        outWidth = this.originalWidth;
                        outHeight = this.originalHeight;
                    } else if (outWidth > 0.0D) {
                        if (outHeight > 0.0D) {
                            // mode 2 covers the measured area, modes 1 and 4 fit inside it
                            if (this.scaleMode == 2) {
                                // Example with content 1920x1080 in a 1000x1000 box: 1920*1000 is
                                // not below 1080*1000, so width becomes 1920*1000/1080, about
                                // 1777, and height stays 1000, overflowing the box.
                                if (this.originalWidth * outHeight < this.originalHeight * outWidth) {
                                    outHeight = this.originalHeight * outWidth / this.originalWidth;
                                } else {
                                    outWidth = this.originalWidth * outHeight / this.originalHeight;
                                }
                            } else {
                                // With the same 1920x1080 content in 1000x1000, the comparison
                                // again fails, so height becomes 1080*1000/1920 = 562.5, truncated
                                // to 562, and the content fits.
                                if (this.originalWidth * outHeight < this.originalHeight * outWidth) {
                                    outWidth = this.originalWidth * outHeight / this.originalHeight;
                                } else {
                                    outHeight = this.originalHeight * outWidth / this.originalWidth;
                                }
                            }
                        } else {
                            // Only the width is positive, so the height follows from the content
                            // ratio; the last branch does the reverse when only the height is
                            // positive.
                            outHeight = this.originalHeight * outWidth / this.originalWidth;
                        }
                    } else {
                        outWidth = this.originalWidth * outHeight / this.originalHeight;
                    }
                    finalWidth = (int) outWidth;
                    finalHeight = (int) outHeight;
                } else {
                    // Fallback: keep the spec width and calculate proportional height
                    finalWidth = widthSize;
                    // Float math avoids integer division; for example, widthSize 1080 with content
                    // 1920x1080 gives 607.5, truncated to 607.
                    finalHeight = (int) (this.originalHeight * 1.0F * widthSize / this.originalWidth);
                }

                // Apply the measured dimensions
                this.setMeasuredDimension(finalWidth, finalHeight);
            }
        }
    }
}
