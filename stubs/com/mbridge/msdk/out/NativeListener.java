// Stand-in for the Mintegral SDK (com.mbridge.msdk.out): native ad callbacks.
package com.mbridge.msdk.out;

import java.util.List;

public class NativeListener {
    public interface NativeAdListener {
        @SuppressWarnings("rawtypes")
        void onAdLoaded(List campaigns, int template);
        void onAdLoadError(String message);
        void onAdClick(Campaign campaign);
        @SuppressWarnings("rawtypes")
        void onAdFramesLoaded(List frames);
        void onLoggingImpression(int adSourceType);
    }
}
