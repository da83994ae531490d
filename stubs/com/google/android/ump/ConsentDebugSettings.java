// Stand-in for Google's consent SDK (UMP): the debug geography and forced testing of a request.
package com.google.android.ump;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public class ConsentDebugSettings {
    final int debugGeography;
    final boolean forceTesting;
    final List<String> testDeviceIds;

    ConsentDebugSettings(int debugGeography, boolean forceTesting, List<String> ids) {
        this.debugGeography = debugGeography;
        this.forceTesting = forceTesting;
        this.testDeviceIds = ids;
    }

    public static class Builder {
        private int debugGeography;
        private boolean forceTesting;
        private final List<String> ids = new ArrayList<>();

        /**
         * The context is ignored, and requestConsentInfoUpdate reads only the debug geography of
         * these settings.
         */
        public Builder(Context context) {
        }

        /** 1 in the EEA, 2 outside it. */
        public Builder setDebugGeography(int geography) {
            debugGeography = geography;
            return this;
        }

        public Builder setForceTesting(boolean force) {
            forceTesting = force;
            return this;
        }

        public Builder addTestDeviceHashedId(String id) {
            ids.add(id);
            return this;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings(debugGeography, forceTesting, ids);
        }
    }
}
