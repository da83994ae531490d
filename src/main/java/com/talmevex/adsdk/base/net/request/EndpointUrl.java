package com.talmevex.adsdk.base.net.request;

/**
 * A URL the SDK calls. When the system property "talmevex.server" is set (e.g.
 * "http://127.0.0.1:8080"), every https host in the SDK is replaced by it, keeping the path.
 */
public final class EndpointUrl {
    public static final String SERVER_PROPERTY = "talmevex.server";
    public final String url;

    public EndpointUrl(String url) {
        this.url = url;
    }

    /** The URL to connect to, after the server setting. */
    public String resolve() {
        String server = System.getProperty(SERVER_PROPERTY);
        // Plain http URLs pass through unchanged, as does everything when the property is unset or
        // empty.
        if (server == null || server.isEmpty() || url == null || !url.startsWith("https://")) {
            return url;
        }
        int slash = url.indexOf('/', "https://".length());
        return server + (slash < 0 ? "" : url.substring(slash));
    }

    @Override
    public String toString() {
        return resolve();
    }
}
