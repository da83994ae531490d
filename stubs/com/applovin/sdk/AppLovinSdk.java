// Stand-in for the AppLovin SDK: one instance per process (it follows the latest Application); initialize answers on the
// main thread.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.applovin.impl.a4;
import com.applovin.impl.sdk.l;
import com.applovin.mediation.MaxMediatedNetworkInfo;
import java.util.ArrayList;
import java.util.List;

public final class AppLovinSdk {
    public static final String VERSION = "13.6.4";
    private static AppLovinSdk instance;

    private Context context;
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private final l core = new l(this);
    private volatile boolean initialized;
    private AppLovinSdkInitializationConfiguration configuration;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration config);
    }

    private AppLovinSdk(Context context) {
        this.context = context;
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        Context app = context.getApplicationContext() == null ? context : context.getApplicationContext();
        if (instance == null) {
            a4.scan();
            instance = new AppLovinSdk(app);
        }
        instance.context = app;
        return instance;
    }

    /** The instance made last (ad views are made without a context). */
    public static synchronized AppLovinSdk current() {
        return instance;
    }

    public Context getContext() { return context; }

    public boolean isInitialized() { return initialized; }

    public AppLovinSdkSettings getSettings() { return settings; }

    public AppLovinSdkInitializationConfiguration getConfiguration() { return configuration; }

    public void initialize(AppLovinSdkInitializationConfiguration config, SdkInitializationListener listener) {
        configuration = config;
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            listener.onSdkInitialized(new AppLovinSdkConfiguration(config.getMediationProvider()));
        });
    }

    /**
     * Only logs the number of networks here, whereas the SDK's debugger opens a screen that lists
     * the mediated networks.
     */
    public void showMediationDebugger() {
        Log.i("AppLovinSdk", "Mediation debugger: " + getAvailableMediatedNetworks().size() + " networks");
    }

    /** The networks of the adapter classes the SDK knows (a4.c). */
    public List<MaxMediatedNetworkInfo> getAvailableMediatedNetworks() {
        List<MaxMediatedNetworkInfo> networks = new ArrayList<>();
        for (Object name : a4.list()) networks.add(new MaxMediatedNetworkInfo(String.valueOf(name), a4.isCreated(String.valueOf(name))));
        return networks;
    }

    public l a() { return core; }
}
