/*
 * Receives a load's outcome: an error code with two strings, or a bitmap with its entry.
 */
package com.talmevex.adsdk.base.cache;

import android.graphics.Bitmap;

public interface ImageCallback {
    void onError(int code, String byteMsg, String str);

    void onSuccess(Bitmap bm, ImageEntry imageEntry);
}
