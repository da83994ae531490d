// Stand-in for the Mintegral SDK (com.mbridge.msdk.out): SDK start and the load and show behaviour its handlers share.
package com.mbridge.msdk.out;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

public final class MBridgeSDKFactory {
    public interface SDKInitStatusListener {
        void onInitSuccess();
        void onInitFail(String error);
    }

    private static Context context;

    private MBridgeSDKFactory() {
    }

    public static String getSdkVersion() { return "MAL_16.8.61"; }

    public static boolean isInitialized() { return context != null; }

    /** Starts at once; an empty app id or key fails. */
    public static void init(Context context, String appId, String appKey, SDKInitStatusListener listener) {
        if (appId == null || appId.isEmpty() || appKey == null || appKey.isEmpty()) {
            listener.onInitFail("EXCEPTION_APP_ID_EMPTY");
            return;
        }
        MBridgeSDKFactory.context = context.getApplicationContext();
        listener.onInitSuccess();
    }

    public static Context getContext() { return context; }

    /** Why a load fails, in the SDK's words, or null when it fills. */
    public static String loadError(String unitId, String bid, boolean fromBid) {
        if (context == null) return "init error";
        if (unitId == null || unitId.isEmpty()) return "EXCEPTION_UNIT_NOT_FOUND";
        if (unitId.contains("nofill")) return "EXCEPTION_RETURN_EMPTY";
        if (fromBid && (bid == null || bid.isEmpty())) return "has no bid";
        return null;
    }

    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** Shows a plain Dialog over the activity; false without one. */
    public static boolean showDialog(Activity activity, Runnable onClick, Runnable onDismiss) {
        if (activity == null) return false;
        Dialog dialog = new Dialog(activity);
        TextView view = new TextView(activity);
        view.setText("Mintegral ad");
        view.setOnClickListener(v -> onClick.run());
        dialog.setContentView(view);
        dialog.setOnDismissListener(d -> onDismiss.run());
        dialog.show();
        return true;
    }
}
