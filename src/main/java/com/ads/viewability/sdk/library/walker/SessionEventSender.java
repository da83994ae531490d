/*
 * Holds the last JSON state that queued tasks read and replace through the StateProvider
 * interface. dispatchEvents queues an EmptyStateTask with this sender as its provider. The stored
 * state starts as null until a task sets it.
 */
package com.ads.viewability.sdk.library.walker;

import com.ads.viewability.sdk.library.walker.async.AsyncTaskQueue;
import com.ads.viewability.sdk.library.walker.async.BaseTask;
import com.ads.viewability.sdk.library.walker.async.EmptyStateTask;

import org.json.JSONObject;

public final class SessionEventSender implements BaseTask.StateProvider {
    final AsyncTaskQueue dispatcher;
    private JSONObject json;

    public SessionEventSender(AsyncTaskQueue queue) {
        this.dispatcher = queue;
    }

    @Override
    public final JSONObject getPreviousState() {
        return this.json;
    }

    @Override
    public final void setPreviousState(JSONObject state) {
        this.json = state;
    }

    public final void dispatchEvents() {
        this.dispatcher.submit(new EmptyStateTask(this));
    }

}
