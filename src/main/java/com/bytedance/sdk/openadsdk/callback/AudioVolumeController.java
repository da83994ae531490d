/*
 * Mutes and restores the music stream through the system AudioManager. Before muting it remembers
 * the current volume so it can be restored later. savedVolume holds -1 when nothing is remembered.
 * adjustVolume is the non-forced form of adjustVolumeForced, and setStreamVolume failures are
 * reported instead of thrown.
 */
package com.bytedance.sdk.openadsdk.callback;

import android.content.Context;
import android.media.AudioManager;

import com.bytedance.sdk.openadsdk.utils.DeviceUtils;

public class AudioVolumeController {

  private final AudioManager audioManager;
  private int savedVolume = -1;
  private boolean volumeAdjusted = false;

  private void applyVolume(int streamType, int volume, int flags) {
    try {
      audioManager.setStreamVolume(streamType, volume, flags);
    } catch (Throwable e) {
      com.bytedance.sdk.openadsdk.report.ExceptionReporter.report(e, "WOEg2wGlfcKES9leiV+zLFCgIoUGsmjDk07cE4YCrCFI+iibBq4=",
                    "beEhgA65Ss+BRNBYoxOzLUn4KIc=", "SOs5pheubMaNfNhRmRyl", 88);
    }
  }

  public AudioVolumeController(Context context) {
    audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
  }

  public int getSavedVolume() {
    return savedVolume;
  }

  public void adjustVolume(boolean mute) {
    adjustVolumeForced(mute, false);
  }

  public void adjustVolumeForced(boolean mute, boolean forced) {
    if (audioManager == null)
      return;
    if (mute) {
      final int currentVolume = DeviceUtils.getCurrentVolume();
      // Already silent: a non-forced mute does nothing, while a forced one still writes 0 and
      // keeps the earlier savedVolume.
      if (currentVolume == 0) {
        if (!forced) {
          return;
        }
      } else
        savedVolume = currentVolume;
      applyVolume(AudioManager.STREAM_MUSIC, 0, 0);
      volumeAdjusted = true;
    } else {
      int newVolume;
      int flags;
      // A saved 0, or a forced restore with nothing saved, sets the maximum divided by 15 and
      // shows the volume UI; e.g. a maximum of 15 gives 1, and any maximum below 15 gives 0.
      if (savedVolume == 0) {
        newVolume = DeviceUtils.getMaxVolume() / 15;
        flags = AudioManager.FLAG_SHOW_UI;
      } else if (savedVolume == -1) {
        if (!forced)
          return;
        newVolume = DeviceUtils.getMaxVolume() / 15;
        flags = AudioManager.FLAG_SHOW_UI;
      } else {
        newVolume = savedVolume;
        flags = 0;
      }
      savedVolume = -1;
      applyVolume(AudioManager.STREAM_MUSIC, newVolume, flags);
      volumeAdjusted = true;
    }
  }

}
