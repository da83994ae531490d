/*
 * Retries an ad request for a weakly held AdContentLoader only when the loader still exists,
 * services are not stopped and auto reload is on; it then logs the retry count, sets load mode 1
 * and loads the request's format.
 */
package com.velvovik.internal.content;

import com.velvovik.internal.services.AppServices;
import com.velvovik.internal.threads.TaskRunnable;
import com.velvovik.mediation.DebugUnitKt;

import java.lang.ref.WeakReference;

public final class RetryRequestTask extends TaskRunnable {
    public final WeakReference loaderRef;

    public RetryRequestTask(WeakReference loaderRef) {
        this.loaderRef = loaderRef;
    }

    @Override
    public final void run() {
        this.currentThread = null;
        AdContentLoader loader = (AdContentLoader) loaderRef.get();
        if (loader != null && !AppServices.isStopped(this) && loader.autoReload) {
            DebugUnitKt.debug(loader, "Automatic request retry #" + loader.retryCount, 3);
            loader.loadMode = 1;
            loader.loadAd(loader.request.getFormat());
        }
    }
}
