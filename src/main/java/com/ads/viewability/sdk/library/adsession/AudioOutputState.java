package com.ads.viewability.sdk.library.adsession;

/** Whether the main audio output can be heard. */
public final class AudioOutputState {
    /**
     * Only these two values are defined; they travel as plain ints.
     */
    public static final int AUDIBLE = 1;
    public static final int SILENT = 0;
}
