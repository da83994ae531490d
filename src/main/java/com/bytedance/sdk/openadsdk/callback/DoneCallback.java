/*
 * Callback invoked with no arguments when an operation is done.
 */
package com.bytedance.sdk.openadsdk.callback;

public interface DoneCallback {
  void onDone();
}
