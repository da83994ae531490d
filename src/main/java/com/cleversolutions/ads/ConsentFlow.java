/*
 * Holds the app's options for the consent flow as plain mutable fields. These cover whether the
 * flow runs, the listener told its status on close, and the Activity it is shown in. They also
 * hold a privacy policy link, a debug geography and whether testing is forced. The no-argument
 * constructor turns the flow on.
 */
package com.cleversolutions.ads;

import android.app.Activity;

/** The app's settings for the user consent flow the SDK shows. */
public class ConsentFlow {
    /** Told the flow's status when it closes. */
    public interface OnDismissListener {
        /**
         * The status arrives as a bare int whose codes are set by the flow that calls it.
         */
        void onConsentFlowDismissed(int status);
    }

    private boolean isEnabled;
    private OnDismissListener dismissListener;
    /**
     * Holds a strong reference to the Activity until it is replaced or set to null.
     */
    private Activity uiContext;
    private String privacyPolicyUrl;
    private int debugGeography = 1;
    private boolean forceTesting;

    public ConsentFlow() {
        this(true);
    }

    public ConsentFlow(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public boolean isEnabled() { return isEnabled; }
    public void setEnabled(boolean enabled) { isEnabled = enabled; }
    public OnDismissListener getDismissListener() { return dismissListener; }
    public void setDismissListener(OnDismissListener listener) { dismissListener = listener; }
    public Activity getUiContext() { return uiContext; }
    public void setUiContext(Activity activity) { uiContext = activity; }
    public String getPrivacyPolicyUrl() { return privacyPolicyUrl; }
    public void setPrivacyPolicyUrl(String url) { privacyPolicyUrl = url; }
    public int getDebugGeography() { return debugGeography; }
    public void setDebugGeography(int geography) { debugGeography = geography; }
    public boolean getForceTesting() { return forceTesting; }
    public void setForceTesting(boolean force) { forceTesting = force; }
}
