/*
 * Keeps the SDK's process-wide settings in one lazily created instance and spreads a settings JSON
 * over it and the RefreshConfig, ThreadConfig, TimeoutConfig, CridConfig, EventConfig and
 * MetricConfig singletons. The static accessors read those singletons directly. init loads the
 * stored JSON or the built-in default, restores both advertising-id records, starts their
 * background refresh and restores lastUpdate. The refresh tasks read appContext, so setContext
 * should run before init. Network results enter through saveStatus and then parseConfig.
 */
package com.talmevex.adsdk.inner.config;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.talmevex.adsdk.base.config.RefreshConfig;
import com.talmevex.adsdk.base.config.CridConfig;
import com.talmevex.adsdk.base.config.EventConfig;
import com.talmevex.adsdk.base.config.MetricConfig;
import com.talmevex.adsdk.base.config.ThreadConfig;
import com.talmevex.adsdk.base.config.TimeoutConfig;
import com.talmevex.adsdk.base.common.AdvertisingIdInfo;
import com.talmevex.adsdk.base.common.e.HwStoreFactory;
import com.talmevex.adsdk.base.common.f.AdvStoreFactory;
import com.talmevex.adsdk.base.common.h.TaskExecutor;
import com.talmevex.adsdk.base.common.prefs.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

public final class GlobalConfig {
    /**
     * Used whenever nothing is stored. It has no "om" or "load_strategy" key, so parseConfig
     * leaves OM on and the strategy at 0.
     */
    private static final String defaultConfig = "{\n    \"abtest_ids\": \"\",\n    \"country\": \"us\",\n    \"state\": 1,\n    \"appset_strategy\": {\n        \"appset_interval\": 3600000,\n        \"appset_retry\": 1,\n        \"appset_retry_interval\": 60000\n    },\n    \"thread\": {\n        \"ad_wrap\": 20,\n        \"download\": 20,\n        \"appset_metric\": 20,\n        \"event_track\": 20\n    },\n    \"timeout\": {\n        \"net_timeout\": 30000,\n        \"ad_timeout\": 20000\n    },\n    \"crid_download\": {\n        \"max_video\": 20,\n        \"video_expire\": 259200000,\n        \"max_img\": 20,\n        \"img_expire\": 259200000\n    },\n    \"event\": {\n        \"event_exp\": 3600000,\n        \"event_retry\": 1\n    },\n    \"metric\": {\n        \"metric_exp\": 3600000,\n        \"metric_retry\": 1,\n        \"metric_config\": [\n        ]\n    }\n}";
    /**
     * Static so the anonymous refresh tasks can pass it to the factories. It stays null until
     * setContext runs.
     */
    private static Context appContext;

    protected boolean stateOn;
    protected String country;
    protected String abTestIds;
    protected boolean omEnabled = true;
    protected AdvertisingIdInfo advStore;
    protected AdvertisingIdInfo hwStore;

    /**
     * Wall-clock milliseconds of the last applied remote or reset config. Zero means none (see
     * hasLoaded), and getCacheState compares against it.
     */
    protected long lastUpdate;
    /** 4: a native ad counts as loaded before its image is fetched. */
    protected int loadStrategy;

    public static void setContext(Context context) {
        appContext = context;
    }

    /**
     * Says whether another fetch may start. It is false once count exceeds retryCount, and
     * otherwise true only after intervalMs on the elapsedRealtime clock. Example with retryCount 1
     * and intervalMs 60000: count 2 gives false, count 1 after 30000 ms gives false, and count 1
     * after 61000 ms gives true.
     */
    public static boolean isCacheValid(int count, long time) {
        RefreshConfig config = RefreshConfig.RefreshConfigHolder.getInstance();
        if (count > config.retryCount) {
            return false;
        }
        long elapsed = SystemClock.elapsedRealtime() - time;
        return elapsed >= config.intervalMs;
    }

    public static GlobalConfig getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public static ThreadConfig getThreadConfig() {
        return ThreadConfig.LimitConfigHolder.getInstance();
    }

    public static CridConfig getCridConfig() {
        return CridConfig.CacheConfigHolder.getInstance();
    }

    public static MetricConfig getMetricConfig() {
        return MetricConfig.MetricConfigHolder.getInstance();
    }

    public static EventConfig getEventConfig() {
        return EventConfig.SessionConfigHolder.getInstance();
    }

    /**
     * maxCacheSize holds the "ad_wrap" value that parseConfig reads.
     */
    public static int getAdWrapThreads() {
        return ThreadConfig.LimitConfigHolder.getInstance().maxCacheSize;
    }

    public static long getNetTimeout() {
        return TimeoutConfig.TimeoutConfigHolder.getInstance().requestTimeoutMs;
    }

    public static long getAdTimeout() {
        return TimeoutConfig.TimeoutConfigHolder.getInstance().loadTimeoutMs;
    }

    /**
     * False only while the stored code is one that saveStatus treats as a reset.
     */
    public static boolean isConfigReady() {
        int code = PreferenceStore.getConfigCode();
        return code != 100 && code != 101 && code != 102;
    }

    public static String getConfigString() {
        return PreferenceStore.getConfigMessage();
    }

    public static int getConfigCode() {
        return PreferenceStore.getConfigCode();
    }

    private GlobalConfig() {
    }

    /**
     * An empty store, including the "" saveStatus writes, falls back to the default. It is parsed
     * with saveToCache false, so the default is never stored and lastUpdate is not changed.
     */
    private void loadSavedConfig() {
        String json = PreferenceStore.getSavedConfig();
        if (TextUtils.isEmpty(json)) {
            json = defaultConfig;
        }

        parseConfig(json, false);
    }

    public final boolean saveStatus(int code, String message) {
        // Codes 100-102 replace the saved config with the built-in default.
        if (code == 100 || code == 101 || code == 102) {
            PreferenceStore.setConfigCode(code);
            PreferenceStore.setConfigMessage(message);
            PreferenceStore.setSavedConfig("");
            loadSavedConfig();
            // Stamping the reset makes getCacheState treat the defaults as fresh for maxAgeMs.
            this.lastUpdate = System.currentTimeMillis();
            PreferenceStore.setLastUpdate(this.lastUpdate);
            return true;
        } else {
            // Code 1 stores the code and clears the message, and other codes store nothing.
            // Returning false tells the caller to parse the body.
            if (code == 1) {
                PreferenceStore.setConfigCode(code);
                PreferenceStore.setConfigMessage("");
            }

            return false;
        }
    }

    /**
     * Only the JSONObject constructor can throw here, so malformed JSON returns false with nothing
     * changed. Empty input also returns false.
     */
    public final boolean parseConfig(String json, boolean saveToCache) {
        if (TextUtils.isEmpty(json)) {
            return false;
        } else {
            try {
                JSONObject root = new JSONObject(json);
                // Only the value 2 turns OM off. A missing key or any other value keeps it on.
                this.omEnabled = root.optInt("om", 1) != 2;
                this.stateOn = root.optInt("state", 1) == 1;
                this.country = root.optString("country", "");
                this.abTestIds = root.optString("abtest_ids", "");
                this.loadStrategy = root.optInt("load_strategy", 0);
                RefreshConfig appset = RefreshConfig.RefreshConfigHolder.getInstance();
                JSONObject obj = root.optJSONObject("appset_strategy");
                // A missing section leaves that singleton's values as they were. A present section
                // with a missing key resets that key to the default shown.
                if (obj != null) {
                    appset.maxAgeMs = obj.optInt("appset_interval", 3600000);
                    appset.retryCount = obj.optInt("appset_retry", 1);
                    appset.intervalMs = obj.optInt("appset_retry_interval", 60000);
                }

                ThreadConfig threads = ThreadConfig.LimitConfigHolder.getInstance();
                obj = root.optJSONObject("thread");
                if (obj != null) {
                    threads.maxCacheSize = obj.optInt("ad_wrap", 20);
                    threads.maxLoadCount = obj.optInt("download", 20);
                    threads.maxShowCount = obj.optInt("appset_metric", 20);
                    threads.maxRetryCount = obj.optInt("event_track", 20);
                }

                TimeoutConfig timeouts = TimeoutConfig.TimeoutConfigHolder.getInstance();
                obj = root.optJSONObject("timeout");
                if (obj != null) {
                    timeouts.requestTimeoutMs = obj.optInt("net_timeout", 30000);
                    // A missing ad_timeout becomes 20000 here, matching the built-in default JSON.
                    timeouts.loadTimeoutMs = obj.optInt("ad_timeout", 20000);
                }

                CridConfig crid = CridConfig.CacheConfigHolder.getInstance();
                obj = root.optJSONObject("crid_download");
                if (obj != null) {
                    crid.maxFileCount = obj.optInt("max_video", 20);
                    crid.cacheTtlMs = obj.optLong("video_expire", 259200000);
                    crid.bufferLimit = obj.optInt("max_img", 20);
                    crid.bufferTtlMs = obj.optLong("img_expire", 259200000);
                }

                EventConfig events = EventConfig.SessionConfigHolder.getInstance();
                obj = root.optJSONObject("event");
                if (obj != null) {
                    events.sessionExpMs = obj.optLong("event_exp", 3600000);
                    events.maxSessionCount = obj.optInt("event_retry", 1);
                }

                MetricConfig.MetricConfigHolder.getInstance().applyConfig(root.optJSONObject("metric"));
                // Only network JSON (saveToCache true) is stamped and stored, which lets a later
                // loadSavedConfig restore it.
                if (saveToCache) {
                    this.lastUpdate = System.currentTimeMillis();
                    PreferenceStore.setLastUpdate(this.lastUpdate);
                }

                if (saveToCache) {
                    PreferenceStore.setSavedConfig(json);
                }

                return true;
            } catch (JSONException e) {
                return false;
            }
        }
    }

    public final void refresh() {
        getAdvStore();
        getHwStore();
    }

    public final int getCacheState() {
        RefreshConfig cfg = RefreshConfig.RefreshConfigHolder.getInstance();
        long lastTime = this.lastUpdate;
        long diff = System.currentTimeMillis() - lastTime;
        // abs also marks a backward clock jump as stale. It returns 1 when the age exceeds
        // maxAgeMs and 2 otherwise. Example: with lastUpdate 0, the age is huge, so it returns 1.
        return Math.abs(diff) > cfg.maxAgeMs ? 1 : 2;
    }

    public final String getAbTestIds() {
        return this.abTestIds;
    }

    public final String getCountry() {
        return this.country;
    }

    public final boolean isStateEnabled() {
        return this.stateOn;
    }

    public final int getLoadStrategy() {
        return this.loadStrategy;
    }

    public final boolean isOmEnabled() {
        return this.omEnabled;
    }

    /**
     * Returns the current record at once and never null. If the record has expired, a task on
     * TaskExecutor channel 0 replaces it and saves it under the key init parses, but this caller
     * still gets the old record. Each call made before that task finishes schedules another fetch.
     */
    public final AdvertisingIdInfo getAdvStore() {
        if (this.advStore == null) {
            this.advStore = AdvertisingIdInfo.EMPTY;
        }

        if (this.advStore.isExpired()) {
            TaskExecutor.execute(0, new Runnable() {
                public final void run() {
                    GlobalConfig.this.advStore = AdvStoreFactory.getAdIdInfo(GlobalConfig.appContext);
                    GlobalConfig.this.advStore.save("gg_adv_info");
                }
            });
        }

        return this.advStore;
    }

    /**
     * Same flow as getAdvStore, saving under "hw_adv_info".
     */
    public final AdvertisingIdInfo getHwStore() {
        if (this.hwStore == null) {
            this.hwStore = AdvertisingIdInfo.EMPTY;
        }

        if (this.hwStore.isExpired()) {
            TaskExecutor.execute(0, new Runnable() {
                public final void run() {
                    GlobalConfig.this.hwStore = HwStoreFactory.readAdId(GlobalConfig.appContext);
                    GlobalConfig.this.hwStore.save("hw_adv_info");
                }
            });
        }

        return this.hwStore;
    }

    public final boolean hasLoaded() {
        return this.lastUpdate != 0;
    }

    /**
     * lastUpdate is read after loading, so a stored config counts as fresh or stale by its
     * original stamp rather than by startup time.
     */
    public final void init() {
        this.loadSavedConfig();
        AdvertisingIdInfo info = AdvertisingIdInfo.parse("gg_adv_info");
        this.advStore = info;
        info = AdvertisingIdInfo.parse("hw_adv_info");
        this.hwStore = info;
        this.refresh();
        this.lastUpdate = PreferenceStore.getLastUpdate();
    }

    /**
     * The JVM creates INSTANCE once, on the first getInstance call.
     */
    static final class InstanceHolder {
        private static final GlobalConfig INSTANCE = new GlobalConfig();
    }
}
