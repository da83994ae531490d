/*
 * Fetches remote settings on demand and applies them to GlobalConfig. fetch starts a request only
 * when the cached config is stale. The pending reference allows one request in flight, and
 * GlobalConfig.isCacheValid throttles attempts by retryCount and lastRequestTime. Replies and
 * failures are handled on TaskExecutor channel 3: each clears pending, applies the result or
 * counts the failure, and reports through AdEventLogger.
 */
package com.talmevex.adsdk.inner.config;

import android.os.SystemClock;

import com.talmevex.adsdk.base.common.h.TaskExecutor;
import com.talmevex.adsdk.base.common.utils.StringUtils;
import com.talmevex.adsdk.base.net.ErrorCodes;
import com.talmevex.adsdk.engine.request.BaseTask;
import com.talmevex.adsdk.inner.SdkContext;
import com.talmevex.adsdk.inner.metric.AdEventLogger;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class GlobalConfigLoader extends BaseTask {
    final GlobalConfig configStore;
    private final SdkContext adConfig;
    private final AtomicReference<GlobalConfigRequest> pending;
    /**
     * Grows by one per failure and returns to 0 on success. Once it exceeds the configured retry
     * count, no further requests start.
     */
    final AtomicInteger retryCount;
    /**
     * elapsedRealtime of the last send. At -1 or 0 the elapsed time is huge, so the interval check
     * passes.
     */
    long lastRequestTime = -1;
    int requestCode;

    public GlobalConfigLoader(GlobalConfig store, SdkContext config) {
        this.adConfig = config;
        this.configStore = store;
        this.pending = new AtomicReference<>();
        this.retryCount = new AtomicInteger(0);
    }

    private void startRequest(int code) {
        if (pending.get() == null && GlobalConfig.isCacheValid(this.retryCount.get(), this.lastRequestTime)) {
            GlobalConfigRequest request = new GlobalConfigRequest(adConfig, GlobalConfig.getNetTimeout(), this);
            // The earlier get is a cheap skip. compareAndSet makes sure only one racing caller
            // installs and sends its request.
            if (pending.compareAndSet(null, request)) {
                this.requestCode = code;
                // Without an app id, pending is cleared and lastRequestTime is kept, so a later
                // fetch can try again.
                if (StringUtils.isEmpty(adConfig.initConfig.getAppId())) {
                    resetPending();
                } else {
                    this.lastRequestTime = SystemClock.elapsedRealtime();
                    request.send();
                }
            }

        }
    }

    @Override
    public final void onStart() {
    }

    @Override
    public final void onFailure(int code, final int errorCode, final String msg, Object extra) {
        TaskExecutor.execute(3, new Runnable() {
            public final void run() {
                boolean loaded = GlobalConfigLoader.this.configStore.hasLoaded();
                resetPending();
                int reportCode = errorCode;
                // Example: -1 is reported as 903, any code ErrorCodes accepts becomes 902, and
                // every other code becomes 0.
                if (reportCode == -1) {
                    reportCode = 903;
                } else if (ErrorCodes.isErrorCode(reportCode)) {
                    reportCode = 902;
                } else {
                    reportCode = 0;
                }

                AdEventLogger.reportAppSetting(0, reportCode, msg, loaded, requestCode, GlobalConfigLoader.this.retryCount.getAndIncrement(), "");
            }
        });
    }

    @Override
    public final void onResponse(final Map<String, Object> map, final String body) {
        TaskExecutor.execute(3, new Runnable() {
            public final void run() {
                boolean loaded = GlobalConfigLoader.this.configStore.hasLoaded();
                boolean statusSaved;

                try {
                    int code = (Integer) map.get("code");
                    String msg = (String) map.get("msg");
                    statusSaved = GlobalConfigLoader.this.configStore.saveStatus(code, msg);
                    // Reset codes are already applied by saveStatus, so the body is skipped.
                    // Otherwise the body must parse and is stored. A missing or non-Integer "code"
                    // throws and is reported as 902 below.
                    if (statusSaved || GlobalConfigLoader.this.configStore.parseConfig(body, true)) {
                        resetPending();
                        AdEventLogger.reportAppSetting(1, (Integer) map.get("code"), (String) map.get("msg"), loaded, requestCode, GlobalConfigLoader.this.retryCount.getAndSet(0), GlobalConfigLoader.this.configStore.getCountry());
                        // Zero clears the interval throttle, so the next stale fetch is not
                        // delayed.
                        lastRequestTime = 0L;
                        return;
                    }

                    throw new Exception("Global config parsing failed");
                } catch (Exception e) {
                    resetPending();
                    AdEventLogger.reportAppSetting(0, 902, "config parse error", loaded, requestCode, GlobalConfigLoader.this.retryCount.getAndIncrement(), "");
                }
            }
        });
    }

    final void resetPending() {
        pending.set(null);
    }

    public final void fetch(ResultCallback listener, int code) {
        int cacheState = configStore.getCacheState();
        // getCacheState returns only 1 (stale) or 2 (fresh). The listener hears the state in both
        // cases, but only a stale state starts a request.
        if (cacheState != 1) {
            if (cacheState == 2 && listener != null) {
                listener.onResult(cacheState);
            }
        } else {
            if (listener != null) {
                listener.onResult(cacheState);
            }

            startRequest(code);
        }

    }


    public interface ResultCallback {
        void onResult(int status);
    }
}
