/*
 * Keyed server settings. The int and long getters take a fallback default, getParameter and
 * getStrParameter take none, and setParameter writes into the same keys.
 */
package com.velvovik.mediation.core;

import java.util.Set;

/** A map of settings from the mediation server. */
public interface MediationParameters {
    Object getParameter(String key);

    String getStrParameter(String key);

    int getIntParameter(String key, int defaultValue);

    long getLongParameter(String key, long defaultValue);

    void setParameter(String key, Object value);

    boolean isCoreUnit();

    Set<String> getParameterKeys();

    String getUnitLabel();
}
