/*
 * Holds the two process-wide LruCaches of ImageItem, diskLru used by FileCache and memoryLru used
 * by MemoryCache. Both weigh each entry by its bitmap's byte count. The byte limit is read from
 * the device on the first get2 call. Touching the holder class afterwards builds the single
 * instance with that limit.
 */
package com.talmevex.adsdk.base.cache;

import android.content.Context;
import android.util.LruCache;

import com.talmevex.adsdk.base.common.ImageItem;
import com.talmevex.adsdk.base.common.utils.DeviceUtils2;

import java.util.concurrent.atomic.AtomicInteger;

final class ImageCaches {
    /**
     * Zero means not yet sized; both LruCaches take this value as their byte budget when the
     * instance is built.
     */
    private static final AtomicInteger cacheSize = new AtomicInteger(0);
    final LruCache<String, ImageItem> diskLru;
    final LruCache<String, ImageItem> memoryLru;

    private ImageCaches() {
        diskLru = new LruCache<String, ImageItem>(cacheSize.get()) {
            @Override
            protected final int sizeOf(String key, ImageItem value) {
                return value.bitmap.getByteCount();
            }
        };
        memoryLru = new LruCache<String, ImageItem>(cacheSize.get()) {
            @Override
            protected final int sizeOf(String key, ImageItem value) {
                return value.bitmap.getByteCount();
            }
        };
    }

    // The size is fixed on first use, before the shared instance is created.
    static ImageCaches get2(Context context) {
        if (cacheSize.get() == 0) {
            cacheSize.set(DeviceUtils2.getMaxImageCacheSize(context));
        }
        return InstanceHolder.instance;
    }

    static final class InstanceHolder {
        private static final ImageCaches instance = new ImageCaches();
    }
}
