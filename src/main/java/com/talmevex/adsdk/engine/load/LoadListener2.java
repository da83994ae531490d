/*
 * Receives the dispatcher's result: onLoaded with LoadParams, or onFailed with an error code.
 */
package com.talmevex.adsdk.engine.load;

import com.talmevex.adsdk.api.base.AdRequest2;

public interface LoadListener2 {
    void onFailed(int stage, int errorCode, String message, AdRequest2 request);

    void onLoaded(int stage, AdRequest2 request, LoadParams params);
}
