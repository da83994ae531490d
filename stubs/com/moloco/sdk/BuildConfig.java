// Stand-in for the Moloco SDK: its version constant.
package com.moloco.sdk;

public final class BuildConfig {
    public static final String SDK_VERSION_NAME = "4.12.0";
}
