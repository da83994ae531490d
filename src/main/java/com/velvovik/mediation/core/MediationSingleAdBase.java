package com.velvovik.mediation.core;

/** The base of an ad that is its own loader. */
public abstract class MediationSingleAdBase extends MediationAdBase implements MediationSingleAd {
}
