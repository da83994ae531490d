// Stand-in for the AppLovin SDK: a mediated network, named after its adapter class ("<Name>MediationAdapter").
package com.applovin.mediation;

public final class MaxMediatedNetworkInfo {
    public enum InitializationStatus { NOT_INITIALIZED, INITIALIZED_SUCCESS }

    private final String adapterClassName;
    private final InitializationStatus initializationStatus;

    public MaxMediatedNetworkInfo(String adapterClassName, boolean initialized) {
        this.adapterClassName = adapterClassName;
        initializationStatus = initialized ? InitializationStatus.INITIALIZED_SUCCESS : InitializationStatus.NOT_INITIALIZED;
    }

    public String getAdapterClassName() { return adapterClassName; }

    public String getName() {
        String simple = adapterClassName.substring(adapterClassName.lastIndexOf('.') + 1);
        return simple.endsWith("MediationAdapter") ? simple.substring(0, simple.length() - 16) : simple;
    }

    public InitializationStatus getInitializationStatus() { return initializationStatus; }
}
