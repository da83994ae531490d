/*
 * Drives a media view through the component runtime and relays the runtime's events to the app's
 * media view listeners. Setters write flags, as 1 or 0, into the inherited developerSettingMap and
 * then send a named API call, which carries only the root view. setNativeAd stores the campaign
 * and sends "c2", the one call made asynchronously. Either listener setter creates the shared
 * callback listener on first use; that listener maps action codes to listener methods. destroy
 * sends "c34" and then clears the campaign, the ids, the view and both listeners.
 */
package com.mbridge.msdk.nativex.view;

import android.text.TextUtils;
import android.view.View;

import com.mbridge.msdk.config.component.common.util.ComponentUtils;
import com.mbridge.msdk.config.manager.callback.AdCallbackListener;
import com.mbridge.msdk.config.manager.callback.CallbackParser;
import com.mbridge.msdk.foundation.entity.CampaignEx;
import com.mbridge.msdk.foundation.tools.LogUtil;
import com.mbridge.msdk.mbnative.component.NativeCampaignParser;
import com.mbridge.msdk.out.Campaign;
import com.mbridge.msdk.out.OnMBMediaViewListener;
import com.mbridge.msdk.out.OnMBMediaViewListenerPlus;
import com.mbridge.msdk.out.strategy.component.BaseComponentStrategy;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class MediaViewComponentImpl extends BaseComponentStrategy implements MediaViewComponent {
    /**
     * Kept only so getMediaContentAspectRatio can read the size; setNativeAd sets it and destroy
     * clears it.
     */
    private Campaign campaign;
    private View rootView;
    private OnMBMediaViewListener mediaViewListener;
    private OnMBMediaViewListenerPlus mediaViewListenerPlus;

    MediaViewComponentImpl() {
        super("", "", -1);
        adType = 42;
    }

    /**
     * Returns width divided by height from a "WxH" string, or 0 on any failure. For example,
     * "1280X720" is lowercased to "1280x720", split into "1280" and "720", and gives 1280 / 720.0
     * ≈ 1.778. " 16 x 9 " also works because each part is trimmed. "1x2x3" has three parts, "0x9"
     * has a zero side, and "abcx9" throws a NumberFormatException that is caught, so each of these
     * returns 0.
     */
    private float parseAspectRatio(String size) {
        if (TextUtils.isEmpty(size)) {
            return 0f;
        }
        try {
            String normalizedSize = size.toLowerCase();
            String[] parts = normalizedSize.split("x");
            if (parts.length != 2) {
                return 0f;
            }

            int width = Integer.parseInt(parts[0].trim());
            int height = Integer.parseInt(parts[1].trim());
            if (width <= 0 || height <= 0) {
                return 0f;
            }
            return width / (float) height;
        } catch (Throwable e) {
            return 0f;
        }
    }

    /**
     * The listener is built once and shared by both listener setters. For each action code, it
     * pulls any campaign and url out of the result content and passes the listener calls to
     * threadConsistentCallback.
     */
    private AdCallbackListener createCallbackListener() {
        return new AdCallbackListener() {
            @Override
            public void onAdCallback(Map<String, Object> result) {
                if (result == null) {
                    return;
                }
                // With neither listener set there is nothing to notify, so the content is not
                // parsed.
                if (mediaViewListener == null && mediaViewListenerPlus == null) {
                    return;
                }
                String callbackAction = CallbackParser.getAction(result);
                Map<String, Object> content = CallbackParser.getContent(result);
                try {
                    if (isCallbackAction(callbackAction, "345")) {
                        // The lambdas read the listener fields when they run, not when they are
                        // queued, so a listener that is cleared in between is not called.
                        threadConsistentCallback(() -> {
                            if (mediaViewListener != null) {
                                mediaViewListener.onEnterFullscreen();
                            }
                            if (mediaViewListenerPlus != null) {
                                mediaViewListenerPlus.onEnterFullscreen();
                            }
                        });
                    } else if (isCallbackAction(callbackAction, "346")) {
                        threadConsistentCallback(() -> {
                            if (mediaViewListener != null) {
                                mediaViewListener.onExitFullscreen();
                            }
                            if (mediaViewListenerPlus != null) {
                                mediaViewListenerPlus.onExitFullscreen();
                            }
                        });
                    } else if (isCallbackAction(callbackAction, "349")) {
                        // Only the first parsed campaign is passed on; an empty list gives null,
                        // and parseUrl turns a missing url into "".
                        List<Campaign> campaigns = NativeCampaignParser.parseCampaigns(content);
                        Campaign campaign = campaigns.isEmpty() ? null : campaigns.get(0);
                        String url = parseUrl(content);
                        threadConsistentCallback(() -> {
                            if (mediaViewListener != null) {
                                mediaViewListener.onStartRedirection(campaign, url);
                            }
                            if (mediaViewListenerPlus != null) {
                                mediaViewListenerPlus.onStartRedirection(campaign, url);
                            }
                        });
                    } else if (isCallbackAction(callbackAction, "350")) {
                        List<Campaign> campaigns = NativeCampaignParser.parseCampaigns(content);
                        Campaign campaign = campaigns.isEmpty() ? null : campaigns.get(0);
                        String url = parseUrl(content);
                        threadConsistentCallback(() -> {
                            if (mediaViewListener != null) {
                                mediaViewListener.onFinishRedirection(campaign, url);
                            }
                            if (mediaViewListenerPlus != null) {
                                mediaViewListenerPlus.onFinishRedirection(campaign, url);
                            }
                        });
                    } else if (isCallbackAction(callbackAction, "351")) {
                        List<Campaign> campaigns = NativeCampaignParser.parseCampaigns(content);
                        Campaign campaign = campaigns.isEmpty() ? null : campaigns.get(0);
                        String url = parseUrl(content);
                        threadConsistentCallback(() -> {
                            if (mediaViewListener != null) {
                                mediaViewListener.onRedirectionFailed(campaign, url);
                            }
                            if (mediaViewListenerPlus != null) {
                                mediaViewListenerPlus.onRedirectionFailed(campaign, url);
                            }
                        });
                    } else if (isCallbackAction(callbackAction, "305")) {
                        List<Campaign> campaigns = NativeCampaignParser.parseCampaigns(content);
                        Campaign campaign = campaigns.isEmpty() ? null : campaigns.get(0);
                        threadConsistentCallback(() -> {
                            if (mediaViewListener != null) {
                                mediaViewListener.onVideoAdClicked(campaign);
                            }
                            if (mediaViewListenerPlus != null) {
                                mediaViewListenerPlus.onVideoAdClicked(campaign);
                            }
                        });
                    } else if (isCallbackAction(callbackAction, "348")) {
                        threadConsistentCallback(() -> {
                            if (mediaViewListener != null) {
                                mediaViewListener.onVideoStart();
                            }
                            if (mediaViewListenerPlus != null) {
                                mediaViewListenerPlus.onVideoStart();
                            }
                        });
                    } else if (isCallbackAction(callbackAction, "303")) {
                        // Only the Plus listener has onVideoComplete, so the plain listener gets
                        // nothing for this action.
                        threadConsistentCallback(() -> {
                            if (mediaViewListenerPlus != null) {
                                mediaViewListenerPlus.onVideoComplete();
                            }
                        });
                    }
                } catch (Throwable e) {
                    // Parsing errors and action codes that match no branch never reach the caller;
                    // an unknown action simply does nothing.
                    LogUtil.error("ComponentMediaViewRuntime", "media view callback error: " + e.getMessage(), e);
                }
            }
        };
    }

    /**
     * Copies the caller's map and adds the root view only when no "rootView" key is present, so a
     * value the caller supplies wins. "c2" runs asynchronously; every other name runs
     * synchronously. Throwables, including one from a null apiName, are logged and swallowed.
     */
    private void sendApiCall(String apiName, Map<String, Object> params) {
        try {
            Map<String, Object> finalParams;
            if (params == null) {
                finalParams = new HashMap<>();
            } else {
                finalParams = new HashMap<>(params);
            }
            if (!finalParams.containsKey("rootView")) {
                finalParams.put("rootView", rootView);
            }
            if (apiName.equals("c2")) {
                executeAsyncApiCall(ComponentUtils.getComponentId(), apiName, finalParams);
            } else {
                executeSyncApiCall(ComponentUtils.getComponentId(), apiName, finalParams);
            }
        } catch (Throwable e) {
            LogUtil.error("ComponentMediaViewRuntime", "sendApiCall error: " + e.getMessage(), e);
        }
    }

    /**
     * Null removes the "rootView" entry instead of storing null.
     */
    void setRootView(View view) {
        this.rootView = view;
        if (view != null) {
            developerSettingMap.put("rootView", view);
        } else {
            developerSettingMap.remove("rootView");
        }
    }

    @Override
    public void destroy() {
        // Sent first so the call still carries the root view and ids. Clearing
        // mComponentCallbackListener means a later listener setter builds a fresh one.
        sendApiCall("c34", null);
        campaign = null;
        placementId = "";
        unitId = "";
        rootView = null;
        developerSettingMap.remove("rootView");
        developerSettingMap.remove("ad_model");
        mediaViewListener = null;
        mediaViewListenerPlus = null;
        mComponentCallbackListener = null;
    }

    /**
     * A CampaignEx with an empty encoded video url uses its image size; otherwise it uses its
     * video resolution. If that is still empty, the plain campaign size is used, and a null
     * campaign leaves "" and returns 0.
     */
    @Override
    public float getMediaContentAspectRatio() {
        try {
            String size = "";
            if (campaign instanceof CampaignEx) {
                CampaignEx campaignEx = (CampaignEx) campaign;
                if (TextUtils.isEmpty(campaignEx.getVideoUrlEncode())) {
                    size = campaignEx.getImageSize();
                } else {
                    size = campaignEx.getVideoResolution();
                }
            }
            if (TextUtils.isEmpty(size) && campaign != null) {
                size = campaign.getSize();
            }
            return parseAspectRatio(size);
        } catch (Throwable e) {
            LogUtil.error("ComponentMediaViewRuntime", "getMediaContentAspectRatio error: " + e.getMessage(), e);
            return 0f;
        }
    }

    @Override
    public void onAttachedToWindow() {
        sendApiCall("c41", null);
    }

    @Override
    public void onDetachedFromWindow() {
        sendApiCall("c42", null);
    }

    @Override
    public void onVisibilityChanged(int visibility) {
        // The visibility value is passed in the call's parameters, not stored in
        // developerSettingMap.
        Map<String, Object> params = new HashMap<>();
        params.put("visibility", visibility);
        sendApiCall("visibility_changed", params);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        Map<String, Object> params = new HashMap<>();
        // Focus is sent as 1 or 0 rather than as a boolean.
        params.put("has_window_focus", hasWindowFocus ? 1 : 0);
        sendApiCall("window_focus_changed", params);
    }

    @Override
    public void setAllowLoopPlay(boolean allowLoopPlay) {
        // Only the flag is stored here; the call that follows carries just the root view, and the
        // setting remains in developerSettingMap for later calls. The other setters below use the
        // same pattern.
        developerSettingMap.put("auto_loop", allowLoopPlay ? 1 : 0);
        sendApiCall("allow_loop_play", null);
    }

    @Override
    public void setAllowScreenChange(boolean allowScreenChange) {
        developerSettingMap.put("allow_screen_change", allowScreenChange ? 1 : 0);
        sendApiCall("allow_screen_change", null);
    }

    @Override
    public void setAllowVideoRefresh(boolean allowVideoRefresh) {
        developerSettingMap.put("video_refresh", allowVideoRefresh ? 1 : 0);
        sendApiCall("allow_video_refresh", null);
    }

    @Override
    public void setFollowActivityOrientation(boolean follow) {
        developerSettingMap.put("follow_activity_orientation", follow ? 1 : 0);
        sendApiCall("follow_activity_orientation", null);
    }

    @Override
    public void setFullScreenViewBackgroundColor(int color) {
        developerSettingMap.put("full_screen_bg_color", color);
        sendApiCall("full_screen_view_bg_color", null);
    }

    @Override
    public void setIsAllowFullScreen(boolean allowFullScreen) {
        developerSettingMap.put("allow_fullscreen", allowFullScreen ? 1 : 0);
        sendApiCall("allow_full_screen", null);
    }

    @Override
    public void setNativeAd(Campaign campaign) {
        // A null campaign or one that is not a CampaignEx is still stored, but it changes no
        // settings and no ids.
        this.campaign = campaign;
        Map<String, Object> adModelMap = Collections.emptyMap();
        if (campaign instanceof CampaignEx) {
            CampaignEx campaignEx = (CampaignEx) campaign;
            adModelMap = campaignEx.getOriginPassingData();
            String unitId = campaignEx.getCampaignUnitId();
            // Sets the inherited unitId field even when the value is empty, though the setting is
            // only written when it is non-empty.
            this.unitId = unitId;
            if (!TextUtils.isEmpty(unitId)) {
                developerSettingMap.put("unit_id", unitId);
            }
            if (adModelMap != null) {
                developerSettingMap.put("ad_model", adModelMap);
            }
        }
        Map<String, Object> params = new HashMap<>();
        // Outside the if block, unitId names the inherited field, so a campaign that is not a
        // CampaignEx sends whatever unit id was set before.
        params.put("unit_id", unitId);
        sendApiCall("c2", params);
    }

    @Override
    public void setOnMediaViewListener(OnMBMediaViewListener mediaViewListener) {
        // Passing null still creates the callback listener; events are then dropped only if the
        // Plus listener is also unset.
        this.mediaViewListener = mediaViewListener;
        if (mComponentCallbackListener == null) {
            mComponentCallbackListener = createCallbackListener();
        }
    }

    @Override
    public void setOnMediaViewListener(OnMBMediaViewListenerPlus mediaViewListenerPlus) {
        this.mediaViewListenerPlus = mediaViewListenerPlus;
        if (mComponentCallbackListener == null) {
            mComponentCallbackListener = createCallbackListener();
        }
    }

    @Override
    public void setProgressVisibility(boolean show) {
        developerSettingMap.put("show_progress_bar", show ? 1 : 0);
        sendApiCall("set_progress_visibility", null);
    }

    @Override
    public void setSoundIndicatorVisibility(boolean show) {
        developerSettingMap.put("show_sound_indicator", show ? 1 : 0);
        sendApiCall("set_sound_indicator_visibility", null);
    }

    @Override
    public void setVideoSoundOnOff(boolean on) {
        // The flag is inverted: sound on stores mute 0, and sound off stores mute 1.
        developerSettingMap.put("mute", on ? 0 : 1);
        sendApiCall("c13", null);
    }

    /**
     * Missing content or a missing "url" key gives "", and any other value is turned into a string
     * with String.valueOf.
     */
    private static String parseUrl(Map<String, Object> content) {
        if (content == null) {
            return "";
        }
        Object url = content.get("url");
        return url == null ? "" : String.valueOf(url);
    }
}
