/*
 * Receives the outcome of one metric send: success ends the chain, while any failure, whatever its
 * code, schedules a RetryRunnable for the same payload one minute later through MetricScheduler.
 */
package com.talmevex.adsdk.inner.metric;

import com.talmevex.adsdk.engine.request.BaseTask;

final class ReportCallback extends BaseTask {
    final MetricReporter reporter;
    final MetricPayload stat;

    ReportCallback(MetricReporter reporter, MetricPayload stat) {
        this.reporter = reporter;
        this.stat = stat;
    }

    @Override
    public final void onSuccess() {
        String eventId = stat.eventId;
        String data = stat.data;
    }

    @Override
    public final void onFailure(int code, int reason, String message, Object extra) {
        String eventId = stat.eventId;
        String data = stat.data;

        MetricScheduler.schedule(new RetryRunnable(reporter, stat));
    }
}
