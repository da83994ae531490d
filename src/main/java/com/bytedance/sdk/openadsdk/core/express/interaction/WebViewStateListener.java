/*
 * Turns lifecycle callbacks into actions on a WebViewContainer: onShow resumes it and onHide
 * pauses it. Both do nothing if the container given at construction is null. ExpressWebController
 * installs one as its controller's lifecycle callback.
 */
package com.bytedance.sdk.openadsdk.core.express.interaction;

import com.bytedance.sdk.component.webview.WebViewContainer;
import com.bytedance.sdk.openadsdk.callback.LifecycleCallback;

public class WebViewStateListener implements LifecycleCallback {

    private final WebViewContainer webHolder;

    public WebViewStateListener(WebViewContainer container) {
        this.webHolder = container;
    }

    @Override
    public void onShow() {
        WebViewContainer container = this.webHolder;
        if (container == null) {
            return;
        }
        container.resume();
    }

    @Override
    public void onHide() {
        WebViewContainer container = this.webHolder;
        if (container == null) {
            return;
        }
        container.pause();
    }
}
