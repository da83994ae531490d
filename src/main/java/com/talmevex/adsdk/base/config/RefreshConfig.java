package com.talmevex.adsdk.base.config;

/**
 * 广告刷新策略配置（单例）。
 *
 * <ul>
 *   <li>{@code maxAgeMs}：最大存活时间（毫秒），默认 3600000 = 1 小时。</li>
 *   <li>{@code retryCount}：重试次数，默认 1。</li>
 *   <li>{@code intervalMs}：重试间隔（毫秒），默认 60000。</li>
 * </ul>
 */
public final class RefreshConfig {

    /** 最大存活时间（毫秒） */
    public int maxAgeMs = 3600000;
    /** 重试次数 */
    public int retryCount = 1;
    /** 两次重试之间的间隔（毫秒） */
    public int intervalMs = 60000;

    /** 私有化构造，通过 {@link RefreshConfigHolder} 获取实例 */
    private RefreshConfig() {}

    /**
     * 静态内部类持有者，实现单例模式。
     *
     * <p>JVM 类加载机制保证了 {@link #instance} 仅在首次调用 {@link #getInstance()} 时
     * 被初始化，且线程安全。
     */
    public static final class RefreshConfigHolder {
        /**
         * The holder class is initialised by the JVM on first access to getInstance(), so the
         * instance is created lazily and exactly once without explicit locking.
         */
        private static final RefreshConfig instance = new RefreshConfig();
        public static RefreshConfig getInstance() { return instance; }
    }
}
