/*
 * Callback pair notified when something is shown and when it is hidden.
 */
package com.bytedance.sdk.openadsdk.callback;

public interface LifecycleCallback {
  void onShow();
  void onHide();
}
