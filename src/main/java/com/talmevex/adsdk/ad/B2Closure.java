/*
 * Runnable that, when run, calls runScheduled on the captured BaseAd2 instance.
 */
package com.talmevex.adsdk.ad;

final class B2Closure implements Runnable {
    final BaseAd2 baseAd;

    B2Closure(BaseAd2 baseAd) {
        this.baseAd = baseAd;
    }

    @Override
    public final void run() {
        baseAd.runScheduled();
    }
}
