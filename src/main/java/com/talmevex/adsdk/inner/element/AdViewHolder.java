/*
 * Wraps an AdViewBase of any type in the shared AdElementHolder base.
 */
package com.talmevex.adsdk.inner.element;

import com.talmevex.adsdk.api.adview.AdViewBase;

public final class AdViewHolder extends AdElementHolder {
    public AdViewHolder(AdViewBase<?> view) {
        super(view);
    }
}
