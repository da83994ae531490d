/*
 * Carries what an ad object needs when AbstractAdLoader.createAd2 builds it: the matched
 * Campaign2, the request and two contexts. Every field but config is final and set once; both
 * constructors leave config null for later assignment.
 */
package com.talmevex.adsdk.engine.load;

import android.content.Context;

import com.talmevex.adsdk.api.base.AdRequest2;
import com.talmevex.adsdk.inner.SdkContext;
import com.talmevex.adsdk.inner.campaign.Campaign2;

public final class LoadParams {
    public final Context appContext;
    public SdkContext config;
    public final Context context;
    public final Campaign2 placement;
    public final AdRequest2 request;

    public static final class Builder {
        public final Context appContext;
        /**
         * Unlike the final fields, config is not set by the Builder constructor and stays null
         * until assigned.
         */
        public SdkContext config;
        public final Context context;
        public final Campaign2 placement;
        public final AdRequest2 request;

        public Builder(Campaign2 placement, AdRequest2 request, Context context, Context appContext) {
            this.placement = placement;
            this.request = request;
            this.context = context;
            this.appContext = appContext;
        }
    }

    private LoadParams(Campaign2 placement, AdRequest2 request, Context context, Context appContext) {
        this.placement = placement;
        this.request = request;
        this.context = context;
        this.appContext = appContext;
    }

    /**
     * The byte argument is ignored; this overload only makes the private constructor reachable
     * from outside.
     */
    public LoadParams(Campaign2 placement, AdRequest2 request, Context context, Context appContext, byte marker) {
        this(placement, request, context, appContext);
    }
}
