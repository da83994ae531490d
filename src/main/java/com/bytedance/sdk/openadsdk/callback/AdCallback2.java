/*
 * Callback that receives an ExpressData ad result.
 */
package com.bytedance.sdk.openadsdk.callback;

import com.bytedance.sdk.component.adexpress.data.ExpressData;

public interface AdCallback2 {
  void onAdResult(ExpressData ad);
}
