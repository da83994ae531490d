// Stand-in for Play Core's SplitCompat (feature delivery): this app ships no split APKs, so there is nothing to install.
package com.google.android.play.core.splitcompat;

import android.content.Context;

public final class SplitCompat {
    private SplitCompat() {
    }

    /** Makes split APK code and resources available to the context; none here, so false. */
    public static boolean install(Context context) {
        return false;
    }
}
