/*
 * Callback reporting an integer value that has changed.
 */
package com.bytedance.sdk.openadsdk.callback;

public interface IntCallback {
  void onChanged(int newValue);
}
