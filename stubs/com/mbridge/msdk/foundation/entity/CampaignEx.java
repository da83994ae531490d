// Stand-in for the Mintegral SDK: the full campaign record; stand-in campaigns carry no video.
package com.mbridge.msdk.foundation.entity;

import com.mbridge.msdk.out.Campaign;

public class CampaignEx extends Campaign {
    private String videoUrlEncode;
    private String videoResolution;
    private String imageSize;
    private String campaignUnitId;
    private java.util.Map<String, Object> originPassingData;

    public String getVideoUrlEncode() { return videoUrlEncode; }
    public String getVideoResolution() { return videoResolution; }
    public String getImageSize() { return imageSize; }
    public String getCampaignUnitId() { return campaignUnitId; }
    public java.util.Map<String, Object> getOriginPassingData() { return originPassingData; }
}
