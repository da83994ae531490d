/*
 * Reads and writes an Integer element tag on a view under one resource-id key, kept apart from the
 * view's plain tag; null views are ignored, and a non-Integer value reads as null.
 */
package com.talmevex.adsdk.inner.element;

import android.view.View;

import com.talmevex.adsdk.R;

public final class AdElementTags {
    private final static int tagKey = R.id.talmevex_ad_element_tag;

    public static Integer getElementTag(View view) {
        if (view == null) {
            return null;
        }
        Object obj = view.getTag(tagKey);
        if (obj instanceof Integer) {
            return (Integer) obj;
        }
        return null;
    }

    public static void setElementTag(View view, int tag) {
        if (view == null) {
            return;
        }
        view.setTag(tagKey, tag);
    }
}
