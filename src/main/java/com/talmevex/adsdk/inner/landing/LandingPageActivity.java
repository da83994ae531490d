package com.talmevex.adsdk.inner.landing;

/**
 * The landing page of a video ad's end card; shown like any in-app landing page.
 */
public class LandingPageActivity extends LandingActivity {
}
