package com.bytedance.sdk.openadsdk.report;

import com.bytedance.sdk.component.utils.Logger;
import com.bytedance.sdk.openadsdk.utils.ThreadUtils;

/** Runs a report task for a named event off the caller's thread (or on it when sync is set). */
public class EventReporter {
    public static void report(final String event, boolean sync, final ReportTask task) {
        if (task == null) {
            return;
        }
        Runnable run = new Runnable() {
            @Override
            public void run() {
                // Exceptions from the task are logged and never reach the caller or the executor
                // thread.
                try {
                    task.call();
                } catch (Exception e) {
                    Logger.error("EventReporter", event + ": " + e.getMessage());
                }
            }
        };
        // With sync set, the task runs on the caller's thread, and this call returns only after
        // the task does.
        if (sync) {
            run.run();
        } else {
            ThreadUtils.execute(run);
        }
    }
}
