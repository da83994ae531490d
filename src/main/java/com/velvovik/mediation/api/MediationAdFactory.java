package com.velvovik.mediation.api;

import com.velvovik.internal.services.AppServices;
import com.velvovik.mediation.ContextService;
import com.velvovik.mediation.core.MediationAdBid;
import com.velvovik.mediation.core.MediationAdContentRequest;
import com.velvovik.mediation.core.MediationAdUnitRequest;
import com.velvovik.mediation.core.MediationMutableAdUnitRequest;
import com.velvovik.mediation.core.MediationParameters;
import com.velvovik.sdk.AdFormat;

/** What the adapters ask of the mediation: requests, extras, tracking calls and the SDK's state. */
public final class MediationAdFactory {
    /** True while the SDK writes its debug logs (read as a field or through isDevLogsEnabled()). */
    public static volatile boolean isDevLogsEnabled;

    /**
     * No instances; every member is static.
     */
    private MediationAdFactory() {
    }

    public static boolean isDevLogsEnabled() {
        return isDevLogsEnabled;
    }

    /** The application and the Activity on screen (read as a field or through getContextService()). */
    public static final ContextService contextService = AppServices.getContextService();

    public static ContextService getContextService() {
        // Asks AppServices on each call, while the contextService field keeps the value read when
        // this class was initialised.
        return AppServices.getContextService();
    }

    /** Calls a tracking URL (impression, click, win notice), retrying while it fails. */
    public static void fireTrackingURL(String url, MediationTrackingURLCallback callback) {
        // The callback is handed to the request and is not called during this method.
        com.velvovik.sdk.base.CASHandler.postIO(new com.velvovik.internal.http.TrackingRequest(url, callback));
    }

    /** The version of a network's adapter, "" when its adapter is absent. */
    public static String getAdapterVersion(int network) {
        return com.velvovik.internal.mediation.MediationFactory.INSTANCE.getOrCreate(network).getAdapter(true).getAdapterVersion();
    }

    /** The version of a network's SDK, "" when its adapter is absent. */
    public static String getSdkVersion(int network) {
        return com.velvovik.internal.mediation.MediationFactory.INSTANCE.getOrCreate(network).getAdapter(true).getSDKVersion();
    }

    /**
     * The init request of a network's adapter when its init must start now (the caller starts it);
     * null when the callback was answered at once or an init is already running.
     */
    public static com.velvovik.mediation.core.MediationMutableInitAdRequest buildInitRequestIfAllowed(
            int network, MediationInitAdCallback callback) {
        com.velvovik.mediation.core.MediationAdapterBase adapter =
                com.velvovik.internal.mediation.MediationFactory.INSTANCE.getOrCreate(network).getAdapter(true);
        // Read once into a local, so the null check and the call see the same value.
        String casId = com.velvovik.internal.main.MainAdManager.activeCasId;
        // With no active id, requestInit gets "" rather than null.
        return adapter.getConfig().requestInit(casId == null ? "" : casId, callback);
    }

    /** What the mediation core builds for the adapters; the core sets it when it starts. */
    public interface Builder {
        MediationMutableAdUnitRequest buildRequest(AdFormat format);

        MediationAdContentRequest buildRequest(MediationAdBid bid, MediationAdLoadCallback callback,
                                               MediationAdUnitRequest request);

        MediationParameters buildExtras(int sourceId, String label, String tag);
    }

    /**
     * Null until the mediation core starts. The build methods below throw until then.
     */
    public static volatile Builder builder;

    private static Builder builder() {
        // Read into a local once, because the volatile field could change between the check and
        // the return.
        Builder value = builder;
        // An adapter that calls before start gets this message instead of a NullPointerException.
        if (value == null) throw new IllegalStateException("The mediation is not started");
        return value;
    }

    /** A request that loads an ad of the format through the mediation itself. */
    public static MediationMutableAdUnitRequest buildRequest(AdFormat format) {
        return builder().buildRequest(format);
    }

    /** The request that loads the content of a won bid, answering the callback. */
    public static MediationAdContentRequest buildRequest(MediationAdBid bid, MediationAdLoadCallback callback,
                                                         MediationAdUnitRequest request) {
        return builder().buildRequest(bid, callback, request);
    }

    /** The extras of an ad that another mediation (tag) loaded from a source, under a unit label. */
    public static MediationParameters buildExtras(int sourceId, String label, String tag) {
        return builder().buildExtras(sourceId, label, tag);
    }
}
