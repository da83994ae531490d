// Stand-in for the LevelPlay SDK: the load callbacks every network adapter listener shares.
package com.ironsource.mediationsdk.adunit.adapter.internal.listener;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;

public interface AdapterAdListener {
    void onAdLoadFailed(AdapterErrorType type, int code, String message);
}
