/*
 * Entry point of the SDK. It holds the settings and targeting options shared by all managers, a
 * public field for a manager, and a factory for manager builders. A builder collects the CAS id,
 * ad types, test mode, consent flow, extras and listener through chained calls, then initialize or
 * build produces the manager.
 */
package com.cleversolutions.ads.android;

import android.app.Activity;
import android.content.Context;
import com.cleversolutions.ads.AdType;
import com.cleversolutions.ads.AdsSettings;
import com.cleversolutions.ads.ConsentFlow;
import com.cleversolutions.ads.InitializationListener;
import com.cleversolutions.ads.MediationManager;
import com.cleversolutions.ads.TargetingOptions;
import com.velvovik.mediation.ContextService;

/** The SDK's entry: the shared settings and targeting, the last built manager and its builder. */
public final class CAS {
    public static final String TEST_ID = "demo";

    /**
     * The fields are final but the objects are mutable, so changes through their setters reach
     * everything that reads them later.
     */
    public static final AdsSettings settings = new AdsSettings();
    public static final TargetingOptions targetingOptions = new TargetingOptions();
    /**
     * A plain static field with no volatile or lock; this class never assigns it.
     */
    public static MediationManager manager;

    private CAS() {
    }

    /** A builder of a manager: its CAS id, ad types, test mode, consent flow and completion listener. */
    public static ManagerBuilder buildManager() {
        // Each call returns a fresh builder, so options set on one builder do not carry over to
        // the next.
        return new com.velvovik.internal.mediation.ManagerBuilderImpl();
    }

    public static String getSDKVersion() {
        return com.velvovik.sdk.android.BuildConfig.VERSION_NAME;
    }

    /** Builds and initialises a manager. */
    public interface ManagerBuilder {
        ManagerBuilder withCasId(String casId);

        ManagerBuilder withManagerId(String managerId);

        ManagerBuilder withConsentFlow(ConsentFlow flow);

        ManagerBuilder withCompletionListener(InitializationListener listener);

        /**
         * withAdTypes takes enum values, while withEnabledAdTypes takes their OR-ed flags:
         * Interstitial with Rewarded is 2 | 4 = 6.
         */
        ManagerBuilder withAdTypes(AdType... adTypes);

        ManagerBuilder withEnabledAdTypes(int typeFlags);

        ManagerBuilder withTestAdMode(boolean value);

        ManagerBuilder withMediationExtras(String key, String value);

        ManagerBuilder withFramework(String name, String version);

        ManagerBuilder withUserID(String userID);

        MediationManager initialize(Activity context);

        MediationManager initialize(Context context);

        MediationManager initialize(ContextService contextService);

        MediationManager build(Context context);
    }
}
