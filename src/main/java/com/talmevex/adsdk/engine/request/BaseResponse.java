/*
 * The constructor parses the JSON envelope at once into code, message, data and a map of every
 * other top-level field, so a response can be used as soon as it is built.
 */
package com.talmevex.adsdk.engine.request;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The server's response envelope {code, msg, data, ...}; code 1 is success.
 */
public class BaseResponse {
    public String data = "";
    public int code;
    public String message = "";
    public Map<String, Object> extras = new HashMap<>();

    public BaseResponse(String response) {
        parse(response);
    }

    public void parse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            // A JSON object with no code field gets 716, which isValid rejects.
            code = json.has("code") ? json.optInt("code") : 716;
            message = json.optString("msg");
            // optString turns an object under data into its JSON text, and a missing field into
            // "".
            data = json.optString("data");
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!"data".equals(key)) {
                    extras.put(key, json.opt(key));
                }
            }
        } catch (JSONException e) {
            // Text that is not a JSON object, including an empty string, gets 715 with this fixed
            // message, and data and extras stay empty.
            code = 715;
            message = "Response is not valid JSON.";
        }
    }

    public boolean isValid() {
        return code == 1;
    }

    public int getCode() {
        return code;
    }
}
