// Stand-in for the Mintegral SDK: messages from a playable or end card to the view that hosts it.
package com.mbridge.msdk.video.signal.communication;

public interface IRewardCommunication {
    void toggleCloseBtn(Object campaign, String unitId);
    void notifyCloseBtn(Object campaign, String unitId);
    void install(Object campaign, String unitId);
    void openURL(Object campaign, String unitId);
    void cai(Object campaign, String unitId);
    void triggerCloseBtn(Object campaign, String unitId);
    void getEndScreenInfo(Object campaign, String unitId);
    void handlerPlayableException(Object obj, String unitId);
    void setOrientation(Object o, String unitId);
}
