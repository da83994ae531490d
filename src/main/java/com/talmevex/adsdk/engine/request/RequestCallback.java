package com.talmevex.adsdk.engine.request;

/**
 * Outcome of a request that turns its response into a result R for the query Q.
 */
public interface RequestCallback<Q, R> {
    /**
     * The query comes back in both outcomes, so the caller can match the reply to its request.
     */
    void onSuccess(String key, Q query, R result);

    void onFailure(String key, int errorCode, String message, Q query);
}
