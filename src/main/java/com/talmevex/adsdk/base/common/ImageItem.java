/*
 * Groups a bitmap with its URL, both fixed at construction, and a title that callers may reassign.
 */
package com.talmevex.adsdk.base.common;

import android.graphics.Bitmap;

public final class ImageItem {

    /**
     * Bitmap instance.
     */
    public final Bitmap bitmap;

    /**
     * Image title.
     */
    public String title;

    /**
     * Image URL.
     */
    public final String url;

    public ImageItem(final Bitmap bitmap, final String title, final String url) {
        this.bitmap = bitmap;
        this.title = title;
        this.url = url;
    }

}
