/*
 * Replaces the ad view's content with a single AdImageView that is given the text through setText,
 * and forwards image events to the optional callback.
 */
package com.talmevex.adsdk.inner.element;

import com.talmevex.adsdk.api.adview.AdViewBase;
import com.talmevex.adsdk.base.cache.ImageCallback;
import com.talmevex.adsdk.base.view.AdImageView;

public final class TextAdBinder extends AdElementHolder {

    public TextAdBinder(AdViewBase<?> adView) {
        super(adView);
    }

    public final void bindText(String text, ImageCallback imageCallback) {
        // Clearing first keeps repeated binds from stacking text views.
        adView.removeAllViews();

        AdImageView adImageView = new AdImageView(adView.getContext());
        adImageView.init();
        if (imageCallback != null) {
            adImageView.setCallback(imageCallback);
        }

        bindView(adImageView);

        adImageView.setText(text);
    }
}
