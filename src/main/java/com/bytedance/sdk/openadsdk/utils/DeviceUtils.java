/*
 * Asks the system AudioManager, got through ContextHolder's app context, for the current and
 * maximum volume of the music stream. Both return -1 without a context, so callers can tell that
 * apart from a real level of 0.
 */
package com.bytedance.sdk.openadsdk.utils;

import android.content.Context;
import android.media.AudioManager;

import com.bytedance.appevent.db.ContextHolder;

/** Music stream volume of the device; -1 when no context is held. */
public class DeviceUtils {
    /**
     * Looked up again on each call; null when no app context is held.
     */
    private static AudioManager audioManager() {
        Context context = ContextHolder.getAppContext();
        return context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static int getCurrentVolume() {
        AudioManager am = audioManager();
        return am == null ? -1 : am.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public static int getMaxVolume() {
        AudioManager am = audioManager();
        return am == null ? -1 : am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }
}
