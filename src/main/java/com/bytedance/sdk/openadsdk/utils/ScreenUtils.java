/*
 * Converts dp to pixels and reads the screen size from a context's display metrics. A null context
 * falls back to a density of 1 for conversion and to 0 for sizes.
 */
package com.bytedance.sdk.openadsdk.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/** Screen sizes and dp conversion. */
public class ScreenUtils {
    private static DisplayMetrics metrics(Context context) {
        return context == null ? null : context.getResources().getDisplayMetrics();
    }

    public static int dpToPx(Context context, float dp) {
        DisplayMetrics m = metrics(context);
        // Adding 0.5 before the int cast rounds to nearest: 10 dp at density 2.625 is 26.25 px,
        // which gives 26.
        return (int) (dp * (m == null ? 1f : m.density) + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics m = metrics(context);
        return m == null ? 0 : m.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics m = metrics(context);
        return m == null ? 0 : m.heightPixels;
    }
}
