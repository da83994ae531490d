package com.velvovik.mediation.core;

/** An ad that is also its own loader: it loads once and is then shown. */
public interface MediationSingleAd extends MediationAd, MediationAdLoader {
}
