// Stand-in for Google Mobile Ads: the paid-impression callback.
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue value);
}
