package com.talmevex.adsdk;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.talmevex.adsdk.api.base.AdError;
import com.talmevex.adsdk.api.base.AdRequest2;
import com.talmevex.adsdk.api.base.InitConfig;
import com.talmevex.adsdk.base.common.h.TaskExecutor;
import com.talmevex.adsdk.base.common.lifecycle.ActivityTracker;
import com.talmevex.adsdk.base.common.prefs.PreferenceStore;
import com.talmevex.adsdk.base.config.EventConfig;
import com.talmevex.adsdk.base.config.MetricConfig;
import com.talmevex.adsdk.engine.RequestDispatcher;
import com.talmevex.adsdk.engine.load.LoadListener2;
import com.talmevex.adsdk.inner.SdkContext;
import com.talmevex.adsdk.inner.config.GlobalConfig;
import com.talmevex.adsdk.inner.config.GlobalConfigLoader;
import com.talmevex.adsdk.inner.event.EventReporter;
import com.talmevex.adsdk.inner.event.EventSender;
import com.talmevex.adsdk.inner.metric.AdEventLogger;
import com.talmevex.adsdk.inner.metric.EventDispatcher;
import com.talmevex.adsdk.inner.metric.MetricReporter;

import java.util.UUID;

/**
 * The SDK's entry: initialise it once with the app id, set the privacy flags, then load ads with
 * the loaders in api.*.
 */
public final class Talmevex {
    private static final String VERSION_NAME = "1.4.0";

    public interface InitListener {
        void onInitSuccess();

        void onInitFail(int code, String message);
    }

    /**
     * volatile so isInitialized() and startRequest(), which are not synchronized, see the value
     * initialize() writes.
     */
    private static volatile boolean initialized;
    private static SdkContext sdkContext;
    private static GlobalConfigLoader configLoader;
    private static RequestDispatcher dispatcher;

    private Talmevex() {
    }

    public static String getSDKVersionName() {
        return VERSION_NAME;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Loads the saved app settings (or the built-in ones), turns on metrics and events, reports
     * the outcome on the main thread and refreshes stale settings from the server.
     */
    public static synchronized void initialize(Context context, InitConfig config, final InitListener listener) {
        long start = SystemClock.elapsedRealtime();
        // A null context or config, or an empty app id, fails with code 1 and leaves all state as
        // it was.
        if (context == null || config == null || TextUtils.isEmpty(config.getAppId())) {
            notifyInit(listener, 1, "App id is empty.");
            return;
        }
        // Falls back to the given context when it has no application context.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Setup runs on the first call and again for a different application context; otherwise
        // only the init config is replaced. sdkContext is read only once initialized is true.
        if (!initialized || sdkContext.context != appContext) {
            PreferenceStore.init(appContext);
            GlobalConfig.setContext(appContext);
            GlobalConfig global = GlobalConfig.getInstance();
            global.init();
            if (appContext instanceof Application) {
                ActivityTracker.init((Application) appContext);
            }
            SdkContext sdk = new SdkContext(appContext, config, global);
            sdk.appBundle = appContext.getPackageName();
            // Each setup gets a new session id, so a setup with another context starts a new
            // session.
            sdk.sessionId = UUID.randomUUID().toString();
            sdk.osVersion = Build.VERSION.RELEASE;
            sdk.deviceModel = Build.MODEL;
            sdkContext = sdk;

            EventDispatcher metrics = EventDispatcher.getInstance();
            metrics.filter = MetricConfig.MetricConfigHolder.getInstance();
            metrics.listener = new MetricReporter(appContext, metrics.filter, sdk);
            metrics.enabled.set(true);
            EventReporter events = EventReporter.getInstance();
            events.sender = new EventSender(appContext, EventConfig.SessionConfigHolder.getInstance(), sdk);
            events.enabled.set(true);

            configLoader = new GlobalConfigLoader(global, sdk);
            dispatcher = new RequestDispatcher(sdk);
            // Set last, so a caller that reads true also sees configLoader and dispatcher.
            initialized = true;
        } else {
            sdkContext.initConfig = config;
        }
        // The outcome is the saved settings' status at this call; the refresh below may change it
        // for the next call.
        boolean ready = GlobalConfig.isConfigReady();
        int code = GlobalConfig.getConfigCode();
        String message = GlobalConfig.getConfigString();
        configLoader.fetch(null, 1);
        AdEventLogger.reportInit(SystemClock.elapsedRealtime() - start);
        // Ready settings give code 0 whatever getConfigCode() returns; notifyInit treats only 0 as
        // success.
        notifyInit(listener, ready ? 0 : code, message);
    }

    private static void notifyInit(final InitListener listener, final int code, final String message) {
        if (listener == null) {
            return;
        }
        // A null listener gets nothing; otherwise the outcome is delivered on the main thread.
        TaskExecutor.post(TaskExecutor.TYPE_MAIN, new Runnable() {
            @Override
            public void run() {
                if (code == 0) {
                    listener.onInitSuccess();
                } else {
                    listener.onInitFail(code, message);
                }
            }
        });
    }

    /** true: the user consents to personalised ads under GDPR. */
    public static void setGDPRFlag(Context context, Boolean consent) {
        if (consent != null) {
            // The store is initialised here too, so the flag can be set before initialize(). A
            // null flag leaves the stored consent as it is.
            PreferenceStore.init(context);
            PreferenceStore.setGdprConsent(consent);
        }
    }

    /** true: the user allows the sale of personal data under CCPA. */
    public static void setCCPAFlag(Context context, Boolean allowed) {
        if (allowed != null) {
            PreferenceStore.init(context);
            PreferenceStore.setCcpaConsent(allowed);
        }
    }

    /**
     * Requests a campaign for the load; null when the SDK is not initialised, in which case the
     * listener has been told (703).
     */
    public static RequestDispatcher.RequestState<AdRequest2> startRequest(AdRequest2 request, LoadListener2 listener) {
        if (!initialized) {
            // The listener is called here, on the caller's thread, before null is returned; it
            // must not be null.
            listener.onFailed(0, 703, AdError.getMessage(703), request);
            return null;
        }
        // Every request also asks the loader to refresh the settings.
        configLoader.fetch(null, 2);
        return dispatcher.dispatch(request, listener);
    }
}
