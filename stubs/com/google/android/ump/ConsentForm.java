// Stand-in for Google's consent SDK (UMP): the consent form, a plain dialog with two buttons.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;

public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    private final UserMessagingPlatform.Info info;

    ConsentForm(UserMessagingPlatform.Info info) {
        this.info = info;
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        if (activity.isDestroyed()) {
            listener.onConsentFormDismissed(new FormError(3, "Activity is destroyed."));
            return;
        }
        // Consent grants every purpose and the other button none; the real form also lets the user
        // choose purposes.
        new AlertDialog.Builder(activity)
                .setMessage("Consent to personalised ads")
                .setCancelable(false)
                .setPositiveButton("Consent", (d, w) -> {
                    info.answer(true);
                    listener.onConsentFormDismissed(null);
                })
                .setNegativeButton("Do not consent", (d, w) -> {
                    info.answer(false);
                    listener.onConsentFormDismissed(null);
                })
                .show();
    }
}
