/*
 * Callback reporting progress as an integer percentage.
 */
package com.bytedance.sdk.openadsdk.callback;

public interface ProgressCallback {
  void onProgress(int percent);
}
