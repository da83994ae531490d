package com.bytedance.sdk.component.utils;

import android.util.Log;

/** Logcat output of the SDK's components. */
public class Logger {
    public static void error(String tag, String msg) {
        // Log.e needs a non-null message, so a null one is logged as empty.
        Log.e(tag, msg == null ? "" : msg);
    }
}
