/*
 * Gives an adapter the app, screen, privacy, targeting and test state it loads with, and onFailure
 * to report an error back.
 */
package com.velvovik.mediation.core;

import android.app.Activity;
import android.app.Application;
import com.cleversolutions.ads.AdError;
import com.velvovik.mediation.ContextService;
import com.velvovik.mediation.DebugUnit;
import com.velvovik.mediation.MediationTargeting;
import com.velvovik.mediation.MediationUserPrivacy;

/** What every request to an adapter carries. */
public interface MediationAdRequest extends MediationParameters, DebugUnit {
    String getCasId();

    long getTimestamp();

    /**
     * This is the Application, not an Activity; use getUiContext or requireUIContext where an
     * Activity is needed.
     */
    Application getContext();

    ContextService getContextService();

    MediationUserPrivacy getPrivacy();

    MediationTargeting getTargeting();

    Activity getUiContext();

    Activity requireUIContext();

    boolean isTestRequest();

    void onFailure(AdError error);
}
