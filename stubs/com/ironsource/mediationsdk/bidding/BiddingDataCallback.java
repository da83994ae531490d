// Stand-in for the LevelPlay SDK: where a network adapter hands its bid token.
package com.ironsource.mediationsdk.bidding;

import java.util.Map;

public interface BiddingDataCallback {
    void onSuccess(Map<String, Object> biddingData);
    void onFailure(String error);
}
