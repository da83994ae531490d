/*
 * Callback with a start signal and a finish signal that carries status, error code and message.
 */
package com.bytedance.sdk.openadsdk.callback;

public interface StatusCallback {
  void onStart();

  void onFinish(boolean isOK, int errorCode, String errorMsg);
}
