package com.talmevex.adsdk.ad.banner;

import com.talmevex.adsdk.base.common.PointPair;
import com.talmevex.adsdk.inner.landing.LandingPage;

/**
 * Events of a web creative: the creative closed itself, or it was clicked.
 */
public interface BannerAdListener {
    void onClose();

    /**
     * The tap point and the landing page the click should open.
     */
    void onClick(PointPair point, LandingPage landingPage);
}
