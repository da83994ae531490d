// Stand-in for the AppLovin SDK: its settings, kept as set.
package com.applovin.sdk;

import java.util.HashMap;
import java.util.Map;

public final class AppLovinSdkSettings {
    private final Map<String, String> extraParameters = new HashMap<>();
    private final TermsAndPrivacyPolicyFlowSettings flowSettings = new TermsAndPrivacyPolicyFlowSettings();
    private boolean verboseLogging;
    private String userIdentifier;
    private boolean muted;
    private boolean creativeDebuggerEnabled = true;

    public static final class TermsAndPrivacyPolicyFlowSettings {
        private boolean enabled;
        public void setEnabled(boolean enabled) { this.enabled = enabled; }
        public boolean isEnabled() { return enabled; }
    }

    public void setExtraParameter(String key, String value) { extraParameters.put(key, value); }
    public Map<String, String> getExtraParameters() { return extraParameters; }
    /**
     * The value is only stored, so nothing here logs more, unlike the SDK, which turns on verbose
     * logging.
     */
    public void setVerboseLogging(boolean value) { verboseLogging = value; }
    public boolean isVerboseLoggingEnabled() { return verboseLogging; }
    public void setUserIdentifier(String value) { userIdentifier = value; }
    public String getUserIdentifier() { return userIdentifier; }
    public TermsAndPrivacyPolicyFlowSettings getTermsAndPrivacyPolicyFlowSettings() { return flowSettings; }
    public boolean isMuted() { return muted; }
    public void setMuted(boolean value) { muted = value; }
    public boolean isCreativeDebuggerEnabled() { return creativeDebuggerEnabled; }
    public void setCreativeDebuggerEnabled(boolean value) { creativeDebuggerEnabled = value; }
}
