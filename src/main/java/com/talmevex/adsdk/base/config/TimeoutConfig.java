package com.talmevex.adsdk.base.config;

/**
 * 超时策略配置（单例）。
 *
 * <ul>
 *   <li>{@code requestTimeoutMs}：请求超时时间（毫秒），默认 30000。</li>
 *   <li>{@code loadTimeoutMs}：加载超时时间（毫秒），默认 20000。</li>
 * </ul>
 */
public final class TimeoutConfig {

    /** 请求超时时间（毫秒） */
    public int requestTimeoutMs = 30000;
    /** 加载超时时间（毫秒） */
    public int loadTimeoutMs = 20000;

    private TimeoutConfig() {
    }

    /**
     * 静态内部类持有者，实现单例模式。
     */
    public static final class TimeoutConfigHolder {
        /**
         * Created on first getInstance() call; all callers share this mutable instance.
         */
        private static final TimeoutConfig instance = new TimeoutConfig();

        public static TimeoutConfig getInstance() {
            return instance;
        }
    }
}
