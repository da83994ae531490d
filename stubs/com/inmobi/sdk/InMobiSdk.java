// Stand-in for the InMobi SDK: initialises with an account id (an empty one fails) and hands out bid tokens once
// initialised.
package com.inmobi.sdk;

import android.content.Context;
import android.util.Base64;
import java.util.Map;
import java.util.UUID;
import org.json.JSONObject;

public final class InMobiSdk {
    private static volatile String accountId;

    private InMobiSdk() {}

    public static void init(Context context, String accountId, JSONObject consent, SdkInitializationListener listener) {
        if (accountId == null || accountId.isEmpty()) {
            listener.onInitializationComplete(new Error("Invalid account id"));
            return;
        }
        InMobiSdk.accountId = accountId;
        // Completes at once on the calling thread; InMobi initialises asynchronously.
        listener.onInitializationComplete(null);
    }

    public static boolean isSDKInitialized() { return accountId != null; }

    public static String getVersion() { return "10.8.0"; }

    public static String getToken(Map<String, String> extras, String keywords) {
        if (accountId == null) return null;
        return Base64.encodeToString((accountId + ":" + UUID.randomUUID()).getBytes(), Base64.NO_WRAP);
    }
}
