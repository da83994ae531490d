package com.bytedance.sdk.openadsdk.config;

/** Names of the config sources. */
public class ConfigKeys {
    /**
     * Passed as a ConfigStore source, it gives keys such as "sdk_settings/name".
     */
    public static final String DEFAULT_SOURCE = "sdk_settings";
}
