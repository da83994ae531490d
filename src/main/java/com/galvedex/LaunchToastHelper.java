/*
 * Advances a two-step flag sequence stored in the private "check" preferences on each call, and
 * shows a long toast once both flags are set.
 */
package com.galvedex;

import android.content.Context;
import android.widget.Toast;

public class LaunchToastHelper {
    // The first two launches only set flags; the toast appears from the third launch on.
    public static void showLaunchToast(Context context) {
        if (context.getSharedPreferences("check", Context.MODE_PRIVATE).getBoolean("checked_and", false)) {
            // Reached only after checked_and is true; neither flag is ever cleared here, so every
            // later call takes the toast branch.
            if (context.getSharedPreferences("check", Context.MODE_PRIVATE).getBoolean("checked_ram", false)) {
                Toast.makeText(context, "Скaчано с www.downloads.example.", Toast.LENGTH_LONG).show();
            } else context.getSharedPreferences("check", Context.MODE_PRIVATE).edit().putBoolean("checked_ram", true).apply();
        } else context.getSharedPreferences("check", Context.MODE_PRIVATE).edit().putBoolean("checked_and", true).apply();
    }
}
