// Stand-in for Google Mobile Ads: a native ad's media.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

public interface MediaContent {
    float getAspectRatio();
    boolean hasVideoContent();
    Drawable getMainImage();
}
