// Stand-in for the ad SDK's report core (result of one report upload).
package com.bytedance.sdk.openadsdk.report.core;

public class ReportResult {
    public final boolean success;
    public final String data;

    public ReportResult(boolean success, String data) {
        this.success = success;
        this.data = data;
    }
}
