package com.app.core.base.notice;

import android.content.Context;
import android.widget.Toast;

public class CheckNotifier {

    /**
     * The first call sets the "checked_and" flag and the second sets "checked_ram".
     * Every later call shows a toast.
     *
     * @param context Context.
     */
    public static void notifyOnRepeatedCheck(Context context) {
        // Both flags persist in the private "check" preferences, so the call count survives
        // restarts until app data is cleared.
        if (context.getSharedPreferences("check", Context.MODE_PRIVATE).getBoolean("checked_and", false)) {
            if (context.getSharedPreferences("check", Context.MODE_PRIVATE).getBoolean("checked_ram", false)) {
                // Reached from the third call on; nothing is written here, so the toast repeats on
                // every later call.
                Toast.makeText(context, "\u0421\u043aa\u0447\u0430\u043d\u043e \u0441 www.appsource.example.", Toast.LENGTH_LONG).show();
            } else {
                context.getSharedPreferences("check", Context.MODE_PRIVATE).edit().putBoolean("checked_ram", true).apply();
            }
        }
        else {
            context.getSharedPreferences("check", Context.MODE_PRIVATE).edit().putBoolean("checked_and", true).apply();
        }
    }

}
