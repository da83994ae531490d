// Stand-in for the Mintegral SDK: the older media view, a plain text view of the campaign; a tap is a video click.
package com.mbridge.msdk.nativex.view;

import android.content.Context;
import android.widget.TextView;

import com.mbridge.msdk.out.Campaign;
import com.mbridge.msdk.out.OnMBMediaViewListener;
import com.mbridge.msdk.out.OnMBMediaViewListenerPlus;
import com.mbridge.msdk.video.signal.communication.IRewardCommunication;

class LegacyBaseMBMediaView extends TextView implements MediaViewComponent, IRewardCommunication {
    public boolean enabled = true;
    private Campaign campaign;
    private OnMBMediaViewListener listener;

    LegacyBaseMBMediaView(Context context) {
        super(context);
        setOnClickListener(v -> {
            if (enabled && listener != null && campaign != null) listener.onVideoAdClicked(campaign);
        });
    }

    public void setOnMediaViewListener(OnMBMediaViewListener listener) { this.listener = listener; }

    public void setOnMediaViewListener(OnMBMediaViewListenerPlus listener) { this.listener = listener; }

    public void setNativeAd(Campaign campaign) {
        this.campaign = campaign;
        setText(campaign == null ? null : campaign.getAppName());
    }

    /**
     * Fixed at 16:9 for any campaign, while the SDK's media view reports the ratio of the media it
     * loaded.
     */
    public float getMediaContentAspectRatio() { return 16f / 9f; }

    public void destroy() {
        campaign = null;
        listener = null;
    }

    /**
     * These playback settings are accepted and ignored, as no video plays in this stub; on the
     * SDK's media view they change looping, sound and full-screen behaviour.
     */
    public void setAllowLoopPlay(boolean allowLoopPlay) { }
    public void setAllowScreenChange(boolean allowScreenChange) { }
    public void setAllowVideoRefresh(boolean allowVideoRefresh) { }
    public void setSoundIndicatorVisibility(boolean visibility) { }
    public void setVideoSoundOnOff(boolean isSound) { }
    public void setFullScreenViewBackgroundColor(int color) { }
    public void setProgressVisibility(boolean visibility) { }
    public void setIsAllowFullScreen(boolean isAllowFullScreen) { }
    public void setFollowActivityOrientation(boolean allow) { }
    public void onAttachedToWindow() { super.onAttachedToWindow(); }
    public void onDetachedFromWindow() { super.onDetachedFromWindow(); }
    public void onVisibilityChanged(int visibility) { }
    public void onWindowFocusChanged(boolean hasWindowFocus) { super.onWindowFocusChanged(hasWindowFocus); }
    public void toggleCloseBtn(Object campaign, String unitId) { }
    public void notifyCloseBtn(Object campaign, String unitId) { }
    public void install(Object campaign, String unitId) { }
    public void openURL(Object campaign, String unitId) { }
    public void cai(Object campaign, String unitId) { }
    public void triggerCloseBtn(Object campaign, String unitId) { }
    public void getEndScreenInfo(Object campaign, String unitId) { }
    public void handlerPlayableException(Object obj, String unitId) { }
    public void setOrientation(Object o, String unitId) { }
}
