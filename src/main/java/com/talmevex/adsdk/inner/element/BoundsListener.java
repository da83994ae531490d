/*
 * Callback that receives four edge coordinates plus a width and height.
 */
package com.talmevex.adsdk.inner.element;

public interface BoundsListener {
    void onLayout(int left, int top, int right, int bottom, int width, int height);
}
