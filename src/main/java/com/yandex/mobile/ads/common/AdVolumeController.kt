package com.yandex.mobile.ads.common

import yads.SdkServiceLocator

/**
 * Controls the sound of ads played by the SDK.
 */
public object AdVolumeController {
    /**
     * Sets the volume level of the sounds played by the SDK.
     *
     * @param volume A value between 0.0 (mute) and 1.0 (full volume).
     */
    public fun setVolume(volume: Float) {
        // The value goes to the shared SDK volume settings unchanged, with no clamping to the 0.0
        // to 1.0 range here.
        SdkServiceLocator.getAdVolumeSettings().volume = volume
    }

    /**
     * Sets whether the sounds played by the SDK are muted.
     *
     * @param muted determines whether the sound must be muted.
     */
    public fun setMuted(muted: Boolean) {
        // Muting is kept apart from the volume, so a stored volume level is not overwritten.
        SdkServiceLocator.getAdVolumeSettings().volumeMuted = muted
    }
}
