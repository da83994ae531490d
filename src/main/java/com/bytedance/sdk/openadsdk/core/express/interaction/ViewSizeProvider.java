package com.bytedance.sdk.openadsdk.core.express.interaction;

import android.view.View;

import com.bytedance.sdk.openadsdk.callback.VolumeRange;
import com.bytedance.appevent.db.ContextHolder;
import com.bytedance.sdk.openadsdk.utils.ScreenUtils;

/**
 * Reports the view's measured height as the minimum and its measured width as the maximum, falling
 * back to screen size.
 */
public class ViewSizeProvider implements VolumeRange {
    private final View view;

    public ViewSizeProvider(View view) {
        this.view = view;
    }

    @Override
    public int getMinVolume() {
        View view = this.view;
        // A missing view is treated like an unmeasured one, so both paths reach the screen
        // fallback.
        int measuredHeight = view != null ? view.getMeasuredHeight() : -1;
        // Falls back to the screen height when the view is not measured yet
        return measuredHeight <= 0 ? ScreenUtils.getScreenHeight(ContextHolder.getAppContext()) : measuredHeight;
    }

    @Override
    public int getMaxVolume() {
        View view = this.view;
        // Zero or negative width, as before the first layout pass, selects the screen width
        // instead.
        int measuredWidth = view != null ? view.getMeasuredWidth() : -1;
        // Falls back to the screen width when the view is not measured yet
        return measuredWidth <= 0 ? ScreenUtils.getScreenWidth(ContextHolder.getAppContext()) : measuredWidth;
    }
}
