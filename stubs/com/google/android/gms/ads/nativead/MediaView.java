// Stand-in for Google Mobile Ads: shows a native ad's main image.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class MediaView extends FrameLayout {
    private final ImageView image;

    public MediaView(Context context) {
        super(context);
        image = new ImageView(context);
        addView(image);
    }

    /**
     * Only the main image is shown; the real MediaView also plays video content.
     */
    public void setMediaContent(MediaContent content) { image.setImageDrawable(content.getMainImage()); }

    public void setImageScaleType(ImageView.ScaleType scaleType) { image.setScaleType(scaleType); }
}
