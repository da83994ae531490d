/*
 * BaseCache variant whose lookups use the diskLru map of the shared ImageCaches and whose files
 * live under the file cache directory. The private constructor leaves Instance.getInstance() as
 * the only way to get it.
 */
package com.talmevex.adsdk.base.cache;

import android.content.Context;

import com.talmevex.adsdk.base.common.ImageItem;
import com.talmevex.adsdk.base.file.CacheDirs;

import java.io.File;

public final class FileCache extends BaseCache {
    private FileCache() {}

    @Override
    protected final int maxSize() {
        // Read from the inherited config, not from the LruCache's byte limit.
        return config.maxSize;
    }

    @Override
    protected final ImageItem get(Context context, String key) {
        return ImageCaches.get2(context).diskLru.get(key);
    }

    @Override
    protected final void clear(Context context) {
        ImageCaches.get2(context).diskLru.evictAll();
    }

    @Override
    protected final void put(Context context, String key, ImageItem value) {
        ImageCaches caches = ImageCaches.get2(context);
        // A recycled bitmap is never stored, so a later get cannot return one.
        if (!value.bitmap.isRecycled()) {
            caches.diskLru.put(key, value);
        }
    }

    @Override
    protected final String directory(Context context) {
        return CacheDirs.getFileCacheDir(context);
    }

    @Override
    protected final void remove(Context context, String key) {
        ImageCaches.get2(context).diskLru.remove(key);
    }

    @Override
    protected final String path(Context context, String key) {
        // The key becomes the file name; for example, key abc gives <fileCacheDir>/abc.
        return CacheDirs.getFileCacheDir(context) + File.separator + key;
    }

    public static final class Instance {
        private static final FileCache instance = new FileCache();

        public static FileCache getInstance() {
            return instance;
        }
    }
}
