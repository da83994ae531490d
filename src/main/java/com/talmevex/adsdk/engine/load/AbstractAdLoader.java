/*
 * Drives one ad load from request to caller callback. loadAd wraps the request in a LoadTask,
 * records a start time per placement id, hands it to Talmevex.startRequest and arms a timeout from
 * GlobalConfig. On dispatcher success, startLoad asks the subclass's createAd2 for an ad object
 * and, if it implements AdLoadListener2, loads it; results end in onAdLoaded, finishLoad or
 * failLoad. The task's finished and timedOut flags keep a late ad or a late non-713 error from
 * reaching the caller after the timeout has reported 713. Everything reaches the caller through
 * MainThreadCallback.
 */
package com.talmevex.adsdk.engine.load;

import android.os.SystemClock;
import android.text.TextUtils;

import com.talmevex.adsdk.Talmevex;
import com.talmevex.adsdk.ad.BaseAd2;
import com.talmevex.adsdk.api.base.Ad;
import com.talmevex.adsdk.api.base.AdError;
import com.talmevex.adsdk.api.base.AdLoadCallback;
import com.talmevex.adsdk.api.base.AdLoader;
import com.talmevex.adsdk.api.base.AdRequest2;
import com.talmevex.adsdk.base.common.h.TaskExecutor;
import com.talmevex.adsdk.engine.RequestDispatcher;
import com.talmevex.adsdk.inner.config.GlobalConfig;
import com.talmevex.adsdk.inner.metric.AdEventLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractAdLoader<U extends Ad, T extends AdRequest2> implements AdLoader<T>, AdLoadListener2.LoadCallback<U> {
    /**
     * Static and concurrent, so it is shared by every loader; keyed by placement id, with
     * elapsedRealtime values removed on success, ad failure or request failure.
     */
    static final Map<String, Long> loadStartTimes = new ConcurrentHashMap<>();
    /**
     * Never null: the constructor always wraps, even when no caller callback is given.
     */
    private final MainThreadCallback<U> callback;
    private final String source;

    public abstract class LoadTask implements LoadListener2 {
        final long startTime;
        // Fails the load with error 713 when the request has not finished in time.
        final Runnable timeoutTask = new Runnable() {
            @Override
            public final void run() {
                // Acts only if the request was dispatched (state set) and no completion path has
                // set finished.
                if (LoadTask.this.state != null && !LoadTask.this.finished) {
                    LoadTask.this.timedOut = true;
                    RequestDispatcher.RequestState<AdRequest2> requestState = LoadTask.this.state;
                    requestState.cancelled = true;
                    // Keeps an already set non-zero resolved stage; otherwise records the stage
                    // reached when time ran out, such as 3 during the ad's own load.
                    if (requestState.resolvedStage == 0) {
                        requestState.resolvedStage = requestState.stage;
                    }
                    AdRequest2 failRequest = LoadTask.this.state.request;
                    // Because the code is 713, failLoad still reports it even though timedOut is
                    // now true.
                    AbstractAdLoader.this.failLoad(LoadTask.this, 713, AdError.getMessage(713), failRequest);
                }
            }
        };
        private final AbstractAdLoader loader;
        private boolean timeoutCancelled = false;
        boolean timedOut = false;
        boolean delivered = false;
        boolean finished = false;
        String unitId;
        RequestDispatcher.RequestState<AdRequest2> state;
        AdRequest2 request;

        protected LoadTask(AbstractAdLoader loader, AdRequest2 request, String unitId) {
            this.unitId = unitId;
            this.loader = loader;
            this.request = request;
            this.startTime = SystemClock.elapsedRealtime();
        }

        /**
         * Prefers the dispatcher's request placement id and falls back to the unit id given at
         * construction, e.g. when state is null or its placement id is empty.
         */
        public final String resolveUnitId() {
            String placementId;
            RequestDispatcher.RequestState<AdRequest2> requestState = this.state;
            if (requestState == null) {
                placementId = null;
            } else {
                placementId = requestState.request.placementId;
            }
            return TextUtils.isEmpty(placementId) ? this.unitId : placementId;
        }

        /**
         * Removes the pending timeout runnable; repeated calls just cancel again, the flag staying
         * true.
         */
        public final void cancelTimeout() {
            TaskExecutor.cancel(this.timeoutTask);
            if (!this.timeoutCancelled) {
                this.timeoutCancelled = true;
            }
        }
    }

    public void loadAd(T request) {
        final T request2 = request;
        // Priority is reset to 0 and the loader's source stamped on the load record before
        // dispatch.
        request2.priority = 0;
        request2.loadRecord.source = this.source;
        final String placementId = request2.placementId;
        final LoadTask task = new LoadTask(this, request2, placementId) {
            @Override
            public final void onLoaded(int stage, AdRequest2 request, LoadParams params) {
                request.recordStartTime();
                // The dispatcher succeeded after the timeout fired, so 713 is reported again
                // instead of building an ad.
                if (this.timedOut) {
                    AbstractAdLoader<U, T> abstractAdLoader = AbstractAdLoader.this;
                    RequestDispatcher.RequestState<AdRequest2> requestState = this.state;
                    abstractAdLoader.failLoad(this, 713, AdError.getMessage(713), requestState == null ? null : requestState.request);
                    return;
                }
                AdEventLogger.reportRequestSuccess(request, params.placement);
                AbstractAdLoader.this.startLoad(this, stage, request, params);
            }

            @Override
            public final void onFailed(int stage, final int errorCode, final String message, final AdRequest2 request) {
                final LoadTask failedTask = this;
                // The failure is handled on executor queue 3, the same queue used for the timeout
                // and the load-success step.
                TaskExecutor.post(3, new Runnable() {
                    @Override
                    public final void run() {
                        AbstractAdLoader.this.failLoad(failedTask, errorCode, message, request);
                    }
                });
            }
        };
        // Only non-empty placement ids are tracked; the same check guards each removal.
        if (!TextUtils.isEmpty(placementId)) {
            loadStartTimes.put(placementId, SystemClock.elapsedRealtime());
        }
        RequestDispatcher.RequestState<AdRequest2> requestState = Talmevex.startRequest(request2, task);
        // When startRequest returns null, no timeout is armed and the task's state stays null.
        if (requestState != null) {
            task.state = requestState;
            GlobalConfig.getInstance();
            long timeout = GlobalConfig.getAdTimeout();
            // A configured timeout of 0 or less turns the timeout off.
            if (timeout > 0L) {
                TaskExecutor.postDelayed(3, task.timeoutTask, timeout);
            }
        }
    }

    public AbstractAdLoader(AdLoadCallback<U> adLoadCallback, String source) {
        // With no caller callback the wrapper has no delegate, so results are dropped.
        if (adLoadCallback == null) {
            this.callback = new MainThreadCallback<>();
        } else {
            this.callback = new MainThreadCallback<>(adLoadCallback);
        }
        this.source = source;
    }

    public final void startLoad(final LoadTask loadTask, final int stage, final AdRequest2 request, final LoadParams loadParams) {
        // The default createAd2 returns null, so a subclass that does not override it always fails
        // with 709.
        U createAd2 = createAd2(loadParams);
        if (createAd2 == null) {
            finishLoad(request.placementId, loadTask, null, 709, AdError.getMessage(709));
        } else if (createAd2 instanceof AdLoadListener2) {
            // Stage 3 marks the ad's own load; a timeout firing now copies it into resolvedStage.
            if (loadTask.state != null) {
                loadTask.state.stage = 3;
            }
            ((AdLoadListener2) createAd2).load(new AdLoadListener2.LoadCallback<U>() {
                @Override
                public final void onAdLoaded(final U loaded) {
                    final AbstractAdLoader<U, T> abstractAdLoader = AbstractAdLoader.this;
                    final String placementId = request.placementId;
                    TaskExecutor.post(3, new Runnable() {
                        @Override
                        public final void run() {
                            if (!TextUtils.isEmpty(placementId)) {
                                AbstractAdLoader.loadStartTimes.remove(placementId);
                            }
                            // finished is set before the timeout is cancelled, so a timeout run
                            // after this point does nothing.
                            loadTask.finished = true;
                            // The loaded ad is not handed on once the timeout has already reported 713.
                            AbstractAdLoader.reset();
                            loadTask.cancelTimeout();
                            if (!loadTask.timedOut) {
                                abstractAdLoader.onAdLoaded(loaded);
                            }
                        }
                    });
                }

                @Override
                public final void onAdFailed(U loaded, int errorCode, String errorMessage) {
                    AbstractAdLoader.this.finishLoad(request.placementId, loadTask, loaded, errorCode, errorMessage);
                }
            });
        } else {
            // An ad object that cannot load itself is reported as 707 with the object attached.
            finishLoad(request.placementId, loadTask, createAd2, 707, "Unknown ad.");
        }
    }

    /**
     * Ends an ad-level failure: clears tracking and the timeout, then reports the error only if
     * neither the timeout nor an earlier delivery has already answered the caller.
     */
    private void finishLoad(String placementId, LoadTask loadTask, U ad, int errorCode, String errorMessage) {
        if (!TextUtils.isEmpty(placementId)) {
            loadStartTimes.remove(placementId);
        }
        loadTask.cancelTimeout();
        loadTask.finished = true;
        loadTask.resolveUnitId();
        if (!loadTask.timedOut && !loadTask.delivered) {
            onAdFailed(ad, errorCode, errorMessage);
        }
    }

    @Override
    public final void onAdLoaded(final U ad) {
        // loadTracked makes the end-time stamp and the fill report happen once per ad object, even
        // if this is called again with the same ad.
        if (ad instanceof BaseAd2) {
            BaseAd2 baseAd2 = (BaseAd2) ad;
            if (!baseAd2.loadTracked) {
                baseAd2.loadTracked = true;
                baseAd2.loadContext.request.loadRecord.markEnd();
                ((Boolean) baseAd2.getProperty("is_cache", Boolean.FALSE)).booleanValue();
                AdEventLogger.reportFilledSuccess(baseAd2);
            }
        }
        if (ad instanceof BaseAd2) {
            ((BaseAd2) ad).onLoaded();
        }
        this.callback.onAdLoaded(ad);
    }

    protected U createAd2(LoadParams loadParams) {
        return null;
    }

    @Override
    public final void onAdFailed(U ad, int errorCode, String errorMessage) {
        if (ad instanceof BaseAd2) {
            ((BaseAd2) ad).recordError(errorCode, errorMessage);
        }
        this.callback.onError(new AdError(errorCode, errorMessage));
    }

    /**
     * Ends a request-level failure or timeout; the placement id comes from the request when it has
     * one, else from the task.
     */
    public final void failLoad(LoadTask loadTask, int error, String errorMessage, AdRequest2 adRequest2) {
        if (adRequest2 != null) {
            adRequest2.recordStartTime();
        }
        String placementId = adRequest2 != null ? adRequest2.placementId : null;
        if (TextUtils.isEmpty(placementId)) {
            placementId = loadTask.unitId;
        }
        if (!TextUtils.isEmpty(placementId)) {
            loadStartTimes.remove(placementId);
        }
        AdEventLogger.reportRequestFailure(error, errorMessage, adRequest2);
        loadTask.cancelTimeout();
        loadTask.finished = true;
        loadTask.resolveUnitId();
        // After a timeout only further 713 errors pass; e.g. timedOut true with error 709 is
        // dropped.
        if (error == 713 || !loadTask.timedOut) {
            MainThreadCallback<U> mainThreadCallback = this.callback;
            // Every no-fill code reaches the caller with the fixed message "No ad fill".
            if (AdError.isNoAdFillError(error)) {
                errorMessage = "No ad fill";
            }
            mainThreadCallback.onError(new AdError(error, errorMessage));
        }
    }

    /**
     * Empty; startLoad calls it on each successful load before the timeout check.
     */
    static void reset() {
    }
}
