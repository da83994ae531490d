package com.talmevex.adsdk.base.view;

import android.content.Context;
import android.widget.ImageView;

/**
 * The image view of an ad element (the ad-info icon).
 */
public class AdImageView extends ImageView {
    public AdImageView(Context context) {
        super(context);
    }

    public void init() {
        setScaleType(ScaleType.FIT_CENTER);
        setClickable(true);
    }
}
