/*
 * Hosts an ad-options element and hands all of its work to an AdOptionsBinder that getViewImpl
 * creates on first use and then reuses. bindAdData passes a campaign to that binder. setAdIconTone
 * writes the tone into the binder's mode field and then looks up the options child by tag.
 */
package com.talmevex.adsdk.api.adview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.talmevex.adsdk.base.view.AdImageView;
import com.talmevex.adsdk.inner.campaign.Campaign2;
import com.talmevex.adsdk.inner.element.AdOptionsBinder;

public class AdChoiceView extends AdViewBase<AdOptionsBinder> {

    public static final int AD_ICON_TONE_AUTO = 0;
    public static final int AD_ICON_TONE_LIGHT = 1;
    public static final int AD_ICON_TONE_DARK = 2;

    public AdChoiceView(Context context) { super(context); }
    public AdChoiceView(Context context, AttributeSet attrs) { super(context, attrs); }
    public AdChoiceView(Context context, AttributeSet attrs, int defStyleAttr) { super(context,
            attrs, defStyleAttr); }

    @Override
    protected final AdOptionsBinder createViewImpl() {
        return new AdOptionsBinder(this);
    }

    public final void bindAdData(Campaign2 ad) {
        getViewImpl().bind(ad);
    }
    public void setAdIconTone(int i) {
        AdOptionsBinder binder = getViewImpl();
        binder.mode = i;
        View optionsView = binder.adView.findViewWithTag("ad_options_real_view");
        // The color filter is reapplied only when the tagged child is already an AdImageView;
        // otherwise the new mode is only stored.
        if (optionsView instanceof AdImageView) binder.applyColorFilter((AdImageView) optionsView);
    }
}
