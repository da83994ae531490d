/*
 * Holds an HTTP status code, body bytes and error, and turns the body into a JSONObject when it
 * parses as UTF-8 JSON.
 */
package com.velvovik.internal.http;

import kotlin.text.Charsets;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class HttpResponse2 {

    public final int statusCode;

    public final byte[] body;

    public final Throwable error;

    // Bit 2 of the mask drops the body and bit 4 drops the error.
    public HttpResponse2(int statusCode, byte[] body, Throwable error, int defaultsMask) {
        byte[] bodyValue = (defaultsMask & 2) != 0 ? null : body;
        Throwable errorValue = (defaultsMask & 4) != 0 ? null : error;
        this.statusCode = statusCode;
        this.body = bodyValue;
        this.error = errorValue;
    }

    public final JSONObject toJsonObject() {
        byte[] body = this.body;
        if (body != null) {
            try {
                // An empty body gives an empty object, while a null body or any parse failure
                // gives null.
                if (body.length == 0) {
                    return new JSONObject();
                }
                Object value = new JSONTokener(new String(body, Charsets.UTF_8)).nextValue();
                // A top-level value that is not an object, such as an array or number, is wrapped
                // under the key "data".
                return value instanceof JSONObject
                        ? (JSONObject) value
                        : new JSONObject().put("data", value);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }
}
