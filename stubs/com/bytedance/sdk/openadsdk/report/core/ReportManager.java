// Stand-in for the ad SDK's report core: keeps each report by event name instead of uploading it.
package com.bytedance.sdk.openadsdk.report.core;

import java.util.ArrayList;
import java.util.List;

public class ReportManager {
    private static final ReportManager instance = new ReportManager();
    private static final int MAX_KEPT = 100;
    private final List<String[]> sent = new ArrayList<>();

    public static ReportManager getInstance() {
        return instance;
    }

    public Task createTask(String event) {
        return new Task(event);
    }

    /** The reports kept so far for an event, oldest first. */
    public synchronized List<String> reports(String event) {
        List<String> out = new ArrayList<>();
        for (String[] r : sent) {
            if (r[0].equals(event)) out.add(r[1]);
        }
        return out;
    }

    private synchronized void keep(String event, String data) {
        if (sent.size() >= MAX_KEPT) sent.remove(0);
        sent.add(new String[] {event, data});
    }

    public class Task {
        private final String event;

        Task(String event) {
            this.event = event;
        }

        public ReportResult execute(String data) {
            if (data == null) {
                return new ReportResult(false, null);
            }
            keep(event, data);
            return new ReportResult(true, data);
        }
    }
}
