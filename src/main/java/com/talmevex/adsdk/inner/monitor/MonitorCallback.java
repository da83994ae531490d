package com.talmevex.adsdk.inner.monitor;

import com.talmevex.adsdk.base.common.PointPair;
import com.talmevex.adsdk.inner.landing.LandingPage;

/**
 * Events of an end card's web content: it finished, or it was clicked.
 */
public interface MonitorCallback {
    void onFinish();

    /**
     * point holds the tap's start and end; page tells how the landing was opened.
     */
    void onClick(PointPair point, LandingPage page);
}
