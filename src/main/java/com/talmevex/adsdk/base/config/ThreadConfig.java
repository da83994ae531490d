/*
 * Holds one shared, mutable set of pool size limits, reached through the nested holder;
 * ThresholdSnapshot copies these four values when it is built.
 */
package com.talmevex.adsdk.base.config;

/**
 * 广告池各阶段容量限制配置（单例），默认值均为 20。
 */
public final class ThreadConfig {
    /** 缓存中广告总数上限（默认 20） */
    public int maxCacheSize = 20;
    /** 正在加载中的广告数量上限（默认 20） */
    public int maxLoadCount = 20;
    /** 待展示的广告数量上限（默认 20） */
    public int maxShowCount = 20;
    /** 重试加载的广告数量上限（默认 20） */
    public int maxRetryCount = 20;

    /** 私有化构造，通过 {@link LimitConfigHolder} 获取实例 */
    private ThreadConfig() {}

    /**
     * 静态内部类持有者，实现单例模式。
     */
    public static final class LimitConfigHolder {
        /**
         * Single instance created on holder initialization; every getInstance call returns it, so
         * writes to its public fields are seen by every caller.
         */
        private static final ThreadConfig instance = new ThreadConfig();
        public static ThreadConfig getInstance() { return instance; }
    }
}
