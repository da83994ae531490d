/*
 * Holds rate rules for log uploads, each keyed by a rule path, with a level and a per-minute
 * limit. An optional fallback rule covers paths that have no rule. getLevel returns 4 whenever
 * limiting is switched off. Otherwise it returns the path's level, the fallback's level, or 3.
 * getLimit ignores the switch and returns the path's limit, the fallback's limit, or 30.
 */
package com.bytedance.sdk.openadsdk.tracking;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * 日志上报流控匹配规则
 */
public class EventRateLimiter {

    private final Map<String, RateConfig> configs = new HashMap<>();
    /**
     * Volatile, so a change made on one thread is seen by readers on other threads.
     */
    private volatile boolean enabled;

    private RateConfig defaultConfig;


    private int getDefaultCapacity() {
        if (defaultConfig != null) {
            return defaultConfig.getLimit();
        } else {
            return 30;
        }
    }

    private int getDefaultLevel() {
        if (defaultConfig != null) {
            return defaultConfig.getLevel();
        } else {
            return 3;
        }
    }

    public int getLevel(String rulePath) {
        if (!isEnabled()) {
            return 4;
        }
        RateConfig rateConfig = configs.get(rulePath);
        if (rateConfig == null) {
            return getDefaultLevel();
        }

        return rateConfig.getLevel();
    }

    public static EventRateLimiter instance = new EventRateLimiter();
    //备用规则
    public void setDefaultConfig(RateConfig define) {
        this.defaultConfig = define;
    }

    public void putConfig(String rulePath, RateConfig rateConfig) {

        // An empty path or a null rule is ignored. Putting a rule for an existing path replaces
        // the old one.
        if (TextUtils.isEmpty(rulePath) || rateConfig == null) {
            return;
        }
        configs.put(rulePath, rateConfig);
    }
    //当前是否开启流控
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getLimit(String rulePath) {
        RateConfig rateConfig = configs.get(rulePath);
        if (rateConfig == null) {
            return getDefaultCapacity();
        }

        return rateConfig.getLimit();
    }

    public static class RateConfig {
        private final int level;
        private final int limit;
        /**
         * Out-of-range input is replaced rather than rejected. For example, RateConfig(7, 5)
         * stores level 3 and limit 30, while RateConfig(0, 10) keeps both values.
         */
        public RateConfig(int level, int maxPerMin) {
            if (level < 0 || level > 5) {
                level = 3;
            }
            if (maxPerMin < 10) {
                maxPerMin = 30;
            }
            this.level = level;
            this.limit = maxPerMin;
        }

        public int getLevel() {
            return level;
        }

        public int getLimit() {
            return limit;
        }
    }


}
