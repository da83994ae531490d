/*
 * Banner ad contract: its width, its height and the View to show.
 */
package com.talmevex.adsdk.api.banner;

import android.view.View;

import com.talmevex.adsdk.api.base.Ad;

public interface BannerAd extends Ad {
    int getWidth();
    int getHeight();
    View adView();
}
