/*
 * Tracker holding four TrackEvent lists inherited from AbstractTracker (implTracks, clickTracks,
 * nurlTracks, lurlTracks), which the report tasks resolve, send and enqueue. The constructor
 * copies each array into its list and stores every entry of paramMap through storeParam. addParam
 * writes one key/value into every event of all four lists, which feeds macro substitution in
 * TrackEvent, while addParams goes through storeParam instead. sendAsync defers a single
 * EventTrack send to TaskExecutor queue 1.
 */
package com.talmevex.adsdk.inner.track;

import android.content.Context;

import com.talmevex.adsdk.base.common.h.TaskExecutor;
import com.talmevex.adsdk.base.common.prefs.PreferenceStore;
import com.talmevex.adsdk.base.common.utils.CollectionUtils;
import com.talmevex.adsdk.inner.campaign.Campaign2;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class EventReporter extends AbstractTracker {

    public EventReporter(Campaign2.TrackPolicy policy,
                         TrackEvent[] implArray,
                         TrackEvent[] clickArray,
                         TrackEvent[] nurlArray,
                         TrackEvent[] lurlArray,
                         Map<String, String> paramMap) {
        // Every array and paramMap must be non-null; Arrays.asList and entrySet throw
        // NullPointerException on null.
        super(policy);
        implTracks.addAll(Arrays.asList(implArray));
        clickTracks.addAll(Arrays.asList(clickArray));
        nurlTracks.addAll(Arrays.asList(nurlArray));
        lurlTracks.addAll(Arrays.asList(lurlArray));

        for (Map.Entry<String, String> entry : paramMap.entrySet()) {
            storeParam(entry.getKey(), entry.getValue());
        }
    }

    private static void addParamToList(List<TrackEvent> tracks, String key, String value) {
        for (TrackEvent event : tracks) {
            event.putParam(key, value);
        }
    }

    public final void sendAsync(final Context context,
                                final Campaign2.EventTrack eventTrack,
                                final String trackType) {
        TaskExecutor.post(1, new Runnable() {
            @Override
            public void run() {
                // The disabled flag is read when the task runs, not when it is posted.
                if (!PreferenceStore.isTrackingDisabled()) {
                    sendWithRetry(context, eventTrack, trackType, 0);
                }
            }
        });
    }

    public final void addParam(String key, String value) {
        addParamToList(implTracks, key, value);
        addParamToList(clickTracks, key, value);
        addParamToList(nurlTracks, key, value);
        addParamToList(lurlTracks, key, value);
    }

    public final void addParams(Map<String, String> paramMap) {
        if (CollectionUtils.isEmpty(paramMap)) {
            return;
        }
        for (Map.Entry<String, String> entry : paramMap.entrySet()) {
            storeParam(entry.getKey(), entry.getValue());
        }
    }
}
