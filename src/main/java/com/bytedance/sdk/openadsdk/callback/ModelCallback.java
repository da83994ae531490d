/*
 * Callback delivering a success flag together with an AdModel.
 */
package com.bytedance.sdk.openadsdk.callback;

import com.bytedance.sdk.openadsdk.core.model.AdModel;

public interface ModelCallback {
  void onResult(boolean success, AdModel model);
}
