// Stand-in for the ad SDK's web view container: a frame holding one WebView.
package com.bytedance.sdk.component.webview;

import android.content.Context;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class WebViewContainer extends FrameLayout {
    private final WebView webView;

    public WebViewContainer(Context context) {
        super(context);
        webView = new WebView(context);
        addView(webView);
    }

    public WebView getWebView() {
        return webView;
    }

    public void resume() {
        webView.onResume();
    }

    public void pause() {
        webView.onPause();
    }
}
