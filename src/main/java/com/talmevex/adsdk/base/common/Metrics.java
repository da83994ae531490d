/*
 * Reports integer width, height, top and bottom values for an implementer.
 */
package com.talmevex.adsdk.base.common;

public interface Metrics {

    int getWidth();

    int getHeight();

    int getTop();

    int getBottom();
}
