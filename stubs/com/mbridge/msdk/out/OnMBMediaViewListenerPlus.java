// Stand-in for the Mintegral SDK (com.mbridge.msdk.out): media view callbacks with video completion.
package com.mbridge.msdk.out;

public interface OnMBMediaViewListenerPlus extends OnMBMediaViewListener {
    void onVideoComplete();
}
