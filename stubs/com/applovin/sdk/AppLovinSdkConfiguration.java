// Stand-in for the AppLovin SDK: what initialize answers with.
package com.applovin.sdk;

public final class AppLovinSdkConfiguration {
    private final String mediationProvider;
    public AppLovinSdkConfiguration(String mediationProvider) { this.mediationProvider = mediationProvider; }
    public String getMediationProvider() { return mediationProvider; }
}
