/*
 * Global volatile logging switch, on by default, set through AppEventSdk.setDebug.
 */
package com.bytedance.appevent.db;

public class LogSwitch {
    public static volatile boolean enabled = true;

    public static void setEnabled(boolean enabled) {
        LogSwitch.enabled = enabled;
    }
}
