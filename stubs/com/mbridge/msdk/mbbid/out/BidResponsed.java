// Stand-in for the Mintegral SDK (com.mbridge.msdk.mbbid.out): a client bid, its token and price; keeps the notice it got.
package com.mbridge.msdk.mbbid.out;

import android.content.Context;

public class BidResponsed {
    private final String bidToken;
    private final String price;
    private String notice;

    public BidResponsed(String bidToken, String price) {
        this.bidToken = bidToken;
        this.price = price;
    }

    public String getBidToken() { return bidToken; }

    public String getPrice() { return price; }

    public String getNotice() { return notice; }

    public void sendWinNotice(Context context) { notice = "win"; }

    public void sendLossNotice(Context context, BidLossCode code) { notice = "loss " + code.getCurrentCode(); }
}
