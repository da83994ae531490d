// Stand-in for the Mintegral SDK: reads the action code and content of a component callback map.
package com.mbridge.msdk.config.manager.callback;

import java.util.Map;

public class CallbackParser {
    public static String getAction(Map<String, Object> result) {
        Object action = result == null ? null : result.get("action");
        return action == null ? null : String.valueOf(action);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getContent(Map<String, Object> result) {
        Object content = result == null ? null : result.get("content");
        return content instanceof Map ? (Map<String, Object>) content : null;
    }
}
