// Stand-in for the Mintegral SDK's error log: writes to logcat.
package com.mbridge.msdk.foundation.tools;

import android.util.Log;

public class LogUtil {
    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }
}
