/*
 * A frame for a native ad's media that holds an image scale type, CENTER_INSIDE by default, and
 * applies it to ImageView children.
 */
package com.velvovik.sdk.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/** The frame a native ad's media content (image or video view) is placed in. */
public class CASMediaView extends FrameLayout {
    private ImageView.ScaleType imageScaleType = ImageView.ScaleType.CENTER_INSIDE;

    public CASMediaView(Context context) {
        super(context);
    }

    public CASMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageView.ScaleType getImageScaleType() {
        return imageScaleType;
    }

    public void setImageScaleType(ImageView.ScaleType scaleType) {
        imageScaleType = scaleType;
        // Only direct children present at this call are updated; an ImageView added later keeps
        // its own scale type until the setter runs again.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof ImageView) ((ImageView) getChildAt(i)).setScaleType(scaleType);
        }
    }
}
