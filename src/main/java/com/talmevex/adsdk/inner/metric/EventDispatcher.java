/*
 * Process-wide singleton that gates analytics events. dispatch drops an event unless a filter is
 * set, stats are not disabled in PreferenceStore, enabled is true and the event has both an id and
 * attributes. Allowed ids are then forwarded to the current listener.
 */
package com.talmevex.adsdk.inner.metric;

import com.talmevex.adsdk.base.config.MetricConfig;
import com.talmevex.adsdk.base.common.prefs.PreferenceStore;
import com.talmevex.adsdk.base.common.utils.StringUtils;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class EventDispatcher {

    public MetricConfig filter;
    public MetricReporter listener;
    private static final EventDispatcher INSTANCE = new EventDispatcher();
    /**
     * Starts false, so every event is dropped until some caller sets it.
     */
    public final AtomicBoolean enabled = new AtomicBoolean(false);

    private EventDispatcher() {
    }

    public static EventDispatcher getInstance() {
        return INSTANCE;
    }

    public final void dispatch(StatEvent event) {
        String eventId = event.eventId;
        Map<String, String> attributes = event.attributes;
        if (filter == null || PreferenceStore.isStatDisabled() || !enabled.get() || StringUtils.isEmpty((CharSequence) eventId) || attributes == null) {
            return;
        }
        if (!filter.isMetricAllowed(eventId)) {
            filter.toString();
            return;
        }
        // Reading the field once means the null check and the call use the same reference even if
        // the listener is reassigned meanwhile.
        MetricReporter listener = this.listener;
        if (listener != null) {
            listener.report(event);
        }
    }
}
