/*
 * Holds one tracking URL template read from JSON (type, value as the template, and name), filled
 * in from params set with putParam. resolveUrl builds the URL, caches it in resolvedUrl and writes
 * it back to the JSON as real_url, and toRequest resolves lazily when nothing is cached. Only the
 * five keys listed in resolveMacro yield stored values; any other param key found in the template
 * is replaced by an empty string.
 */
package com.talmevex.adsdk.inner.track;

import android.text.TextUtils;

import com.talmevex.adsdk.base.net.request.EndpointUrl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class TrackEvent {
    private String resolvedUrl;

    private JSONObject json;

    private int type;
    private String value;
    private final Map<String, String> params;

    String eventName;

    public TrackEvent(JSONObject json) {
        this.json = json;
        this.params = new HashMap<>();

        // Missing fields default to type 0 and an empty value and name, and an empty value or name
        // later yields an empty URL.
        this.type = json.optInt("type", 0);
        this.value = json.optString("value", "");
        this.eventName = json.optString("name","");
    }

    /**
     * Returns the stored value for a known macro key, or an empty string.
     */
    private String resolveMacro(String key) {
        switch (key) {
            case "auction_price":
            case "win_bidder":
            case "second_bidder":
            case "auction_loss":
            case "second_price":
                // A key stored with a null value returns null here, which buildUrl turns into an
                // empty string.
                return params.containsKey(key) ? params.get(key) : "";
            default:
                return "";
        }
    }

    /**
     * Replaces each parameter key in value (case-insensitive) with its macro value
     * and escapes curly braces.
     */
    private String buildUrl() {
        if (TextUtils.isEmpty(this.value) || TextUtils.isEmpty(this.eventName)) return "";

        String url = this.value.trim();

        for (Map.Entry<String, String> e : params.entrySet()) {
            String key = e.getKey();
            String replacement = resolveMacro(key); // resolve function
            // Example: value p=AUCTION_PRICE&x={id} with auction_price set to 1.5 becomes
            // p=1.5&x=%7Bid%7D.
            String regex = "(?i)" + key;         // case-insensitive match
            url = url.replaceAll(regex, replacement != null ? replacement : "");
        }

        url = url.replace("{", "%7B").replace("}", "%7D");
        return url;
    }

    public final EndpointUrl toRequest() {
        // An empty cache, including an empty result from buildUrl, triggers a new resolve on every
        // call.
        if (TextUtils.isEmpty(this.resolvedUrl)) {
            this.resolveUrl();
        }
        return new EndpointUrl(this.resolvedUrl);
    }

    public final void putParam(String key, String value) {
        this.params.put(key, value);
    }

    public final void resolveUrl() {
        this.resolvedUrl = this.buildUrl();
        if (this.json != null) {
            try {
                this.json.putOpt("real_url", this.resolvedUrl);
            } catch (JSONException ignore) {
            }
        }
    }

    @Override
    public final String toString() {
        return "type=" + this.type + ",name=" + this.eventName + ",url=" + this.resolvedUrl;
    }
}
