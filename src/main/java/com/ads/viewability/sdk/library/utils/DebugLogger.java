package com.ads.viewability.sdk.library.utils;

import android.text.TextUtils;
import android.util.Log;

import com.ads.viewability.sdk.library.SdkConfig;

// A simple wrapper for Android logging. Messages are only written when debug mode is
// enabled and the message is not empty; exceptions are always written.

public final class DebugLogger {

    /**
     * Nothing is written when debug mode is off or the message is null or empty.
     */
    public static void logDebug(String message) {
        if (SdkConfig.debugMode && !TextUtils.isEmpty(message)) {
            Log.d("OMIDLIB", message);
        }
    }

    /**
     * Unlike the other methods, this one writes its entry whether or not debug mode is on and
     * whatever the message holds.
     */
    public static void logException(String message, Exception exception) {
        if (SdkConfig.debugMode) {
            TextUtils.isEmpty(message);
        }
        Log.e("OMIDLIB", message, exception);
    }

    public static void logWarning(String message) {
        if (SdkConfig.debugMode && !TextUtils.isEmpty(message)) {
            Log.w("OMIDLIB", message);
        }
    }

    public static void logInfo(String message) {
        if (SdkConfig.debugMode && !TextUtils.isEmpty(message)) {
            Log.i("OMIDLIB", message);
        }
    }

    /**
     * Only written in debug mode; for an entry that is always written, use logException.
     */
    public static void logError(String message) {
        if (SdkConfig.debugMode && !TextUtils.isEmpty(message)) {
            Log.e("OMIDLIB", message);
        }
    }

}
