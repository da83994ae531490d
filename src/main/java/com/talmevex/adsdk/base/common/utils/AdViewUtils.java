package com.talmevex.adsdk.base.common.utils;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

/**
 * Adding ad views to their containers, hit tests and WebView teardown.
 */
public final class AdViewUtils {
    private AdViewUtils() {
    }

    /** Moves the view into the container at the index (-1 last), with the params if given. */
    public static void addView(View view, ViewGroup container, ViewGroup.LayoutParams params, int index) {
        if (view == null || container == null) {
            return;
        }
        ViewParent parent = view.getParent();
        // When the view is already in this container, nothing changes, not even its index or
        // params.
        if (parent == container) {
            return;
        }
        // A view can have only one parent, and adding it while it is attached elsewhere throws.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
        if (params == null) {
            container.addView(view, index);
        } else {
            container.addView(view, index, params);
        }
    }

    public static void addToContainer(View view, ViewGroup container, ViewGroup.LayoutParams params, int index) {
        addView(view, container, params, index);
    }

    public static void attachTo(View view, ViewGroup container, ViewGroup.LayoutParams params, int index) {
        addView(view, container, params, index);
    }

    /** Whether the view's on-screen bounds contain the screen point. */
    public static boolean isPointInView(int x, int y, View view) {
        if (view == null) {
            return false;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // The right and bottom edges are exclusive, so a point on them is outside.
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight()).contains(x, y);
    }

    /** Whether the point, in the view's own coordinates, falls inside it. */
    public static boolean isTouchInside(View view, int x, int y) {
        // Coordinates are relative to the view's top-left, as in its own touch events.
        return view != null && x >= 0 && y >= 0 && x < view.getWidth() && y < view.getHeight();
    }

    public static boolean isViewShown(View view) {
        // Requires visibility up the hierarchy as well as attachment to a window.
        return view != null && view.isShown() && view.getWindowToken() != null;
    }

    public static void destroyWebView(WebView webView) {
        // The view must be non-null. It leaves its parent before it is destroyed, since a
        // destroyed WebView must not stay in the hierarchy.
        ViewParent parent = webView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(webView);
        }
        webView.stopLoading();
        webView.removeAllViews();
        webView.destroy();
    }
}
