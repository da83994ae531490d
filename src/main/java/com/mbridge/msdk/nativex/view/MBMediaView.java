/*
 * Media view that chooses one of two MediaViewComponent backends when it is built and forwards its
 * public API to that backend. Each constructor calls resolveImpl. If the config check passes, it
 * returns a component bound to this view as its root; otherwise it returns a legacy view added as
 * a child. Setters, the aspect-ratio getter and destroy go to whichever backend was chosen. The
 * IRewardCommunication callbacks reach only the legacy backend, while window and visibility events
 * reach only the component backend. The choice is stored in a final field and is not changed
 * afterwards.
 */
package com.mbridge.msdk.nativex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.mbridge.msdk.config.manager.SdkConfigManager;
import com.mbridge.msdk.foundation.tools.SdkLogger;
import com.mbridge.msdk.out.Campaign;
import com.mbridge.msdk.out.OnMBMediaViewListener;
import com.mbridge.msdk.out.OnMBMediaViewListenerPlus;
import com.mbridge.msdk.video.signal.communication.IRewardCommunication;

public class MBMediaView extends LinearLayout implements IRewardCommunication {
    public static final String TAG = "MBMediaView";
    /**
     * Read once by resolveImpl and copied into the legacy backend at construction, so it is true
     * at that point. Later assignments to this field are not passed on to the backend.
     */
    protected boolean enabled = true;
    private final MediaViewComponent impl;

    // The component-based implementation is used only when the config allows switch 42.
    private boolean isNativeImplEnabled() {
        return SdkConfigManager.getInstance().isLoaded() && SdkConfigManager.getInstance().isSwitchOn(42);
    }

    // Falls back to the legacy view, added as a full-size child, when the component is unavailable or fails.
    private MediaViewComponent resolveImpl() {
        // The try covers only the component path. Any Throwable from the config lookup or from
        // building the component is logged and falls through to the legacy path below.
        try {
            if (isNativeImplEnabled()) {
                MediaViewComponentImpl media = new MediaViewComponentImpl();
                media.setRootView(this);
                return media;
            }
        } catch (Throwable e) {
            SdkLogger.error(TAG, "resolveImpl component error: " + e.getMessage(), e);
        }
        // Reached both when the switch is off and when the component path throws.
        LegacyBaseMBMediaView legacy = new LegacyBaseMBMediaView(getContext());
        legacy.enabled = enabled;
        // -1 is MATCH_PARENT for both width and height, so the legacy view fills this layout. The
        // component path adds no child here.
        addView(legacy, new LayoutParams(-1, -1));
        return legacy;
    }

    public MBMediaView(Context context) {
        super(context);
        // Called after super(), so getContext() is available and field initializers such as
        // enabled have already run.
        MediaViewComponent media = resolveImpl();
        this.impl = media;
    }

    public MBMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        MediaViewComponent media = resolveImpl();
        this.impl = media;
    }

    public void setOnMediaViewListener(OnMBMediaViewListener listener) {
        this.impl.setOnMediaViewListener(listener);
    }

    public void setOnMediaViewListener(OnMBMediaViewListenerPlus listener) {
        this.impl.setOnMediaViewListener(listener);
    }

    public void setNativeAd(Campaign campaign) {
        this.impl.setNativeAd(campaign);
    }

    public void setAllowLoopPlay(boolean allowLoopPlay) {
        this.impl.setAllowLoopPlay(allowLoopPlay);
    }

    public void setAllowScreenChange(boolean allowScreenChange) {
        this.impl.setAllowScreenChange(allowScreenChange);
    }

    public void setAllowVideoRefresh(boolean allowVideoRefresh) {
        this.impl.setAllowVideoRefresh(allowVideoRefresh);
    }

    public void setSoundIndicatorVisibility(boolean visibility) {
        this.impl.setSoundIndicatorVisibility(visibility);
    }

    public void setVideoSoundOnOff(boolean isSound) {
        this.impl.setVideoSoundOnOff(isSound);
    }

    /**
     * Returns whatever the chosen backend reports. This view does not compute or cache the value.
     */
    public float getMediaContentAspectRatio() {
        return this.impl.getMediaContentAspectRatio();
    }

    public void setFullScreenViewBackgroundColor(int color) {
        this.impl.setFullScreenViewBackgroundColor(color);
    }

    public void setProgressVisibility(boolean visibility) {
        this.impl.setProgressVisibility(visibility);
    }

    public void setIsAllowFullScreen(boolean isAllowFullScreen) {
        this.impl.setIsAllowFullScreen(isAllowFullScreen);
    }

    public void setFollowActivityOrientation(boolean allow) {
        this.impl.setFollowActivityOrientation(allow);
    }

    public void destroy() {
        this.impl.destroy();
    }

    /**
     * Has the same effect as destroy(): both call impl.destroy().
     */
    public void destory() {
        this.impl.destroy();
    }

    @Override
    public void toggleCloseBtn(Object campaign, String unitId) {
        // The reward-communication callbacks here and below act only on the legacy backend. With
        // the component backend, each call does nothing.
        MediaViewComponent m = this.impl;
        if (m instanceof LegacyBaseMBMediaView) {
            ((LegacyBaseMBMediaView) m).toggleCloseBtn(campaign, unitId);
        }
    }

    @Override
    public void notifyCloseBtn(Object campaign, String unitId) {
        MediaViewComponent m = this.impl;
        if (m instanceof LegacyBaseMBMediaView) {
            ((LegacyBaseMBMediaView) m).notifyCloseBtn(campaign, unitId);
        }
    }

    @Override
    public void install(Object campaign, String unitId) {
        MediaViewComponent m = this.impl;
        if (m instanceof LegacyBaseMBMediaView) {
            ((LegacyBaseMBMediaView) m).install(campaign, unitId);
        }
    }

    @Override
    public void openURL(Object campaign, String unitId) {
        MediaViewComponent m = this.impl;
        if (m instanceof LegacyBaseMBMediaView) {
            ((LegacyBaseMBMediaView) m).openURL(campaign, unitId);
        }
    }

    @Override
    public void cai(Object campaign, String unitId) {
        MediaViewComponent m = this.impl;
        if (m instanceof LegacyBaseMBMediaView) {
            ((LegacyBaseMBMediaView) m).cai(campaign, unitId);
        }
    }

    @Override
    public void triggerCloseBtn(Object campaign, String unitId) {
        MediaViewComponent m = this.impl;
        if (m instanceof LegacyBaseMBMediaView) {
            ((LegacyBaseMBMediaView) m).triggerCloseBtn(campaign, unitId);
        }
    }

    @Override
    public void getEndScreenInfo(Object campaign, String unitId) {
        MediaViewComponent m = this.impl;
        if (m instanceof LegacyBaseMBMediaView) {
            ((LegacyBaseMBMediaView) m).getEndScreenInfo(campaign, unitId);
        }
    }

    @Override
    public void handlerPlayableException(Object obj, String unitId) {
        MediaViewComponent m = this.impl;
        if (m instanceof LegacyBaseMBMediaView) {
            ((LegacyBaseMBMediaView) m).handlerPlayableException(obj, unitId);
        }
    }

    @Override
    public void setOrientation(Object o, String unitId) {
        MediaViewComponent m = this.impl;
        if (m instanceof LegacyBaseMBMediaView) {
            ((LegacyBaseMBMediaView) m).setOrientation(o, unitId);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only the component backend gets lifecycle calls forwarded. The legacy backend is a child
        // view, so the view hierarchy already dispatches these events to it directly.
        if (this.impl instanceof MediaViewComponentImpl) {
            this.impl.onAttachedToWindow();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.impl instanceof MediaViewComponentImpl) {
            this.impl.onDetachedFromWindow();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // onVisibilityChanged also fires when an ancestor changes visibility. The changedView ==
        // this check forwards only changes to this view itself, passing the new visibility value.
        if (this.impl instanceof MediaViewComponentImpl && changedView == this) {
            this.impl.onVisibilityChanged(visibility);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Passes the window focus flag on to the component backend after the superclass has
        // handled it.
        if (this.impl instanceof MediaViewComponentImpl) {
            this.impl.onWindowFocusChanged(hasWindowFocus);
        }
    }
}
