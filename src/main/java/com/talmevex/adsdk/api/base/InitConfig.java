/*
 * Immutable holder of the app id built through Builder; the private constructor copies the
 * builder's value once, so later setAppId calls don't change a built config.
 */
package com.talmevex.adsdk.api.base;

/**
 * What the app hands to Talmevex.initialize: its app id.
 */
public final class InitConfig {
    private final String appId;

    private InitConfig(Builder builder) {
        this.appId = builder.appId;
    }

    public String getAppId() {
        return appId;
    }

    public static final class Builder {
        private String appId;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public InitConfig build() {
            return new InitConfig(this);
        }
    }
}
