/*
 * Delivers a mediation ad to an AdContentLoader held by weak reference, and does nothing if the
 * loader is gone. It clears the loader's loaded flag. A negative cost per mille is logged as back
 * fill and may schedule an auto reload; any other value resets the retry count. In both cases
 * onAdLoaded is called last.
 */
package com.velvovik.internal.content;

import android.util.Log;

import com.velvovik.internal.threads.TaskRunnable;
import com.velvovik.mediation.DebugUnitKt;
import com.velvovik.mediation.core.MediationAd;

import java.lang.ref.WeakReference;

public final class AdLoadedTask extends TaskRunnable {
    public final WeakReference loaderRef;
    public final MediationAd ad;

    public AdLoadedTask(WeakReference loaderRef,
                        MediationAd ad) {
        this.loaderRef = loaderRef;
        this.ad = ad;
    }

    @Override
    public final void run() {
        currentThread = null;
        AdContentLoader loader = (AdContentLoader) loaderRef.get();
        if (loader != null) {
            MediationAd ad = this.ad;
            loader.loaded = false;
            if (ad.getCostPerMille() < 0.0) {
                if (DebugUnitKt.isDebugLogEnabled(loader, 3)) {
                    DebugUnitKt.debug(loader, ad.getSourceName() + ": Apply back fill ad", 3);
                }
                if (loader.autoReload) {
                    loader.scheduleAutoReload();
                }
            } else {
                loader.retryCount = 0;
            }
            // A failure in onAdLoaded is logged at level 6 instead of propagating, except
            // AssertionError, which is rethrown.
            try {
                loader.onAdLoaded(ad);
            } catch (AssertionError e) {
                throw e;
            } catch (Throwable e) {
                DebugUnitKt.debug(loader, "On Ad Loaded " + Log.getStackTraceString(e), 6);
            }
        }
    }
}
