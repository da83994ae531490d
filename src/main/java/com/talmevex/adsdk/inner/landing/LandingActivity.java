/*
 * Fills the Activity with a WebView and loads the URL carried as the launching intent's data. The
 * plain WebViewClient keeps tapped links inside this WebView, and with no data the Activity
 * finishes at once.
 */
package com.talmevex.adsdk.inner.landing;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a landing page (the intent's data URL) inside the app.
 */
public class LandingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        if (getIntent().getData() != null) {
            webView.loadUrl(getIntent().getDataString());
        } else {
            finish();
        }
    }
}
