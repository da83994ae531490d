/*
 * Builds the paths of the SDK's folders under the app's cache directory and creates each folder on
 * first request; the image and memory folders sit inside the talmevex folder.
 */
package com.talmevex.adsdk.base.file;

import android.content.Context;

import java.io.File;

/**
 * The SDK's directories in the app's cache: creatives, and the file and memory image caches.
 */
public final class CacheDirs {
    private CacheDirs() {
    }

    private static String dir(Context context, String name) {
        File dir = new File(context.getCacheDir(), name);
        // mkdirs also creates missing parents, so asking for an inner folder first creates
        // talmevex too.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public static String getCacheDirPath(Context context) {
        return dir(context, "talmevex");
    }

    public static String getFileCacheDir(Context context) {
        return dir(context, "talmevex" + File.separator + "img");
    }

    public static String getMemoryCacheDir(Context context) {
        return dir(context, "talmevex" + File.separator + "mem");
    }

    /**
     * This only builds the path inside the image folder; the named file may not exist yet.
     */
    public static String getCachedPath(Context context, String name) {
        return getFileCacheDir(context) + File.separator + name;
    }
}
