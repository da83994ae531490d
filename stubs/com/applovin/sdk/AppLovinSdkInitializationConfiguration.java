// Stand-in for the AppLovin SDK: what initialize is given (sdk key, mediation provider, ad unit ids).
package com.applovin.sdk;

import java.util.ArrayList;
import java.util.List;

public final class AppLovinSdkInitializationConfiguration {
    private final String sdkKey;
    private final String mediationProvider;
    private final String pluginVersion;
    private final List<String> adUnitIds;

    private AppLovinSdkInitializationConfiguration(Builder b) {
        sdkKey = b.sdkKey;
        mediationProvider = b.mediationProvider;
        pluginVersion = b.pluginVersion;
        adUnitIds = b.adUnitIds;
    }

    /**
     * Only the key is taken here, whereas the SDK's builder also takes a Context.
     */
    public static Builder builder(String sdkKey) { return new Builder(sdkKey); }

    public String getSdkKey() { return sdkKey; }
    public String getMediationProvider() { return mediationProvider; }
    public String getPluginVersion() { return pluginVersion; }
    public List<String> getAdUnitIds() { return adUnitIds; }

    public static final class Builder {
        private final String sdkKey;
        private String mediationProvider;
        private String pluginVersion;
        private List<String> adUnitIds = new ArrayList<>();

        Builder(String sdkKey) { this.sdkKey = sdkKey; }
        public Builder setMediationProvider(String value) { mediationProvider = value; return this; }
        public Builder setPluginVersion(String value) { pluginVersion = value; return this; }
        public Builder setAdUnitIds(List<String> value) { adUnitIds = new ArrayList<>(value); return this; }
        public AppLovinSdkInitializationConfiguration build() { return new AppLovinSdkInitializationConfiguration(this); }
    }
}
