// Stand-in for Google Mobile Ads: video options of a native request.
package com.google.android.gms.ads;

public class VideoOptions {
    private final boolean startMuted;

    /**
     * The SDK builds these through VideoOptions.Builder, not a public constructor.
     */
    public VideoOptions(boolean startMuted) { this.startMuted = startMuted; }

    public boolean getStartMuted() { return startMuted; }
}
