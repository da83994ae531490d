// Stand-in for the Mintegral SDK (com.mbridge.msdk.out): extra settings a handler takes.
package com.mbridge.msdk.out;

import org.json.JSONObject;

public interface BaseExtraInterfaceForHandler {
    void setExtraInfo(JSONObject extra);
}
