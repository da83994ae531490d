/*
 * Runnable that serves an image from its cached file. On a hit it stores the item under the key,
 * posts a type-0 success on the cache's handler, marks the file as just used and trims the cache.
 * On a miss it hands the extra string to the cache's fetch.
 */
package com.talmevex.adsdk.base.cache;

import android.content.Context;

import com.talmevex.adsdk.base.common.ImageItem;

import java.io.File;
import java.util.concurrent.Executor;

final class CachedImageLookup implements Runnable {
    final BaseCache cache;
    final String path;
    final Context context;
    final String key;
    final ImageCallback callback;
    final String extra;
    final Executor executor;
    final String fallback;

    CachedImageLookup(BaseCache cache, String path, Context context, String key, ImageCallback callback, String extra, Executor executor) {
        this.cache = cache;
        this.path = path;
        this.context = context;
        this.key = key;
        this.callback = callback;
        this.extra = extra;
        this.executor = executor;
        fallback = null;
    }

    @Override
    public final void run() {
        final ImageItem item = cache.getCached(path, context);
        if (item != null) {
            cache.put(context, key, item);
            // Read before the touch below, so the callback gets the file's previous modification
            // time.
            final long timestamp = new File(path).lastModified();
            cache.handler.post(new Runnable() {
                @Override
                public final void run() {
                    callback.onSuccess(item.bitmap, new ImageEntry(0, item.title, timestamp, item.url, extra));
                }
            });
            // Marks the file as just used; this runs after the success has been posted, not after
            // it has been delivered.
            new File(path).setLastModified(System.currentTimeMillis());
            cache.trim(context);
        } else {
            cache.fetch(context, executor, extra, fallback, callback);
        }
    }
}
