package com.ads.viewability.sdk.library.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ads.viewability.sdk.library.adsession.AudioOutputState;
import com.ads.viewability.sdk.library.adsession.DeviceCategory;

// HdmiAudioMonitor tracks the HDMI audio plug state of the main output.
// If the device is not in CTV mode, it always reports AUDIBLE.

public final class HdmiAudioMonitor {

    /**
     * Starts as AUDIBLE, so a CTV that has received no plug broadcast yet reports sound.
     */
    private static int hdmiAudioState = AudioOutputState.AUDIBLE;

    /**
     * Outside CTV mode the stored value is ignored, so a plug event seen on another device type
     * has no effect.
     */
    public static int getHdmiAudioState() {
        if (DeviceTypeDetector.getDeviceType() != DeviceCategory.CTV) {
            return AudioOutputState.AUDIBLE;
        }
        return hdmiAudioState;
    }

    public static void registerHdmiReceiver(Context context) {
        // The receiver is never kept or unregistered, so each call adds one more receiver for the
        // life of the context.
        IntentFilter intentFilter = new IntentFilter("android.media.action.HDMI_AUDIO_PLUG");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                // Compares contents, not references, so it matches any instance of the action
                // string.
                if ("android.media.action.HDMI_AUDIO_PLUG".equals(intent.getAction())) {
                    // Plug state 0 means unplugged and 1 means plugged; -1 is the fallback when
                    // the extra is missing.
                    int intExtra = intent.getIntExtra("android.media.extra.AUDIO_PLUG_STATE", -1);
                    int state;
                    if (intExtra == 0) {
                        state = AudioOutputState.SILENT;
                    } else if (intExtra == 1) {
                        state = AudioOutputState.AUDIBLE;
                    } else {
                        // A missing or unknown plug state leaves the last known value unchanged.
                        return;
                    }
                    hdmiAudioState = state;
                }
            }
        }, intentFilter);
    }

}
