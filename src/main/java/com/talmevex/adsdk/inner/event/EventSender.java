/*
 * Sends each event off the caller's thread and keeps retrying failures. send wraps the params in
 * an EventRecord on the event worker, posts it under the "event" key, and on failure schedules
 * retry after the delay from EventThreads.postWithTimeout. retry waits for connectivity without
 * counting, then bumps sendCount and resends while the count or age limit allows, each failure
 * scheduling another retry with the same record.
 */
package com.talmevex.adsdk.inner.event;

import android.content.Context;

import com.talmevex.adsdk.base.common.network.NetworkStatus;
import com.talmevex.adsdk.base.config.EventConfig;
import com.talmevex.adsdk.engine.request.BaseTask;
import com.talmevex.adsdk.inner.SdkContext;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventSender {

    final Context context;
    final EventConfig retryPolicy;
    final SdkContext config;

    public EventSender(Context context, EventConfig retryPolicy, SdkContext config) {
        this.context = context;
        this.retryPolicy = retryPolicy;
        this.config = config;
    }

    /**
     * params is serialized inside the worker task, so any change made to the JSONObject before
     * that task runs shows up in the payload.
     */
    public final void send(final String action, final JSONObject params) {

        EventThreads.execute(new Runnable() {
            @Override
            public void run() {

                EventRecord event = new EventRecord(action, params.toString());
                event.toString();

                if (event != null) {

                    JSONObject jsonObject = null;

                    try {
                        // Round-trips the stored string back to JSON; on a parse failure the event
                        // key carries null.
                        jsonObject = new JSONObject(event.eventInfo);
                    } catch (JSONException ignored) {}

                    Map<String, Object> params = new HashMap<>();
                    params.put("event", jsonObject);

                    new EventRequest(params, config, new BaseTask() {

                        @Override
                        public void onSuccess() {}

                        @Override
                        public void onFailure(int b, int code, String s, Object data) {
                            EventThreads.postWithTimeout(new Runnable() {
                                @Override
                                public void run() {
                                    retry(event);
                                }
                            });
                        }

                    }).send();
                }
            }
        });
    }

    private void retry(EventRecord event) {

        // While offline the attempt is re-posted without touching sendCount, so offline time
        // counts only against the age limit.
        if (!NetworkStatus.isConnected(context)) {
            EventThreads.postWithTimeout(new Runnable() {
                @Override
                public void run() {
                    retry(event);
                }
            });
            return;
        }

        event.sendCount++;

        // The count limit is capped at 10; for example, maxSessionCount 3 gives 3 and 25 gives 10.
        int maxSendCount = Math.min(10, retryPolicy.maxSessionCount);
        // Age is measured from createdAt, which is set when the record is built in send.
        long retryMaxTime = retryPolicy.sessionExpMs;

        // 未达到次数上限或仍在重试时长内时重发，否则丢弃
        if (event.sendCount < maxSendCount || System.currentTimeMillis() - event.createdAt < retryMaxTime) {
            if (event != null) {

                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(event.eventInfo);
                } catch (JSONException ignored) {}

                Map<String, Object> params = new HashMap<>();
                params.put("event", jsonObject);

                new EventRequest(params, config, new BaseTask() {

                    @Override
                    public void onSuccess() {}

                    @Override
                    public void onFailure(int b, int code, String s, Object data) {
                        EventThreads.postWithTimeout(new Runnable() {
                            @Override
                            public void run() {
                                retry(event);
                            }
                        });
                    }

                }).send();
            }
        }
    }
}
