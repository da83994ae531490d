/*
 * Single-method predicate deciding whether a given event is accepted.
 */
package com.bytedance.appevent;

public interface EventFilter {
    boolean accept(AppEvent appEvent);
}
