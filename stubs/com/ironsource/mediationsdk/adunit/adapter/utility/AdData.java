// Stand-in for the LevelPlay SDK: the instance settings, ad unit data and bid payload a network adapter loads with.
package com.ironsource.mediationsdk.adunit.adapter.utility;

import java.util.Map;

public class AdData {
    private final String serverData;
    private final Map<String, Object> configuration;
    private final Map<String, Object> adUnitData;

    public AdData(String serverData, Map<String, Object> configuration, Map<String, Object> adUnitData) {
        this.serverData = serverData;
        this.configuration = configuration;
        this.adUnitData = adUnitData;
    }

    public String getServerData() { return serverData; }

    public Map<String, Object> getAdUnitData() { return adUnitData; }

    public String getString(String key) {
        Object value = configuration.get(key);
        return value == null ? null : value.toString();
    }
}
