package com.talmevex.adsdk.engine.request;

import java.util.Map;

/**
 * Receives the outcome of a request sent for it; each callback does nothing unless overridden.
 */
public abstract class BaseTask {
    public void onStart() {
    }

    /** The response envelope's fields (code, msg, ...) and its data. */
    public void onResponse(Map<String, Object> fields, String data) {
    }

    public void onSuccess() {
    }

    /**
     * errorCode and message describe the failure; extra carries whatever else the sender attaches.
     */
    public void onFailure(int requestCode, int errorCode, String message, Object extra) {
    }
}
