/*
 * Callback invoked with no arguments when something is cancelled.
 */
package com.bytedance.sdk.openadsdk.callback;

public interface CancelCallback {
  void onCancel();
}
