package com.talmevex.adsdk.base.render;

import android.view.View;

/**
 * Viewability measurement of one rendered creative.
 */
public final class MediaRenderer {
    private final View view;
    /** The measurement events of the creative, when vendors measure it. */
    public final com.a.a.a.a.a.a.b mediaEvents;
    private boolean impressed;
    private boolean released;

    MediaRenderer(View view, com.a.a.a.a.a.a.b mediaEvents) {
        this.view = view;
        this.mediaEvents = mediaEvents;
    }

    public void onImpression() {
        // Impressions after release are ignored. One recorded earlier stays recorded.
        if (!released) {
            impressed = true;
        }
    }

    public boolean hasImpression() {
        return impressed;
    }

    public void pause() {
    }

    public void release() {
        // Works without measured events, in which case the renderer just stops counting.
        released = true;
        if (mediaEvents != null) {
            mediaEvents.a.finished = true;
        }
    }
}
