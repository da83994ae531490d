// Stand-in for the Audience Network SDK (com.facebook.ads): native ad callbacks.
package com.facebook.ads;

public interface NativeAdListener extends AdListener {
    void onMediaDownloaded(Ad ad);
}
