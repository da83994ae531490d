// Stand-in for the Mintegral SDK (com.mbridge.msdk.out): whether a closed video was watched to the end.
package com.mbridge.msdk.out;

public class RewardInfo {
    private final boolean completeView;

    public RewardInfo(boolean completeView) {
        this.completeView = completeView;
    }

    public boolean isCompleteView() { return completeView; }
}
