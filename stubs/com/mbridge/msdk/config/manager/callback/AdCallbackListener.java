// Stand-in for the Mintegral SDK: receives component callbacks as maps (action and content).
package com.mbridge.msdk.config.manager.callback;

import java.util.Map;

public interface AdCallbackListener {
    void onAdCallback(Map<String, Object> result);
}
