// Stand-in for Google Mobile Ads: options of a native request.
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.VideoOptions;

public class NativeAdOptions {
    private final int adChoicesPlacement;
    private final VideoOptions videoOptions;

    /**
     * The real class has no public constructor and is built with NativeAdOptions.Builder.
     */
    public NativeAdOptions(int adChoicesPlacement, VideoOptions videoOptions) {
        this.adChoicesPlacement = adChoicesPlacement;
        this.videoOptions = videoOptions;
    }

    public int getAdChoicesPlacement() { return adChoicesPlacement; }

    public VideoOptions getVideoOptions() { return videoOptions; }
}
