// Stand-in for the LevelPlay SDK: the settings of one network as the host hands them to its adapters.
package com.ironsource.mediationsdk.model;

public class NetworkSettings {
    private final String providerName;

    public NetworkSettings(String providerName) { this.providerName = providerName; }

    public String getProviderName() { return providerName; }
}
