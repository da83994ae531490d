package com.ironsource.adqualitysdk.sdk.ads;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ironsource.adqualitysdk.sdk.StringFog;

import java.util.ArrayList;

import org.json.JSONObject;

public final class BroadcastDispatchTask extends BackgroundTask {

    public final ArrayList items;
    public final JSONObject payload;

    public BroadcastDispatchTask(ArrayList items, JSONObject payload) {
        this.items = items;
        this.payload = payload;
    }

    @Override
    public final void run() {
        for (DispatchItem item : (ArrayList<DispatchItem>) items) {
            JSONObject payload = this.payload;
            Context context = item.sdk.environment.context;
            Intent intent = new Intent(BroadcastConstants.ACTION)
                    .putExtra(BroadcastConstants.EXTRA_PAYLOAD, payload.toString());
            LocalBroadcaster broadcaster = LocalBroadcaster.getInstance(context);
            if (!broadcaster.enabled) {
                continue;
            }
            synchronized (broadcaster.receivers) {
                intent.getAction();
                String type = intent.resolveTypeIfNeeded(broadcaster.appContext.getContentResolver());
                intent.getData();
                String scheme = intent.getScheme();
                intent.getCategories();
                // 8 is Intent.FLAG_DEBUG_LOG_RESOLUTION
                boolean debug = (intent.getFlags() & 8) != 0;
                if (debug) {
                    Log.v(LocalBroadcaster.TAG,
                            StringFog.decrypt("", "") + type
                            + StringFog.decrypt("", "") + scheme
                            + StringFog.decrypt("", "") + intent);
                }
                ArrayList list = (ArrayList) broadcaster.actions.get(intent.getAction());
                if (list != null) {
                    if (debug) {
                        Log.v(LocalBroadcaster.TAG, StringFog.decrypt("", "") + list);
                    }
                    if (list.size() > 0) {
                        // Any registered entry fails here
                        if (list.get(0) != null) {
                            throw new ClassCastException();
                        }
                        if (debug) {
                            StringFog.decrypt("", "");
                            throw null;
                        }
                        throw null;
                    }
                }
            }
        }
    }
}
