/*
 * Keeps four tracker lists (impression, click, win, loss) and sends their URLs as HTTP GETs on the
 * default HttpClients executor. storeParam writes macro values into the shared params map and into
 * every event already listed. sendTrack skips events already delivered and records an event as
 * delivered only on success, which lets TrackSchedule repeat just the failures. sendWithRetry
 * instead retries a single event tracker at once, asking the policy whether each next attempt is
 * allowed. A status counts as success if it is 2xx or one of the policy's success codes.
 */
package com.talmevex.adsdk.inner.track;

import android.content.Context;
import android.text.TextUtils;

import com.talmevex.adsdk.base.net.http.HttpClients;
import com.talmevex.adsdk.base.net.request.EndpointUrl;
import com.talmevex.adsdk.inner.campaign.Campaign2;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Calls an ad's tracker URLs (GET) and remembers which were delivered, so the scheduler's
 * repeats only retry the ones that failed.
 */
public abstract class AbstractTracker {
    public final List<TrackEvent> implTracks = new ArrayList<>();
    public final List<TrackEvent> clickTracks = new ArrayList<>();
    public final List<TrackEvent> nurlTracks = new ArrayList<>();
    public final List<TrackEvent> lurlTracks = new ArrayList<>();
    public final TrackSchedule schedule;
    protected final Campaign2.TrackPolicy policy;
    protected final Map<String, String> params = new HashMap<>();
    /**
     * Written from executor threads and read by TrackSchedule, hence the synchronized set.
     */
    private final Set<TrackEvent> delivered = Collections.synchronizedSet(new HashSet<TrackEvent>());

    protected AbstractTracker(Campaign2.TrackPolicy policy) {
        this.policy = policy;
        this.schedule = new TrackSchedule(this, policy);
    }

    /** A macro value for every tracker URL. */
    protected final void storeParam(String key, String value) {
        // The map keeps the value, but only events already in the lists receive it here.
        params.put(key, value);
        for (List<TrackEvent> list : allLists()) {
            for (TrackEvent event : list) {
                event.putParam(key, value);
            }
        }
    }

    private List<List<TrackEvent>> allLists() {
        List<List<TrackEvent>> all = new ArrayList<>();
        all.add(implTracks);
        all.add(clickTracks);
        all.add(nurlTracks);
        all.add(lurlTracks);
        return all;
    }

    final boolean isDelivered(TrackEvent event) {
        return delivered.contains(event);
    }

    /** Calls one tracker URL in the background; a 2xx or a policy success code delivers it. */
    public final void sendTrack(Context context, String type, final TrackEvent event) {
        if (delivered.contains(event)) {
            return;
        }
        final String url = event.toRequest().resolve();
        // Nothing is sent and the event stays undelivered, so the schedule may try it again.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        HttpClients.getDefault().execute(new Runnable() {
            @Override
            public void run() {
                // A failed request leaves the event out of the set, so TrackSchedule can repeat
                // it.
                if (isSuccess(get(url))) {
                    delivered.add(event);
                }
            }
        });
    }

    /** Calls an event tracker, retrying while the policy allows. */
    protected final void sendWithRetry(final Context context, final Campaign2.EventTrack track, final String type, final int attempt) {
        // Nothing is recorded here, and a retry is queued as soon as the previous attempt fails.
        // Example: attempt 0 fails, canRetry(1) allows it, attempt 1 runs, and so on until the
        // policy refuses.
        final String url = new EndpointUrl(track.url).resolve();
        HttpClients.getDefault().execute(new Runnable() {
            @Override
            public void run() {
                if (!isSuccess(get(url)) && policy != null && policy.canRetry(attempt + 1)) {
                    sendWithRetry(context, track, type, attempt + 1);
                }
            }
        });
    }

    private boolean isSuccess(int code) {
        // For example, 204 passes, 302 passes only if the policy lists it, and the -1 from get
        // passes only if the policy lists -1.
        return (code >= 200 && code < 300) || (policy != null && policy.isSuccessCode(code));
    }

    private static int get(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading are each capped at 15 seconds.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Only the status code is read; the body is never fetched.
            return connection.getResponseCode();
        } catch (Exception e) {
            // A bad URL, a timeout or any other failure all return -1.
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
