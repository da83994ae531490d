/*
 * Receives an integer event code for a unit passed as any object.
 */
package com.velvovik.mediation.api;

public interface MediationInternalEventHandler {
    void onEvent(Object unit, int event);
}
