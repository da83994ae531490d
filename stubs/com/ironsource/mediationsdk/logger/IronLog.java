// Stand-in for the LevelPlay SDK: its log channels, written to logcat.
package com.ironsource.mediationsdk.logger;

import android.util.Log;

public final class IronLog {
    public static final IronLog ADAPTER_API = new IronLog("ADAPTER_API");
    public static final IronLog ADAPTER_CALLBACK = new IronLog("ADAPTER_CALLBACK");
    public static final IronLog INTERNAL = new IronLog("INTERNAL");

    private final String tag;

    private IronLog(String tag) { this.tag = tag; }

    public void verbose() { Log.v(tag, ""); }

    public void verbose(String message) { Log.v(tag, message); }

    public void error(String message) { Log.e(tag, message); }
}
