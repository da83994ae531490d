// Stand-in for the Mintegral SDK (com.mbridge.msdk.mbbid.out): client bid callbacks.
package com.mbridge.msdk.mbbid.out;

public interface BidListennning {
    void onFailed(String error);
    void onSuccessed(BidResponsed response);
}
