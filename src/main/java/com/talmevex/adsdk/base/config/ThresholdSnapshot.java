/*
 * Exposes the four pool limits of a ThreadConfig through the Metrics getters, each returning the
 * value captured in the constructor.
 */
package com.talmevex.adsdk.base.config;

import com.talmevex.adsdk.base.common.Metrics;

/**
 * 广告池限额快照（{@link Metrics} 的实现）。
 *
 * <p>构造时从 {@link ThreadConfig} 复制一份数值，之后配置的变更不会影响快照。
 */
public final class ThresholdSnapshot implements Metrics {
    private int maxItems;
    private int maxLoading;
    private int maxPending;
    private int maxRetries;

    /**
     * 从配置实例拍摄快照。
     *
     * @param t 广告池容量阈值配置实例
     */
    public ThresholdSnapshot(final ThreadConfig t) {
        // Field names differ from the source: maxCacheSize becomes maxItems, maxShowCount becomes
        // maxPending and maxLoadCount becomes maxLoading. A null config throws
        // NullPointerException on the first read.
        this.maxItems = t.maxCacheSize;
        this.maxPending = t.maxShowCount;
        this.maxLoading = t.maxLoadCount;
        this.maxRetries = t.maxRetryCount;
    }

    @Override
    public int getMaxItems() { return maxItems; }

    @Override
    public int getMaxLoading() { return maxLoading; }

    @Override
    public int getMaxPending() { return maxPending; }

    @Override
    public int getMaxRetries() { return maxRetries; }
}
