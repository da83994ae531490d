// Stand-in for the Mintegral SDK's component helpers: the id of the one component runtime here.
package com.mbridge.msdk.config.component.common.util;

public class ComponentUtils {
    public static String getComponentId() {
        return "component";
    }
}
