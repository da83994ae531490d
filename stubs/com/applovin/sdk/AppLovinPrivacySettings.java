// Stand-in for the AppLovin SDK: the privacy flags, kept as set (null until set).
package com.applovin.sdk;

public final class AppLovinPrivacySettings {
    private static Boolean userConsent;
    private static Boolean doNotSell;

    private AppLovinPrivacySettings() {}

    public static void setHasUserConsent(boolean value) { userConsent = value; }
    public static Boolean hasUserConsent() { return userConsent; }
    public static void setDoNotSell(boolean value) { doNotSell = value; }
    public static Boolean isDoNotSell() { return doNotSell; }
}
