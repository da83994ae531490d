/*
 * Each dispatch reports a request event, sends a CampaignRequest and returns a RequestState that
 * the caller can later mark cancelled. Both callbacks check that flag before they touch the
 * listener. On success the stage moves to 2, a fill event is reported, and LoadParams built from
 * the campaign go to the listener. On failure the listener gets the stage the load had reached.
 */
package com.talmevex.adsdk.engine;

import android.content.Context;

import com.talmevex.adsdk.api.base.AdRequest2;
import com.talmevex.adsdk.engine.load.LoadListener2;
import com.talmevex.adsdk.engine.load.LoadParams;
import com.talmevex.adsdk.engine.request.RequestCallback;
import com.talmevex.adsdk.inner.SdkContext;
import com.talmevex.adsdk.inner.campaign.Campaign2;
import com.talmevex.adsdk.inner.campaign.CampaignRequest;
import com.talmevex.adsdk.inner.config.GlobalConfig;
import com.talmevex.adsdk.inner.event.EventParams;
import com.talmevex.adsdk.inner.event.EventReporter;

/**
 * Sends the campaign request of each load and hands the campaign, or the failure, to the load's
 * listener unless the load was cancelled (timed out) meanwhile.
 */
public final class RequestDispatcher {
    /** Stage 1 requesting the campaign, 2 campaign received, 3 the ad loading itself. */
    public static final class RequestState<R> {
        public final R request;
        /**
         * These fields are volatile because the caller can set cancelled on one thread while the
         * request callbacks read the state on another.
         */
        public volatile boolean cancelled;
        public volatile int stage = 1;
        public volatile int resolvedStage;

        RequestState(R request) {
            this.request = request;
        }
    }

    private final SdkContext sdkContext;

    public RequestDispatcher(SdkContext sdkContext) {
        this.sdkContext = sdkContext;
    }

    public RequestState<AdRequest2> dispatch(AdRequest2 request, final LoadListener2 listener) {
        final RequestState<AdRequest2> state = new RequestState<>(request);
        final Context context = sdkContext.context;
        EventReporter.getInstance().report("request", EventParams.buildParams("request", request));
        new CampaignRequest(GlobalConfig.getInstance(), sdkContext, request, new RequestCallback<AdRequest2, Campaign2>() {
            @Override
            public void onSuccess(String key, AdRequest2 query, Campaign2 campaign) {
                // A load cancelled before its campaign arrives gets no callback, and no fill event
                // is reported.
                if (state.cancelled) {
                    return;
                }
                // The stage is recorded before the listener is called, so the state already shows
                // the campaign arrived while onLoaded runs.
                state.stage = 2;
                EventReporter.getInstance().report("fill", EventParams.buildParams("fill", query, campaign));
                LoadParams params = new LoadParams(campaign, query, context, context, (byte) 0);
                params.config = sdkContext;
                listener.onLoaded(2, query, params);
            }

            @Override
            public void onFailure(String key, int errorCode, String message, AdRequest2 query) {
                if (!state.cancelled) {
                    // The stage shows how far the load got; when the campaign request itself
                    // fails, it is still 1.
                    listener.onFailed(state.stage, errorCode, message, query);
                }
            }
        }).send();
        // The caller keeps this state so it can cancel the load while the request is still
        // pending.
        return state;
    }
}
