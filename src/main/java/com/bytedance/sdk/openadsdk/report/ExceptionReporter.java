package com.bytedance.sdk.openadsdk.report;

import com.bytedance.sdk.openadsdk.stacktrace.TryCatchMonitor;

/** Reports an exception caught at a given place; the caught-exception monitor decides what is sent. */
public class ExceptionReporter {
    public static void report(Throwable throwable, String pName, String cName, String mName, int lNum) {
        // This only forwards; any filtering or sending happens in the monitor.
        TryCatchMonitor.reportCaughtException(throwable, pName, cName, mName, lNum);
    }
}
