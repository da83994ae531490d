/*
 * Two window-appearance helpers. One colours a progress bar's indeterminate drawable white through
 * ResourceUtils, or gives it a drawable resource when it has none. The other sets system UI flags
 * on the decor view for sticky immersive full-screen mode, hiding the status and navigation bars.
 */
package com.talmevex.adsdk.base.common.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

public final class WindowUtils
{
    /**
     * Tints the indeterminate drawable of a progress bar white, or sets the given drawable
     * when the progress bar has none.
     */
    public static void tintProgressBar(Context context, ProgressBar progressBar, int drawableResId)
    {
        Drawable progressDrawable = progressBar.getIndeterminateDrawable();
        if (progressDrawable != null)
        {
            progressDrawable.setTint(
                    ResourceUtils.getColor2(context, android.R.color.white));
            // The tinted drawable is set back on the progress bar.
            progressBar.setIndeterminateDrawable(progressDrawable);
        }
        else
        {
            // getDrawable2 can return null, and in that case null is what gets set.
            progressBar.setIndeterminateDrawable(ResourceUtils.getDrawable2(context, drawableResId));
        }
    }

    public static void setImmersiveMode(Window window)
    {
        // Sticky immersive mode lets a swipe show the bars briefly before they hide again. The
        // LAYOUT flags lay content out as if the bars were already hidden.
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        window.getDecorView().setSystemUiVisibility(flags);
    }
}
