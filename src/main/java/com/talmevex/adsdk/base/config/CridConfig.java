/*
 * Holds one shared, mutable set of cache count limits and expiry times, reached only through the
 * nested holder's getInstance.
 */
package com.talmevex.adsdk.base.config;

/**
 * 广告缓存相关配置（单例），包含数量上限与过期时间。
 */
public final class CridConfig {

    /** 最大文件数（默认 20） */
    public int maxFileCount = 20;
    /** 缓冲过期时间（毫秒），默认 72 小时 */
    public long bufferTtlMs = 3 * 24 * 60 * 60 * 1000L;
    /** 缓冲数量上限（默认 20） */
    public int bufferLimit = 20;
    /** 缓存过期时间（毫秒），默认 72 小时 */
    public long cacheTtlMs = 3 * 24 * 60 * 60 * 1000L;

    private CridConfig() {
    }

    /**
     * 静态内部类持有者，实现懒加载单例。
     */
    public static final class CacheConfigHolder {
        /**
         * Created once when the holder class initializes, so every caller gets the same object and
         * sees each other's field writes.
         */
        private static final CridConfig instance = new CridConfig();

        public static CridConfig getInstance() {
            return instance;
        }
    }
}
