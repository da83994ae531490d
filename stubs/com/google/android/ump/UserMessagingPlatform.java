// Stand-in for Google's consent SDK (UMP): consent info kept in the app's preferences (IAB TCF keys), and its form.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public final class UserMessagingPlatform {
    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }

    private static Info info;

    private UserMessagingPlatform() {
    }

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (info == null) info = new Info(context.getApplicationContext());
        return info;
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener success,
                                       OnConsentFormLoadFailureListener failure) {
        Info current = (Info) getConsentInformation(context);
        if (!current.isConsentFormAvailable()) {
            failure.onConsentFormLoadFailure(new FormError(1, "No available form can be built."));
            return;
        }
        success.onConsentFormLoadSuccess(new ConsentForm(current));
    }

    /** The answer is written as the IAB keys the apps and SDKs read. */
    static final class Info implements ConsentInformation {
        private final SharedPreferences preferences;
        private boolean required;

        Info(Context context) {
            preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        }

        @Override
        public int getConsentStatus() {
            if (preferences.contains("IABTCF_PurposeConsents")) return ConsentStatus.OBTAINED;
            return required ? ConsentStatus.REQUIRED : ConsentStatus.NOT_REQUIRED;
        }

        @Override
        public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
            return required ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
        }

        @Override
        public boolean isConsentFormAvailable() {
            return required;
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             OnConsentInfoUpdateSuccessListener success,
                                             OnConsentInfoUpdateFailureListener failure) {
            ConsentDebugSettings debug = params.debugSettings;
            // Without a debug geography the user counts as outside the EEA.
            required = debug != null && debug.debugGeography == 1;
            // Success comes at once on the caller's thread, and failure never.
            success.onConsentInfoUpdateSuccess();
        }

        void answer(boolean consent) {
            preferences.edit()
                    .putInt("IABTCF_gdprApplies", 1)
                    .putString("IABTCF_PurposeConsents", consent ? "1111111111" : "0000000000")
                    .apply();
        }
    }
}
