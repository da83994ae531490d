// Stand-in for the Mintegral SDK's component runtime base: keeps the developer settings and the API calls made, in order.
package com.mbridge.msdk.out.strategy.component;

import android.os.Handler;
import android.os.Looper;

import com.mbridge.msdk.config.manager.callback.AdCallbackListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseComponentStrategy {
    protected int adType;
    protected String placementId;
    protected String unitId;
    protected final Map<String, Object> developerSettingMap = new HashMap<>();
    protected AdCallbackListener mComponentCallbackListener;
    private final List<String> apiCalls = new ArrayList<>();

    protected BaseComponentStrategy(String placementId, String unitId, int adType) {
        this.placementId = placementId;
        this.unitId = unitId;
        this.adType = adType;
    }

    protected void executeSyncApiCall(String componentId, String apiName, Map<String, Object> params) {
        synchronized (apiCalls) {
            apiCalls.add(apiName);
        }
    }

    protected void executeAsyncApiCall(String componentId, String apiName, Map<String, Object> params) {
        new Handler(Looper.getMainLooper()).post(() -> executeSyncApiCall(componentId, apiName, params));
    }

    /** The API names called so far, oldest first. */
    public List<String> getApiCalls() {
        synchronized (apiCalls) {
            return new ArrayList<>(apiCalls);
        }
    }

    /** The runtime's side: hands a callback (action code and content) to the component's listener. */
    public void fireCallback(Map<String, Object> result) {
        AdCallbackListener listener = mComponentCallbackListener;
        if (listener != null) {
            listener.onAdCallback(result);
        }
    }

    protected boolean isCallbackAction(String action, String code) {
        return code != null && code.equals(action);
    }

    /** Runs a listener callback on the main thread. */
    protected void threadConsistentCallback(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
