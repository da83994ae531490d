/*
 * Backs up selected app log events by uploading them in one batch request, under a config that is
 * delivered remotely. backupAppLogs reads the "applog_backup" config and keeps only events whose
 * label is on the config's list and that have not been retried. It then reports a monitor start
 * and, on a worker thread, calls sendBatch and reports success or failure. sendBatch can also be
 * called directly, and then the network upload runs on the caller's thread.
 */
package com.bytedance.sdk.openadsdk.tracking;

import com.bytedance.sdk.component.executor.task.NamedRunnable;
import com.bytedance.sdk.openadsdk.config.RemoteConfigStore;
import com.bytedance.sdk.openadsdk.config.parser.ParserListener;
import com.bytedance.sdk.openadsdk.core.SdkGlobals;
import com.bytedance.sdk.openadsdk.monitor.MonitorEventProvider;
import com.bytedance.sdk.openadsdk.monitor.MonitorReporter;
import com.bytedance.sdk.openadsdk.monitor.event.MonitorEvent;
import com.bytedance.sdk.openadsdk.stats.AdLogEvent;
import com.bytedance.sdk.openadsdk.stats.UploadResult;
import com.bytedance.sdk.openadsdk.utils.ThreadUtils;
import com.bytedance.sdk.openadsdk.utils.UrlUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppLogUploader {
    private static String getBatchUrl() {
        return UrlUtils.buildApiUrl("/api/ad/union/sdk/stats/applog/batch/");
    }

    /**
     * Used when the remote store has no entry: enabled, with the labels show and click.
     */
    private static final LogConfig defaultConfig = new LogConfig();

    /**
     * Turns the remote JSON string into a LogConfig through the parsing constructor.
     */
    private static final ParserListener<LogConfig> configParser = new ParserListener<LogConfig>() {
        @Override
        public LogConfig parseConfig(String json) {
            return new LogConfig(json);
        }
    };

    private static final LogBatchBuilder batchBuilder = LogBatchBuilder.getInstance();

    public static class LogConfig {
        public boolean enabled = true;
        /**
         * Each instance gets its own new set of default labels.
         */
        public HashSet<String> labels = defaultLabels();

        public LogConfig() {
        }

        private static HashSet<String> defaultLabels() {
            HashSet<String> defaultLabels = new HashSet<>();
            defaultLabels.add("show");
            defaultLabels.add("click");
            return defaultLabels;
        }

        /**
         * Parses the "enable" flag, which defaults to true, and the "labels" array. A missing or
         * empty array keeps the default labels, so {"labels":[]} still allows show and click.
         * Malformed JSON is swallowed, and the defaults remain.
         */
        public LogConfig(String json) {
            try {
                JSONObject obj = new JSONObject(json);
                this.enabled = obj.optBoolean("enable", true);
                JSONArray arrays = obj.optJSONArray("labels");
                HashSet<String> hsLabels = new HashSet<>();
                if (arrays != null) {
                    for (int i = 0; i < arrays.length(); i++) {
                        String label = arrays.optString(i);
                        hsLabels.add(label);
                    }
                }
                // Replacing the labels only when the parsed set is non-empty means a config can
                // never turn the label filter off completely.
                if (!hsLabels.isEmpty()) {
                    this.labels = hsLabels;
                }
                
            } catch (Exception e) {
            }
        }
    }


    public static void backupAppLogs(final List<AdLogEvent> logList) {
        final LogConfig config = RemoteConfigStore.getConfig("applog_backup", defaultConfig, configParser);
        // A null config or a disabled config returns before any event is inspected.
        if (config == null) return;
        if (!config.enabled) return;
        if (logList == null || logList.isEmpty()) return;

        final ArrayList<AdLogEvent> filtered = new ArrayList<>();
        for (AdLogEvent it : logList) {
            String label = it.getEventJson().optString("label");
            // Events whose label is not in the configured set are skipped.
            if (config.labels == null || !config.labels.contains(label)) continue;
            // Events with a retry count above zero are skipped, so only events on their first
            // attempt are backed up.
            if (it.getRetryCount() > 0) continue;

            filtered.add(it);
        }
        if (filtered.isEmpty()) return;

        // The start is reported on the calling thread, before the upload is queued.
        MonitorReporter.reportStart(new MonitorEventProvider() {
            @Override
            public MonitorEvent createEvent() {
                MonitorEvent req = new MonitorEvent();
                req.setType("applog_backup");
                return req;
            }
        });

        ThreadUtils.execute(new NamedRunnable("log_back", 7) {
            @Override
            public void run() {
                UploadResult resp = sendBatch(filtered);
                // A null response counts as a failure, the same as an unsuccessful one.
                if (resp != null && resp.success) {
                    MonitorReporter.reportSuccess(new MonitorEventProvider() {
                        @Override
                        public MonitorEvent createEvent() {
                            MonitorEvent req = new MonitorEvent();
                            req.setType("applog_backup");
                            return req;
                        }
                    });
                } else {
                    MonitorReporter.reportFailure(new MonitorEventProvider() {
                        @Override
                        public MonitorEvent createEvent() {
                            MonitorEvent req = new MonitorEvent();
                            req.setType("applog_backup");
                            return req;
                        }
                    });
                }
            }
        });
    }

    // Sends the logs in a single batch request
    public static UploadResult sendBatch(List<AdLogEvent> logList) {
        final LogBatchBuilder builder = batchBuilder;
        JSONArray array = builder.toJsonArray(logList, -1);
        // The upload timestamp is taken just before the request body is built.
        long upAt = System.currentTimeMillis();
        JSONObject json = builder.buildRequestBody(array, upAt, builder.getCommonParams());
        String url = getBatchUrl();
        // The batch tag is derived from the same list that was serialized above.
        return SdkGlobals.getNetApi().uploadLogs(json, url, builder.getBatchTag(logList), false);
    }
}
