/*
 * Treats a null map the same as an empty one, so callers need no separate null check.
 */
package com.talmevex.adsdk.base.common.utils;

import java.util.Map;

/**
 * Null-safe collection checks.
 */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
