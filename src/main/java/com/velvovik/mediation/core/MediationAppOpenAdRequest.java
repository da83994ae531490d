package com.velvovik.mediation.core;

/** A request for appopen ad. */
public interface MediationAppOpenAdRequest extends MediationScreenAdRequest {
}
