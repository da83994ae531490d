// Stand-in for the Audience Network SDK (com.facebook.ads): the loadable ad and its load config.
package com.facebook.ads;

public interface Ad {
    String getPlacementId();

    boolean isAdInvalidated();

    void destroy();

    /** Load settings: the listener and the bid payload. */
    final class LoadAdConfig {
        final AdListener listener;
        final String bid;

        LoadAdConfig(AdListener listener, String bid) {
            this.listener = listener;
            this.bid = bid;
        }
    }

    final class LoadConfigBuilder {
        private AdListener listener;
        private String bid;

        public LoadConfigBuilder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public LoadConfigBuilder withBid(String bid) {
            this.bid = bid;
            return this;
        }

        public LoadAdConfig build() {
            return new LoadAdConfig(listener, bid);
        }
    }
}
