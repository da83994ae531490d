package com.bytedance.sdk.openadsdk.report;

import com.bytedance.sdk.openadsdk.report.core.ReportResult;

/** Builds and sends one report when run; null sends nothing. */
public interface ReportTask {
    /**
     * EventReporter drops the returned result and logs any thrown exception.
     */
    ReportResult call() throws Exception;
}
