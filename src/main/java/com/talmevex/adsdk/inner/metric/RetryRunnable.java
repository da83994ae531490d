/*
 * Retries one failed metric upload on the worker pool. Without network it re-posts itself for
 * another minute without counting an attempt; otherwise it bumps the payload's retryCount and
 * resends while the limits in the reporter's config allow, with a fresh ReportCallback so a
 * further failure schedules the next retry.
 */
package com.talmevex.adsdk.inner.metric;

import com.talmevex.adsdk.base.common.network.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

final class RetryRunnable implements Runnable {
    final MetricReporter reporter;
    final MetricPayload stat;

    RetryRunnable(MetricReporter reporter, MetricPayload stat) {
        this.reporter = reporter;
        this.stat = stat;
    }

    @Override
    public final void run() {
        if (!NetworkUtils.isConnected(this.reporter.context)) {
            MetricScheduler.schedule(new RetryRunnable(this.reporter, stat));
            return;
        }

        // retryCount lives on the shared payload, so it accumulates across every RetryRunnable
        // made for it.
        stat.retryCount += 1L;
        MetricPayload current = stat;

        int retryTime = reporter.config.metricRetry;
        long retryInterval = reporter.config.metricExpMs;

        // Resend while below the retry limit or still inside the retry time window
        if (current.retryCount < retryTime || System.currentTimeMillis() - current.createTime < retryInterval) {
            if (current != null) {
                JSONObject event = null;

                try {
                    event = new JSONObject(current.data);
                } catch (JSONException ignored) {
                }

                Map<String, Object> params = new HashMap<>();
                params.put("metric", event);
                new MetricRequest(params, reporter.client, new ReportCallback(reporter, current)).send();
            }
        }
    }
}
