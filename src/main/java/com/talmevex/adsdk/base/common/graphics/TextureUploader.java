package com.talmevex.adsdk.base.common.graphics;

import android.graphics.Bitmap;
import android.util.SparseArray;

/**
 * Keeps decoded creative bitmaps under an id, so views can show them again without decoding.
 */
public final class TextureUploader {
    private static final SparseArray<Bitmap> TEXTURES = new SparseArray<>();
    private static int nextId;

    private TextureUploader() {
    }

    public static synchronized Integer upload(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        int id = ++nextId;
        TEXTURES.put(id, bitmap);
        return id;
    }

    public static synchronized Bitmap get(int id) {
        return TEXTURES.get(id);
    }

    /** Lets go of the bitmap kept under an id, once the ad that showed it is released. */
    public static synchronized void remove(Integer id) {
        if (id != null) {
            TEXTURES.remove(id);
        }
    }
}
