/*
 * Receives one system broadcast intent together with the receiving context.
 */
package com.talmevex.adsdk.base.common.broadcast;

import android.content.Context;
import android.content.Intent;

public interface BroadcastListener {

    void onBroadcast(Context context, Intent data);

}
