/*
 * Process-wide gate for analytics events. report drops the event when reporting is disabled in
 * preferences or the enabled flag is off. Otherwise it copies the params into a JSONObject and
 * hands it to the sender, so sender must be set before report runs with enabled set to true.
 */
package com.talmevex.adsdk.inner.event;

import com.talmevex.adsdk.base.common.prefs.PreferenceStore;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventReporter {

    // ================= 单例 =================
    private static final EventReporter INSTANCE = new EventReporter();

    // ================= 发送器 =================
    public EventSender sender;

    // ================= 状态 =================
    public final AtomicBoolean enabled = new AtomicBoolean(false);

    private EventReporter() {}

    public static EventReporter getInstance() {
        return INSTANCE;
    }

    public final void report(String action, Map<String, Object> params) {

        if (PreferenceStore.isReportingDisabled()) {
            return;
        }

        if (!enabled.get()) {
            return;
        }

        JSONObject json = new JSONObject();

        try {

            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // putOpt skips null keys and values, so an entry with a null value is left out
                // rather than stored.
                json.putOpt(entry.getKey(), entry.getValue());
            }

        } catch (JSONException ignored) {}

        sender.send(action, json);
    }
}
