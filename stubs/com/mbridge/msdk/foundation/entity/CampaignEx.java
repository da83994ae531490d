// Stand-in for the Mintegral SDK: the full campaign record; stand-in campaigns carry no video.
package com.mbridge.msdk.foundation.entity;

import com.mbridge.msdk.out.Campaign;

public class CampaignEx extends Campaign {
    private String videoUrlEncode;
    private String videoResolution;
    private String imageSize;

    public String getVideoUrlEncode() { return videoUrlEncode; }
    public String getVideoResolution() { return videoResolution; }
    public String getImageSize() { return imageSize; }
}
