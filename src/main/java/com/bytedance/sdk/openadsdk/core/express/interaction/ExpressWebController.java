/*
 * Connects a WebAdController to a WebViewContainer for an express ad. The fluent setters only
 * store values; bindWebView copies them into the controller in one chain, so they must be set
 * first. The class registers itself as the controller's listener and passes web start, update and
 * finish events to an optional state listener. It also receives audio values after
 * registerAudioInfo, uses them to mute or unmute the controller, and reports the container's size
 * and visibility to the controller.
 */
package com.bytedance.sdk.openadsdk.core.express.interaction;

import android.app.Activity;
import android.view.ViewTreeObserver;

import com.bytedance.sdk.component.adexpress.render.TemplateListener;
import com.bytedance.sdk.component.webview.WebViewContainer;
import com.bytedance.sdk.openadsdk.action.handler.ClickHandler;
import com.bytedance.sdk.openadsdk.callback.ProgressCallback;
import com.bytedance.sdk.openadsdk.core.WebAdController;
import com.bytedance.sdk.openadsdk.core.model.AdMaterial;
import com.bytedance.sdk.openadsdk.core.video.listener.VideoPlayListener;
import com.bytedance.sdk.openadsdk.core.widget.popup.PopupView;
import com.bytedance.sdk.openadsdk.utils.AdTagUtils;
import com.bytedance.sdk.openadsdk.utils.DeviceUtils;

import org.json.JSONObject;

public class ExpressWebController implements WebAdController.Listener, ProgressCallback {
    private ClickHandler clickHandler;
    private final WebAdController adController;
    private final AdMaterial adModel;
    private final WebViewContainer webContainer;
    private Activity hostActivity;
    private TemplateListener templateListener;
    private JSONObject extras;
    private String pageId;
    private WebAdController.Listener stateListener;
    private VideoPlayListener playListener;
    private PopupView popupView;
    /**
     * Last audio value seen; it is seeded from DeviceUtils.getVolume() and starts at -1, which
     * counts as silent, so a first positive value unmutes.
     */
    private int lastVisibility = -1;

    public ExpressWebController(WebAdController webController, WebViewContainer container, AdMaterial model) {
        this.adController = webController;
        this.webContainer = container;
        this.adModel = model;
    }

    /**
     * Does nothing if the container, its WebView or the controller is missing. The ad type comes
     * from pageId, and the volume range is the container's measured size.
     */
    public void bindWebView() {
        if (this.webContainer == null || this.webContainer.getWebView() == null || this.adController == null) {
            return;
        }
        this.adController.setWebView(this.webContainer).setExpressMode(true).setAdMaterial(this.adModel)
                .setAdId(this.adModel.getAdId())
                .setLogExtra(this.adModel.getLogExtra())
                .setAdType(AdTagUtils.toAdType(this.pageId))
                .setRequestId(this.adModel.getRequestId())
                .setVolumeRange(new ViewSizeProvider(this.webContainer))
                .setTemplateListener(this.templateListener)
                .setExtras(this.extras)
                .setPageId(this.pageId)
                .setTrackingInfo(this.adModel.getTrackingInfo())
                .setActivity(this.hostActivity)
                .setContainerView(this.webContainer)
                .setListener(this)
                .setClickHandler(this.clickHandler);
        // The callback resumes the container when the ad is shown and pauses it when hidden.
        this.adController.setLifecycleCallback(new WebViewStateListener(this.webContainer));
    }

    /**
     * The listener removes itself on its first callback, so at most one size is reported; if the
     * container is not VISIBLE at that layout, no size is ever sent.
     */
    public void observeSize() {
        this.webContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (ExpressWebController.this.webContainer == null
                        || ExpressWebController.this.webContainer.getViewTreeObserver() == null) {
                    return;
                }
                ExpressWebController.this.webContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int width = ExpressWebController.this.webContainer.getMeasuredWidth();
                int height = ExpressWebController.this.webContainer.getMeasuredHeight();
                if (ExpressWebController.this.webContainer.getVisibility() == 0) {
                    ExpressWebController.this.adController.setSize(width, height);
                }
            }
        });
    }

    /**
     * Pairs with registerAudioInfo; after this, onProgress no longer receives audio values.
     */
    public void unregisterAudioReceiver() {
        DeviceUtils.AudioInfoReceiver.unregister(this);
    }

    /**
     * Only View.VISIBLE (0) counts as visible; INVISIBLE and GONE both report false.
     */
    public void notifyVisibility() {
        if (this.adController == null || this.webContainer == null || this.webContainer.getWebView() == null) {
            return;
        }
        this.adController.setVisible(this.webContainer.getVisibility() == 0);
    }

    /**
     * Seeds the baseline after registering, so the next delivered value is compared with the
     * current volume.
     */
    public void registerAudioInfo() {
        DeviceUtils.AudioInfoReceiver.register(this);
        this.lastVisibility = DeviceUtils.getVolume();
    }

    /**
     * Start, update and finish are forwarded only when a state listener was set, so missing one is
     * safe.
     */
    @Override
    public void onWebStart() {
        if (this.stateListener != null) {
            this.stateListener.onWebStart();
        }
    }

    @Override
    public void onWebUpdate() {
        if (this.stateListener != null) {
            this.stateListener.onWebUpdate();
        }
    }

    @Override
    public void onProgress(int progress) {
        if (this.adController == null) {
            return;
        }
        // Toggles the mute state only when the value crosses zero
        int visible = this.lastVisibility;
        // Example: previous 0 and new 5 unmutes; previous 5 and new 0 mutes; previous 3 and new 7
        // makes no call.
        if (visible <= 0 && progress > 0) {
            this.adController.setMuted(false);
        } else if (visible > 0 && progress == 0) {
            this.adController.setMuted(true);
        }
        // Stored whether or not the mute state changed, so the next value is compared with this
        // one.
        this.lastVisibility = progress;
    }

    @Override
    public void onWebFinish() {
        if (this.stateListener != null) {
            this.stateListener.onWebFinish();
        }
    }

    /**
     * Setters return this for chaining and only take effect if called before bindWebView.
     */
    public ExpressWebController setActivity(Activity activity) {
        this.hostActivity = activity;
        return this;
    }

    public ExpressWebController setTemplateListener(TemplateListener listener) {
        this.templateListener = listener;
        return this;
    }

    public ExpressWebController setClickHandler(ClickHandler handler) {
        this.clickHandler = handler;
        return this;
    }

    public ExpressWebController setStateListener(WebAdController.Listener listener) {
        this.stateListener = listener;
        return this;
    }

    public ExpressWebController setPlayListener(VideoPlayListener listener) {
        this.playListener = listener;
        return this;
    }

    public ExpressWebController setPopupView(PopupView popup) {
        this.popupView = popup;
        return this;
    }

    public ExpressWebController setPageId(String id) {
        this.pageId = id;
        return this;
    }

    public ExpressWebController setExtras(JSONObject extras) {
        this.extras = extras;
        return this;
    }

    /**
     * Forces the controller to treat the ad as hidden, whatever the real visibility; unlike
     * notifyVisibility it checks only the controller.
     */
    public void stopTracking() {
        if (this.adController == null) {
            return;
        }
        this.adController.setVisible(false);
    }
}
