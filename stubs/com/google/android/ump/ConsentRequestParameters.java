// Stand-in for Google's consent SDK (UMP): the parameters of a consent info update.
package com.google.android.ump;

public class ConsentRequestParameters {
    final boolean underAgeOfConsent;
    final ConsentDebugSettings debugSettings;

    ConsentRequestParameters(boolean underAge, ConsentDebugSettings debug) {
        underAgeOfConsent = underAge;
        debugSettings = debug;
    }

    public static class Builder {
        private boolean underAge;
        private ConsentDebugSettings debug;

        public Builder setTagForUnderAgeOfConsent(boolean value) {
            underAge = value;
            return this;
        }

        public Builder setConsentDebugSettings(ConsentDebugSettings settings) {
            debug = settings;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(underAge, debug);
        }
    }
}
