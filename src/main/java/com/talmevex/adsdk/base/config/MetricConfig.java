package com.talmevex.adsdk.base.config;

import java.util.HashSet;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 广告指标上报策略配置。
 *
 * <ul>
 *   <li>{@code metricExpMs}：指标过期时间（毫秒），对应键 {@code metric_exp}。</li>
 *   <li>{@code metricRetry}：指标上报重试次数，对应键 {@code metric_retry}。</li>
 *   <li>{@code metricNames}：允许上报的指标名称白名单，对应键 {@code metric_config}。
 *       为空集合时表示允许上报所有指标。</li>
 * </ul>
 */
public final class MetricConfig {

    /** 指标过期时间（毫秒） */
    public int metricExpMs = 3600000;
    /** 指标上报重试次数 */
    public int metricRetry = 1;
    /** 允许上报的指标名称白名单，为空时表示全量上报 */
    private HashSet<String> metricNames = new HashSet<>();

    private MetricConfig() {}

    /** 静态内部类持有者，实现懒加载单例 */
    public static final class MetricConfigHolder {
        private static final MetricConfig instance = new MetricConfig();
        public static MetricConfig getInstance() { return instance; }
    }

    /**
     * 从服务端配置 JSON 中提取指标上报策略，更新本地配置。
     *
     * <p>若传入的 {@code talmevexConfig} 为 null，则静默跳过，保留现有配置。
     * metric_config 数组为空表示"允许所有指标上报"，非空表示"仅允许列表中的指标"；
     * 缺少该数组时抛出 {@link NullPointerException}。
     *
     * @param talmevexConfig 后台配置 JSON 对象
     */
    public final void applyConfig(JSONObject talmevexConfig) {
        if (null == talmevexConfig) return;
        JSONArray metricArray = Objects.requireNonNull(talmevexConfig.optJSONArray("metric_config"));
        metricExpMs = talmevexConfig.optInt("metric_exp", 3600000);
        metricRetry = talmevexConfig.optInt("metric_retry", 1);
        // Clearing before refilling means an empty array resets the whitelist to "allow all"
        // rather than keeping previous names.
        metricNames.clear();
        // A missing metric_config has already made requireNonNull throw above, before metricExpMs,
        // metricRetry or the whitelist were updated, so the previous config stays intact.
        for (int i = 0; i < metricArray.length(); i++) {
            metricNames.add(metricArray.optString(i));
        }
    }

    /**
     * 判断指定指标名称是否允许上报。
     *
     * <p>白名单为空时返回 true（全量上报）；白名单非空时仅允许白名单内的指标名称。
     *
     * @param name 待检测的指标名称
     * @return 该指标是否允许上报
     */
    public final boolean isMetricAllowed(String name) {
        // An empty whitelist allows every name, including null.
        return metricNames.isEmpty() || metricNames.contains(name);
    }

    @Override
    public final String toString() {
        return metricNames.toString();
    }
}
