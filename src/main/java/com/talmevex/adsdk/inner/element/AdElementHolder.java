/*
 * Base for the ad element binders: each one wraps one AdViewBase, adds child views to it and tags
 * it with an integer through AdElementTags.
 */
package com.talmevex.adsdk.inner.element;

import android.view.View;

import com.talmevex.adsdk.api.adview.AdViewBase;
import com.talmevex.adsdk.base.common.utils.AdViewUtils;

public abstract class AdElementHolder {
    public final AdViewBase<?> adView;

    protected AdElementHolder(AdViewBase<?> adView) {
        this.adView = adView;
    }

    protected final void setElementTag(int action) {
        AdElementTags.setElementTag(adView, action);
    }

    protected void bindView(View view) {
        AdViewUtils.addToContainer(view, adView, null, -1);
    }

    /**
     * Subclasses may override this plain inside-the-ad-view test to narrow it.
     */
    public boolean handleTouch(int x, int y) {
        return AdViewUtils.isTouchInside(adView, x, y);
    }
}
