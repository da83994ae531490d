// Stand-in for the AppLovin SDK: what its loaded ads share, internal values set by key.
package com.applovin.impl;

import java.util.HashMap;
import java.util.Map;

public abstract class MaxAdImplBase {
    private final Map<String, Integer> values = new HashMap<>();

    private void c(String key, int value) {
        values.put(key, value);
    }

    public int internalValue(String key, int defaultValue) {
        Integer value = values.get(key);
        return value == null ? defaultValue : value;
    }
}
