/*
 * Runnable that delivers a downloaded bitmap to a callback, wrapping the key, timestamp, source
 * and the task's extra string in an ImageEntry.
 */
package com.talmevex.adsdk.base.cache;

import android.graphics.Bitmap;

final class DownloadedImageDelivery implements Runnable {
    /**
     * Only its extra field is read, and it becomes the entry's extra.
     */
    final BaseCache.BitmapTask task;
    final ImageCallback callback;
    final Bitmap bitmap;
    final String key;
    final long timestamp;
    final String source;

    DownloadedImageDelivery(BaseCache.BitmapTask ctx, ImageCallback cb, Bitmap bm, String key, long ts, String src) {
        task = ctx;
        callback = cb;
        bitmap = bm;
        this.key = key;
        timestamp = ts;
        source = src;
    }

    @Override
    public final void run() {
        // Type 1 marks this path, while a cache hit in CachedImageLookup reports type 0.
        callback.onSuccess(bitmap, new ImageEntry(1, key, timestamp, source, task.extra));
    }
}
