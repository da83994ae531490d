package com.velvovik.mediation.core;

/** What an adapter's loadAd returns while an ad loads; loaders that start work later implement its subtypes. */
public interface MediationAdLoader {
}
