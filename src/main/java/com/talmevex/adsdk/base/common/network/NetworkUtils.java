package com.talmevex.adsdk.base.common.network;

import android.content.Context;

/**
 * Network checks used by the metric retries.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    public static boolean isConnected(Context context) {
        // Gives the same answer as NetworkStatus, including false on any failure.
        return NetworkStatus.isConnected(context);
    }
}
