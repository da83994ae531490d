// Stand-in for Google Mobile Ads: an ad request (bid string, keywords, content URL, extras per adapter class).
package com.google.android.gms.ads;

import android.os.Bundle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdRequest {
    final String adString;
    final List<String> keywords;
    final String contentUrl;
    final Map<Class<?>, Bundle> networkExtras;

    AdRequest(Builder builder) {
        adString = builder.adString;
        keywords = builder.keywords;
        contentUrl = builder.contentUrl;
        networkExtras = builder.networkExtras;
    }

    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) { return networkExtras.get(adapterClass); }

    public static class Builder {
        private String adString;
        private final List<String> keywords = new ArrayList<>();
        private String contentUrl;
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        public Builder setAdString(String adString) {
            this.adString = adString;
            return this;
        }

        /**
         * The agent is ignored here, and so is the HTTP timeout below, unlike Google Mobile Ads,
         * which applies both to the request.
         */
        public Builder setRequestAgent(String requestAgent) { return this; }

        public Builder addKeyword(String keyword) {
            keywords.add(keyword);
            return this;
        }

        public Builder setContentUrl(String contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public Builder setHttpTimeoutMillis(int millis) { return this; }

        public AdRequest build() { return new AdRequest(this); }
    }
}
