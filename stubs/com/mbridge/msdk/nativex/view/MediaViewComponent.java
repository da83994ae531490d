// Stand-in for the Mintegral SDK: what an MBMediaView implementation does (every call MBMediaView forwards).
package com.mbridge.msdk.nativex.view;

import com.mbridge.msdk.out.Campaign;
import com.mbridge.msdk.out.OnMBMediaViewListener;
import com.mbridge.msdk.out.OnMBMediaViewListenerPlus;

interface MediaViewComponent {
    void setOnMediaViewListener(OnMBMediaViewListener listener);
    void setOnMediaViewListener(OnMBMediaViewListenerPlus listener);
    void setNativeAd(Campaign campaign);
    void setAllowLoopPlay(boolean allowLoopPlay);
    void setAllowScreenChange(boolean allowScreenChange);
    void setAllowVideoRefresh(boolean allowVideoRefresh);
    void setSoundIndicatorVisibility(boolean visibility);
    void setVideoSoundOnOff(boolean isSound);
    float getMediaContentAspectRatio();
    void setFullScreenViewBackgroundColor(int color);
    void setProgressVisibility(boolean visibility);
    void setIsAllowFullScreen(boolean isAllowFullScreen);
    void setFollowActivityOrientation(boolean allow);
    void destroy();
    void onAttachedToWindow();
    void onDetachedFromWindow();
    void onVisibilityChanged(int visibility);
    void onWindowFocusChanged(boolean hasWindowFocus);
}
