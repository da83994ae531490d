/*
 * Converts between dp and px with the context's display density and rounds to the nearest whole
 * value; getScreenHeight gives the height in px.
 */
package com.talmevex.adsdk.base.common.utils;

import android.content.Context;

/**
 * dp and px conversions.
 */
public final class DensityUtils {
    private DensityUtils() {
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int dpToPx(Context context, int dp) {
        // For example, at density 2.75, 10 dp is 27.5 and rounds to 28 px.
        return Math.round(dp * getDensity(context));
    }

    public static int pxToDp(Context context, int px) {
        return Math.round(px / getDensity(context));
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
