package com.talmevex.adsdk.base.view;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.talmevex.adsdk.base.cache.ImageCallback;
import com.talmevex.adsdk.base.cache.ImageLoader;

/**
 * The image view of an ad element: loads its image from a URL (res:, file:, http(s):) through
 * the image cache.
 */
public class AdImageView extends ImageView {
    /** Fill the view (crop) rather than fit the whole image. */
    public boolean fillImage = true;
    private ImageCallback callback;

    public AdImageView(Context context) {
        super(context);
    }

    public void init() {
        setScaleType(ScaleType.FIT_CENTER);
        setClickable(true);
    }

    public void setCallback(ImageCallback callback) {
        this.callback = callback;
    }

    public void loadUrl(String url) {
        // A null or empty URL leaves the current image as it is.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Each call makes a new loader that keeps the callback set at this moment. A later
        // setCallback or release does not reach it.
        ImageLoader loader = new ImageLoader(this);
        loader.callback = callback;
        loader.load(url);
    }

    /** The text of an icon element is the URL of its image. */
    public void setText(String url) {
        loadUrl(url);
    }

    public void release() {
        callback = null;
        setImageDrawable(null);
    }
}
