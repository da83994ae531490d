/*
 * Forwards an image load for a source string to the shared FileCache singleton.
 */
package com.talmevex.adsdk.base.cache;

import android.content.Context;

import java.util.concurrent.Executor;

public final class CacheLoader {
    public static void load(Context context, Executor executor, String src, ImageCallback callback) {
        FileCache.Instance.getInstance().loadImage(context, executor, src, callback);
    }
}
