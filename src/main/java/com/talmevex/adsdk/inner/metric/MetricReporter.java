/*
 * Sends analytics events to the metric endpoint off the caller's thread. report queues work on
 * MetricScheduler's single worker, which turns a StatEvent into a MetricPayload, wraps its JSON
 * under the "metric" key and sends it through MetricRequest. The ReportCallback created for each
 * send holds this reporter and the payload, so a failed send can be retried later through
 * RetryRunnable.
 */
package com.talmevex.adsdk.inner.metric;

import android.content.Context;

import com.talmevex.adsdk.base.config.MetricConfig;
import com.talmevex.adsdk.inner.SdkContext;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class MetricReporter {
    /**
     * Read by RetryRunnable: context for the connectivity check, config for the retry limits and
     * client for resends.
     */
    final Context context;
    final MetricConfig config;
    final SdkContext client;

    public MetricReporter(Context context, MetricConfig config, SdkContext client) {
        this.context = context;
        this.config = config;
        this.client = client;
    }

    public final void report(StatEvent event) {
        MetricScheduler.submit(new Runnable() {
            @Override
            public final void run() {
                long startTime = System.currentTimeMillis();
                MetricPayload stat = event.toJson();
                new StringBuilder("SendImmediately -> eventId=").append(event.eventId).append(", events=").append(event);
                if (stat != null) {
                    JSONObject event = null;

                    try {
                        // If the payload text fails to parse, event stays null and the request
                        // goes out with "metric" mapped to null.
                        event = new JSONObject(stat.data);
                    } catch (JSONException ignored) {
                    }

                    Map<String, Object> params = new HashMap<>();
                    params.put("metric", event);
                    new MetricRequest(params, client, new ReportCallback(MetricReporter.this, stat)).send();
                }

            }
        });
    }
}
