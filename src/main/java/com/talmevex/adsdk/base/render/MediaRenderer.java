package com.talmevex.adsdk.base.render;

import android.view.View;

/**
 * Viewability measurement of one rendered creative.
 */
public final class MediaRenderer {
    private final View view;
    private boolean impressed;
    private boolean released;

    MediaRenderer(View view) {
        this.view = view;
    }

    public void onImpression() {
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
        released = true;
    }
}
