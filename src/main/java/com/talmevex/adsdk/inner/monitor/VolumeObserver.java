/*
 * Turns content change notifications into volume callbacks. Each onChange reads the music stream
 * volume as a percentage of its maximum and calls the listener only when that value differs from
 * the last one reported.
 */
package com.talmevex.adsdk.inner.monitor;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

final class VolumeObserver extends ContentObserver {
    private final VolumeListener listener;
    /**
     * -1 is outside the 0 to 100 range, so the first onChange always notifies.
     */
    private float lastVolume = -1f;
    private final Context appContext;

    VolumeObserver(Handler handler, Context context, VolumeListener listener) {
        super(handler);
        this.appContext = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    public final void onChange(boolean selfChange) {
        super.onChange(selfChange);
        AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        float volume = 100f;

        if (audioManager != null) {
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // With volume 5 of a maximum 15 this gives about 33.3; if no AudioManager is available
            // the value stays 100.
            volume = 100f * ((float) currentVolume / maxVolume);
        }

        if (volume != lastVolume) {
            lastVolume = volume;

            if (listener != null) {
                listener.onVolumeChanged(volume);
            }
        }
    }

    public interface VolumeListener {
        void onVolumeChanged(float volume);
    }
}
