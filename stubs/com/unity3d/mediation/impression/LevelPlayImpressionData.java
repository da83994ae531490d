// Stand-in for the LevelPlay SDK: what an impression paid, by which network instance.
package com.unity3d.mediation.impression;

public class LevelPlayImpressionData {
    private final String adNetwork;
    private final String creativeId;
    private final String instanceId;
    private final Double revenue;
    private final String precision;

    /**
     * The SDK's impression data carries more fields, such as country and placement.
     */
    public LevelPlayImpressionData(String adNetwork, String creativeId, String instanceId, Double revenue, String precision) {
        this.adNetwork = adNetwork;
        this.creativeId = creativeId;
        this.instanceId = instanceId;
        this.revenue = revenue;
        this.precision = precision;
    }

    public String getAdNetwork() { return adNetwork; }

    public String getCreativeId() { return creativeId; }

    public String getInstanceId() { return instanceId; }

    public Double getRevenue() { return revenue; }

    public String getPrecision() { return precision; }
}
