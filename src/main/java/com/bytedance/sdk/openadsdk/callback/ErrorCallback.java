/*
 * Receives errors and events as a message code, error code and text; onEvent adds extra JSON, an
 * error object and a type.
 */
package com.bytedance.sdk.openadsdk.callback;

import org.json.JSONException;
import org.json.JSONObject;

public interface ErrorCallback {
  void onError(int msgWhat, int errorCode, String errorMessage) throws JSONException;

  void onEvent(int msgWhat, int errorCode, String errorMessage, JSONObject extraObject,
               Object errorObj, int errorType) throws JSONException;
}
