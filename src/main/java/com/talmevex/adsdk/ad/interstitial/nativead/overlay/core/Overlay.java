package com.talmevex.adsdk.ad.interstitial.nativead.overlay.core;

import android.content.Context;
import android.view.View;

/**
 * Extra content shown over or after a full-screen ad (its end card).
 */
public interface Overlay {
    /** Events of the content. */
    interface Listener {
        void onClick();

        void onShow();

        void onClose();

        void onComplete();

        void onStart();

        void onFail();

        void onSkip();

        /** Whether the content is shown inside the ad's own screen. */
        boolean isEmbedded();
    }

    /**
     * In BaseOverlay the view is null before attach and after destroy.
     */
    View getView();

    /** Builds the content's view and starts loading it; false if there is nothing to show. */
    boolean attach(Context context);

    boolean isAvailable();

    void destroy();

    /**
     * In BaseOverlay, stop keeps the view. Destroy drops it, so a later attach loads the page
     * again.
     */
    void stop();

    /** 1 shown, 2 hidden. */
    void setState(int state);
}
