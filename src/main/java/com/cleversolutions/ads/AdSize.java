package com.cleversolutions.ads;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

/** A banner size in dp: fixed, adaptive (width of the screen or container) or inline (any height up to a max). */
public final class AdSize {
    /**
     * Mode 0 marks a fixed size.
     */
    public static final AdSize BANNER = new AdSize(320, 50, 0);
    public static final AdSize LEADERBOARD = new AdSize(728, 90, 0);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250, 0);

    private static final int ADAPTIVE = 1;
    private static final int INLINE = 2;

    private final int width;
    private final int height;
    private final int mode;

    private AdSize(int width, int height, int mode) {
        this.width = width;
        this.height = height;
        this.mode = mode;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isAdaptive() {
        return mode == ADAPTIVE;
    }

    public boolean isInline() {
        return mode == INLINE;
    }

    /** The standard size that fits this one best: MREC for 250 dp high and more, leaderboard for 728 dp wide and more. */
    public AdSize findClosestSize() {
        // MREC is checked first, so 728x250 gives MREC rather than a leaderboard; 400x90 gives the
        // banner.
        if (height >= MEDIUM_RECTANGLE.height && width >= MEDIUM_RECTANGLE.width) return MEDIUM_RECTANGLE;
        if (width >= LEADERBOARD.width && height >= LEADERBOARD.height) return LEADERBOARD;
        return BANNER;
    }

    public int widthPixels(Context context) {
        return dp2px(context, width);
    }

    public int heightPixels(Context context) {
        return dp2px(context, height);
    }

    public Point toPixels(Context context) {
        return new Point(widthPixels(context), heightPixels(context));
    }

    public static int dp2px(Context context, int dp) {
        // Rounds to the nearest pixel: 50 dp at density 2.625 is 131.25, giving 131 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** An adaptive banner for the given width in dp: its height grows with the width, from 50 to 90 dp. */
    public static AdSize getAdaptiveBanner(Context context, int maxWidthDp) {
        // Widths below 300 dp are raised to 300. For example, 200 gives 300x50, 500 gives 500x60
        // and 800 gives 800x90.
        int width = Math.max(maxWidthDp, 300);
        int height;
        if (width >= LEADERBOARD.width) height = 90;
        else if (width >= 468) height = 60;
        else height = 50;
        return new AdSize(width, height, ADAPTIVE);
    }

    /** An adaptive banner as wide as the screen. */
    public static AdSize getAdaptiveBannerInScreen(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The dp width is truncated: 1080 px at density 2.625 is 411.4, giving 411, so the banner
        // is 411x50.
        return getAdaptiveBanner(context, (int) (metrics.widthPixels / metrics.density));
    }

    /** A leaderboard on screens 728 dp wide and more, else the standard banner. */
    public static AdSize getSmartBanner(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // This compares the float dp width with no truncation.
        return metrics.widthPixels / metrics.density >= LEADERBOARD.width ? LEADERBOARD : BANNER;
    }

    public static AdSize getInlineBanner(int width, int maxHeight) {
        return new AdSize(width, maxHeight, INLINE);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AdSize)) return false;
        AdSize other = (AdSize) o;
        // Mode is compared too, so an adaptive 728x90 is not equal to LEADERBOARD.
        return other.width == width && other.height == height && other.mode == mode;
    }

    @Override
    public int hashCode() {
        return (width * 31 + height) * 31 + mode;
    }

    @Override
    public String toString() {
        // Mode is left out, so fixed, adaptive and inline sizes can print alike.
        return "(" + width + "x" + height + ")";
    }
}
