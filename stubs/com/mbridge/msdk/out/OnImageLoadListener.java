// Stand-in for the Mintegral SDK (com.mbridge.msdk.out): image download callbacks.
package com.mbridge.msdk.out;

import android.graphics.drawable.Drawable;

public interface OnImageLoadListener {
    void loadSuccess(Drawable drawable, int type);
    void loadError(String message);
}
