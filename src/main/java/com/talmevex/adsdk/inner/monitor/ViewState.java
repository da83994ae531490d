/*
 * Holds a screen density, a bounding Rect and a list of Rects, and converts Rects into JSON with
 * x, y, width and height keys.
 */
package com.talmevex.adsdk.inner.monitor;

import android.graphics.Rect;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ViewState {
    final float density;
    final Rect bounds;
    final List<Rect> rects;

    ViewState(float density, Rect bounds, List<Rect> rects) {
        this.density = density;
        this.bounds = bounds;
        this.rects = rects;
    }

    static JSONArray toJsonArray(List<Rect> list) {
        if (list == null) {
            return null;
        }

        JSONArray jsonArray = new JSONArray();
        for (Rect rect : list) {
            // A null Rect in the list becomes a null element in the array.
            jsonArray.put(toJson(rect));
        }

        return jsonArray;
    }

    static JSONObject toJson(Rect rect) {
        if (rect == null) {
            return null;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("x", rect.left);
            jsonObject.put("y", rect.top);
            // For Rect(10, 20, 110, 70) this yields x 10, y 20, width 100, height 50.
            jsonObject.put("width", rect.width());
            jsonObject.put("height", rect.height());
        } catch (JSONException ignored) {
        }

        return jsonObject;
    }
}
