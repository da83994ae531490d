/*
 * Wraps a caller's AdLoadCallback so each result is posted to executor queue 2 instead of running
 * on the calling thread. With no delegate, both callbacks do nothing.
 */
package com.talmevex.adsdk.engine.load;

import com.talmevex.adsdk.api.base.Ad;
import com.talmevex.adsdk.api.base.AdError;
import com.talmevex.adsdk.api.base.AdLoadCallback;
import com.talmevex.adsdk.base.common.h.TaskExecutor;

public final class MainThreadCallback<T extends Ad> implements AdLoadCallback<T> {
    /**
     * Null when the no-argument constructor is used, which is how AbstractAdLoader handles a null
     * caller callback.
     */
    private AdLoadCallback<T> delegate;

    public MainThreadCallback() {
    }

    public MainThreadCallback(AdLoadCallback<T> adLoadCallback) {
        this.delegate = adLoadCallback;
    }

    @Override
    public final void onAdLoaded(final T ad) {
        if (this.delegate != null) {
            TaskExecutor.post(2, new Runnable() {
                @Override
                public final void run() {
                    // Runs later on queue 2, so the delegate sees the ad after onAdLoaded has
                    // returned.
                    MainThreadCallback.this.delegate.onAdLoaded(ad);
                }
            });
        }
    }

    @Override
    public final void onError(final AdError adError) {
        if (this.delegate != null) {
            TaskExecutor.post(2, new Runnable() {
                @Override
                public final void run() {
                    MainThreadCallback.this.delegate.onError(adError);
                }
            });
        }
    }
}
