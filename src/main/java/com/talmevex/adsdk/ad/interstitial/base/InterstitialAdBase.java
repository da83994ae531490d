/*
 * Shared ad object behind interstitial screens. load runs the base load and then the subclass's
 * loadContent. show rejects expired or repeated showings, logs a missing cached resource, and
 * launches the subclass's activity class through AdRegistry. The activity calls onAdLoaded once
 * content is bound, and reports failures back through reportError as code 801.
 */
package com.talmevex.adsdk.ad.interstitial.base;

import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;

import com.talmevex.adsdk.ad.BaseAd2;
import com.talmevex.adsdk.api.base.AdError;
import com.talmevex.adsdk.api.base.AdStatusChecks;
import com.talmevex.adsdk.api.interstitial.InstlAd;
import com.talmevex.adsdk.base.common.lifecycle.ActivityTracker;
import com.talmevex.adsdk.base.common.utils.FileUtils;
import com.talmevex.adsdk.engine.activityimpl.AdActivityImpl;
import com.talmevex.adsdk.engine.load.AdLoadListener2;
import com.talmevex.adsdk.engine.load.LoadParams;
import com.talmevex.adsdk.inner.campaign.Campaign2;
import com.talmevex.adsdk.inner.landing.AdRegistry;
import com.talmevex.adsdk.inner.metric.AdEventLogger;

import java.io.File;

public abstract class InterstitialAdBase<U extends Campaign2> extends BaseAd2<InstlAd, U>
        implements InstlAd {

    public interface InterstitialEventListener {
        void onError(String reason);
        void onDismiss();
    }

    /**
     * Elapsed realtime at which the show was reported.
     */
    private long loadedAt;
    /**
     * Set by the activity after content binding and cleared in release.
     */
    public InterstitialEventListener callback;
    /**
     * Written by the activity when a close tap misses.
     */
    public Rect closeRegion;

    public InterstitialAdBase(LoadParams loadParam) {
        super(loadParam);
    }

    public void onShowResult(int type) {
        notifyClosed();
    }

    @Override
    public final void load(AdLoadListener2.LoadCallback<InstlAd> loadCallback) {
        // The base load runs first, so subclass content loading sees the base load already done.
        super.load(loadCallback);
        loadContent(loadCallback);
    }

    public final void reportError(String reason) {
        notifyShowFailed(801, reason);
    }

    protected abstract void loadContent(AdLoadListener2.LoadCallback<InstlAd> loadCallback);

    @Override
    public void release() {
        super.release();
        callback = null;
    }

    @Override
    public void show() {
        int showCode;
        // Checks run in order, and the first match picks the code: expired 800, already shown 802,
        // currently showing 803. The code's message comes from AdError.getMessage.
        if (hasExpired()) {
            showCode = 800;
        } else if (shown) {
            showCode = 802;
        } else if (isShowing()) {
            showCode = 803;
        } else {
            try {
                U ads = getCampaign();
                // The cached-file check applies only to ADX type 4 or completed types that are
                // supported. A file missing under both its plain and encoded names only logs error
                // 732, and showing continues; any exception here is ignored.
                if (ads != null &&
                        (ads.getAdxType() == 4
                                || AdStatusChecks.isCompletedStatus(ads.getAdxType()))) {
                    if (ads.isAdxSupported()) {
                        // The cached resource may exist under its plain or its encoded name
                        File file = new File(ads.getCachePath(loadState.context));
                        if (!file.exists()) {
                            File encrypt = new File(file.getParentFile(),
                                    FileUtils.toEncodedName(file.getName()));
                            if (!encrypt.exists()) {
                                AdEventLogger.reportAdError(ads,
                                        new AdError(732,
                                                "resource clear."), true);
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            // Launches from the resumed activity when there is one, else from the load context; if
            // the launch returns false, the show fails with 801.
            Context resumedActivity = ActivityTracker.getResumedActivity();
            if (AdRegistry.launch(
                    resumedActivity == null ? this.loadState.context : resumedActivity,
                    getActivityClass(), this)) {
                return;
            }
            notifyShowFailed(801, "This ad is unable to open");
            return;
        }
        notifyShowFailed(showCode, AdError.getMessage(showCode));
    }

    protected abstract Class<? extends AdActivityImpl<?>> getActivityClass();

    public final void onAdLoaded() {
        // Marks the ad showing before notifying, then records the time and logs the show.
        markShowing();
        notifyShow();
        loadedAt = SystemClock.elapsedRealtime();
        AdEventLogger.reportShow(loadState.campaign);
    }
}
