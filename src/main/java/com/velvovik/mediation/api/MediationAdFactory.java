package com.velvovik.mediation.api;

import com.velvovik.internal.services.AppServices;
import com.velvovik.mediation.ContextService;

/** What the adapters ask of the mediation: requests, extras, tracking calls and the SDK's state. */
public final class MediationAdFactory {
    /** True while the SDK writes its debug logs (read as a field or through isDevLogsEnabled()). */
    public static volatile boolean isDevLogsEnabled;

    private MediationAdFactory() {
    }

    public static boolean isDevLogsEnabled() {
        return isDevLogsEnabled;
    }

    public static ContextService getContextService() {
        return AppServices.getContextService();
    }
}
