package com.talmevex.adsdk.base.config;

/**
 * 会话策略配置（单例）。
 *
 * <ul>
 *   <li>{@code sessionExpMs}：会话过期时间（毫秒），默认 3600000 = 1 小时。</li>
 *   <li>{@code maxSessionCount}：最大会话数量，默认 1。</li>
 * </ul>
 */
public final class EventConfig {

    /** 会话过期时间（毫秒） */
    public long sessionExpMs = 3600000;
    /** 会话最大数量 */
    public int maxSessionCount = 1;

    /** 私有化构造，通过 {@link SessionConfigHolder} 获取实例 */
    private EventConfig() {}

    /**
     * 静态内部类持有者，实现单例模式。
     */
    public static final class SessionConfigHolder {
        /**
         * Created when SessionConfigHolder is first used; every caller of getInstance() receives
         * this same mutable object.
         */
        private static final EventConfig instance = new EventConfig();
        public static EventConfig getInstance() { return instance; }
    }
}
