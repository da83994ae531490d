/*
 * Counterpart of FileCache that keeps items in the memoryLru map of the shared ImageCaches and
 * maps keys to files under the memory cache directory. ImageLoader picks it when useMemoryCache is
 * set. The private constructor leaves Instance.getInstance() as the only way to get it.
 */
package com.talmevex.adsdk.base.cache;

import android.content.Context;

import com.talmevex.adsdk.base.common.ImageItem;
import com.talmevex.adsdk.base.file.CacheDirs;

import java.io.File;

public final class MemoryCache extends BaseCache {
    private MemoryCache() {}

    @Override
    protected final int maxSize() {
        // Same inherited config limit as FileCache; it is separate from the LruCache byte budget.
        return config.maxSize;
    }

    @Override
    protected final ImageItem get(Context context, String key) {
        return ImageCaches.get2(context).memoryLru.get(key);
    }

    @Override
    protected final void clear(Context context) {
        ImageCaches.get2(context).memoryLru.evictAll();
    }

    @Override
    protected final void put(Context context, String key, ImageItem value) {
        ImageCaches caches = ImageCaches.get2(context);
        // A recycled bitmap is never stored, so a later get cannot return one.
        if (!value.bitmap.isRecycled()) {
            caches.memoryLru.put(key, value);
        }
    }

    @Override
    protected final String directory(Context context) {
        return CacheDirs.getMemoryCacheDir(context);
    }

    @Override
    protected final void remove(Context context, String key) {
        ImageCaches.get2(context).memoryLru.remove(key);
    }

    @Override
    protected final String path(Context context, String key) {
        // Example: key abc becomes <memoryCacheDir>/abc, a path on disk.
        return CacheDirs.getMemoryCacheDir(context) + File.separator + key;
    }

    public static final class Instance {
        private static final MemoryCache instance = new MemoryCache();

        public static MemoryCache getInstance() {
            return instance;
        }
    }
}
