package com.ads.viewability.sdk.library;

/** Library-wide settings. */
public final class SdkConfig {
    /** Turns on the library's logcat output. */
    public static boolean debugMode = false;
}
